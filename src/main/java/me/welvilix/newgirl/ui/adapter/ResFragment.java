/*
 * Shows one subgroup's resources as a thumbnail grid inside a pager page. Taps and long presses
 * are passed to OnResClickListener, and the grid is redrawn only when the listener returns true.
 * Each thumbnail comes from a fixed drawable, an image file, a bundled asset or, failing that, the
 * resource server through MyImageLoader. A lock overlay covers locked items. gridCheck scrolls the
 * grid to a given item and redraws it, and the pager adapter calls it to follow the current
 * selection.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.MyImageLoader;

@SuppressLint("ValidFragment")
public class ResFragment extends Fragment{
	private static final String KEY_CONTENT = "ResFragment:Content";
	private String typeName;
	private GroupModel subGroup;
	private OnResClickListener resClick;
	private GridView gridView;
	private ResGridAdapter adapter;
	/**
	 * Language, asset manager, image loader and server URL are all fixed when the fragment is
	 * constructed, not read again per view.
	 */
	private boolean isCn;
	private AssetManager am;
	private MyImageLoader imageLoader;
	private String serverUrl;

	public ResFragment(GroupModel group, OnResClickListener listener) {
		subGroup = group;
		resClick = listener;
		isCn = LangUtils.isChinese(LangUtils.getSysLang());
		am = MyApp.app().getAssets();
		imageLoader = new MyImageLoader(MyApp.app());
		serverUrl = SharedPreferenceUtil.readResUrl();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// typeName is only restored here and written back in onSaveInstanceState.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			typeName = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	
	

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pager_res, null);
		gridView = (GridView) view.findViewById(R.id.grid_res);
		// Each onCreateView builds a new grid and adapter and replaces the earlier references, so
		// gridNotify and gridCheck always reach the current grid.
		adapter = new ResGridAdapter(inflater, subGroup.getResList());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new GridClickListener(subGroup));
		gridView.setOnItemLongClickListener(new GridLongClickListener(subGroup));
		gridView.setSelection(subGroup.getSubIndex()); // 记录上一次的位置
		return view;
	}
	
	
	
	@Override
	public void onStart() {
		Log.d("demo1", "onStart:" + subGroup.getType());
		super.onStart();
	}



	@Override
	public void onStop() {
		Log.d("demo1", "onStop:" + subGroup.getType());
		super.onStop();
	}



	@Override
	public void onDestroy() {
		Log.d("demo1", "onDestroy:" + subGroup.getType());
		super.onDestroy();
	}



	public void gridNotify() {
		// The adapter is null until the first onCreateView, and calls made before then are
		// ignored.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Kept per fragment and updated after every gridCheck call, including snaps, so the next call
	 * measures its jump from the last checked index.
	 */
	int lastIndex = -1;
	public void gridCheck(final int index) {
		Log.d("demo2", "gridCheck:" + adapter);
		if (gridView != null && adapter != null) {
			// For example, if lastIndex is 10 and index is 14, they differ by 4 and the grid scrolls
			// smoothly. A jump of 6 or more, or any call while lastIndex is not above 0, snaps with
			// setSelection. That snap is posted so it runs after pending layout.
			if(lastIndex > 0 && Math.abs((index - lastIndex)) < 6) {
				gridView.smoothScrollToPosition(index);
			} else {
				gridView.post(new Runnable() {
					@Override
					public void run() {
						gridView.setSelection(index);
					}
				});
			}
			// Redraws the cells so the selection backgrounds reflect the new check state.
			adapter.notifyDataSetChanged();
			lastIndex = index;
		}
	}
	
	public void gridCheck() {
		// gridView and adapter are both assigned in onCreateView, so checking only the grid is
		// enough here. This scrolls to the subgroup's stored index.
		if (gridView != null) {
			gridView.smoothScrollToPosition(subGroup.getSubIndex());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, typeName);
	}

	class GridClickListener implements AdapterView.OnItemClickListener {
		private GroupModel gmodel;

		private GridClickListener(GroupModel subGroup) {
			gmodel = subGroup;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
			// The listener's return value decides whether the cells need redrawing.
			if (resClick.resClick(gmodel, index)) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	class GridLongClickListener implements AdapterView.OnItemLongClickListener {
		private GroupModel gmodel;

		public GridLongClickListener(GroupModel subGroup) {
			this.gmodel = subGroup;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View v, int index, long id) {
			if (resClick.resLongClick(gmodel, index)) {
				adapter.notifyDataSetChanged();
			}
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	}

	class ResGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<DrawResourceMgr.Item> itemList;
		private ResLockMgr lMgr;

		private ResGridAdapter(LayoutInflater inflater, List<DrawResourceMgr.Item> itemList) {
			this.inflater = inflater;
			this.itemList = itemList;
			lMgr = new ResLockMgr();
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int index) {
			return itemList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@SuppressWarnings("unused")
		private String getPngPath(String path) {
			if (LangUtils.isChinese(LangUtils.getSysLang())) {
				int index = path.indexOf(".png");
				String newPath = path.substring(0, index) + "_cn" + path.substring(index);
				try {
					InputStream is = am.open(newPath);
					if (is != null) {
						return newPath;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return path;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
				// The holder caches both image views on the recycled cell, so later calls skip
				// findViewById.
				view = inflater.inflate(R.layout.grid_item_res, null);
				vh = new ViewHolder();
				vh.iv = (ImageView) view.findViewById(R.id.res_item_iv);
				vh.lock = (ImageView) view.findViewById(R.id.iv_lock);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			DrawResourceMgr.Item item = itemList.get(index);
			String path = item.thumb;
			// These three item ids are action cells and get fixed drawables instead of thumbnails.
			if ("welvilix_bg:user_photo:".equals(item.id)) {
				vh.iv.setImageResource(R.drawable.add_item);
			} else if ("face:emoji:".equals(item.id)) {
				vh.iv.setImageResource(R.drawable.item_camera);
			} else if ("text:write:".equals(item.id)) {
				vh.iv.setImageResource(R.drawable.pencil);
			} else if (item.isFaceEmoji) {
				Bitmap icon = BitmapFactory.decodeFile(item.thumb);
				if (icon == null)
					icon = BitmapFactory.decodeFile(item.rid);
				vh.iv.setImageBitmap(icon);
			} else {
				try {
					InputStream is = am.open(path);
					vh.iv.setImageBitmap(BitmapFactory.decodeStream(is));
					is.close();
				} catch (IOException e) {
					// not bundled in assets: load from the resource server
					String fileName = path.split("/")[1];
					// Only the second path segment forms the URL, so "res/a.png" loads serverUrl +
					// "a.png".
					imageLoader.DisplayImage(serverUrl + fileName, vh.iv);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// The background is set on every call because recycled cells may carry the previous
			// item's selection.
			if (item.isCheck()) {
				vh.iv.setBackgroundResource(R.drawable.item_cell_select);
			} else {
				vh.iv.setBackgroundResource(R.drawable.item_cell_none);
			}
			// Sharing today hides every lock. Otherwise, an item lMgr reports as unlocked is
			// marked unlocked on the model itself, so later draws take the else branch without
			// asking lMgr again.
			if (item.isLock() && !DrawCanvasActivity.sharedToday) {
				if (lMgr.check(item.id)) { // item has been unlocked
					item.setLock(false);
					vh.lock.setVisibility(View.INVISIBLE);
				} else {
					if (!isCn) {
						// For a non-Chinese language the lock image is swapped for lock_f; for
						// Chinese the image from the layout is kept.
						vh.lock.setImageResource(R.drawable.lock_f);
					}
					vh.lock.setVisibility(View.VISIBLE);
				}
				
			} else {
				vh.lock.setVisibility(View.INVISIBLE);
			}
			return view;
		}

		class ViewHolder {
			ImageView iv;
			ImageView lock;
		}
	}

	/**
	 * Both methods return true when the grid should be redrawn after handling the tap.
	 */
	public interface OnResClickListener {
		boolean resClick(GroupModel subGroup, int index);
		boolean resLongClick(GroupModel subGroup, int index);
	}
}
