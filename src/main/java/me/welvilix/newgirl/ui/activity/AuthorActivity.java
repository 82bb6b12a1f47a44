/*
 * Shows one author's images in a pull-to-refresh list, opened with that author's HallItem passed
 * in the intent. GetDataTask is started in three modes: initial load (TYPE_DATA), pull for newer
 * items (TYPE_NEW) and last-item load of older ones (TYPE_MORE). It fetches a JSON response on a
 * background thread, and dealResult parses it, saves the items to WelvilixDBMgr and falls back to
 * or pads from that cache. onPostExecute then merges the items into mListItems and switches
 * between the loading, error, empty and list layouts. PullAdapter reads mListItems on every call
 * and binds rows with like, report and delete actions that change the list, the database and the
 * server.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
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
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Activity is its own click listener, used only for the title bar's back button.
 */
public class AuthorActivity extends Activity implements OnClickListener {
	/**
	 * Compared with the response's "status" field; only "1" is parsed as success.
	 */
	private static final String TYPE_STATUS = "1";
	private static final String TYPE_NEW = "new";
	private static final String TYPE_MORE = "more";
	private static final String TYPE_DATA = "data";
	/**
	 * Sound ID returned by SoundPool.load in onCreate and passed to playMusic on each like tap.
	 */
	private int raw_item;
	/**
	 * Read once in onCreate, so a sound setting changed while this screen is open takes effect
	 * only on the next launch.
	 */
	private boolean soundFlag;
	private DisplayImageOptions options;

	private Context mContext;
	private WelvilixDBMgr dbMgr;
	private RelativeLayout layout_root;
	private RelativeLayout layout_load;
	private RelativeLayout layout_error;
	private View layout_none;
	private ImageView iv_pic;
	private ImageView iv_error;

	private TextView tv_title;

	private SoundPool soundPool;

	/**
	 * Set only by onRefresh and cleared when a TYPE_NEW task finishes, when a throttled pull ends,
	 * or in onStop; load-more never touches it.
	 */
	boolean isRefreshing;// 是否正在刷新

	private PullToRefreshListView pListView;

	private PullAdapter pAdapter;

	/**
	 * Backing list for PullAdapter. It may be replaced rather than mutated (TYPE_NEW merge), which
	 * works because the adapter reads this field on every call.
	 */
	private List<HallItem> mListItems;

	/**
	 * The author whose images are listed; its user ID and uid are sent with TYPE_DATA and TYPE_NEW
	 * requests.
	 */
	private HallItem hi;
	private boolean isReInit;

	/**
	 * Logged-in user, or null; compared with each row's userId to choose between report and
	 * delete, and required by both tasks.
	 */
	private UserInfo ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hi = (HallItem) getIntent().getSerializableExtra("hi");
		// Without the author item there is nothing to query, so the activity closes before
		// inflating any layout.
		if (hi == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_author);
		mContext = this;

		// One stream at most, on the system audio stream, for the short like-tap sound.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(mContext, R.raw.item, 1);
		soundFlag = SharedPreferenceUtil.readSoundOn();

		isReInit = true;

		mListItems = new ArrayList<HallItem>();
		dbMgr = new WelvilixDBMgr(this);

		findViewById(R.id.title_btn_back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(hi.getUserNick());
		layout_root = (RelativeLayout) findViewById(R.id.layout_root);
		layout_root.setBackgroundColor(getResources().getColor(
				R.color.base_white));
		layout_load = (RelativeLayout) findViewById(R.id.layout_load);
		layout_error = (RelativeLayout) findViewById(R.id.layout_error);
		layout_none = findViewById(R.id.layout_none);
		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		iv_error = (ImageView) findViewById(R.id.iv_error);

		pListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Scrolling is blocked during a refresh so the list cannot be moved while rows are about
		// to be prepended.
		pListView.setScrollingWhileRefreshingEnabled(false);
		pListView.setShowViewWhileRefreshing(true);
		pListView.setPullToRefreshOverScrollEnabled(false);
		pListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Guards against starting a second TYPE_NEW task while one is still
						// running.
						if (!isRefreshing) {
							isRefreshing = true;
							// Do work to refresh the list here.
							long milliseconds = System.currentTimeMillis();
							String label = DateUtils.formatDateTime(mContext,
									milliseconds,
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// 判断频繁刷新
							boolean needRefresh = NetworkUtil.isNeedRefresh();
							// When refreshing is not due, no request is made. A one-second delayed
							// callback still closes the refresh header and clears the guard, so
							// the pull gesture always ends.
							if (needRefresh) {
								SharedPreferenceUtil
										.editRefreshDate(milliseconds);
								new GetDataTask(TYPE_NEW).execute();
							} else {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										pListView.onRefreshComplete();
										isRefreshing = false;
									}
								}, 1 * 1000);
							}

						}
					}
				});

		pListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Load-more also records the current time through editRefreshDate, the
						// same timestamp a pull-to-refresh writes.
						boolean needLoadMore = NetworkUtil.isNeedLoadMore();
						if (needLoadMore) {
							Toast.makeText(mContext, R.string.txt_load_more,
									Toast.LENGTH_SHORT).show();
							SharedPreferenceUtil.editRefreshDate(System
									.currentTimeMillis());
							new GetDataTask(TYPE_MORE).execute();
						}
					}

				});

		pAdapter = new PullAdapter();
		pListView.setAdapter(pAdapter);

		// The initial load starts here; the list stays empty behind the loading layout until
		// onPostExecute switches views.
		new GetDataTask(TYPE_DATA).execute();
		options = BitmapUtil.getDisplayImageOptions();

		// PauseOnScrollListener with pauseOnScroll false and pauseOnFling true stops image loading
		// only during flings.
		pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));

		ui = MyApp.getInstance().getUserInfo();
	}

	/**
	 * Plays on a new thread so the UI thread does not wait on the SoundPool call; does nothing
	 * when sound is off or the ID is -1.
	 */
	private void playMusic(final int soundID) {
		if (soundFlag) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					if (soundID != -1) {
						soundPool.play(soundID, 1, 1, 0, 0, 1);
					}
				}
			};
			thread.start();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// When the shared notify flag holds "auth" on return, it is cleared and the rows are
		// rebound, so changes made to the shared list elsewhere show up.
		if ("auth".equals(MyApp.getInstance().getSecondHallNotify())) {
			MyApp.getInstance().setSecondHallNotify(null);
			pAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the refresh guard so a pull after returning can start a new request.
		isRefreshing = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		}
	}

	/**
	 * Runs one fetch in the mode given by type. doInBackground returns null for failure, an empty
	 * list for "nothing found", or the items to merge.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
		private String type;

		public GetDataTask(String type) {
			super();
			this.type = type;
		}

		@Override
		protected List<HallItem> doInBackground(Void... params) {
			String result = null;
			int lastId = -1;
			// Newer items are requested relative to the first, newest item's mykey, or 0 when the
			// list is empty.
			if (TYPE_NEW.equals(type)) {
				if (!mListItems.isEmpty()) {
					HallItem hi = mListItems.get(0);
					result = NetworkUtil.getMyImgData(mContext, "1",
							hi.getMykey(), "0", AuthorActivity.this.hi
									.getUserId(), AuthorActivity.this.hi
									.getUid());
				} else {
					result = NetworkUtil.getMyImgData(mContext, "1", 0, "0",
							AuthorActivity.this.hi.getUserId(),
							AuthorActivity.this.hi.getUid());
				}
			} else if (TYPE_MORE.equals(type)) {
				// Older items are looked up first in the local database by the last item's
				// createtime. Only when that yields nothing is the server asked, in mode "2". With
				// an empty list, result stays null and the task reports an error.
				if (!mListItems.isEmpty()) {
					HallItem hi = mListItems.get(mListItems.size() - 1);
					// Uses the last row's own userId and uid rather than the activity's author
					// item.
					List<HallItem> his = dbMgr.queryMyXqs(hi.getCreatetime(),
							hi.getUserId());
					if (his != null && !his.isEmpty()) {
						// Cached rows skip dealResult entirely, so they are neither saved again
						// nor deduplicated.
						return his;
					}
					result = NetworkUtil.getMyImgData(mContext, "2",
							hi.getMykey(), "0", hi.getUserId(), hi.getUid());
				}
			} else if (TYPE_DATA.equals(type)) {
				// Before any successful response (hasGet false) lastId is 0. After that, the
				// newest stored ID for this author is sent, so the server returns only newer
				// items.
				boolean hasGet = SharedPreferenceUtil.readHasGet();
				lastId = 0;
				if (hasGet) {
					lastId = dbMgr.queryLastMine(AuthorActivity.this.hi
							.getUserId());
				}
				result = NetworkUtil.getMyImgData(mContext, "1", lastId, "0",
						AuthorActivity.this.hi.getUserId(),
						AuthorActivity.this.hi.getUid());
			}
			return dealResult(type, result, lastId);
		}

		@Override
		protected void onPostExecute(List<HallItem> result) {
			// A null result means failure. Only the initial load shows the full-screen error view;
			// the other modes toast and keep the current rows.
			if (result == null) {
				if (TYPE_DATA.equals(type)) {
					layout_load.setVisibility(View.GONE);
					layout_error.setVisibility(View.VISIBLE);
					layout_none.setVisibility(View.GONE);
					setListViewVisibility(View.GONE);
					iv_pic.setImageResource(R.drawable.unconnected_pic_gray);
					iv_error.setImageResource((LangUtils.isChinese() ? R.drawable.unconnected_cn
							: R.drawable.unconnected));

					layout_root.setBackgroundColor(getResources().getColor(
							R.color.base_white));
				} else {
					ToastUtil.showToast(mContext, R.string.hall_error);
					if (TYPE_NEW.equals(type)) {
						pListView.onRefreshComplete();
						isRefreshing = false;
					}
				}
			} else {
				// An empty result means nothing new or older was found. For the initial load it
				// means nothing at all, so the empty layout is shown.
				if (result.isEmpty()) {
					if (TYPE_NEW.equals(type)) {
						ToastUtil.showToast(mContext,
								R.string.hall_has_no_new);
						pListView.onRefreshComplete();
						isRefreshing = false;
					} else if (TYPE_MORE.equals(type)) {
						ToastUtil.showToast(mContext,
								R.string.hall_has_no_more);
					} else if (TYPE_DATA.equals(type)) {
						layout_error.setVisibility(View.GONE);
						layout_load.setVisibility(View.GONE);
						setListViewVisibility(View.GONE);
						layout_none.setVisibility(View.VISIBLE);
					}
				} else {
					layout_none.setVisibility(View.GONE);
					layout_load.setVisibility(View.GONE);
					layout_error.setVisibility(View.GONE);
					setListViewVisibility(View.VISIBLE);

					// The list background turns gray once rows exist; the error path sets it back
					// to white.
					layout_root.setBackgroundColor(Color.LTGRAY);
					if (TYPE_NEW.equals(type)) {
						if (!result.isEmpty()) {
							// New items go in front, then the whole list is sorted by HallItem's
							// ordering and deduplicated keeping first occurrences. It is capped at
							// 25: for example, 20 rows plus 10 new distinct ones give 30, and the
							// first 25 after sorting are kept.
							mListItems.addAll(0, result);
						}
						Collections.sort(mListItems);
						mListItems = removeDuplicateWithOrder(mListItems);
						if (mListItems.size() > 25) {
							mListItems = mListItems.subList(0, 25);
						}

						pAdapter.notifyDataSetChanged();

						pListView.onRefreshComplete();
						isRefreshing = false;
					} else if (TYPE_MORE.equals(type)) {
						// Older items are appended as they came, with no sort or duplicate
						// removal.
						mListItems.addAll(mListItems.size(), result);

						pAdapter.notifyDataSetChanged();
					} else if (TYPE_DATA.equals(type)) {
						mListItems.clear();
						mListItems.addAll(result);

						pAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Parses a server response into HallItems. An empty string, a status other than "1", or any
	 * exception falls through to the end. There, the initial load uses the cache and the other
	 * modes return null. A missing or non-numeric "num" throws in parseInt, so it takes the same
	 * fallback path.
	 */
	private List<HallItem> dealResult(String type, String result, int lastId) {
		List<HallItem> his = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String status = json.optString("status");
				if (TYPE_STATUS.equals(status)) {
					// The first successful response marks hasGet, which makes later initial loads
					// send the stored lastId instead of 0.
					SharedPreferenceUtil.editHasGet(true);
					JSONObject jsonMsg = json.optJSONObject("msg");

					JSONArray aryRes = jsonMsg.optJSONArray("res");
					// Load-more responses do not overwrite the stored last-update time; only
					// initial and newer fetches do.
					if (!TYPE_MORE.equals(type)) {
						// 最后更新的时间lastupdatetump
						String lastupdatetime = jsonMsg
								.optString("lastupdatetime");
						SharedPreferenceUtil.editLastRefresh(lastupdatetime);
					}
					int num = Integer.parseInt(jsonMsg.optString("num"));
					// Zero results become an empty list ("nothing new"), except for the initial
					// load, which shows whatever is cached for the author.
					if (num == 0) {
						if (TYPE_DATA.equals(type)) {
							return loadData();
						} else {
							return new ArrayList<HallItem>();
						}
					}
					his = new ArrayList<HallItem>();
					for (int i = 0; i < aryRes.length(); i++) {
						JSONObject res = aryRes.optJSONObject(i);
						HallItem hi = new HallItem();
						hi.setMykey(res.optString("mykey"));
						hi.setUid(res.optString("uid"));
						hi.setVersion(res.optString("version"));
						hi.setLikeNum(res.optString("likeNum"));
						hi.setViewNum(res.optString("viewNum"));
						hi.setCommentsNum(res.optString("commentsNum"));
						hi.setCreatetime(res.optString("createtime"));
						String base_url = SharedPreferenceUtil.readBaseUrl();
						String path = res.optString("path");

						// The image path is stored with a "url:" prefix only when both the base
						// URL and the relative path are present; otherwise the item has no path
						// and its row shows text instead of an image.
						if (!TextUtils.isEmpty(base_url)
								&& !TextUtils.isEmpty(path)) {
							hi.setPath("url:" + base_url + path);
						}

						hi.setUserId(res.optString("userNum"));
						hi.setUserNick(res.optString("nickname"));
						his.add(hi);
					}

					// All parsed items are saved before the initial-load trim, so items beyond the
					// first 25 still reach the database.
					dbMgr.saveXqs(his);
					// 首次加载最多取25条，不足时从本地数据库补齐
					if (TYPE_DATA.equals(type)) {
						if (his.size() > 25) {
							his = his.subList(0, 25);
						} else {
							// For example, 18 parsed items give len 7, so up to 7 cached items for
							// this author after lastId are appended. The combined list is then
							// sorted and deduplicated.
							int len = 25 - his.size();
							if (len >= 0) {

								List<HallItem> append = dbMgr
										.queryMinesFromIdLen(lastId, len,
												hi.getUserId());
								if (append != null && !append.isEmpty()) {
									his.addAll(his.size(), append);
								}
							}
						}
						Collections.sort(his);
						his = removeDuplicateWithOrder(his);
					}

					// 有存有新 那新的文件若为更新的，则使用存在的旧文件路径
					for (HallItem hi : his) {
						// Items with category 0 take the path already stored for the same mykey,
						// when that path is non-empty.
						if (hi.getCategory() == 0) {
							HallItem temp = dbMgr.queryXq(hi.getMykey());
							if (temp != null
									&& !TextUtils.isEmpty(temp.getPath())) {
								hi.setPath(temp.getPath());
							}
						}
					}
					return his;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TYPE_DATA.equals(type)) {
			his = loadData();
		} else {
			his = null;
		}
		return his;
	}

	/**
	 * Cached items for the author, queried with the current time as the bound. An empty cache is
	 * turned into null so onPostExecute shows the error view rather than an empty list.
	 */
	private List<HallItem> loadData() {
		List<HallItem> caches = dbMgr.queryMyXqs(System.currentTimeMillis(),
				hi.getUserId());
		if (caches == null || caches.isEmpty()) {
			caches = null;
		}
		return caches;
	}

	/**
	 * Sets both the pull-to-refresh wrapper and its inner ListView, so neither stays visible on
	 * its own.
	 */
	private void setListViewVisibility(int v) {
		pListView.setVisibility(v);
		pListView.getRefreshableView().setVisibility(v);
	}

	/**
	 * Keeps the first of any items that are equal under HallItem's equals and hashCode, preserving
	 * order, and returns a new ArrayList.
	 */
	private List<HallItem> removeDuplicateWithOrder(List<HallItem> list) {
		Set<HallItem> set = new HashSet<HallItem>();
		List<HallItem> newList = new ArrayList<HallItem>();
		Iterator<HallItem> iter = list.iterator();
		while (iter.hasNext()) {
			HallItem element = iter.next();
			if (set.add(element))
				newList.add(element);
		}
		return newList;
	}

	/**
	 * Binds mListItems to rows; getItemId is just the position, so IDs are not stable across
	 * inserts.
	 */
	class PullAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private AsyncLoadIcon asyncLoadIcon;

		public PullAdapter() {
			inflater = LayoutInflater.from(mContext);
			asyncLoadIcon = AsyncLoadIcon.asyncLoad();
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public HallItem getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder vh = null;
			int type = getItemViewType(position);
			// New rows get a ViewHolder stored as the view's tag; recycled rows reuse it, so every
			// field below must be reset on each bind.
			if (convertView == null) {
				vh = new ViewHolder();
				if (type == 0) {
					convertView = inflater.inflate(R.layout.item_hall, parent,
							false);
					vh.listitem_layout = (RelativeLayout) convertView
							.findViewById(R.id.listitem_layout);

					vh.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);

					vh.view_gap = convertView.findViewById(R.id.view_gap);

					vh.tv_con = (TextView) convertView.findViewById(R.id.tv_con);

					vh.tv_hall = (TextView) convertView
							.findViewById(R.id.tv_hall);

					vh.tv_date = (TextView) convertView
							.findViewById(R.id.tv_date);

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

					vh.tv_mykey = (TextView) convertView
							.findViewById(R.id.tv_mykey);
				} else {
					convertView = inflater.inflate(R.layout.item_null, parent,
							false);
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final HallItem item = getItem(position);
			if (type == 0) {
				// The divider is hidden under the last row only.
				if (position == getCount() - 1) {
					vh.view_divider.setVisibility(View.GONE);
				} else {
					vh.view_divider.setVisibility(View.VISIBLE);
				}

				String path = item.getPath();
				if (!TextUtils.isEmpty(path)) {
					String tag = (String) vh.iv_bg.getTag();
					// The image path is kept as the ImageView's tag, so a recycled view already
					// showing this path is not reloaded. The "url:" prefix added in dealResult is
					// stripped before loading: "url:" + base + path loads base + path.
					if (TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(path)) {
						String url = path;
						if (path.startsWith("url")) {
							url = path.substring("url:".length());
						}
						// 缓存
						ImageLoader.getInstance().displayImage(url, vh.iv_bg,
								options, new TopBitmapLoadCallBack());
						vh.iv_bg.setTag(path);
					}
					vh.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
							MyApp.width, MyApp.width));
					vh.iv_bg.setVisibility(View.VISIBLE);
					vh.tv_hall.setVisibility(View.INVISIBLE);
					vh.view_gap.setVisibility(View.INVISIBLE);
					vh.tv_con.setVisibility(View.VISIBLE);
				} else {
					// Rows without a path clear the image and its tag, so a recycled view neither
					// keeps an old picture nor skips a later load.
					vh.iv_bg.clearAnimation();
					vh.iv_bg.setVisibility(View.GONE);
					vh.iv_bg.setImageDrawable(null);
					vh.iv_bg.setTag(null);
					vh.tv_hall.setVisibility(View.VISIBLE);
					vh.view_gap.setVisibility(View.VISIBLE);
					vh.tv_con.setVisibility(View.GONE);
				}
				vh.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
				vh.tv_mykey.setText("ID:" + item.getMykey());
				String version = item.getVersion();
				if (TextUtils.isEmpty(version)) {
					vh.tv_ver.setText("");
				} else {
					vh.tv_ver.setText(getString(R.string.txt_version)
							+ item.getVersion());
				}
				vh.tv_reply.setText(item.getCommentsNum() + "");
				// Opening a picture clears the notify flag and hands the whole current list to
				// MyApp, along with this row's position and the "auth" type.
				vh.listitem_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MyApp.getInstance().setSecondHallNotify(null);
						MyApp.getInstance().setSecondItems(mListItems);
						Intent intent = new Intent(mContext,
								DisplayPicActivity.class);
						intent.putExtra("position", position);
						intent.putExtra("type", "auth");
						startActivity(intent);
					}
				});

				// Like state is stored per item under "mykey" plus the item's key, so it survives
				// reloads of the list.
				boolean hasLike = SharedPreferenceUtil
						.getKeyBoolean("mykey" + item.getMykey(), false);
				if (hasLike) {
					vh.iv_heart.setImageResource(R.drawable.heart_red);
				} else {
					vh.iv_heart.setImageResource(R.drawable.heart_gray);
				}
				final ViewHolder vhFinal = vh;
				vh.iv_heart.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						playMusic(raw_item);
						boolean hasLike = SharedPreferenceUtil.getKeyBoolean(
								"mykey" + item.getMykey(), false);
						String like = "1";
						// Toggles the like locally at once: for example, a liked item with 5 likes
						// turns gray, shows 4 and sends "-1". The flag is flipped, and the server
						// call runs on a new thread with its result only logged.
						if (hasLike) {
							vhFinal.iv_heart
									.setImageResource(R.drawable.heart_gray);
							item.setLikeNum(item.getLikeNum() - 1);
							vhFinal.tv_heart.setText(item.getLikeNum() + "");
							like = "-1";
						} else {
							vhFinal.iv_heart
									.setImageResource(R.drawable.heart_red);
							item.setLikeNum(item.getLikeNum() + 1);
							vhFinal.tv_heart.setText(item.getLikeNum() + "");
							like = "1";
						}
						SharedPreferenceUtil.putKeyBoolean(
								"mykey" + item.getMykey(), !hasLike);

						final String s = like;
						Thread thread = new Thread() {
							@Override
							public void run() {
								String result = NetworkUtil.likeImg(mContext,
										item.getMykey(), s);
								Log.i("test", "likeImg:" + result);
							}
						};
						thread.start();
					}
				});
				vh.tv_heart.setText(item.getLikeNum() + "");

				if (TextUtils.isEmpty(item.getUserNick())) {
					vh.tv_hall.setText(R.string.hall_has_no_txt);
					vh.tv_con.setText(R.string.hall_has_no_txt);
				} else {
					vh.tv_hall.setText(item.getUserNick());
					vh.tv_con.setText(item.getUserNick());
				}
				// The tag is reset to "report" on every bind because recycled rows may still carry
				// "del". It becomes "del" only when the logged-in user's ID string equals the
				// row's userId.
				vh.tv_report.setTag("report");
				vh.tv_report.setText(R.string.txt_report);
				if (ui != null && String.valueOf(ui.getId()).equals(item.getUserId())) {
					vh.tv_report.setTag("del");
					vh.tv_report.setText(R.string.face_del_del);
				}
				vh.tv_report.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						// The dialog receives the tag and passes it back to doConfrim, which picks
						// ReportTask or DelTask for this row's item.
						TipDialog td = new TipDialog(mContext, tag,
								new TipDialog.ConfrimListener() {

									@Override
									public void doConfrim(String tag) {
										if ("report".equals(tag)) {
											new ReportTask(item)
													.execute();
										} else if ("del".equals(tag)) {
											new DelTask(item).execute();
										}
									}
								});
						td.show();
					}

				});

			}
			return convertView;
		}

		/**
		 * After a removal, shows the empty layout if no rows remain; otherwise it just rebinds the
		 * list.
		 */
		private void resetListItems() {
			if (mListItems.isEmpty()) {
				setListViewVisibility(View.GONE);
				layout_none.setVisibility(View.VISIBLE);
				layout_error.setVisibility(View.GONE);
				layout_load.setVisibility(View.GONE);
				setListViewVisibility(View.GONE);
			} else {
				pAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Crops the top square of the bitmap, width by width. The drawable must be a
		 * BitmapDrawable and at least as tall as it is wide, or the cast or Bitmap.createBitmap
		 * throws.
		 */
		protected Bitmap getImageBitmap(Drawable d) {
			BitmapDrawable bd = (BitmapDrawable) d;
			Bitmap bm = bd.getBitmap();
			int w = bm.getWidth();
			return Bitmap.createBitmap(bm, 0, 0, w, w);
		}

		/**
		 * One holder per inflated row; only the fields looked up in getView are set, and the rest
		 * stay null.
		 */
		class ViewHolder {
			RelativeLayout layout;
			RelativeLayout layout_title;
			RelativeLayout listitem_layout;
			ImageView iv_bg;
			View view_gap;
			TextView tv_con;
			TextView tv_hall;
			TextView tv_date;
			TextView tv_reply;
			TextView tv_report;
			View view_divider;
			TextView tv_heart;
			ImageView iv_heart;
			TextView tv_title;
			Button ib_draw;
			Button ib_share;
			TextView tv_mykey;
			TextView tv_ver;
		}

		class ReportTask extends AsyncTask<Void, Integer, Boolean> {
			private HallItem xq;

			public ReportTask(HallItem xq) {
				this.xq = xq;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The item is the one whose row was confirmed, whatever its position is now.
				// Reporting needs a logged-in user. The item is removed from the database here and
				// from the list in onPostExecute, only after the server accepts the report.
				if (ui != null) {
					boolean flag = NetworkUtil.reportCommentImg(mContext,
							String.valueOf(ui.getId()),
							String.valueOf(xq.getMykey()));
					if (flag) {
						dbMgr.deleteHall(xq.getMykey());
						return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Removal is by the HallItem object rather than by position, so the right row
					// goes even if the list shifted meanwhile.
					mListItems.remove(xq);
					ToastUtil.showToast(mContext, R.string.txt_report_success);
					resetListItems();
				} else {
					ToastUtil.showToast(mContext, R.string.txt_report_fail);
				}
			}

		}

		class DelTask extends AsyncTask<Void, Integer, Boolean> {
			private HallItem xq;

			public DelTask(HallItem xq) {
				this.xq = xq;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Deleting also needs a logged-in user. The row (in onPostExecute) and its database
				// record go only when deleteImgData succeeds.
				if (ui != null) {
					boolean flag = NetworkUtil.deleteImgData(mContext,
							String.valueOf(ui.getId()), xq.getMykey());
					if (flag) {
						dbMgr.deleteHall(xq.getMykey());
						return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// As with reports, the item object is removed from the list and the view is
					// then reset or rebound.
					mListItems.remove(xq);
					ToastUtil.showToast(mContext, R.string.txt_del_success);
					resetListItems();
				} else {
					ToastUtil.showToast(mContext, R.string.txt_del_fail);
				}
			}

		}
	}

}
