/*
 * Runs a keyword search over the hall pictures and shows the results in a list. The search button
 * starts GetDataTask, which fetches JSON off the main thread, parses it in dealResult and refills
 * mListItems. PullAdapter then draws each row from that shared list. Tapping a row, the heart, or
 * the report/delete label opens another screen, toggles a like, or runs ReportTask or DelTask; a
 * confirmed report or delete removes the item and redraws the list. onRestart redraws only when
 * the app-wide notify flag equals "search".
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.dialog.TipDialog;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.TopBitmapLoadCallBack;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.DateUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 19大厅左右滑动页面的查找SearchActivity
 */
public class HallSearchActivity extends Activity implements View.OnClickListener {

	private HallSearchActivity mContext;
	private ListView pListView;
	private TextView tvSearch;
	private EditText etSearch;
	private Button btnSearch;
	private RelativeLayout loadingLayout;
	private View loadingBg, vBack;

	/** 19大厅搜索结果列表，可用于展图时候左右滑动 */
	private List<HallItem> mListItems;
	/**
	 * Display settings from BitmapUtil, passed to every ImageLoader.displayImage call in getView.
	 */
	private DisplayImageOptions options;
	/**
	 * The "status" value that dealResult treats as a successful response; any other value makes it
	 * return null.
	 */
	private static final String TYPE_STATUS = "1";
	/**
	 * Type passed to dealResult that makes it sort the parsed list; GetDataTask always passes it,
	 * so search results are always sorted by HallItem's natural order.
	 */
	private static final String TYPE_DATA = "data";
	private PullAdapter pAdapter;
	/**
	 * Current user from MyApp, read once in onCreate; it may be null, and then rows always show
	 * "report" and both network tasks return false without a request.
	 */
	private UserInfo ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mContext = this;

		options = BitmapUtil.getDisplayImageOptions();
		mListItems = new ArrayList<HallItem>();
		ui = MyApp.getInstance().getUserInfo();
		initView();

	}

	private void initView() {
		tvSearch = (TextView) findViewById(R.id.tv_search);
		etSearch = (EditText) findViewById(R.id.et_search);
		btnSearch = (Button) findViewById(R.id.btn_search);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		loadingBg = findViewById(R.id.loading_bg);
		vBack = findViewById(R.id.title_btn_back);
		vBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		// 获取列表并设置适配器，滚动时暂停图片加载
		pListView = (ListView) findViewById(R.id.pull_refresh_list);
		pAdapter = new PullAdapter();
		pListView.setAdapter(pAdapter);
		// The arguments are pauseOnScroll=false and pauseOnFling=true, so image loading pauses
		// only while the list flings, not during a normal drag.
		pListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
	}

	/**
	 * 显示或隐藏搜索结果页面的loading界面
	 * 
	 * @param flag
	 */
	private void showLoading(boolean flag) {
		// The child-count check makes repeated show calls idempotent: a second call while the
		// animation is attached adds nothing. Hiding removes every child, so the next show builds
		// a fresh animation.
		if (flag) {
			if (loadingLayout.getChildCount() == 0) {
				// 表示目前没有加载过，则进行正常加载
				loadingBg.setVisibility(View.VISIBLE);
				// The animation is sized from the layout's width and height as measured at the
				// moment of the call.
				final LoadingAniView aniview = new LoadingAniView(mContext,
						loadingLayout.getWidth(), loadingLayout.getHeight());
				loadingLayout.addView(aniview);
				aniview.startAni();
			}
		} else {
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is app-wide. It is cleared before the redraw, so a later restart does not
		// redraw again unless something sets it back to "search".
		if ("search".equals(MyApp.getInstance().getSecondHallNotify())) {
			MyApp.getInstance().setSecondHallNotify(null);
			pAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 处理19大厅网络返回的JSON数据
	 */
	private List<HallItem> dealResult(String type, String result, int lastId) {
		// Returns null for an empty body, a non-"1" status, or any exception while parsing. A
		// missing "msg" object or a non-numeric "num" ends up here through the catch. Returns an
		// empty list when num is 0. The lastId parameter is not read.
		boolean empty = TextUtils.isEmpty(result);
		try {
			if (!empty) {
				JSONObject json = new JSONObject(result);
				final String status = json.optString("status");
				if (TYPE_STATUS.equals(status)) {
					// 说明返回成功，则修改是否有数据的标记
					SharedPreferenceUtil.editHasGet(true);
					JSONObject jsonMsg = json.optJSONObject("msg");
					JSONArray aryRes = jsonMsg.optJSONArray("res");

					// "num" is checked before "res" is iterated, so a zero count returns early
					// even if "res" is missing.
					int num = Integer.parseInt(jsonMsg.optString("num"));
					List<HallItem> list;
					if (num == 0) {
						// 表示当前是没有数据了
						list = new ArrayList<HallItem>();
						return list;
					}

					list = new ArrayList<HallItem>();
					for (int i = 0; i < aryRes.length(); i++) {
						JSONObject res = aryRes.optJSONObject(i);
						HallItem item = new HallItem();
						item.setMykey(res.optString("mykey"));
						item.setUid(res.optString("uid"));
						item.setVersion(res.optString("version"));
						item.setLikeNum(res.optString("likeNum"));
						item.setViewNum(res.optString("viewNum"));
						item.setCommentsNum(res.optString("commentsNum"));
						item.setCreatetime(res.optString("createtime"));

						String base_url = SharedPreferenceUtil.readBaseUrl();
						String path = res.optString("path");
						// The image path is stored only when both the saved base URL and the item
						// path are non-empty; otherwise it stays unset and getView draws the row
						// without a picture. Example: base "B/" and path "p.jpg" give
						// "url:B/p.jpg".
						if (!TextUtils.isEmpty(base_url)
								&& !TextUtils.isEmpty(path)) {
							item.setPath("url:" + base_url + path);
						}
						item.setUserId(res.optString("userNum"));
						item.setUserNick(res.optString("nickname"));
						list.add(item);
					}
					if (TYPE_DATA.equals(type)) {
						Collections.sort(list);
					}
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.btn_search:
			// 1、隐藏输入法，2、检查输入框是否为空，3、最后执行搜索网络请求
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the emptiness check, so it closes even when the search
			// is refused.
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			if (!TextUtils.isEmpty(etSearch.getText().toString())) {
				// The task starts before the loading view is shown. This is harmless because
				// onPostExecute is posted to this same main thread and cannot run until this click
				// handler returns.
				new GetDataTask().execute();
				showLoading(true);

			} else {
				// 输入框为空，提示用户输入要搜索的内容
				ToastUtil.showToast(mContext, R.string.toast_search_none);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 搜索图片的网络请求
	 */
	class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {

		@Override
		protected List<HallItem> doInBackground(Void... params) {
			// The query is read when the background work runs, not when the button is pressed.
			// Page "1" and offset 0 are fixed, so only the first page of results is fetched.
			final String key = etSearch.getText().toString();
			String result = NetworkUtil.getSearchData(HallSearchActivity.this,
					"1", 0, key);

			return dealResult(TYPE_DATA, result, 0);
		}

		@Override
		protected void onPostExecute(List<HallItem> list) {
			// On success the contents are replaced in place with clear and addAll, keeping the
			// same list object that the adapter and MyApp.setSecondItems use. On null or empty
			// results the previous rows stay and a toast is shown. The label shows the count, e.g.
			// "list:12".
			if (list != null && list.size() > 0) {
				tvSearch.setText("list:" + list.size());
				mListItems.clear();
				mListItems.addAll(list);
			} else {
				// 还没有搜索到结果
				ToastUtil.showToast(mContext, R.string.toast_search_none);
			}

			// The list is redrawn and the loading view removed in both cases.
			pAdapter.notifyDataSetChanged();
			showLoading(false);
			super.onPostExecute(list);
		}
	}

	class PullAdapter extends BaseAdapter {
		/**
		 * Row adapter over the activity's mListItems. It reads the list directly rather than a
		 * copy, so it needs notifyDataSetChanged after every change to that list.
		 */
		private LayoutInflater inflater = LayoutInflater.from(mContext);
		private AsyncLoadIcon asyncLoadIcon = AsyncLoadIcon.asyncLoad();

		public PullAdapter() {
		}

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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// PullAdapter does not override getItemViewType, so BaseAdapter returns 0 and the type
			// == 0 branch below runs for every row.
			final int type = getItemViewType(position);
			// ViewHolder缓存子View，减少重复的findViewById操作
			final ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Its holder is stored as
			// the view's tag, so recycled rows skip every findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_search, parent,
						false);

				holder.listitem_layout = (RelativeLayout) convertView
						.findViewById(R.id.listitem_layout);
				holder.iv_bg = (ImageView) convertView
						.findViewById(R.id.iv_bg);
				holder.view_gap = convertView.findViewById(R.id.view_gap);
				// 顶部布局
				holder.tv_con = (TextView) convertView.findViewById(R.id.tv_con);

				// 底部布局

				holder.tv_hall = (TextView) convertView
						.findViewById(R.id.tv_hall);

				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_reply = (TextView) convertView
						.findViewById(R.id.tv_reply);
				holder.tv_report = (TextView) convertView
						.findViewById(R.id.tv_report);
				holder.view_divider = convertView
						.findViewById(R.id.view_divider);
				holder.tv_heart = (TextView) convertView
						.findViewById(R.id.tv_heart);
				holder.iv_heart = (ImageView) convertView
						.findViewById(R.id.iv_heart);

				holder.tv_ver = (TextView) convertView.findViewById(R.id.tv_ver);
				holder.tv_mykey = (TextView) convertView
						.findViewById(R.id.tv_mykey);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HallItem item = getItem(position);
			if (type == 0) {
				// The divider is hidden on the last row only, e.g. position 9 when getCount() is
				// 10.
				if (position == getCount() - 1) {
					holder.view_divider.setVisibility(View.GONE);
				} else {
					holder.view_divider.setVisibility(View.VISIBLE);
				}

				final String path = item.getPath();
				if (!TextUtils.isEmpty(path)) {
					// 有图
					// 设置上图片列表时候，先判断当前的ivBg之前是否已加载过这张图，如果加载过，则不需要再加载
					final String tag = (String) holder.iv_bg.getTag();
					// The image view's tag holds the prefixed path it last loaded. The image is
					// reloaded only when a recycled row shows a different path or has no path. The
					// no-image branch clears the tag so the next picture row loads again.
					if (TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(path)) {
						String url = path;
						// dealResult stores paths with a "url:" prefix; the prefix is stripped
						// here for loading, e.g. "url:B/p.jpg" loads "B/p.jpg", while the tag
						// keeps the prefixed form.
						if (path.startsWith("url")) {
							url = path.substring("url:".length());
						}
						ImageLoader.getInstance().displayImage(url,
								holder.iv_bg, options,
								new TopBitmapLoadCallBack());
						holder.iv_bg.setTag(path);
					}

					// The picture is forced to a MyApp.width by MyApp.width square.
					holder.iv_bg.setLayoutParams(new RelativeLayout.LayoutParams(
							MyApp.width, MyApp.width));
					holder.iv_bg.setVisibility(View.VISIBLE);
					holder.tv_hall.setVisibility(View.INVISIBLE);
					holder.view_gap.setVisibility(View.INVISIBLE);
					holder.tv_con.setVisibility(View.VISIBLE);

				} else {
					// 没有图，设置无图
					holder.iv_bg.clearAnimation();
					holder.iv_bg.setVisibility(View.GONE);
					holder.iv_bg.setImageDrawable(null);
					holder.iv_bg.setTag(null);
					holder.tv_hall.setVisibility(View.VISIBLE);
					holder.view_gap.setVisibility(View.VISIBLE);
					holder.tv_con.setVisibility(View.GONE);
				}
				// 设置时间
				holder.tv_date.setText(DateUtil.formatDate(item.getCreatetime()));
				holder.tv_mykey.setText("ID:" + item.getMykey());

				String version = item.getVersion();
				if (TextUtils.isEmpty(version)) {
					holder.tv_ver.setText("");
				} else {
					holder.tv_ver.setText(getString(R.string.txt_version)
							+ item.getVersion());
				}

				// 设置帖子回复数
				holder.tv_reply.setText(item.getCommentsNum() + "");
				holder.listitem_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row's position indexes into the same mListItems handed to MyApp
						// here, so the picture screen opens at the tapped item. The type "search"
						// tells that screen which list it got.
						MyApp.getInstance().setSecondHallNotify(null);
						MyApp.getInstance().setSecondItems(mListItems);
						Intent intent = new Intent(mContext,
								DisplayPicActivity.class);
						intent.putExtra("position", position);
						intent.putExtra("type", "search");
						startActivity(intent);
					}
				});
				// 喜欢的功能
				// 从sp中读取当前图片的mykey是否已经赞过的标志
				boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
						+ item.getMykey(), false);
				if (hasLike) {
					holder.iv_heart.setImageResource(R.drawable.heart_red);
				} else {
					holder.iv_heart.setImageResource(R.drawable.heart_gray);
				}
				holder.iv_heart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Re-reads the stored state on each tap rather than using the value from
						// when the row was drawn. It flips the icon and changes the local count by
						// one (liked: minus 1, not liked: plus 1), then saves the flipped state
						// before notifying the server.
						boolean hasLike = SharedPreferenceUtil.getKeyBoolean(
								"mykey" + item.getMykey(), false);
						String like = "1";
						if (hasLike) {
							like = "-1";
							holder.iv_heart.setImageResource(R.drawable.heart_gray);
							item.setLikeNum(item.getLikeNum() - 1);
							holder.tv_heart.setText(String.valueOf(item
									.getLikeNum()));
						} else {
							like = "1";
							holder.iv_heart.setImageResource(R.drawable.heart_red);
							item.setLikeNum(item.getLikeNum() + 1);
							holder.tv_heart.setText(String.valueOf(item
									.getLikeNum()));
						}
						SharedPreferenceUtil.putKeyBoolean(
								"mykey" + item.getMykey(), !hasLike);
						final String s = like;
						// 同时发起网络请求告知服务器取消赞或加1
						new Thread() {
							public void run() {
								String result = NetworkUtil.likeImg(mContext,
										item.getMykey(), s);
								Log.i("test", "likeImg:" + result);
							}
						}.start();

					}
				});
				holder.tv_heart.setText(String.valueOf(item.getLikeNum()));

				if (TextUtils.isEmpty(item.getUserNick())) {
					holder.tv_hall.setText(R.string.hall_has_no_txt);
					holder.tv_con.setText(R.string.hall_has_no_txt);
				} else {
					holder.tv_hall.setText(item.getUserNick());
					holder.tv_con.setText(item.getUserNick());
				}
				// 判断当前的图片是否是自己发的
				// 1、如果是自己发的显示“删除”二字
				// 2、如果是别人的，显示“举报”
				if (ui != null && item.getUserId() != null
						&& item.getUserId().equals(String.valueOf(ui.getId()))) {
					holder.tv_report.setTag("del");
					holder.tv_report.setText(R.string.txt_delete);
				} else {
					// 默认显示“举报”二字
					holder.tv_report.setTag("report");
					holder.tv_report.setText(R.string.txt_report);
				}
				holder.tv_report.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag set while drawing ("del" or "report") is handed to TipDialog and
						// comes back in doConfrim, where it selects the task.
						String tag = (String) v.getTag();
						// 点击“举报”或者“删除”时候
						TipDialog td = new TipDialog(mContext, tag,
								new TipDialog.ConfrimListener() {

									@Override
									public void doConfrim(String tag) {
										// 开启线程，执行删除或举报请求
										if ("report".equals(tag)) {
											// “举报”时候
											new ReportTask(item).execute();
										} else if ("del".equals(tag)) {
											// “删除”的时候，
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
		 * Redraws the list after a task has removed an item from mListItems.
		 */
		private void resetListItems() {
			pAdapter.notifyDataSetChanged();
		}

		/**
		 * Crops the drawable's bitmap to a width-by-width square from the top-left corner. It
		 * needs a BitmapDrawable, or the cast throws, and a bitmap at least as tall as it is wide,
		 * or Bitmap.createBitmap throws.
		 */
		protected Bitmap getImageBitmap(Drawable drawable) {
			final Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			int width = bm.getWidth();
			return Bitmap
					.createBitmap(bm, 0, 0, width, width, null, false);
		}

		/**
		 * “删除”图片的网络请求
		 */
		class DelTask extends AsyncTask<Void, Integer, Boolean> {
			/**
			 * Holds the item itself rather than its row position, so the correct item is removed
			 * with List.remove(Object) even if rows have moved since the dialog opened.
			 */
			private HallItem hi;

			public DelTask(HallItem hi) {
				this.hi = hi;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The item is the one whose row was confirmed, wherever it sits in the list now.
				if (ui != null) {
					boolean flag = NetworkUtil.deleteImgData(mContext, String
							.valueOf(ui.getId()), hi.getMykey());
					if (flag) {
						// The item is removed only after the server confirms the delete, in
						// onPostExecute, which then redraws the list.
						return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// 更新列表
					mListItems.remove(hi);
					ToastUtil.showToast(mContext, R.string.txt_del_success);
					pAdapter.resetListItems();
				} else {
					ToastUtil.showToast(mContext, R.string.txt_del_fail);
				}
			}
		}

		/**
		 * “举报”图片的网络请求
		 */
		class ReportTask extends AsyncTask<Void, Integer, Boolean> {
			/**
			 * Same item-based removal as DelTask; removal is by object, not position.
			 */
			private HallItem hi;

			public ReportTask(HallItem hi) {
				this.hi = hi;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if (ui != null) {
					boolean flag = NetworkUtil.reportCommentImg(mContext,
							String.valueOf(ui.getId()),
							String.valueOf(hi.getMykey()));
					if (flag) {
						// A reported item is dropped from this list (in onPostExecute) only after
						// the server accepts the report.
						return true;
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// 更新列表
					mListItems.remove(hi);
					ToastUtil.showToast(mContext, R.string.txt_report_success);
					pAdapter.resetListItems();
				} else {
					ToastUtil.showToast(mContext, R.string.txt_report_fail);
				}
			}
		}

		/**
		 * Per-row view cache stored as the row view's tag and filled once when the row is
		 * inflated.
		 */
		class ViewHolder {
			/* 标题,顶部布局 */
			RelativeLayout layout_title, listitem_layout;
			/* 标题文本 */
			TextView tv_title;
			/* 背景图片 */
			ImageView iv_bg;
			/* 中间部分的布局 */
			RelativeLayout layout;

			/* 分享和绘制按钮 */
			Button ib_share, ib_draw;
			/* 有图时显示的昵称 */
			TextView tv_con;

			/* 无图时显示的昵称 */
			TextView tv_hall;

			/* 帖子时间 */
			TextView tv_date;

			/* 汇总回复数 */
			TextView tv_reply;
			/* 底部分割线 */
			View view_divider;
			/* "举报"/"删除"按钮 */
			TextView tv_report;

			/* 点赞数 */
			TextView tv_heart;
			/* 赞的图标 */
			ImageView iv_heart;
			/* 版本号和图片ID */
			TextView tv_ver, tv_mykey;
			/* 无图时候显示的间隔 */
			View view_gap;

		}
	}

}
