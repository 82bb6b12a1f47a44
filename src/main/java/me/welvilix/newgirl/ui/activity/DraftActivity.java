/*
 * Lists drafts saved in the local database and lets the user open one or retry uploading it.
 * GetDataTask queries WelvilixDBMgr off the main thread and then switches between the list and an
 * empty-state view. PullAdapter draws each DraftBean with the shared item_hall row layout, hiding
 * the widgets drafts do not use. A retry goes through TipDialog into UploadTask, which
 * Base64-encodes the image file and posts it; on success it updates the database and removes the
 * row. A row is also removed when ShowDraftActivity returns RESULT_OK for a matching position and
 * path.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.drawmodel.DraftBean;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONObject;

public class DraftActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private ListView pListView;
	private PullAdapter pAdapter;
	private RelativeLayout layout_load;
	private RelativeLayout layout_root;
	private RelativeLayout layout_error;
	private View layout_none;
	private DisplayImageOptions options;
	/**
	 * Backing list read by the adapter; it is filled only in GetDataTask.onPostExecute and shrunk
	 * only through removeItem, both on the main thread.
	 */
	private List<DraftBean> mListItems;
	private WelvilixDBMgr dbMgr;
	/**
	 * options and ui are assigned after GetDataTask starts. That is still in time for getView:
	 * onPostExecute is posted to the main thread and cannot run until onCreate returns.
	 */
	private UserInfo ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draft);
		mContext = this;
		mListItems = new ArrayList<DraftBean>();
		dbMgr = new WelvilixDBMgr(this);

		findViewById(R.id.title_btn_back).setOnClickListener(this);
		layout_root = (RelativeLayout) findViewById(R.id.layout_root);
		// White shows while loading or empty; onPostExecute switches to light gray only when
		// drafts exist.
		layout_root.setBackgroundColor(getResources().getColor(
				R.color.base_white));
		layout_load = (RelativeLayout) findViewById(R.id.layout_load);
		layout_error = (RelativeLayout) findViewById(R.id.layout_error);
		layout_none = findViewById(R.id.layout_none);
		pListView = (ListView) findViewById(R.id.listview);
		pListView.setFastScrollEnabled(false);
		pAdapter = new PullAdapter();
		pListView.setAdapter(pAdapter);
		new GetDataTask().execute();
		options = BitmapUtil.getDisplayImageOptions();
		pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
		ui = MyApp.getInstance().getUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		}
	}

	private void setListViewVisibility(int viewType) {
		pListView.setVisibility(viewType);
	}

	/**
	 * position must be in range or List.remove throws. When the last draft goes, the list is
	 * hidden and the "none" view shown, the same state as an empty query.
	 */
	private void removeItem(int position) {
		mListItems.remove(position);
		pAdapter.notifyDataSetChanged();
		if (mListItems.isEmpty()) {
			layout_error.setVisibility(View.GONE);
			layout_load.setVisibility(View.GONE);
			setListViewVisibility(View.GONE);
			layout_none.setVisibility(View.VISIBLE);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, List<DraftBean>> {
		@Override
		protected List<DraftBean> doInBackground(Void... params) {
			return dbMgr.queryDraft();
		}

		@Override
		protected void onPostExecute(List<DraftBean> result) {
			// A null result and an empty list are treated alike and both show the empty-state
			// view.
			if (result != null && !result.isEmpty()) {
				layout_none.setVisibility(View.GONE);
				layout_load.setVisibility(View.GONE);
				layout_error.setVisibility(View.GONE);
				setListViewVisibility(View.VISIBLE);
				layout_root.setBackgroundColor(Color.LTGRAY);
				// Clearing and refilling keeps the same list instance the adapter reads, rather
				// than replacing it.
				mListItems.clear();
				mListItems.addAll(result);
				pAdapter.notifyDataSetChanged();
			} else {
				layout_error.setVisibility(View.GONE);
				layout_load.setVisibility(View.GONE);
				setListViewVisibility(View.GONE);
				layout_none.setVisibility(View.VISIBLE);
			}
		}
	}

	class PullAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PullAdapter() {
			inflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mListItems.size();
		}

		public DraftBean getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their ViewHolder in the view tag, so lookups happen only when a row
		 * is first inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_hall, parent,
						false);
				vh.listitem_layout = (RelativeLayout) convertView
						.findViewById(R.id.listitem_layout);
				vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
				vh.view_gap = convertView.findViewById(R.id.view_gap);
				vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
				vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);
				vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				vh.tv_reply = (TextView) convertView
						.findViewById(R.id.tv_reply);
				vh.tv_report = (TextView) convertView
						.findViewById(R.id.tv_report);
				vh.view_divider = convertView
						.findViewById(R.id.view_divider);
				vh.tv_heart = (TextView) convertView
						.findViewById(R.id.tv_heart);
				vh.iv_heart = (ImageView) convertView
						.findViewById(R.id.iv_heart);
				vh.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
				vh.tv_mykey = (TextView) convertView.findViewById(R.id.tv_mykey);
				vh.iv_reply = convertView.findViewById(R.id.iv_reply);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final DraftBean item = getItem(position);
			// The divider is hidden only under the last row, e.g. position 2 of 3 drafts.
			if (position == getCount() - 1)
				vh.view_divider.setVisibility(View.GONE);
			else
				vh.view_divider.setVisibility(View.VISIBLE);
			String path = "file://" + item.thumb;
			if (!TextUtils.isEmpty(path)) {
				// The image view's tag remembers the loaded path, so a recycled row showing the
				// same file is not reloaded; a different or missing tag triggers a new load.
				String p = (String) vh.iv_bg.getTag();
				if (TextUtils.isEmpty(p) || !p.equalsIgnoreCase(path)) {
					ImageLoader.getInstance().displayImage(path, vh.iv_bg,
							options, new TopBitmapLoadCallBack());
					vh.iv_bg.setTag(path);
				}
				// The thumbnail is forced to a square MyApp.width on each side.
				vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
						MyApp.width, MyApp.width));
				vh.iv_bg.setVisibility(View.VISIBLE);
				vh.tv_hall.setVisibility(View.INVISIBLE);
				vh.view_gap.setVisibility(View.INVISIBLE);
				vh.tv_con.setVisibility(View.VISIBLE);
			} else {
				vh.iv_bg.clearAnimation();
				vh.iv_bg.setVisibility(View.GONE);
				vh.iv_bg.setImageDrawable(null);
				vh.tv_hall.setVisibility(View.VISIBLE);
				vh.view_gap.setVisibility(View.VISIBLE);
				vh.tv_con.setVisibility(View.GONE);
			}
			vh.tv_mykey.setVisibility(View.GONE);
			// The date line is formatted from save_id.
			vh.tv_date.setText(DateUtil.formatDate(item.save_id));
			vh.tv_ver.setVisibility(View.GONE);
			vh.tv_reply.setVisibility(View.GONE);
			vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ShowDraftActivity.class);
					intent.putExtra("path", item.thumb);
					intent.putExtra("position", position);
					intent.putExtra("save_id", item.save_id);
					// Position and path are sent so that onActivityResult can check the returned
					// row still matches this draft.
					startActivityForResult(intent, REQUESTCODE);
				}
			});
			vh.iv_heart.setVisibility(View.GONE);
			vh.tv_hall.setText(ui.getNick());
			vh.tv_con.setText(ui.getNick());
			vh.tv_report.setText(R.string.txt_retry);
			vh.iv_reply.setVisibility(View.GONE);
			// The "try" tag travels through TipDialog and back into doConfrim. The upload starts
			// only if the tag matches and the draft is still listed, since it may have been
			// removed while the dialog was open.
			vh.tv_report.setTag("try");
			vh.tv_report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tag = (String) v.getTag();
					new TipDialog(mContext, tag, new TipDialog.ConfrimListener() {
								@Override
								public void doConfrim(String tag) {
									if ("try".equals(tag) && mListItems.contains(item)) {
										new UploadTask(item).execute();
									}
								}
							}).show();
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView iv_bg;
			Button ib_draw, ib_share;
			View view_gap;
			View view_divider;
			TextView tv_con, tv_date, tv_hall, tv_report, tv_reply, tv_ver,
					tv_mykey, tv_title, tv_heart;
			RelativeLayout listitem_layout, layout, layout_title;
			ImageView iv_heart;
			View iv_reply;
		}
		
		/**
		 * Holds one DraftBean and uploads its image in the background, then updates the database
		 * and the list on the main thread.
		 */
		class UploadTask extends AsyncTask<Void, Integer, Boolean>{
			
			public UploadTask(DraftBean bean){
				this.bean = bean;
			}
			
			DraftBean bean;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return uploadImgData(bean.thumb);
			}
			
			private boolean uploadImgData(String imgPath) {
				boolean success = false;
				try {
					String id = null;
					// A null id, ifcontent "0" and empty content make this an image-only upload.
					String ifcontent = "0";
					String content = "";
					byte[] data = FileUtil.readPhoto(imgPath);
					if (data != null && data.length > 0) {
						String imgStr = BASE64Util.encoded(data);
						String value = NetworkUtil.uploadImgData(mContext, id,
								ifcontent, content, imgStr);
						if (!TextUtils.isEmpty(value)) {
							JSONObject object = new JSONObject(value);
							String status = object.optString("status");
							// Success requires a JSON response whose status is exactly "1". An
							// unreadable or empty file, an empty response or any exception all
							// leave it false.
							success = "1".equals(status);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result != null && result){
					// The database row is updated before the list row is removed.
					dbMgr.updateDraftPath(bean.save_id, bean.thumb, 0);
					// The draft may have moved or gone from the list while it was uploading.
					int position = mListItems.indexOf(bean);
					if (position >= 0)
						removeItem(position);
					ToastUtil.showToast(mContext, R.string.txt_send_success);
				} else {
					ToastUtil.showToast(mContext, R.string.txt_send_fail);
				}
			}
			
		}
	}
	
	/**
	 * Matches results coming back from ShowDraftActivity.
	 */
	private static final int REQUESTCODE = 999;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE){
			// The default of -1 fails the bounds check below, so a result without a position
			// changes nothing.
			int position = data.getIntExtra("position", -1);
			String path = data.getStringExtra("path");
			if(position >= 0 && position < mListItems.size()){
				DraftBean bean = mListItems.get(position);
				// The path check guards against rows having shifted since the draft was opened,
				// e.g. an upload removing an earlier row; only a draft at that position with the
				// same path is removed.
				if(bean.thumb != null && bean.thumb.equals(path))
					removeItem(position);
			}
		}
	}
}
