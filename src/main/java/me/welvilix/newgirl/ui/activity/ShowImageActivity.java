/*
 * Shows one item passed in as a serialized HallItem: its picture, like and comment counts, and its
 * comments scrolling over the picture as danmaku. The picture comes from a remote "url:" path via
 * ImageLoader, from a local file decoded at once, or from the item's JSON drawing, which PicThread
 * renders off the UI thread before mHandler has it saved to a temp file and shown by showPic.
 * LoadCommentsTask fills the synchronized replys list from the server and local database, and a
 * background loop started by showDanmaku feeds each reply through replyHandler to addDanmaku.
 * Likes, new comments and reports go to the server on threads or AsyncTasks. The volatile flags
 * isBreak and feeding let onDestroy end that loop and onStop/onStart pause and resume it.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil.ResInitListener;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.DialogManager.OnBtnListener;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowImageActivity extends Activity implements
		ResInitListener, OnClickListener {

	/**
	 * Set by showPic to the path of the shown picture, either the item's own path or the saved
	 * temp file; public static, so it is readable without an instance.
	 */
	public static String pic_path;
	private String path;
	public static final String DATA_PATH = "path";
	public static final String MYKEY = "mykey";
	public static final String LIKENUM = "likeNum";
	public static final String REPLYNUM = "replyNum";
	public static final String DATA_JSON = "data_json";

	public static final String USERNAME ="user_name";
	public static final String USERID = "user_id";
	
	private static final String TYPE_MORE = "more";
	private static final String TYPE_DATA = "data";

	public static final int BUILD_PIC_DONE = 0;

	private String jsPic;
	private String localPath;
	private String out_path;
	private String mykey;
	/**
	 * Both counts are static, so they are shared by every instance; they start from the HallItem,
	 * are overwritten by LoadCommentsTask from the server reply, and change on like taps and sent
	 * comments.
	 */
	public static int replyNum;
	public static int likeNum;

	private ImageView iv_heart;
	private View title_btn_share;
	private RelativeLayout layout_load;
	private RelativeLayout layout_content;
	private TextView tv_heart;
	private TextView tv_comment;
	LinearLayout layout_heart;
	private View layout_btn;
	private ImageView iv_error, iv_show;
	private View errorView;

	private Bitmap bm;
	private List<Reply> replys;
	private Random random;
	/**
	 * Pixel text sizes for danmaku, from 20 and 21 dp; the larger one marks comments by the item's
	 * author.
	 */
	private int twentyDip;
	private int twentyOneDip;
	private DrawingCache mDrawingCache;
	private BaseDanmakuParser mParser;
	private DialogManager dialogManager;
	private HallItem hi;
	private DisplayImageOptions options;
	private WelvilixDBMgr dbMgr;
	private LoadCommentsTask loadCommentsTask;
	private SoundPool soundPool;
	private boolean soundFlag;
	private int raw_item;
	private Context mContext;

	/**
	 * The feeding loop is started only when this view is found GONE and then made VISIBLE, so that
	 * check stops a second loop from being started.
	 */
	DanmakuSurfaceView mDanmakuView;
	public static String click_mykey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the item extra the activity finishes before setContentView, leaving dbMgr,
		// mDanmakuView and loadCommentsTask null, which is why onDestroy checks each for null.
		hi = (HallItem) getIntent().getSerializableExtra("hi");
		if (hi == null) {
			finish();
			return;
		}

		// Kept as a string for preference keys and messages, and parsed back with Integer.parseInt
		// for the network and database calls.
		mykey = String.valueOf(hi.getMykey());
		likeNum = hi.getLikeNum();
		replyNum = hi.getCommentsNum();

		jsPic = hi.getJs();
		path = hi.getPath();
		mContext = this;

		options = BitmapUtil.getHDisplayImageOptions();
		setContentView(R.layout.activity_show);
		dbMgr = new WelvilixDBMgr(this);
		initView();

		out_path = null;
		// Three sources: empty path builds from jsPic; a "url" prefix strips the four characters
		// of "url:" (so "url:a.jpg" loads "a.jpg"); anything else is a local file decoded and
		// shown at once.
		if (TextUtils.isEmpty(path)) {
			parseJson2Image();
		} else {
			Log.i("test", "path:" + path);
			if (path.startsWith("url")) {
				String url = path.substring("url:".length());
				ImageLoader.getInstance().displayImage(url, iv_show, options);
			} else {
				out_path = path;
				bm = BitmapFactory.decodeFile(path);
				showPic(out_path);
			}
		}

		// One stream on the system volume; load runs asynchronously and returns the ID that
		// playMusic plays on heart taps, while soundFlag is read once per activity.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		raw_item = soundPool.load(this, R.raw.item, 1);
		soundFlag = SharedPreferenceUtil.readSoundOn();

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.txt_author) + hi.getUserNick());
		random = new Random();
		twentyDip = DensityUtil.dip2px(this, 20);
		twentyOneDip = DensityUtil.dip2px(this, 21);
		// Synchronized because the UI thread clears and adds to it while the feeder thread copies
		// it.
		replys = Collections.synchronizedList(new ArrayList<Reply>());
		dialogManager = new DialogManager(this);
		// Comments load in every case, whatever the picture source.
		loadCommentsTask = new LoadCommentsTask(TYPE_DATA);
		loadCommentsTask.execute();
	}

	/**
	 * The cast requires a BitmapDrawable. With no out_path yet the bitmap is saved first;
	 * otherwise the existing path is shown.
	 */
	protected void showImage(Drawable image) {
		bm = ((BitmapDrawable) image).getBitmap();
		if (TextUtils.isEmpty(out_path)) {
			savePic();
		} else {
			showPic(out_path);
		}
	}

	/**
	 * When drawing resources need setup, ResInitUtil runs first and calls back onResInitDone,
	 * which starts the same loading view and PicThread as the else branch.
	 */
	public void parseJson2Image() {
		if (DrawResourceMgr.needResInit()) {
			ResInitUtil resInit = new ResInitUtil();
			resInit.resInit(this, false, false);
			return;
		} else {
			layout_load.setVisibility(View.VISIBLE);
			new PicThread().start();
		}
	}

	/**
	 * Keeps the first reply for each id in list order, using the set to spot repeats; ids [5, 3,
	 * 5, 2] give [5, 3, 2].
	 */
	private  List<Reply> removeDuplicateWithOrder(  
        List<Reply> list) {  
    	Set<Integer> set = new HashSet<Integer>();  
        List<Reply> newList = new ArrayList<Reply>();    
        for (Iterator<Reply> iter = list.iterator(); iter.hasNext();) {    
        	Reply reply = iter.next();    
            if (set.add(reply.getId()))    
                newList.add(reply);    
        }    
        return newList;     
    } 

	@Override
	protected void onStart() {
		super.onStart();
		// Resumes a feeding loop paused by onStop; with no replies the flag is left as it is.
		if(replys != null && !replys.isEmpty()) {
			feeding = true;
		}
	}

    /**
     * Ends the feeder thread; set true only in onDestroy and reset by each showDanmaku call.
     */
    private volatile boolean isBreak = false;
	/**
	 * Built during activity construction on the main thread, so its messages run there, where
	 * addDanmaku may touch the danmaku view.
	 */
	private Handler replyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Reply r = (Reply) msg.obj;
			if (r != null) {
				addDanmaku(r);
			}
		};
	};

	private volatile boolean feeding;

	/**
	 * Feeds replies to the danmaku view from a background loop. Each pass walks the whole list
	 * with a pause after every reply: 2 s when there are 10 or fewer, 1 s otherwise. So 10 replies
	 * take 20 s per pass and 11 take 11 s. While feeding is false it checks again every 5 s.
	 */
	private void showDanmaku() {
		isBreak = false;
		feeding = true;

		new Thread() {
			public void run() {
				while (!isBreak) {
					if (feeding) {
						// Each pass walks a copy taken at its start, as the UI thread may clear or
						// refill replys meanwhile; replies added are picked up on the next pass.
						List<Reply> pass = new ArrayList<Reply>(replys);
						int len = pass.size();
						for (int i = 0; i < len; i++) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = pass.get(i);
							replyHandler.sendMessage(msg);
							// The pause length is chosen once per pass from that pass's size.
							SystemClock.sleep(len <= 10 ? 2000 : 1000);
						}
					} else {
						// While paused the loop polls every 5 s, so resuming after onStart can lag
						// by up to that long.
						SystemClock.sleep(5000);
					}
				}
			};
		}.start();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only pauses when there are replies; the feeder thread stays alive and just sleeps.
		if (replys != null && !replys.isEmpty()) {
			feeding = false;
		}
	}

	/**
	 * Does nothing with sound turned off; an ID of -1 is skipped.
	 */
	private void playMusic(final int soundID) {
		if (soundFlag) {
			new Thread() {
				public void run() {
					if (soundID != -1) {
						soundPool.play(soundID, 1, 1, 0, 0, 1);
					}
				};
			}.start();
		}
	}

	private void initView() {
		layout_content = (RelativeLayout) findViewById(R.id.layout_content);
		layout_load = (RelativeLayout) findViewById(R.id.layout_load);
		tv_heart = (TextView) findViewById(R.id.tv_heart);
		tv_comment = (TextView) findViewById(R.id.tv_comment);
		iv_heart = (ImageView) findViewById(R.id.iv_heart);
		iv_show = (ImageView) findViewById(R.id.iv_show);
		layout_heart = (LinearLayout) findViewById(R.id.layout_heart);
		layout_btn = findViewById(R.id.layout_btn);
		errorView = findViewById(R.id.layout_error);
		iv_error = (ImageView) findViewById(R.id.iv_error);

		findViewById(R.id.title_btn_back).setOnClickListener(this);
		title_btn_share = findViewById(R.id.title_btn_share);
		title_btn_share.setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);

		// The offline image follows the system language.
		if (LangUtils.isChinese(LangUtils.getSysLang())) {
			iv_error.setImageResource(R.drawable.unconnected_cn);
		} else {
			iv_error.setImageResource(R.drawable.unconnected);
		}

		tv_comment.setText(String.valueOf(replyNum));
		tv_heart.setText(String.valueOf(likeNum));

		// Like state is kept per item in shared preferences, e.g. key 42 is stored as "mykey42".
		boolean outHasLike = SharedPreferenceUtil.getKeyBoolean("mykey"+ mykey,
				false);
		if (outHasLike) {
			iv_heart.setImageResource(R.drawable.heart_p);
		} else {
			iv_heart.setImageResource(R.drawable.heart_n);
		}

		// Toggles the like: a liked item shows the empty heart, count minus one and sends "-1";
		// otherwise the filled heart, plus one and "1". The view and count change at once, and the
		// server result is only logged.
		layout_heart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playMusic(raw_item);
				boolean hasLike = SharedPreferenceUtil.getKeyBoolean("mykey"
						+ mykey, false);
				final String like;
				if (hasLike) {
					iv_heart.setImageResource(R.drawable.heart_n);
					tv_heart.setText(String.valueOf(--likeNum));
					like = "-1";
				} else {
					iv_heart.setImageResource(R.drawable.heart_p);
					tv_heart.setText(String.valueOf(++likeNum));
					like = "1";
				}
				SharedPreferenceUtil.putKeyBoolean("mykey" + mykey,
						hasLike ? false : true);

				new Thread() {
					public void run() {
						String result = NetworkUtil.likeImg(
								ShowImageActivity.this,
								Integer.parseInt(mykey), like);
						Log.i("demo==", "likeImg:" + result);
					};
				}.start();

			}
		});

		// Danmaku setup errors are printed and swallowed, so the rest of the screen still builds.
		try {
			initDanmaku();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The surface is placed on top with a translucent format so comments draw over the picture.
	 * The parser returns an empty Danmakus, so every item comes later from addDanmaku, and the
	 * view starts itself once prepare reports back through prepared().
	 */
	private void initDanmaku() {
		mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
		mDanmakuView.setZOrderOnTop(true); // 设置surfaceview放到顶层
		mDanmakuView.getHolder().setFormat(PixelFormat.TRANSLUCENT); // 设置画布 背景透明

		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(0, 2.0F);
		DanmakuGlobalConfig.DEFAULT.refreshRateMS = 300;// 弹幕的刷新率
		mDrawingCache = new DrawingCache();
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
				mDanmakuView.start();
			}
		});
		mDanmakuView.prepare(mParser);

		mDanmakuView.enableDanmakuDrawingCache(true);
	}

	/**
	 * Any failure in parsing the JSON or rendering returns null, which mHandler turns into the
	 * error view.
	 */
	private Bitmap buildPic(String js) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtil.buildPic(ImportUtil.json2cModel(js), getAssets());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes bm off the UI thread, then posts BUILD_PIC_DONE; super.run() does nothing here since
	 * no Runnable was given.
	 */
	class PicThread extends Thread {
		@Override
		public void run() {
			bm = buildPic(jsPic);
			mHandler.sendEmptyMessage(BUILD_PIC_DONE);
			super.run();
		}

	}

	/**
	 * Called by ResInitUtil once resources are ready.
	 */
	@Override
	public void onResInitDone() {
		layout_load.setVisibility(View.VISIBLE);
		new PicThread().start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_btn_back) {
			finish();

		} else if (v.getId() == R.id.title_btn_share) {// 分享
			doNext();

		} else if (v.getId() == R.id.layout_comment) {// 评论
			if(!this.isFinishing()) {
				// Skipped while finishing, so no dialog opens on a closing window; the typed text
				// goes to listener, which starts a ReplyTask.
				dialogManager.showEditDialog("", listener, 40);
			}
			
		} else if (v.getId() == R.id.layout_report) {// 举报
			// After a successful report no more are sent; a failed one leaves hasReport false, so
			// it can be retried.
			if(!hasReport) {
				new ReportTask().execute();
			}
		}
	}

	boolean hasReport = false;
	
	private OnBtnListener listener = new OnBtnListener() {

		@Override
		public void onClick(String content) {
			new ReplyTask(content).execute();
		}
	};

	/**
	 * Acts only with a bitmap and no out_path. The file is named per item, e.g. key 42 gives
	 * temp_42.jpg; an existing file is reused, otherwise saving runs through BitmapUtil, which
	 * reports to mHandler with the saved path as msg.obj.
	 */
	private void savePic() {
		if (bm != null && TextUtils.isEmpty(out_path)) {
			String path = FileUtil.getTempPath();
			String name = "temp_" + mykey + ".jpg";
			File file = new File(path, name);
			if (file.exists()) {
				showPic(file.getAbsolutePath());
			} else {
				BitmapUtil.saveImage(this, bm, path, name, mHandler);
			}
		}
	}

	private void doNext() {
		// Shares the disk-cached copy of a remote image, or a local file as it is. If it is not
		// there, nothing happens. A picture drawn from its JSON has no path (as in ShowPicActivity).
		if (TextUtils.isEmpty(path)) return;
		File file = path.startsWith("url") ? ImageLoader.getInstance().getDiskCache()
				.get(path.substring("url:".length())) : new File(path);
		if (file != null && file.exists()) {
			ShareUtils.shareImage(this, file.getAbsolutePath());
		}
	}

	/**
	 * Handles the two results of background work: a finished save shows that path, and a finished
	 * build saves the bitmap or, when null, hides the action buttons and shows the error view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BitmapUtil.BM_HANDLER_SAVE_DONE) {
				showPic((String) msg.obj);
			} else if (msg.what == BUILD_PIC_DONE) {
				if(bm!= null) {
					savePic();
				}else {
					layout_btn.setVisibility(View.GONE);
					title_btn_share.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * For JSON-drawn items the saved file path is written to the database and kept; for items with
	 * their own path, out_path goes back to that path, so a "url:" path stays as given while
	 * localPath keeps the argument.
	 */
	private void showPic(String path) {
		localPath = path;
		out_path = path;

		if (TextUtils.isEmpty(this.path)) {
			dbMgr.updateXq(mykey, out_path);// 更新数据库
		} else {
			out_path = this.path;
		}

		pic_path = out_path;
		layout_load.setVisibility(View.GONE);
		layout_content.setVisibility(View.VISIBLE);
		iv_show.setImageBitmap(bm);
	}
	
	/**
	 * 添加弹幕
	 * @param r
	 */
	private void addDanmaku(Reply r) {
		// Tries up to three times to create a right-to-left scrolling item and gives up if all
		// return null.
		if (r != null) {
			BaseDanmaku danmaku = null;
			try {
				for (int i=0,j = 3; i < j;i++) {
					danmaku = DanmakuFactory
							.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
					if (danmaku == null) {
						continue;
					}
					break;
				}

				if (danmaku == null) {
					return;
				}

				danmaku.text = r.getContent();
				if(!TextUtils.isEmpty(r.getUserName())) {
					// The sender's name, when present, is prefixed with a full-width colon.
					danmaku.text = r.getUserName() + "：" + danmaku.text;
				}
				danmaku.padding = 3;
				danmaku.cache = mDrawingCache;
				// Timed 100 ms past the parser's current time so it is shown right away.
				danmaku.time = mParser.getTimer().currMillisecond + 100;
				danmaku.textSize = twentyDip;
				danmaku.textColor = MyConstants.COLORS[random
						.nextInt(MyConstants.COLORS.length)];
				danmaku.textShadowColor = Color.BLACK;
				// The author check comes first, so the author's own comments get the underline and
				// larger text rather than the border kept for this device's comments.
				if (hi.getUid().equals(r.getUid()))
				{
					danmaku.underlineColor = Color.BLACK;
					danmaku.textSize = twentyOneDip;
				} else if (AndroidUtil.getUdid(this).equals(r.getUid())) {
					danmaku.borderColor = Color.BLACK;
				}
				mDanmakuView.addDanmaku(danmaku);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a comment; on status "1" it builds the Reply from the server's id and time, this
	 * device's ID and the logged-in user if any, and saves it to the database. status is kept so
	 * onPostExecute can tell "-1" from other failures.
	 */
	class ReplyTask extends AsyncTask<Void, Integer, Reply> {

		private String content;
		private String status;

		public ReplyTask(String content) {
			this.content = content;
		}

		@Override
		protected Reply doInBackground(Void... params) {
			String result = NetworkUtil.commentImg(mContext, mykey, content);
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
						reply.setMykey(mykey);
						reply.setContent(content);
						
						UserInfo ui = MyApp.getInstance().getUserInfo();
						if(ui != null) {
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
		protected void onPostExecute(final Reply result) {
			if (result != null) {
				ToastUtil.showToast(mContext, R.string.txt_send_success);
				// Inserted at the front, so the next feeding pass shows it first.
				replys.add(0, result);
				tv_comment.setText(String.valueOf(++replyNum));
				
				// With more than 10 replies it is also shown at once, since a pass then takes a
				// second per reply (50 replies, 50 s); with 10 or fewer it waits for the next
				// pass.
				if(replys.size() > 10) {
					addDanmaku(result);
				}
				
				// For the first comment on an item the view is still GONE, so this shows it and
				// starts the loop.
				if(mDanmakuView.getVisibility() == View.GONE) {
					mDanmakuView.setVisibility(View.VISIBLE);
					showDanmaku();
				}
				
			} else {
				if("-1".equals(status)) {
					ToastUtil.showToast(mContext, R.string.txt_send_illegal);
				}else {
					ToastUtil.showToast(mContext, R.string.txt_send_fail);
				}
			}
		}
	}

	/**
	 * TYPE_DATA loads the newest comments, from the server when NetworkUtil says an update is due,
	 * topped up and otherwise replaced by up to 50 from the database. TYPE_MORE loads older ones
	 * after the last reply held, from the database first and the server only when that is empty.
	 */
	private class LoadCommentsTask extends
			AsyncTask<Void, Integer, List<Reply>> {
		private String type;

		public LoadCommentsTask(String type) {
			this.type = type;
		}

		@Override
		protected List<Reply> doInBackground(Void... params) {
			List<Reply> list = null;
			if (TYPE_DATA.equals(type)) {
				int lastcommentid = dbMgr.queryLastReply();
				if (NetworkUtil.isNeedUpdateComment(hi)) {
					String result = NetworkUtil.getCommentImg(mContext, mykey,
							"1", String.valueOf(lastcommentid));
					try {
						JSONObject json = new JSONObject(result);
						String status = json.optString("status");
						if ("1".equals(status)) {
							JSONObject msg = json.optJSONObject("msg");

							// 更新评论时间
							String commentlastupdatetime = msg
									.optString("commentlastupdatetime");
							SharedPreferenceUtil.editCommentlastupdatetime(
									mykey, commentlastupdatetime);

							JSONArray ary = msg.optJSONArray("res");
							// "num" sets both the shown count and how many entries are read; a
							// parse failure lands in the catch and falls back to the database
							// path.
							replyNum = Integer.parseInt(msg.optString("num"));
							likeNum = Integer.parseInt(msg.optString("likeNum"));

							list = new ArrayList<Reply>();
							if (replyNum > 0) {
								for (int i = 0; i < replyNum; i++) {
									JSONObject res = ary.optJSONObject(i);
									Reply reply = getReply(res);
									list.add(reply);
								}
								dbMgr.saveReplys(list);
							}

							// 不足50条时从数据库补足
							if (list.size() < 50 && lastcommentid > 0) {
								List<Reply> temp = dbMgr
										.queryReplysFromIdLen(
												Integer.parseInt(mykey),
												lastcommentid, 50 - list.size());
								if (temp != null && !temp.isEmpty()) {
									list.addAll(list.size(), temp);
								}
							}

							list = removeDuplicateWithOrder(list);
							// Order comes from Reply's own compareTo.
							Collections.sort(list);

							// Records which item and when the server was last read.
							SharedPreferenceUtil.editXqMykey(hi.getMykey());
							SharedPreferenceUtil.editXqDate(System
									.currentTimeMillis());
							return list;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Reached when no update is due, or the server call failed or did not return
				// status "1".
				list = new ArrayList<Reply>();
				if (lastcommentid > 0) {
					List<Reply> temp = dbMgr.queryReplysFromIdLen(
							Integer.parseInt(mykey), lastcommentid, 50);
					if (temp != null && !temp.isEmpty()) {
						list.addAll(temp);
					}
				}
				list = removeDuplicateWithOrder(list);
				Collections.sort(list);
			} else if (TYPE_MORE.equals(type)) {
				// The last reply's id is the cursor; any error or non-"1" status yields null,
				// which onPostExecute ignores.
				if (!replys.isEmpty()) {
					Reply reply = replys.get(replys.size() - 1);
					list = dbMgr.queryReplys(Integer.parseInt(mykey),
							reply.getId());
					if (list == null || list.isEmpty()) {
						String result = NetworkUtil
								.getCommentImg(mContext, mykey, "2",
										String.valueOf(reply.getId()));
						try {
							JSONObject json = new JSONObject(result);
							String status = json.optString("status");
							if ("1".equals(status)) {
								JSONObject msg = json.optJSONObject("msg");
								JSONArray ary = msg.optJSONArray("res");
								int num = Integer.parseInt(msg
										.optString("num"));
								List<Reply> list1 = new ArrayList<Reply>();
								if (num > 0) {
									for (int i = 0; i < num; i++) {
										JSONObject res = ary.optJSONObject(i);
										Reply temp = getReply(res);
										list1.add(temp);
									}
									dbMgr.saveReplys(list1);
								}
								list = removeDuplicateWithOrder(list1);
								Collections.sort(list);
							} else {
								list = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
							list = null;
						}
					}
				}
			}
			return list;
		}

		/**
		 * optString gives an empty string for missing fields; the server's "userNum" becomes the
		 * user id.
		 */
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
			Log.i("test==", type + "==" + result);
			if (TYPE_DATA.equals(type)) {
				// Replaced outright, and counts are shown even when no replies came back, since
				// the server may have updated them.
				replys.clear();
				if (result != null && !result.isEmpty()) {
					replys.addAll(result);
					if (mDanmakuView.getVisibility() == View.GONE) {
						mDanmakuView.setVisibility(View.VISIBLE);
						showDanmaku();
					}
				}

				tv_heart.setText(String.valueOf(likeNum));
				tv_comment.setText(String.valueOf(replyNum));

			} else if (TYPE_MORE.equals(type)) {
				if (result != null && !result.isEmpty()) {
					// Older comments go at the end, after those already held.
					replys.addAll(replys.size(), result);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The loop checks this only between passes, so a running pass finishes first.
		isBreak = true;
		if (mDanmakuView != null) {
			mDanmakuView.release();
		}

		if (dbMgr != null) {
			dbMgr.close();
		}

		if (loadCommentsTask != null) {
			loadCommentsTask.cancel(true);
			loadCommentsTask = null;
		}

		super.onDestroy();
	}

	/**
	 * Returns false without any network call when no user is logged in.
	 */
	class ReportTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			UserInfo ui = MyApp.getInstance().getUserInfo();
			return ui != null ? NetworkUtil.reportCommentImg(mContext, String.valueOf(ui.getId()), mykey) : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				hasReport = true;
				ToastUtil.showToast(mContext, R.string.txt_report_success);
			}else {
				hasReport = false;
				ToastUtil.showToast(mContext, R.string.txt_report_fail);
			}
		}
	}
}
