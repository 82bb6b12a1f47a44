/*
 * Shows a pull-to-refresh list of hall items, loaded either from the local database or from the
 * server, with per-row like, report and delete actions. Becoming visible or a pull starts a
 * GetDataTask: its background step picks the source, dealResult parses and stores server JSON, and
 * onPostExecute puts the rows into mListItems, runs listSort and switches between the loading,
 * error, empty and list layouts. PullAdapter draws rows straight from mListItems. The tasks,
 * listeners and adapter all share mListItems, isRefreshing and isInit. onCreate creates the list
 * and onCreateView creates the adapter, so both must run before a task finishes.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.activity.DisplayPicActivity;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotFragment extends Fragment{
	/**
	 * Bundle key under which typeName is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CONTENT = "HotFragment:Content";
	/**
	 * dealResult parses rows only when the JSON "status" field equals this value.
	 */
	private static final String TYPE_STATUS = "1";//有数据
	/**
	 * These three values are GetDataTask types: each selects a branch in doInBackground,
	 * dealResult and onPostExecute.
	 */
	private static final String TYPE_NEW = "new";//刷新
	private static final String TYPE_DATA = "data";//数据
	private static final String TYPE_MORE = "more";//更多
	
	private String typeName;
	private List<HallItem> mListItems;
	private RelativeLayout layout_root;
	private RelativeLayout layout_load;
	private RelativeLayout layout_error;
	private View layout_none;
	private ImageView iv_pic;
	private ImageView iv_error;
	
	private PullToRefreshListView pListView;
	
	private PullAdapter pAdapter;
	private DisplayImageOptions options;
	private SoundPool soundPool;
	/**
	 * Guards against overlapping pull refreshes; it is set in onRefresh and cleared by
	 * onPostExecute, by the one-second delayed runnable and by onStop.
	 */
	boolean isRefreshing;
	/**
	 * True after a TYPE_DATA load that returned rows; cleared when the page is hidden, so the next
	 * time it is shown it reloads.
	 */
	private boolean isInit;
	private UserInfo userInfo;
	private boolean isReInit;
	boolean isCn;
	/**
	 * When true, every TYPE_DATA load goes to the network; when false, the network is used only if
	 * the local table has no rows.
	 */
	private boolean autoRefresh;
	
	private boolean soundFlag;
	/**
	 * Sound ID returned by SoundPool.load in onCreate and passed to playMusic by the heart button.
	 */
	private int raw_item;
	private WelvilixDBMgr dbMgr;
	
	public HotFragment(){
		
	}
	
	/**
	 * The context argument is not kept; dbMgr may be null here, and onCreate then builds one.
	 */
	public HotFragment(String type,Context context,WelvilixDBMgr dbMgr,boolean autoRefresh){
		this.autoRefresh = autoRefresh;
		this.typeName = type;
		this.dbMgr = dbMgr;
		
	}
	
	/**
	 * Does nothing unless the sound preference read in onCreate was on; playback runs on a new
	 * thread so the click handler returns at once.
	 */
	private void playMusic(int soundID) {
		if(soundFlag){
			new Thread() {
				public void run() {
					if (soundID != -1)
						soundPool.play(soundID, 1, 1, 0, 0, 1);
				}
			}.start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the framework through the no-argument constructor: no dbMgr was passed in.
		if(dbMgr == null) dbMgr = new WelvilixDBMgr(getActivity());

		// One stream at most, so only one click sound plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(getActivity(), R.raw.item, 1);
		soundFlag = SharedPreferenceUtil.readSoundOn();
		
		// Restores the type when the framework rebuilds the fragment through the no-argument
		// constructor.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)){
			typeName = savedInstanceState.getString(KEY_CONTENT);
		}
		isInit = false;
		isReInit = true;
		// The one list shared by the adapter and all tasks; the tasks change its contents but
		// never replace it.
		mListItems = new ArrayList<HallItem>();
		options = BitmapUtil.getDisplayImageOptions();
		userInfo = MyApp.getInstance().getUserInfo();
		isCn = LangUtils.isChinese();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, hence the lint suppression; the root's layout params from XML
		// are not applied.
		View view = inflater.inflate(R.layout.pager_hall, null);
		
		layout_root = (RelativeLayout) view.findViewById(R.id.layout_root);
		layout_root.setBackgroundColor(Color.WHITE);
		layout_load = (RelativeLayout) view.findViewById(R.id.layout_load);
		layout_error = (RelativeLayout) view.findViewById(R.id.layout_error);
		layout_none = view.findViewById(R.id.layout_none);
		iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		iv_error = (ImageView) view.findViewById(R.id.iv_error);
		
		pListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		pListView.setScrollingWhileRefreshingEnabled(false);
		pListView.setShowViewWhileRefreshing(true);
		pListView.setPullToRefreshOverScrollEnabled(false);
		pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull made while a load is running is ignored, so only one GetDataTask is
					// started from here at a time.
					if(!isRefreshing){
						isRefreshing = true;
						long milliseconds = System.currentTimeMillis();
						String label = DateUtils.formatDateTime(getActivity(), milliseconds,
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
						// Only when NetworkUtil allows a refresh is the time stored and a full
						// TYPE_DATA reload started; otherwise the header stays for one second and
						// the data is left unchanged.
						if(NetworkUtil.isNeedRefresh()){
							SharedPreferenceUtil.editRefreshDate(milliseconds);
							new GetDataTask(TYPE_DATA).execute();
						}else{
							// The Handler is created on the UI thread inside onRefresh, so the
							// runnable runs there and can touch the list view.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									pListView.onRefreshComplete();
									isRefreshing = false;
								}
							}, 1000);
						}
					}
			}
		});
		pAdapter = new PullAdapter();
		pListView.setAdapter(pAdapter);
		// With pauseOnScroll false and pauseOnFling true, image loading pauses only during flings.
		pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				false, true));
		return view;
	}

	/**
	 * Sets both the pull-to-refresh wrapper and the inner ListView, so neither shows through when
	 * an error or empty layout replaces the list.
	 */
	private void setListViewVisibility(int visibility){
		pListView.setVisibility(visibility);
		pListView.getRefreshableView().setVisibility(visibility);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A ViewPager page loads when it becomes visible, unless a load has already filled it
		// since it was last hidden.
		if (isVisibleToUser) {
			if (!isInit){
				new GetDataTask(TYPE_DATA).execute();
			}
		}else{
			isInit = false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Another screen may set the app-wide notify flag to "hot"; clearing it here means the
		// rows are redrawn only once for each notice.
		if("hot".equals(MyApp.getInstance().getNotify())){
			MyApp.getInstance().setNotify(null);
			pAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag keeps a load that never reached onPostExecute from blocking pulls
		// after the fragment returns.
		isRefreshing = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, typeName);
	}

	/**
	 * 解析服务器返回的数据
	 * @param type
	 * @param result
	 */
	private List<HallItem> dealResult(String type , String result){
		// Returns null when there is nothing to show, an empty list when the server reported zero
		// rows, or the parsed rows. Example: a TYPE_DATA load that fails while the list is empty
		// falls back to loadHotData.
		List<HallItem> list = null;
		if(!TextUtils.isEmpty(result)){
			try {
				JSONObject json = new JSONObject(result);
				
				String status = json.optString("status");
				if(TYPE_STATUS.equals(status)){
					SharedPreferenceUtil.editHasGet(true);
					
					JSONObject jsonMsg = json.optJSONObject("msg");
					JSONArray aryRes = jsonMsg.optJSONArray("res");
					// A missing "num" makes optString return "", so parseInt throws; the catch
					// below then leads to the fallback at the end.
					int num = Integer.parseInt(jsonMsg.optString("num"));
					Log.i("tttttttttttt", "num:" + num);
					// With num 0, a TYPE_DATA load that already shows rows gets null, which only
					// ends the refresh; any other type gets an empty list.
					if (num == 0) {
						if (TYPE_DATA.equals(type)) {
							if (mListItems == null || mListItems.isEmpty())
								return loadHotData();
						} else {
							return new ArrayList<HallItem>();
						}
						return null;
					}

					list = new ArrayList<HallItem>();
					for (int i = 0; i < aryRes.length(); i++) {
						JSONObject res = aryRes.optJSONObject(i);
						String imgData = res.optString("imgData");
						
						HallItem item = new HallItem();
						item.setCategory(res.optString("category"));
						// Only category 0 rows get their fields filled; rows of other categories
						// are added with nothing but the category.
						if(item.getCategory() == 0){
							// imgData is Base64 text; its decoded string is parsed into a
							// CopyModel and is also kept whole through setJs.
							String str = BASE64Util.decode(imgData);
							CopyModel cm = ImportUtil.json2cModel(str);
							
							item.setImgData(cm);
							item.setMykey(res.optString("mykey"));
							item.setUid(res.optString("uid"));
							item.setVersion(res.optString("version"));
							item.setJs(str);
							item.setLikeNum(res.optString("likeNum"));
							item.setViewNum(res.optString("viewNum"));
							item.setCommentsNum(res.optString("commentsNum"));
							item.setCreatetime(res.optString("createtime"));
							
							String base_url = SharedPreferenceUtil.readBaseUrl();
							String path = res.optString("path");
							if(!TextUtils.isEmpty(base_url) && !TextUtils.isEmpty(path)){
								// Marks server images with a "url:" prefix, which the adapter
								// strips before loading. Example: base "base/" and path "a.png"
								// give "url:base/a.png".
								item.setPath(new StringBuilder("url:").append(base_url).append(path).toString());
							}
							item.setUserId(res.optString("userNum"));
							item.setUserNick(res.optString("nickname"));
							item.setUpdatetime(res.optLong("updatetime", 0));
							item.setMarkup(res.optInt("markup", 0));
						}
						list.add(item);
					}

					// Rows are saved before returning. For TYPE_NEW the result is then replaced by
					// the first mListItems.size() stored rows, so the visible list keeps its
					// length.
					dbMgr.saveXqs(list);
					if (!TYPE_DATA.equals(type)) {
						if (TYPE_NEW.equals(type)) {
							list = dbMgr.queryHotXqs(0, mListItems.size());
						}
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached on empty input, a status other than "1" or a parse error.
		if (TYPE_DATA.equals(type)) {
			if (mListItems == null || mListItems.isEmpty())
				return loadHotData();
		}
		return null;
	}
	
	/**
	 * Sorts newest createtime first; equal times compare as 0.
	 */
	private class TimeComparator implements Comparator<HallItem>{
		@Override
		public int compare(HallItem lhs, HallItem rhs) {
			return lhs.getCreatetime() > rhs.getCreatetime() ? -1 : (lhs.getCreatetime() == rhs.getCreatetime() ? 0 : 1);
		}
	}
	
	/**
	 * Sorts newest updatetime first, used to order the pinned rows.
	 */
	private class UpdateComparator implements Comparator<HallItem>{
		@Override
		public int compare(HallItem lhs, HallItem rhs) {
			return lhs.getUpdatetime() > rhs.getUpdatetime() ? -1 : (lhs.getUpdatetime() == rhs.getUpdatetime() ? 0 : 1);
		}
	}
	
	/**
	 * Sorts every row by createtime, newest first, then moves at most three markup-2 rows to the
	 * head in updatetime order. Example: five markup-2 rows leave the three most recently updated
	 * at positions 0 to 2, and the other two stay in time order.
	 */
	private void listSort(List<HallItem> hiList) {
		if(hiList != null){
			List<HallItem> topList = new ArrayList<HallItem>();
			
			for (HallItem hi : hiList) {
				if(hi.getMarkup() == 2){
					// Keeps one pinned entry per mykey, so repeated copies of a row fill at most
					// one of the three slots.
					if(!haveTop(hi , topList))
						topList.add(hi);
				}
			}
			Collections.sort(hiList, new TimeComparator());
			Collections.sort(topList, new UpdateComparator());
			
			List<HallItem> tmpList = new ArrayList<HallItem>();
			for(int i = 0 ; i < topList.size() ; i++){
				if(i < 3){
					HallItem hit = topList.get(i);
					// remove() takes out the first element that is equal, so the pinned row is not
					// listed twice after addAll.
					hiList.remove(hit);
					tmpList.add(hit);
				}
			}
			hiList.addAll(0 , tmpList);
		}
	}
	
	/**
	 * Matches on mykey with ==, not on the whole item.
	 */
	private boolean haveTop(HallItem hi , List<HallItem> topList){
		for(HallItem top : topList){
			if(hi.getMykey() == top.getMykey()){
				return true;
			}
		}
		return false;
	}
	
	private List<HallItem> loadHotData(){
		// The first 100 rows of the local hot table, from offset 0.
		return dbMgr.queryHotXqs(0 , 100);
	}
	
	/**
	 * Keeps the first occurrence of each item by HallItem equals/hashCode and returns a new list;
	 * the argument itself is not changed.
	 */
	private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) { 
        Set<HallItem> set = new HashSet<HallItem>();   
        List<HallItem> newList = new ArrayList<HallItem>();   
        for (Iterator<HallItem> iter = list.iterator(); iter.hasNext();) {   
            HallItem hi = iter.next();   
            if (set.add(hi))   
                newList.add(hi);   
        }   
        return newList;
    }   

	/**
	 * setRefreshing shows the header and calls the OnRefreshListener set in onCreateView, which
	 * starts the load; nothing happens while a load is already running.
	 */
	public void refresh(){
		if(!isRefreshing){
			Log.i("test==", "pListView.setRefreshing()");
			pListView.setRefreshing();
		}
	}
	
	/**
	 * 异步加载数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>>{
		/**
		 * One of TYPE_NEW, TYPE_MORE or TYPE_DATA; it decides both where rows come from and how
		 * onPostExecute merges them.
		 */
		private String type;
		
		public GetDataTask(String type) {
			this.type = type;
		}
		
		@Override
		protected List<HallItem> doInBackground(Void... params) {
			String result = null;
			if(TYPE_NEW.equals(type)){
				result = NetworkUtil.getImgData(getActivity() , NetworkUtil.HOT);
			}else if(TYPE_MORE.equals(type)){
				// Paging reads the next 25 stored rows after those already shown, with no network
				// call. With an empty list, result stays null and the user gets the "no more"
				// toast.
				if(!mListItems.isEmpty()){
						return dbMgr.queryHotXqs(mListItems.size() , 25);
				}
			}else if(TYPE_DATA.equals(type)){
				// With autoRefresh off and a positive last ID, the stored rows are used and the
				// server is not asked.
				int lastId = dbMgr.queryLastXq();
				if(autoRefresh)
					result = NetworkUtil.getImgData(getActivity() , NetworkUtil.HOT);
				else{
					if(lastId > 0){
							return loadHotData();
					}else{
						result = NetworkUtil.getImgData(getActivity() , NetworkUtil.HOT);
					}
				}
			}
			// Runs for network results and also when result is still null, so dealResult's
			// fallbacks apply in both cases.
			return dealResult(type , result);
		}

		@Override
		protected void onPostExecute(List<HallItem> list) {

			// Null means no data. For TYPE_DATA the error layout replaces the list only if no rows
			// are shown yet; rows already shown stay on screen.
			if(list == null){
				if(TYPE_DATA.equals(type)){
					isRefreshing = false;
					pListView.onRefreshComplete();
					if(mListItems.isEmpty()){
						layout_none.setVisibility(View.GONE);
						layout_load.setVisibility(View.GONE);
						layout_error.setVisibility(View.VISIBLE);
						setListViewVisibility(View.GONE);
						
						iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
						iv_error.setImageResource(LangUtils.isChinese() ? R.drawable.unconnected_cn : R.drawable.unconnected);
						layout_root.setBackgroundColor(Color.WHITE);
					}
				}else if(TYPE_NEW.equals(type)){
					pListView.onRefreshComplete();
					isRefreshing = false;
				}else if(TYPE_MORE.equals(type)){
					ToastUtil.showToast(getActivity(), R.string.hall_has_no_more);
				}
			}else{
				if(list.isEmpty()){
					if(TYPE_NEW.equals(type)){
						pListView.onRefreshComplete();
						isRefreshing = false;
					}else if(TYPE_MORE.equals(type)){
						ToastUtil.showToast(getActivity(), R.string.hall_has_no_more);
					}else if(TYPE_DATA.equals(type)){
						isRefreshing = false;
						pListView.onRefreshComplete();
						// An empty first load shows the empty layout; rows already shown stay
						// visible.
						if(mListItems.isEmpty()){
							layout_load.setVisibility(View.GONE);
							layout_error.setVisibility(View.GONE);
							layout_none.setVisibility(View.VISIBLE);
							setListViewVisibility(View.GONE);
						}
					}
				}else{
					layout_none.setVisibility(View.GONE);
					layout_load.setVisibility(View.GONE);
					layout_error.setVisibility(View.GONE);
					setListViewVisibility(View.VISIBLE);
					// The gray background marks the list state; the error and empty paths set it
					// back to white.
					layout_root.setBackgroundColor(Color.LTGRAY);
					
					if(TYPE_NEW.equals(type)){
						if(!list.isEmpty()){
							// A refresh replaces the contents in place, so the adapter keeps the
							// same list object.
							mListItems.clear();
							mListItems.addAll(list);
							listSort(mListItems);
							pAdapter.notifyDataSetChanged();
						}
						pListView.onRefreshComplete();
						isRefreshing = false;
					}else if(TYPE_MORE.equals(type)){
						// New rows go after the existing ones, and then listSort reorders the
						// whole list.
						mListItems.addAll(mListItems.size() , list);
						removeDuplicateWithOrder(mListItems);
						listSort(mListItems);
						pAdapter.notifyDataSetChanged();
					}else if(TYPE_DATA.equals(type)){
						// Marks the page as loaded so that becoming visible again does not start
						// another load.
						isInit = true;
						isRefreshing = false;
						mListItems.clear();
						mListItems.addAll(list);
						listSort(mListItems);
						pAdapter.notifyDataSetChanged();
						pListView.onRefreshComplete();
					}
				}
			}
		}
	}

	/**
	 * 填充数据的适配器
	 */
	class PullAdapter extends BaseAdapter{
		/**
		 * Built in onCreateView, when getActivity is not null.
		 */
		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		@Override
		public int getCount() {
			return mListItems == null ? 0 : mListItems.size();
		}

		@Override
		public HallItem getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is the ID; there is no stable item ID.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HallItem item = getItem(position);
			if(item != null){
				final ViewHolder vh;
				// New row views have their children looked up once and kept in a ViewHolder tag;
				// recycled views reuse that holder.
				if(convertView == null){
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_hall, parent, false);

					vh.listitem_layout = (RelativeLayout) convertView.findViewById(R.id.listitem_layout);
					
					vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
					vh.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);

					vh.view_gap = convertView.findViewById(R.id.view_gap);
					vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);
					vh.tv_hall = (TextView) convertView.findViewById(R.id.tv_hall);

					vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

					vh.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
					vh.tv_report = (TextView) convertView.findViewById(R.id.tv_report);
					vh.view_divider = convertView.findViewById(R.id.view_divider);
					
					vh.tv_heart = (TextView) convertView.findViewById(R.id.tv_heart);
					vh.iv_heart = (ImageView) convertView.findViewById(R.id.iv_heart);
					
					vh.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
					vh.tv_mykey = (TextView) convertView.findViewById(R.id.tv_mykey);


					convertView.setTag(vh);
				}else{
					vh = (ViewHolder) convertView.getTag();
				}

				// The divider is set on every bind because recycled views keep their old
				// visibility.
				if(position == getCount() - 1){
					vh.view_divider.setVisibility(View.GONE);
				}else{
					vh.view_divider.setVisibility(View.VISIBLE);
				}
				String path = item.getPath();
				Log.i("test" , item.getMykey() + ",path:" + path);
				if(!TextUtils.isEmpty(path)){
					// The image view's tag holds the last path loaded into it, so a recycled row
					// that shows the same path (compared ignoring case) is not loaded again.
					String tag = (String) vh.iv_bg.getTag();
					if(TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(path)){
						String url = path;
						// Strips the "url:" prefix that dealResult adds before the base URL.
						if(path.startsWith("url"))
							url = path.substring("url:".length());
						ImageLoader.getInstance().displayImage(url , vh.iv_bg , options , new TopBitmapLoadCallBack());
						vh.iv_bg.setTag(path);
					}
					// The picture is a square, MyApp.width on each side.
					vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(MyApp.width, MyApp.width));

					vh.iv_bg.setVisibility(View.VISIBLE);
					vh.iv_tag.setVisibility(View.VISIBLE);
					// The badge follows markup; a markup-2 badge appears only at positions 0 to 2,
					// the slots where listSort puts at most three pinned rows.
					if(item.getMarkup() == 1)
						vh.iv_tag.setImageResource(isCn ? R.drawable.hall_good_c : R.drawable.hall_good_e);
					else if (item.getMarkup() == 2 && position < 3) 
						vh.iv_tag.setImageResource(isCn ? R.drawable.hall_top_c : R.drawable.hall_top_e);
					else if (item.getMarkup() == 3)
						vh.iv_tag.setImageResource(isCn ? R.drawable.hall_hot_c : R.drawable.hall_hot_e);
					else
						vh.iv_tag.setImageDrawable(null);
					vh.tv_hall.setVisibility(View.INVISIBLE);
					vh.view_gap.setVisibility(View.INVISIBLE);
					vh.tv_con.setVisibility(View.VISIBLE);
				}else{
					// Rows without an image show the nickname in tv_hall. tv_con is used only
					// beside an image. The path tag goes with the picture, so a later row with that
					// path loads it again.
					vh.iv_bg.setImageDrawable(null);
					vh.iv_bg.setTag(null);
					vh.iv_bg.setVisibility(View.GONE);
					vh.tv_hall.setVisibility(View.VISIBLE);
					vh.view_gap.setVisibility(View.VISIBLE);
					vh.tv_con.setVisibility(View.GONE);
				}

				vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
				vh.tv_mykey.setText("ID:" + item.getMykey());
				String version = item.getVersion();
				if(TextUtils.isEmpty(version)){
					vh.tv_ver.setText("");
				}else{
					// The version label is a string resource followed by the version; an empty
					// version clears the text so a recycled view keeps no old value.
					vh.tv_ver.setText(getString(R.string.txt_version) + item.getVersion());
				}
				vh.tv_reply.setText(item.getCommentsNum() + "");
				
				// Hands the whole shared list and this row's index to DisplayPicActivity, which
				// gets "hot" as its type.
				vh.listitem_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyApp.getInstance().setNotify(null);
						MyApp.getInstance().setHallItems(mListItems);
						
						Intent intent = new Intent(getActivity(), DisplayPicActivity.class);
						intent.putExtra("position", position);
						intent.putExtra("type", "hot");
						startActivity(intent);
					}
				});
				// Each item's like state is a preference with key "mykey" followed by its mykey.
				boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
				if (hasLike) {
					vh.iv_heart.setImageResource(R.drawable.heart_red);
				} else {
					vh.iv_heart.setImageResource(R.drawable.heart_gray);
				}
				vh.iv_heart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playMusic(raw_item);
						// Reads the preference again at click time rather than using the value
						// from binding, so clicks keep toggling correctly on the same row.
						boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey" + item.getMykey(), false);
						String like = "";
						if (hasLike) {
							vh.iv_heart.setImageResource(R.drawable.heart_gray);
							item.setLikeNum(item.getLikeNum() - 1);
							vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
							like = NetworkUtil.UNLIKE;
						} else {
							vh.iv_heart.setImageResource(R.drawable.heart_red);
							item.setLikeNum(item.getLikeNum() + 1);
							vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
							like = NetworkUtil.LIKE;
						}
						// The preference and the count are changed at once; the server call runs
						// on its own thread, and its result is only logged.
						SharedPreferenceUtil.putKeyBoolean("mykey" + item.getMykey(), hasLike ? false : true);
						
						final String likeParam = like;
						new Thread() {
							public void run() {
								String result = NetworkUtil.likeImg(getActivity() , item.getMykey() , likeParam);
								Log.i("test", "likeImg:" + result);
							};
						}.start();
					}
				});
				vh.tv_heart.setText(String.valueOf(item.getLikeNum()));
				if(TextUtils.isEmpty(item.getUserNick())){
					vh.tv_hall.setText(R.string.hall_has_no_txt);
					vh.tv_con.setText(R.string.hall_has_no_txt);
				}else{
					vh.tv_hall.setText(item.getUserNick());
					vh.tv_con.setText(item.getUserNick());
				}
				
				vh.tv_report.setTag("report");
				vh.tv_report.setText(R.string.txt_report);
				// The poster sees delete instead of report; the tag chooses the dialog's wording
				// and which task runs after confirming.
				if(userInfo != null && String.valueOf(userInfo.getId()).equalsIgnoreCase(item.getUserId())){
					vh.tv_report.setTag("del");
					vh.tv_report.setText(R.string.face_del_del);
				}
				vh.tv_report.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						
						new TipDialog(getActivity(), tag, new TipDialog.ConfrimListener() {
							@Override
							public void doConfrim(String tag) {
								if("report".equals(tag)){
									// The task keeps the adapter position; its background step
									// checks that position against the list size before use.
									new ReportTask(position).execute();
								}else if("del".equals(tag)){
									new DelTask(position).execute();
								}
							}
						}).show();
					}
				});
			}
			return convertView;
		}
		
		private void resetListItems(){
			// When the last row is removed, the empty layout replaces the list instead of showing
			// an empty list.
			if(mListItems.isEmpty()){
				layout_none.setVisibility(View.VISIBLE);
				layout_error.setVisibility(View.GONE);
				layout_load.setVisibility(View.GONE);
				setListViewVisibility(View.GONE);
			}else{
				pAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * 按宽度裁剪为正方形图片
		 */
		protected Bitmap getImageBitmap(Drawable drawable){
			// Takes the top-left width by width square of the bitmap; the drawable must be a
			// BitmapDrawable at least as tall as it is wide.
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			int width = bm.getWidth();
			return Bitmap.createBitmap(bm, 0, 0, width, width);
		}
		
		class ViewHolder {
			/**
			 * Holds one row's child views, looked up once in getView and reused when a row view is
			 * recycled.
			 */
			RelativeLayout listitem_layout;
			
			ImageView iv_bg;
			ImageView iv_tag;
			
			View view_gap;
			TextView tv_con;
			TextView tv_hall;
			
			TextView tv_date;
			
			TextView tv_reply;
			TextView tv_report;
			View view_divider;
			
			TextView tv_heart;
			ImageView iv_heart;
			
			TextView tv_ver;
			TextView tv_mykey;
			
			Button ib_share;
			Button ib_draw;
			RelativeLayout layout;
			RelativeLayout layout_title;
			TextView tv_title;
		}
		
		/**
		 * 异步删除数据
		 */
		class DelTask extends AsyncTask<Void, Integer, Boolean>{
			/**
			 * Position is fixed at click time; hi is found in the background step and removed from
			 * the list in onPostExecute.
			 */
			private int position;
			private HallItem hi;

			public DelTask(int position) {
				this.position = position;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The list may have shrunk since the click, so an index out of range gives the
				// failure toast.
				if(position >= 0 && position < mListItems.size()){
					hi = mListItems.get(position);
					if(userInfo != null){
						// The local row is deleted only after the server accepts the delete; with
						// no logged-in user the task fails.
						boolean flag = NetworkUtil.deleteImgData(getActivity() , String.valueOf(userInfo.getId()) , hi.getMykey());
						if(flag){
							dbMgr.deleteHall(hi.getMykey());
							return true;
						}
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// The row leaves the list here, on the UI thread.
					mListItems.remove(hi);
					ToastUtil.showToast(getActivity(), R.string.txt_del_success);
					resetListItems();
				}else{
					ToastUtil.showToast(getActivity(), R.string.txt_del_fail);
				}
			}
			
		}
		
		/**
		 * 异步举报图片
		 */
		class ReportTask extends AsyncTask<Void, Integer, Boolean>{
			private int position;
			private HallItem hi;

			public ReportTask(int position) {
				this.position = position;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Same range check as the delete task, for a list that has changed since the
				// click.
				if(position >= 0 && position < mListItems.size()){
					hi = mListItems.get(position);
					if(userInfo != null){
						// A report the server accepts also deletes the local row, so the picture
						// leaves this list as it does when deleted.
						boolean flag = NetworkUtil.reportCommentImg(getActivity() , String.valueOf(userInfo.getId()) , String.valueOf(hi.getMykey()));
						if(flag){
							dbMgr.deleteHall(hi.getMykey());
							return true;
						}
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// The row leaves the list here, on the UI thread.
					mListItems.remove(hi);
					ToastUtil.showToast(getActivity(), R.string.txt_report_success);
					resetListItems();
				}else{
					ToastUtil.showToast(getActivity(), R.string.txt_report_fail);
				}
			}
			
		}
	}
	
}
