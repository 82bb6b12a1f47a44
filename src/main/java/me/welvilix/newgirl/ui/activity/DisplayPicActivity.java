/*
 * Shows a shared list of pictures full-screen in a pager, chosen by the "type" extra, and plays
 * the current picture's comments over it as scrolling danmaku. Each selected page sets hi and
 * starts LoadCommentsTask, which fills replys from the network or the local database. A background
 * thread then replays replys one per second through replyHandler into the danmaku view. In "hall"
 * mode list index 2 is never shown: pages 0 and 1 are indexes 0 and 1, and page p≥2 is index p+1.
 * Settling twice on the last page starts GetDataTask, which appends more items to the shared list.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.DrawingCache;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.PopDialog;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.ui.widget.MyViewPager;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPicActivity extends Activity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Arrives as an index into hallItems; in "hall" mode onCreate turns it into a pager page.
	 */
	private int position;
	private String type;
	private List<HallItem> hallItems;
	private Context mContext;
	private DisplayImageOptions options;
	private MyPagerAdapter mAdapter;
	private MyViewPager mPager;
	/**
	 * Item on the current page; replaced by onPageSelected and read by the click handlers,
	 * addDanmaku, ReplyTask and copyFile.
	 */
	private HallItem hi;
	private WelvilixDBMgr dbMgr;
	private TextView tv_heart, tv_comment, tv_title;
	private ImageView iv_heart;

	private View loading_layout;
	private RelativeLayout lLayout;

	private BaseDanmakuParser mParser;
	private DanmakuSurfaceView mDanmakuView;

	/**
	 * True stops the sender thread's current pass over replys.
	 */
	private boolean needStop;
	private boolean isPlay; // 是否显示弹幕
	/**
	 * When true, the next onStart reloads comments instead of only restarting the danmaku.
	 */
	private boolean needUpdate;
	/**
	 * Set by the sender thread so later showDanmaku calls do not start a second one.
	 */
	private boolean isThreadRunning;

	/**
	 * Comments for the current item; read by index from the sender thread.
	 */
	private List<Reply> replys;

	private DrawingCache mDrawingCache;
	private Random random;
	/**
	 * Text sizes in pixels for 20 and 21 dip; the larger one marks comments by the picture's
	 * owner.
	 */
	private int twentyDip;
	private int twentyOneDip;

	private SoundPool soundPool;
	private boolean soundFlag;
	private int raw_item;

	private LoadCommentsTask replyTask;
	private GetDataTask getDataTask;

	/**
	 * Page the pager settled on at its previous idle state; -1 until the first idle.
	 */
	private int lastItem = -1;

	private DialogManager dialogManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without an intent, a position, a type or a non-empty list there is nothing to show, so
		// the activity closes.
		if (intent == null) {
			finish();
			return;
		}
		isThreadRunning = false;
		position = intent.getIntExtra("position", -1);
		type = intent.getStringExtra("type");
		if (position == -1 || TextUtils.isEmpty(type)) {
			finish();
			return;
		}
		if (isSecond()) {
			hallItems = MyApp.getInstance().getSecondHallItems();
		} else {
			hallItems = MyApp.getInstance().getHallItems();
		}
		if (hallItems == null || hallItems.isEmpty()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_display);
		mContext = this;
		// Read before the hall adjustment below, because position is still a list index here.
		hi = hallItems.get(position);
		initView();
		dbMgr = new WelvilixDBMgr(this);
		options = BitmapUtil.getHDisplayImageOptions();
		mPager = (MyViewPager) findViewById(R.id.viewpager);
		mAdapter = new MyPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		// 设置当前显示的图片的位置
		if (isHall() && position >= 2) {
			position--;
		}
		mPager.setCurrentItem(position);
		// One stream, so a new heart sound cuts off the previous one.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(this, R.raw.item, 1);
		soundFlag = SharedPreferenceUtil.readSoundOn();
		random = new Random();
		twentyDip = DensityUtil.dip2px(this, 20);
		twentyOneDip = DensityUtil.dip2px(this, 21);
		replys = new ArrayList<Reply>();
		dialogManager = new DialogManager(this);
		// Makes the first onStart load comments for the opening item.
		needUpdate = true;
	}

	private void initView() {
		tv_heart = (TextView) findViewById(R.id.tv_heart);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		iv_heart = (ImageView) findViewById(R.id.iv_heart);
		mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
		tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.title_btn_back).setOnClickListener(this);
		findViewById(R.id.title_btn_share).setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_heart).setOnClickListener(this);
		// The author page opens only outside "mine", "auth" and "search".
		if (!"mine".equals(type) && !isSecond()) {
			tv_title.setOnClickListener(this);
		}
		loading_layout = findViewById(R.id.loading_layout);
		lLayout = (RelativeLayout) findViewById(R.id.loading_layout_in);
		updatePicInfo();
	}

	private void showLoading() {
		loading_layout.setVisibility(View.VISIBLE);
		// Sized from lLayout's current width and height, and replaces any earlier animation view.
		LoadingAniView aniview = new LoadingAniView(mContext, lLayout
				.getWidth(), lLayout.getHeight(), Color.GRAY);
		lLayout.removeAllViews();
		lLayout.addView(aniview);
		aniview.startAni();
	}

	private void hideLoading() {
		loading_layout.setVisibility(View.GONE);
		// Clearing the task lets loadNext start another load.
		getDataTask = null;
	}

	/**
	 * Runs on every showDanmaku and builds a fresh parser and timer; exceptions are only printed.
	 */
	private void initDanmaku() {
		try {
			mDanmakuView.setZOrderOnTop(true);
			// 透明背景
			mDanmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(0, 2);
			mDrawingCache = new DrawingCache();
			// The parser starts empty; every danmaku is added later through addDanmaku.
			mParser = new BaseDanmakuParser() {
				@Override
				protected Danmakus parse() {
					return new Danmakus();
				}
			};
			mParser.setTimer(new DanmakuTimer());
			mDanmakuView.setCallback(new DrawHandler.Callback() {
				@Override
				public void updateTimer(DanmakuTimer timer) {
				}

				@Override
				public void prepared() {
					// The view starts drawing only after it has prepared.
					mDanmakuView.start();
				}
			});
			mDanmakuView.prepare(mParser);
			mDanmakuView.enableDanmakuDrawingCache(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isHall() {
		return "hall".equals(type);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Uses the same page-to-index mapping as the adapter, then drops the old danmaku and loads
		// the new item's comments.
		stopDanmaku();
		int i = position;
		if (isHall() && position >= 2) {
			i++;
		}
		hi = hallItems.get(i);
		startReplyTask();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// loadNext runs only when the pager settles twice in a row on the last page, for example
		// after a swipe past page 8 of 9 bounces back.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			int curItem = mPager.getCurrentItem();
			if (lastItem == curItem) {
				if (curItem == mAdapter.getCount() - 1) {
					loadNext();
				}
			}
			lastItem = mPager.getCurrentItem();
		}
	}

	private void loadNext() {
		// Only "hall", "mine" and "auth" can page further, and the null check keeps at most one
		// load running.
		if (("hall".equals(type) || "mine".equals(type) || "auth".equals(type))
				&& NetworkUtil.isNeedLoadMore()) {
			if (getDataTask == null) {
				showLoading();
				SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis());
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}
	}

	private void updatePicInfo() {
		tv_heart.setText(String.valueOf(hi.getLikeNum()));
		tv_comment.setText(String.valueOf(hi.getCommentsNum()));
		// Whether this device liked the item is kept in preferences under "mykey" plus the item
		// key.
		boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
				+ hi.getMykey(), false);
		if (hasLike) {
			iv_heart.setImageResource(R.drawable.heart_p);
		} else {
			iv_heart.setImageResource(R.drawable.heart_n);
		}
		tv_title.setText(hi.getUserNick());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first start, and a return from the author page, reload comments; any other restart
		// replays the replys already held.
		if (needUpdate) {
			needUpdate = false;
			startReplyTask();
		} else {
			showDanmaku();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopDanmaku();
	}

	/**
	 * isPlay false puts the sender thread into its 3 s idle sleep, and needStop ends the pass it
	 * is in.
	 */
	private void stopDanmaku() {
		mDanmakuView.setVisibility(View.GONE);
		isPlay = false;
		needStop = true;
		mDanmakuView.clear();
		mDanmakuView.stop();
	}

	private void showDanmaku() {
		isPlay = true;
		needStop = false;
		initDanmaku();
		mDanmakuView.setVisibility(View.VISIBLE);
		// The thread runs until the activity finishes, sending every reply once per second and
		// then starting over, so comments keep cycling.
		if (!isThreadRunning) {
			// 开启弹幕发送线程
			new Thread() {
				@Override
				public void run() {
					while (!isFinishing()) {
						isThreadRunning = true;
						if (isPlay) {
							// The size is read once per pass; a failed get is caught and the loop
							// goes on.
							int len = replys.size();
							for (int i = 0; i < len && !needStop; i++) {
								try {
									Message msg = new Message();
									msg.what = 1;
									msg.obj = replys.get(i);
									replyHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Messages reach addDanmaku on the thread that created the activity, so the view is only
	 * touched there.
	 */
	private Handler replyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Reply r = (Reply) msg.obj;
			if (r != null) {
				addDanmaku(r);
			}
		};
	};

	private void addDanmaku(Reply r) {
		if (r == null) {
			return;
		}
		BaseDanmaku danmaku = null;
		// Asks the factory up to three times while it returns null; an exception gives up at once.
		for (int i = 3; i > 0; i--) {
			try {
				danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (danmaku != null) {
				break;
			}
		}
		if (danmaku == null) {
			return;
		}
		try {
			danmaku.text = r.getContent();
			// A named comment is shown as "name:content".
			if (!TextUtils.isEmpty(r.getUserName())) {
				danmaku.text = r.getUserName() + ":" + danmaku.text;
			}
			danmaku.padding = 3;
			danmaku.cache = mDrawingCache;
			// Scheduled 100 ms after the parser timer's current time, so it appears almost at
			// once.
			danmaku.time = mParser.getTimer().currMillisecond + 100;
			danmaku.textSize = twentyDip;
			danmaku.textColor = MyConstants.COLORS[random
					.nextInt(MyConstants.COLORS.length)];
			danmaku.textShadowColor = Color.BLACK;
			// Comments from the picture's uploader are underlined and larger; comments from this
			// device get a border.
			if (hi.getUid().equals(r.getUid())) {
				danmaku.underlineColor = Color.BLACK;
				danmaku.textSize = twentyOneDip;
			} else if (AndroidUtil.getUdid(DisplayPicActivity.this).equals(
					r.getUid())) {
				danmaku.borderColor = Color.BLACK;
			}
			mDanmakuView.addDanmaku(danmaku);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isSecond() {
		return "auth".equals(type) || "search".equals(type);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After finishing, tells the app object which list was viewed: the second list for "auth"
		// and "search", the main list otherwise.
		if (isSecond()) {
			MyApp.getInstance().setSecondHallNotify(type);
		} else {
			MyApp.getInstance().setNotify(type);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_btn_back) {
			onBackPressed();
		} else if (v.getId() == R.id.title_btn_share) {
			// 分享
			if (!TextUtils.isEmpty(hi.getPath())) {
				// Paths carry a "url:" prefix; the rest is the ImageLoader key, and sharing needs
				// the image already in its disk cache.
				String url = hi.getPath().substring("url:".length());
				File file = ImageLoader.getInstance().getDiskCache().get(url);
				if (file != null && file.exists()) {
					ShareUtils.shareImage(this, file.getAbsolutePath());
				}
			}
		} else if (v.getId() == R.id.layout_comment) {
			// 评论
			if (!isFinishing()) {
				// The text entered is passed through listener to a new ReplyTask.
				dialogManager.showEditDialog("", listener, 40);
			}
		} else if (v.getId() == R.id.layout_heart) {
			// The count and the preference flip at once; the server gets "1" or "-1" on a
			// background thread, and its answer is only logged.
			playMusic(raw_item);
			String s = "";
			boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
					+ hi.getMykey(), false);
			if (hasLike) {
				s = "-1";
				hi.setLikeNum(hi.getLikeNum() - 1);
			} else {
				s = "1";
				hi.setLikeNum(hi.getLikeNum() + 1);
			}
			SharedPreferenceUtil.putKeyBoolean("mykey" + hi.getMykey(),
					hasLike ? false : true);
			updatePicInfo();
			final String str = s;
			new Thread() {
				@Override
				public void run() {
					String result = NetworkUtil.likeImg(mContext, hi.getMykey(),
							str);
					Log.i("demo==", "likeImg:" + result);
				}
			}.start();
		} else if (R.id.tv_title == v.getId()) {
			// Makes onStart reload comments on return, because counts may have changed.
			needUpdate = true;
			Intent intent = new Intent(this, AuthorActivity.class);
			intent.putExtra("hi", hi);
			startActivity(intent);
		}
	}

	private void playMusic(final int soundID) {
		// soundFlag is read once in onCreate; an id of -1 is never played.
		if (soundFlag) {
			new Thread() {
				@Override
				public void run() {
					if (soundID != -1) {
						soundPool.play(soundID, 1, 1, 0, 0, 1);
					}
				}
			}.start();
		}
	}

	private DialogManager.OnBtnListener listener = new DialogManager.OnBtnListener() {
		@Override
		public void onClick(String content) {
			new ReplyTask(content).execute();
		}
	};

	/**
	 * Posts one comment. On status "1" it builds the Reply from the response and the local user
	 * and saves it; status is kept so onPostExecute can tell "-1" (illegal content) from other
	 * failures.
	 */
	class ReplyTask extends AsyncTask<Void, Integer, Reply> {
		private String content;
		private String status;

		public ReplyTask(String content) {
			this.content = content;
		}

		@Override
		protected Reply doInBackground(Void... params) {
			String result = NetworkUtil.commentImg(mContext,
					String.valueOf(hi.getMykey()), content);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					status = json.optString("status");
					if ("1".equals(status)) {
						JSONObject msg = json.optJSONObject("msg");
						Reply reply = new Reply();
						reply.setId(msg.optString("commentid"));
						reply.setUid(AndroidUtil.getUdid(mContext));
						reply.setCreatetime(msg.optString("createtime"));
						reply.setMykey(String.valueOf(hi.getMykey()));
						reply.setContent(content);

						UserInfo ui = MyApp.getInstance().getUserInfo();
						if (ui != null) {
							reply.setUserId(String.valueOf(ui.getId()));
							reply.setUserName(ui.getNick());
						}
						dbMgr.saveReply(reply);
						return reply;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Reply result) {
			if (result != null) {
				ToastUtil.showToast(mContext, R.string.txt_send_success);
				// Placed first, so the next sender pass shows it at once; with more than ten
				// comments it is also added to the view now.
				replys.add(0, result);
				hi.setCommentsNum(hi.getCommentsNum() + 1);
				if (replys.size() > 10) {
					addDanmaku(result);
				}
				// Restarts the danmaku when it was hidden, for example when the item had no
				// comments.
				if (mDanmakuView.getVisibility() == View.GONE) {
					showDanmaku();
				}
				updatePicInfo();
			} else {
				if ("-1".equals(status)) {
					ToastUtil.showToast(mContext, R.string.txt_send_illegal);
				} else {
					ToastUtil.showToast(mContext, R.string.txt_send_fail);
				}
			}
		}
	}

	private void startReplyTask() {
		// Cancels the previous comment load and any running more-items load first.
		stopTask();
		replyTask = new LoadCommentsTask();
		replyTask.execute();
	}

	private void stopTask() {
		if (replyTask != null) {
			// replyTask is cleared only when it was not already cancelled.
			if (!replyTask.isCancelled()) {
				replyTask.cancel(true);
				replyTask = null;
			}
		}
		if (getDataTask != null) {
			if (!getDataTask.isCancelled()) {
				getDataTask.cancel(true);
				// A cancelled task never reaches onPostExecute, so its loading view is hidden here.
				hideLoading();
			}
		}
	}

	private class LoadCommentsTask extends
			AsyncTask<Void, Integer, List<Reply>> {
		// The picture shown when the load started: a swipe meanwhile changes the screen's hi, and a
		// cancelled load still runs on to its end.
		private final HallItem hi = DisplayPicActivity.this.hi;

		@Override
		protected List<Reply> doInBackground(Void... params) {
			// Highest stored comment id, used both as the server cursor and for reading the
			// database.
			int lastcommentid = dbMgr.queryLastReply();
			List<Reply> list = null;
			boolean to_get = NetworkUtil.isNeedUpdateComment(hi);
			if (to_get) {
				// 调用评论列表接口
				String result = NetworkUtil.getCommentImg(mContext,
						String.valueOf(hi.getMykey()), "1",
						String.valueOf(lastcommentid));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String status = json.optString("status");
						if ("1".equals(status)) {
							JSONObject msg = json.optJSONObject("msg");
							String commentlastupdatetime = msg
									.optString("commentlastupdatetime");
							SharedPreferenceUtil.editCommentlastupdatetime(
									String.valueOf(hi.getMykey()),
									commentlastupdatetime);
							JSONArray ary = msg.optJSONArray("res");
							// A non-numeric count or any other failure is caught and falls through
							// to the database path below.
							int replyNum = Integer.parseInt(msg.optString("num"));
							int likeNum = Integer.parseInt(msg
									.optString("likeNum"));
							// Server counts replace the item's and are written back only when they
							// differ.
							if (hi.getLikeNum() != likeNum
									|| hi.getCommentsNum() != replyNum) {
								hi.setLikeNum(likeNum);
								hi.setCommentsNum(replyNum);
								dbMgr.updateXq(hi);
							}
							list = new ArrayList<Reply>();
							if (replyNum > 0) {
								for (int i = 0; i < replyNum; i++) {
									JSONObject res = ary.optJSONObject(i);
									Reply reply = getReply(res);
									list.add(reply);
								}
								dbMgr.saveReplys(list);
							}
							// Tops up to 50 with stored comments: 12 from the server asks the
							// database for 38 more.
							if (list.size() < 50 && lastcommentid > 0) {
								List<Reply> temp = dbMgr
										.queryReplysFromIdLen(
												hi.getMykey(),
												lastcommentid,
												50 - list.size());
								if (temp != null && !temp.isEmpty()) {
									list.addAll(list.size(), temp);
								}
							}
							// Duplicates by id keep the first copy, so server copies win over
							// stored ones; sorting uses Reply's ordering.
							list = removeDuplicateWithOrder(list);
							Collections.sort(list);
							SharedPreferenceUtil.editXqMykey(hi.getMykey());
							SharedPreferenceUtil.editXqDate(System
									.currentTimeMillis());
							return list;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// 从数据库拿
			list = new ArrayList<Reply>();
			if (lastcommentid > 0) {
				List<Reply> temp = dbMgr.queryReplysFromIdLen(hi.getMykey(),
						lastcommentid, 50);
				if (temp != null && !temp.isEmpty()) {
					list.addAll(temp);
				}
			}
			list = removeDuplicateWithOrder(list);
			Collections.sort(list);
			return list;
		}

		/**
		 * Keeps the first reply for each id, in list order.
		 */
		private List<Reply> removeDuplicateWithOrder(List<Reply> list) {
			Set<Integer> set = new HashSet<Integer>();
			List<Reply> newList = new ArrayList<Reply>();
			for (Iterator<Reply> iter = list.iterator(); iter.hasNext();) {
				Reply reply = iter.next();
				if (set.add(reply.getId())) {
					newList.add(reply);
				}
			}
			return newList;
		}

		private Reply getReply(JSONObject res) {
			Reply temp = new Reply();
			temp.setId(res.optString("commentid"));
			temp.setUid(res.optString("uid"));
			temp.setContent(res.optString("content"));
			temp.setMykey(res.optString("mykey"));
			temp.setCreatetime(res.optString("createtime"));
			temp.setLikeNum(res.optString("likeNum"));
			temp.setUserId(res.optString("userNum"));
			temp.setUserName(res.optString("nickname"));
			return temp;
		}

		@Override
		protected void onPostExecute(List<Reply> result) {
			// An empty result clears replys and leaves the danmaku stopped.
			replys.clear();
			if (result != null && !result.isEmpty()) {
				replys.addAll(result);
				showDanmaku();
			}
			updatePicInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the danmaku view and cancels tasks so none reports back to a dead activity.
		if (mDanmakuView != null) {
			mDanmakuView.release();
		}
		stopTask();
	}

	/**
	 * Pages past the last list item by its createtime, trying the database first and the network
	 * only when it has nothing.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<HallItem>> {
		@Override
		protected List<HallItem> doInBackground(Void... params) {
			String result = null;
			if ("hall".equals(type)) {
				if (!hallItems.isEmpty()) {
					HallItem hi = hallItems.get(hallItems.size() - 1);
					List<HallItem> list = dbMgr.queryXqs(hi.getCreatetime());
					if (list != null && !list.isEmpty()) {
						return list;
					} else {
						result = NetworkUtil.getImgData(mContext, "2",
								hi.getMykey(), "0");
					}
				}
			} else if ("auth".equals(type)) {
				if (!hallItems.isEmpty()) {
					HallItem hi = hallItems.get(hallItems.size() - 1);
					List<HallItem> list = dbMgr.queryMyXqs(hi.getCreatetime(),
							hi.getUserId());
					if (list != null && !list.isEmpty()) {
						return list;
					} else {
						result = NetworkUtil.getMyImgData(mContext, "2", hi
								.getMykey(), "0", hi.getUserId(), hi.getUid());
					}
				}
			} else if ("mine".equals(type)) {
				UserInfo ui = MyApp.getInstance().getUserInfo();
				String uid = String.valueOf(ui.getId());
				if (!hallItems.isEmpty()) {
					HallItem hi = hallItems.get(hallItems.size() - 1);
					List<HallItem> list = dbMgr.queryMyXqs(hi.getCreatetime(),
							uid);
					if (list != null && !list.isEmpty()) {
						return list;
					} else {
						result = NetworkUtil.getMyImgData(mContext, "2", hi
								.getMykey(), "0", uid, AndroidUtil
								.getUdid(mContext));
					}
				}
			}
			// Null when no branch produced a result string.
			return dealResult(result);
		}

		@Override
		protected void onPostExecute(List<HallItem> list) {
			hideLoading();
			if (list != null && !list.isEmpty()) {
				hallItems.addAll(hallItems.size(), list);
				mAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Returns null on an empty answer, a status other than "1" or any parse error; a count of
		 * 0 gives an empty list.
		 */
		private List<HallItem> dealResult(String result) {
			boolean empty = TextUtils.isEmpty(result);
			try {
				if (!empty) {
					JSONObject json = new JSONObject(result);
					String status = json.optString("status");
					if ("1".equals(status)) {
						SharedPreferenceUtil.editHasGet(true);
						JSONObject jsonMsg = json.optJSONObject("msg");
						JSONArray aryRes = jsonMsg.optJSONArray("res");
						int num = Integer.parseInt(jsonMsg.optString("num"));
						List<HallItem> list;
						if (num == 0) {
							list = new ArrayList<HallItem>();
						} else {
							list = new ArrayList<HallItem>();
							for (int i = 0; i < aryRes.length(); i++) {
								JSONObject res = aryRes.optJSONObject(i);
								HallItem item = new HallItem();
								item.setCategory(res.optString("category"));
								// Items of other categories keep only their category and get no
								// path.
								if (item.getCategory() == 0) {
									item.setMykey(res.optString("mykey"));
									item.setUid(res.optString("uid"));
									item.setVersion(res.optString("version"));
									item.setLikeNum(res.optString("likeNum"));
									item.setViewNum(res.optString("viewNum"));
									item.setCommentsNum(res
											.optString("commentsNum"));
									item.setCreatetime(res
											.optString("createtime"));
									String base_url = SharedPreferenceUtil
											.readBaseUrl();
									String path = res.optString("path");
									if (!TextUtils.isEmpty(base_url)
											&& !TextUtils.isEmpty(path)) {
										// Stored with the "url:" prefix that readers strip off
										// again.
										item.setPath("url:"
												+ base_url + path);
									}
									item.setUserId(res.optString("userNum"));
									item.setUserNick(res.optString("nickname"));
									item.setMarkup(res.optInt("markup", 0));
								}
								list.add(item);
							}
							dbMgr.saveXqs(list);
							// 库中已有path时，使用库中的path
							for (HallItem hi : list) {
								if (hi.getCategory() == 0) {
									HallItem temp = dbMgr.queryXq(hi.getMykey());
									if (temp != null
											&& !TextUtils.isEmpty(temp
													.getPath())) {
										hi.setPath(temp.getPath());
									}
								}
							}
						}
						return list;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class MyPagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;

		public MyPagerAdapter() {
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The long-press save copies hi, the current page's item, not necessarily the one
			// drawn in this view.
			View view = mInflater.inflate(R.layout.item_pic, null);
			int i = position;
			if (isHall() && position >= 2) {
				i++;
			}
			ImageView iv_show = (ImageView) view.findViewById(R.id.iv_show);
			iv_show.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!isFinishing()) {
						new PopDialog(mContext, new PopDialog.PopListener() {
							@Override
							public void doSave() {
								copyFile();
							}
						}).show();
					}
					return false;
				}
			});
			HallItem hi = hallItems.get(i);
			// An item without a path (another category, or no base URL) has no picture to load.
			if (!TextUtils.isEmpty(hi.getPath())) {
				String url = hi.getPath().substring("url:".length());
				ImageLoader.getInstance().displayImage(url, iv_show, options);
			}
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			// Hall skips index 2: 10 items give 9 pages, mapped to indexes 0, 1, 3 to 9.
			return isHall() ? hallItems.size() - 1 : hallItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, which keeps the mapping
			// right after items are appended.
			return POSITION_NONE;
		}
	}

	/**
	 * Copies the cached image to a "saved" folder under a name built from NAME_EN and the current
	 * time, then asks the media scanner to index it; the toast shows only after a successful copy.
	 */
	private void copyFile() {
		if (!TextUtils.isEmpty(hi.getPath())) {
			String url = hi.getPath().substring("url:".length());
			File source = ImageLoader.getInstance().getDiskCache().get(url);
			if (source != null && source.exists()) {
				String dir = FileUtil.getDrawPath() + File.separator + "saved";
				String name = MyConstants.NAME_EN
						+ new SimpleDateFormat("yyyyMMddHHmmss")
								.format(new Date()) + ".jpg";

				File dirFile = new File(dir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				boolean flag = FileUtil.copyFile(source, new File(dir, name));
				if (flag) {
					Uri uri = Uri.fromFile(new File(dir, name));
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					sendBroadcast(intent);
					ToastUtil.showToast(mContext, R.string.ru_tst_ph);
				}
			}
		}
	}
}
