/*
 * Shows one published work's picture full screen, with its comments scrolling over it as danmaku,
 * and lets the user like, comment on, save, share and report it. onCreate gets the picture in one
 * of three ways, chosen from the HallItem's path: a JSON drawing built on PicThread and saved
 * through mHandler and savePic into showPic, a "url:" address handed to ImageLoader, or a local
 * file decoded directly. onStart runs LoadCommentsTask, which fills the synchronized replys list
 * and starts the showDanmaku feeder thread; that thread posts each reply to replyHandler, and
 * addDanmaku then draws it on the UI thread. The volatile isPlay and isBreak flags are how
 * onStart, onStop and onDestroy pause, resume and end the feeder. The static likeNum, replyNum and
 * pic_path fields hold the state of the last-opened work and are readable from outside the
 * activity.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示作品图片及评论弹幕
 */
public class ShowPicActivity extends Activity implements ResInitUtil.ResInitListener, View.OnClickListener {
    /**
     * What PicThread sends to mHandler once buildPic returns, whether or not a bitmap was
     * produced.
     */
    public static final int BUILD_PIC_DONE = 0;
    public static final String DATA_PATH = "path";
    public static final String DATA_JSON = "data_json";
    public static final String LIKENUM = "likeNum";
    public static final String REPLYNUM = "replyNum";
    /**
     * Prefix joined to mykey to form the preference key that records whether this device has liked
     * the work, e.g. MYKEY + "42".
     */
    public static final String MYKEY = "mykey";
    public static final String USERID = "user_id";
    public static final String USERNAME = "user_name";
    /**
     * Modes for LoadCommentsTask: TYPE_DATA reloads the first page of comments, and TYPE_MORE
     * pages after the last loaded reply.
     */
    private final static String TYPE_MORE = "more";
    private final static String TYPE_DATA = "data";
    /**
     * These are static, so opening another work overwrites them; onCreate seeds them from the
     * HallItem, and the TYPE_DATA load replaces them with server values.
     */
    public static int likeNum;
    public static int replyNum;
    /**
     * Set in showPic to the path of the picture being shown.
     */
    public static String pic_path;
    public static String click_mykey;

    private Context mContext;
    private HallItem hi;
    private UserInfo ui;
    /**
     * Path of the picture that has been shown or saved; showImage and savePic treat an empty value
     * as "not yet saved to a file".
     */
    private String out_path = null;
    /**
     * The HallItem's path: empty means build the picture from jsPic, a "url:" prefix means a
     * remote image, and anything else is a local file path.
     */
    private String path;
    private String localPath;
    private String jsPic;
    /**
     * Written by the UI thread in onDestroy and read by the feeder thread, hence volatile.
     */
    private volatile boolean isBreak = false;
    private Bitmap bm;
    private RelativeLayout layout_content;
    private RelativeLayout layout_load;
    private TextView tv_heart;
    private TextView tv_comment;
    private ImageView iv_heart;
    private ImageView iv_show;
    private View layout_btn;
    private View title_btn_share;
    DanmakuSurfaceView mDanmakuView;
    private BaseDanmakuParser mParser;
    private DrawingCache mDrawingCache;
    private Random random;
    /**
     * Danmaku text sizes in pixels; the work author's own replies use the larger one.
     */
    private int twentyDip;
    private int twentyOneDip;
    /**
     * Wrapped as a synchronized list because the feeder thread copies it while the UI thread
     * clears, inserts into and appends to it.
     */
    private List<Reply> replys;
    /**
     * Pauses the feeder thread without ending it; onStart sets it and onStop clears it, and each
     * does so only when replies exist.
     */
    private volatile boolean isPlay;
    LinearLayout layout_heart;
    /**
     * Created during field initialization on the main thread, so handleMessage and therefore
     * addDanmaku run on the UI thread even though the feeder thread sends the messages.
     */
    private Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Reply r = (Reply) msg.obj;

            if (r != null) {
                addDanmaku(r);
            }
        }
    };
    /**
     * Becomes true after a report succeeds and then blocks further reports; a failed report leaves
     * it false, so the user can retry.
     */
    private boolean hasReport = false;
    private View errorView;
    private ImageView iv_error;
    private DisplayImageOptions options;
    private WelvilixDBMgr dbMgr;
    private String mykey;
    /**
     * Callback for the comment edit dialog; each submitted text starts its own ReplyTask.
     */
    private DialogManager.OnBtnListener listener = new DialogManager.OnBtnListener() {
        @Override
        public void onClick(String content) {
            new ReplyTask(content).execute();
        }
    };
    private DialogManager dialogManager;
    /**
     * When true, the next onStart reloads comments. onCreate sets it for the first load, and
     * opening the author page sets it so comments refresh on return.
     */
    private boolean needUpdate;
    private LoadCommentsTask loadCommentsTask;
    /**
     * Loaded in onCreate; raw_item is the id that playMusic passes to play.
     */
    private SoundPool soundPool;//声音池
    private int raw_item;//声音id
    private boolean soundFlag;
    /**
     * BitmapUtil.BM_HANDLER_SAVE_DONE carries the saved picture's file path in obj. BUILD_PIC_DONE
     * is sent by PicThread, and a null bm there means the build failed, so sharing and the bottom
     * buttons are hidden and the error view is shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BitmapUtil.BM_HANDLER_SAVE_DONE) {
                showPic((String) msg.obj);
            } else if (msg.what == BUILD_PIC_DONE) {
                if (bm != null) {
                    savePic();
                } else {
                    layout_btn.setVisibility(View.GONE);
                    title_btn_share.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a HallItem the activity finishes and leaves the rest unset; needUpdate stays
        // false and replys stays null, so onStart does nothing, and onDestroy's null checks skip
        // the cleanup.
        hi = (HallItem) getIntent().getSerializableExtra("hi");
        if (hi == null) {
            finish();
        } else {
            mykey = String.valueOf(hi.getMykey());
            likeNum = hi.getLikeNum();
            replyNum = hi.getCommentsNum();
            jsPic = hi.getJs();
            path = hi.getPath();
            ui = MyApp.getInstance().getUserInfo();
            mContext = this;
            options = BitmapUtil.getHDisplayImageOptions();
            setContentView(R.layout.activity_show);
            dbMgr = new WelvilixDBMgr(this);
            initView();
            out_path = null;
            // An empty path means only the JSON drawing exists, so it must be built locally.
            if (TextUtils.isEmpty(path)) {
                parseJson2Image();
            } else {
                if (path.startsWith("url")) {
                    Log.i("demo3", "url:"+path);
                    // Strips the "url:" prefix to get the address, e.g. "url:abc" gives "abc". On
                    // this route bm and out_path stay null, so savePic and showPic are never
                    // reached.
                    String url = path.substring("url:".length());
                    ImageLoader.getInstance().displayImage(url, iv_show, options);
                } else {
                    Log.i("demo3", "path:"+path);
                    // showPic sees a non-empty this.path, so it neither records the file in the
                    // database nor changes out_path.
                    out_path = path;
                    bm = BitmapFactory.decodeFile(path);
                    showPic(out_path);
                }
            }

            iv_show.setLongClickable(true);
            iv_show.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (!isFinishing()) {
                        // The isFinishing check avoids showing a dialog over an activity that is
                        // closing.
                        new PopDialog(mContext, new PopDialog.PopListener() {
                            @Override
                            public void doSave() {
                                copyFile();
                            }
                        }).show();
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            //赞声音
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
            raw_item = soundPool.load(this, R.raw.item, 1);//加载声音文件
            // The sound preference is read only here, so a change made elsewhere takes effect the
            // next time the activity opens.
            soundFlag = SharedPreferenceUtil.readSoundOn();
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(getString(R.string.txt_author) + hi.getUserNick());
            tv_title.setOnClickListener(this);
            random = new Random();
            // Converts 20 and 21 dip into pixels for this screen's density.
            twentyDip = DensityUtil.dip2px(this, 20.0F);
            twentyOneDip = DensityUtil.dip2px(this, 21.0F);
            replys = Collections.synchronizedList(new ArrayList<Reply>());
            dialogManager = new DialogManager(this);
            // Makes the first onStart after creation fetch comments.
            needUpdate = true;
        }
    }

    /**
     * Works for url-backed pictures already in the image loader's disk cache, and for local files.
     * File names are unique only to the second.
     */
    private void copyFile() {
        if (!TextUtils.isEmpty(hi.getPath())) {
            // For a "url:" path the source is the image loader's disk-cache file, which is null if
            // the image was never cached; the null and exists checks then skip the copy.
            File source = hi.getPath().startsWith("url") ? ImageLoader.getInstance().getDiskCache()
                    .get(hi.getPath().substring("url:".length())) : new File(hi.getPath());
            if (source != null && source.exists()) {
                String dir = FileUtil.getDrawPath() + File.separator + "saved";
                // The name is NAME_EN plus a yyyyMMddHHmmss timestamp, so two saves in the same
                // second target the same file.
                String name = MyConstants.NAME_EN + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                boolean flag = FileUtil.copyFile(source, new File(dir, name));
                if (flag) {
                    Uri uri = Uri.fromFile(new File(dir, name));
                    // The media-scanner broadcast makes the copied file appear in gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                    ToastUtil.showToast(mContext, R.string.ru_tst_ph);
                }
            }
        }
    }

    protected void showImage(Drawable image) {
        // The cast assumes a BitmapDrawable; any other Drawable type throws ClassCastException.
        bm = ((BitmapDrawable) image).getBitmap();
        if (TextUtils.isEmpty(out_path)) {
            savePic();
        } else {
            showPic(out_path);
        }
    }

    public void parseJson2Image() {
        // When drawing resources still need initializing, ResInitUtil does that first. The
        // activity is passed as its listener, and onResInitDone then starts the same PicThread
        // build as the else branch.
        if (DrawResourceMgr.needResInit()) {
            ResInitUtil resInitUtil = new ResInitUtil();
            resInitUtil.resInit(this, false,false);
        } else {
            layout_load.setVisibility(View.VISIBLE);
            new PicThread().start();
        }
    }

    /**
     * Keeps the first reply for each id and preserves order, e.g. ids 5, 3, 5, 2 give 5, 3, 2; an
     * empty list yields an empty list.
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

    @Override
    protected void onStart() {
        super.onStart();

        if (replys != null && !replys.isEmpty()) {
            // Resumes the feeder after onStop paused it, provided replies were loaded.
            isPlay = true;
        }
        if (needUpdate) {
            needUpdate = false;
            // Cancels any load still running, so two TYPE_DATA results can't both clear and refill
            // replys.
            if (loadCommentsTask != null) {
                loadCommentsTask.cancel(true);
                loadCommentsTask = null;
            }

            loadCommentsTask = new LoadCommentsTask(TYPE_DATA);
            loadCommentsTask.execute();
        }
    }

    /**
     * Starts the loop that feeds replies to the danmaku view. The loop exits once isBreak is set
     * and idles while isPlay is false. Each pass sends every reply once, spaced 2 s when there are
     * 10 or fewer and 1 s otherwise. For example, 8 replies take 16 s per pass and 30 replies take
     * 30 s. Both callers make the view visible before calling, which keeps a second loop from
     * starting while it stays visible.
     */
    private void showDanmaku() {
        isBreak = false;
        isPlay = true;
        new Thread() {

            @Override
            public void run() {
                while (!isBreak) {
                    if (isPlay) {
                        // Each pass walks a copy taken at its start, as the UI thread may clear or
                        // refill replys meanwhile; replies added during a pass wait for the next one.
                        List<Reply> pass = new ArrayList<Reply>(replys);
                        int len = pass.size();
                        for (int i = 0; i < len; i++) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = pass.get(i);
                            replyHandler.sendMessage(msg);
                            SystemClock.sleep(len <= 10 ? 2000 : 1000);
                        }
                    } else {
                        // The pause is polled every 5 s, so after onStart resumes playback the
                        // next pass may start up to 5 s later. isPlay is checked only between
                        // passes, so a pass already running keeps sending after onStop.
                        SystemClock.sleep(5000);
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (replys != null && !replys.isEmpty()) {
            // With no replies there is nothing to pause; the feeder only idles or runs empty
            // passes.
            isPlay = false;
        }
    }

    /**
     * Plays on a new thread and only when the sound preference was on at creation; -1 is the value
     * that skips playback.
     */
    private void playMusic(final int soundID) {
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
        // Picks the error image by system language: the Chinese variant for Chinese, the default
        // otherwise.
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            iv_error.setImageResource(R.drawable.unconnected_cn);
        } else {
            iv_error.setImageResource(R.drawable.unconnected);
        }
        // Shows the HallItem's counts until LoadCommentsTask puts in the server's values.
        tv_comment.setText(String.valueOf(replyNum));
        tv_heart.setText(String.valueOf(likeNum));

        boolean outHasLike = SharedPreferenceUtil.getKeyBoolean(MYKEY + mykey, false);
        if (outHasLike) {
            iv_heart.setImageResource(R.drawable.heart_p);
        } else {
            iv_heart.setImageResource(R.drawable.heart_n);
        }


        layout_heart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click updates the heart and count at once, before the server replies. E.g. a
                // liked work with likeNum 7 becomes unliked, shows 6 and sends "-1"; the next
                // click shows 7 again and sends "1".
                playMusic(raw_item);
                String like;
                boolean hasLike = SharedPreferenceUtil.getKeyBoolean(MYKEY + mykey, false);
                if (hasLike) {
                    iv_heart.setImageResource(R.drawable.heart_n);
                    like = "-1";
                    tv_heart.setText(String.valueOf(--likeNum));
                } else {
                    iv_heart.setImageResource(R.drawable.heart_p);
                    like = "1";
                    tv_heart.setText(String.valueOf(++likeNum));
                }
                // Stores the new like state locally straight away; the server result below is only
                // logged, so the local flag and count stay changed whatever the request returns.
                SharedPreferenceUtil.putKeyBoolean(MYKEY + mykey, !hasLike);
                final String s = like;
                new Thread() {
                    @Override
                    public void run() {
                        // mykey came from String.valueOf of the numeric key, so parseInt turns it
                        // back into that number.
                        String result = NetworkUtil.likeImg(mContext, Integer.parseInt(mykey), s);
                        Log.i("demo==", "likeImg:" + result);
                    }
                }.start();
            }
        });

        try {
            // A danmaku setup failure is logged and the activity carries on without danmaku.
            initDanmaku();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initDanmaku() {
        mDanmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
        // Puts the danmaku surface above the window and makes it transparent, so the picture shows
        // through behind the comments.
        mDanmakuView.setZOrderOnTop(true);
        mDanmakuView.getHolder().setFormat(PixelFormat.TRANSPARENT); // 设置画布  背景透明

        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(0, 2.0F);
        //修改刷新频率
        DanmakuGlobalConfig.DEFAULT.refreshRateMS = 300;
        mDrawingCache = new DrawingCache();

        // The parser supplies no danmaku of its own; every comment arrives later through
        // addDanmaku.
        mParser = new BaseDanmakuParser() {

            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }
        };

        // addDanmaku reads this timer's currMillisecond to schedule each new danmaku.
        mParser.setTimer(new DanmakuTimer());

        mDanmakuView.setCallback(new DrawHandler.Callback() {

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void prepared() {
                // Drawing starts only once preparation has finished asynchronously.
                mDanmakuView.start();
            }
        });

        mDanmakuView.prepare(mParser);
        mDanmakuView.enableDanmakuDrawingCache(true);
    }

    private Bitmap buildPic(String js) {
        Bitmap bitmap = null;
        try {
            // Parses the JSON into a drawing model and renders it, using assets. Any exception
            // gives null, which mHandler treats as a build failure.
            bitmap = BitmapUtil.buildPic(ImportUtil.json2cModel(js), getAssets());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onResInitDone() {
        // The ResInitUtil callback: resources are ready, so the loading view is shown and the
        // picture build starts.
        layout_load.setVisibility(View.VISIBLE);
        new PicThread().start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_btn_back) {
            finish();
        } else if (v.getId() == R.id.title_btn_share) {
            doNext();
        } else if (v.getId() == R.id.layout_comment) {
            if (!isFinishing()) {
                dialogManager.showEditDialog("", listener, 40);
            }
        } else if (v.getId() == R.id.tv_title) {
            //跳转到作者界面
            needUpdate = true;
            Intent intent = new Intent(this, AuthorActivity.class);
            intent.putExtra("hi", hi);
            startActivity(intent);
        } else if (v.getId() == R.id.layout_report) {
            // Skips the request once a report has succeeded.
            if (!hasReport) {
                new ReportTask().execute();
            }
        }
    }

    private void savePic() {
        // Saves only a built bitmap that has no file yet; local and "url:" pictures never get here
        // because out_path is set or bm is null.
        if (bm != null && TextUtils.isEmpty(out_path)) {
            String path = FileUtil.getTempPath();
            // One temp file per work, e.g. mykey 42 gives temp_42.jpg. An existing file is reused
            // as is, and otherwise BitmapUtil saves asynchronously and then posts
            // BM_HANDLER_SAVE_DONE to mHandler.
            String name = "temp_" + mykey + ".jpg";
            File file = new File(path, name);
            if (file.exists()) {
                showPic(file.getAbsolutePath());
            } else {
                BitmapUtil.saveImage(this, bm, path, name, mHandler);
            }
        }
    }

    /**
     * Shares url-backed pictures that are already in the disk cache, and local files as they are.
     */
    private void doNext() {
        // path is empty for pictures built from JSON, so for them this shares nothing, even once a
        // temp file exists.
        if (!TextUtils.isEmpty(path)) {
            File file = path.startsWith("url") ? ImageLoader.getInstance().getDiskCache()
                    .get(path.substring("url:".length())) : new File(path);
            if (file != null && file.exists()) {
                ShareUtils.shareImage(this, file.getAbsolutePath());
            }
        }
    }

    private void showPic(String path) {
        // For a built picture out_path keeps the saved temp path, which updateXq records against
        // mykey. For a local file out_path is reset to the source path.
        localPath = path;
        out_path = path;
        if (TextUtils.isEmpty(this.path)) {
            dbMgr.updateXq(mykey, out_path);
        } else {
            out_path = this.path;
        }
        pic_path = out_path;
        layout_load.setVisibility(View.GONE);
        layout_content.setVisibility(View.VISIBLE);
        // Shows bm, which is the decoded local file or the built bitmap; if decodeFile failed it
        // is null and the view is left empty.
        iv_show.setImageBitmap(bm);
    }

    private void addDanmaku(Reply r) {
        if (r != null) {
            BaseDanmaku danmaku = null;
            try {

                // createDanmaku is tried up to three times. If all return null, the reply is
                // dropped quietly.
                int time = 3;
                while (time > 0) {
                    danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
                    if (danmaku == null) {
                        time--;
                        continue;
                    }
                    break;
                }
                if (danmaku == null) {
                    return;
                }

                danmaku.text = r.getContent();
                if (!TextUtils.isEmpty(r.getUserName())) {
                    // Puts the user name in front with a full-width colon, e.g. "Ann：hello";
                    // replies with no name show only their content.
                    danmaku.text = r.getUserName() + "：" + danmaku.text;
                }
                danmaku.padding = 3;
                danmaku.cache = mDrawingCache;
                // Schedules the danmaku 100 ms after the timer's current time, so it enters almost
                // at once.
                danmaku.time = mParser.getTimer().currMillisecond + 100;

                danmaku.textSize = twentyDip;
                // Each danmaku gets a random color from the COLORS palette.
                danmaku.textColor = MyConstants.COLORS[random.nextInt(MyConstants.COLORS.length)];
                danmaku.textShadowColor = Color.BLACK;
                // Replies from the work's author are underlined and use the larger text; replies
                // from this device get a border. The author check wins when both match.
                if (hi.getUid().equals(r.getUid())) {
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

    @Override
    protected void onDestroy() {
        // Ends the feeder thread. It checks this flag only between passes, so it stops after its
        // current pass or idle sleep.
        isBreak = true;
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }

        if (dbMgr != null) {
            dbMgr.close();
        }
        // Cancelling the load keeps its onPostExecute from touching views after destroy.
        if (loadCommentsTask != null) {
            loadCommentsTask.cancel(true);
            loadCommentsTask = null;
        }
        super.onDestroy();
    }

    class PicThread extends Thread {
        @Override
        public void run() {
            // Runs the build off the UI thread. bm is written here and read by mHandler only after
            // BUILD_PIC_DONE is sent.
            bm = buildPic(jsPic);
            mHandler.sendEmptyMessage(BUILD_PIC_DONE);
            super.run();
        }
    }

    class ReportTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reporting needs a logged-in user; without one the result is false and the failure
            // toast shows.
            UserInfo ui = MyApp.getInstance().getUserInfo();
            boolean result = false;
            if (ui != null) {
                result = NetworkUtil.reportCommentImg(mContext, String.valueOf(ui.getId()), mykey);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                hasReport = true;
                ToastUtil.showToast(mContext, R.string.txt_report_success);
            } else {
                hasReport = false;
                ToastUtil.showToast(mContext, R.string.txt_report_fail);
            }
        }
    }

    class ReplyTask extends AsyncTask<Void, Integer, Reply> {
        private String content;
        private String status;

        public ReplyTask(String content) {
            this.content = content;
        }

        @Override
        protected Reply doInBackground(Void... params) {
            // Posts the comment; a response with status "1" is turned into a Reply from the
            // server's commentid and createtime plus local user data.
            String result = NetworkUtil.commentImg(mContext, mykey, content);
            Log.i("test==", "result:" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    status = json.optString("status");
                    if ("1".equals(status)) {
                        JSONObject msg = json.optJSONObject("msg");
                        Reply reply = new Reply();
                        reply.setId(msg.optString("commentid"));
                        // The author is recorded as this device's udid, which addDanmaku later
                        // matches to give the border style.
                        reply.setUid(AndroidUtil.getUdid(mContext));
                        reply.setCreatetime(msg.optString("createtime"));
                        reply.setMykey(mykey);
                        reply.setContent(content);
                        UserInfo ui = MyApp.getInstance().getUserInfo();
                        if (ui != null) {
                            reply.setUserId(String.valueOf(ui.getId()));
                            reply.setUserName(ui.getNick());
                        }
                        // Saving locally lets later loads include the comment from the database.
                        dbMgr.saveReply(reply);
                        return reply;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Returned on empty responses, JSON errors and any status other than "1". The status
            // field, set above, then chooses which toast onPostExecute shows.
            return null;
        }

        @Override
        protected void onPostExecute(Reply result) {
            if (result != null) {
                ToastUtil.showToast(mContext, R.string.txt_send_success);
                // Inserted at the front, so the next feeder pass shows it first.
                replys.add(0, result);
                tv_comment.setText(String.valueOf(++replyNum));

                // With more than 10 replies it is also shown straight away, since a pass then
                // lasts over 10 s, e.g. 11 s for 11 replies; with 10 or fewer it waits for the
                // next pass.
                if (replys.size() > 10) {
                    addDanmaku(result);
                }

                // The first comment on a work without replies makes the danmaku view visible and
                // starts the feeder.
                if (mDanmakuView.getVisibility() == View.GONE) {
                    mDanmakuView.setVisibility(View.VISIBLE);
                    showDanmaku();
                }
            } else {
                if ("-1".equals(status)) {
                    ToastUtil.showToast(mContext, R.string.txt_send_illegal);
                } else {
                    ToastUtil.showToast(mContext, R.string.txt_send_fail);
                }

            }
        }
    }

    private class LoadCommentsTask extends AsyncTask<Void, Integer, List<Reply>> {
        private String type;

        public LoadCommentsTask(String type) {
            this.type = type;
        }

        @Override
        protected List<Reply> doInBackground(Void... params) {
            if (TYPE_DATA.equals(type)) {//正常刷新使用
                // lastcommentid is the newest reply id stored locally; the server is asked only
                // for newer ones, and the database fills in the rest.
                int lastcommentid = dbMgr.queryLastReply();
                // The server is contacted only when isNeedUpdateComment says so; otherwise the
                // database path below is used.
                if (NetworkUtil.isNeedUpdateComment(hi)) {
                    String result = NetworkUtil.getCommentImg(mContext, mykey, "1", String.valueOf(lastcommentid));
                    try {
                        JSONObject json = new JSONObject(result);
                        String status = json.optString("status");
                        if ("1".equals(status)) {
                            JSONObject msg = json.optJSONObject("msg");
                            String commentlastupdatetime = msg.optString("commentlastupdatetime");
                            SharedPreferenceUtil.editCommentlastupdatetime(mykey, commentlastupdatetime);
                            JSONArray ary = msg.optJSONArray("res");
                            // replyNum and likeNum are overwritten here on the worker thread, and
                            // onPostExecute shows them. A non-numeric "num" or "likeNum" throws,
                            // and the catch falls through to the database path.
                            replyNum = Integer.parseInt(msg.optString("num"));
                            likeNum = Integer.parseInt(msg.optString("likeNum"));
                            List<Reply> list = new ArrayList<Reply>();
                            if (replyNum > 0) {
                                // num is taken as the number of entries in res. If res holds
                                // fewer, getReply gets null and throws, and the catch again falls
                                // through to the database path.
                                for (int i = 0; i < replyNum; i++) {
                                    JSONObject res = ary.optJSONObject(i);
                                    Reply reply = getReply(res);
                                    list.add(reply);
                                }
                                dbMgr.saveReplys(list);
                            }
                            // Tops the list up from the database to 50 at most, e.g. 12 from the
                            // server allow 38 stored ones, starting from lastcommentid.
                            if (list.size() < 50 && lastcommentid > 0) {
                                List<Reply> temp = dbMgr.queryReplysFromIdLen(Integer.parseInt(mykey), lastcommentid, 50 - list.size());
                                if (temp != null && !temp.isEmpty()) {
                                    list.addAll(list.size(), temp);
                                }
                            }
                            // The database top-up can return replies just saved from the server,
                            // so duplicates by id are removed before sorting by Reply's natural
                            // order.
                            list = removeDuplicateWithOrder(list);
                            Collections.sort(list);
                            // Records which work was refreshed and when.
                            SharedPreferenceUtil.editXqMykey(hi.getMykey());
                            SharedPreferenceUtil.editXqDate(System.currentTimeMillis());
                            return list;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Database-only result, used when no refresh is due or the server call failed. An
                // empty database (lastcommentid 0) gives an empty list.
                List<Reply> list = new ArrayList<Reply>();
                if (lastcommentid > 0) {
                    List<Reply> temp = dbMgr.queryReplysFromIdLen(Integer.parseInt(mykey), lastcommentid, 50);
                    if (temp != null && !temp.isEmpty()) {
                        list.addAll(temp);
                    }
                }
                list = removeDuplicateWithOrder(list);
                Collections.sort(list);

                return list;
            } else if (TYPE_MORE.equals(type)) {//查看更多使用方法
                // Pages after the last loaded reply; the database is tried first and the server,
                // in mode "2", only when nothing is stored.
                if (!replys.isEmpty()) {
                    Reply reply = replys.get(replys.size() - 1);
                    List<Reply> list = dbMgr.queryReplys(Integer.parseInt(mykey), reply.getId());
                    if (list == null || list.isEmpty()) {
                        String result = NetworkUtil.getCommentImg(mContext, mykey, "2", String.valueOf(reply.getId()));
                        try {
                            JSONObject json = new JSONObject(result);

                            String status = json.optString("status");
                            if ("1".equals(status)) {
                                JSONObject msg = json.optJSONObject("msg");
                                JSONArray ary = msg.optJSONArray("res");
                                int num = Integer.parseInt(msg.optString("num"));
                                List<Reply> moreList = new ArrayList<Reply>();
                                if (num > 0) {
                                    JSONObject res;
                                    for (int i = 0; i < num; i++) {
                                        res = ary.optJSONObject(i);
                                        Reply temp = getReply(res);
                                        moreList.add(temp);
                                    }
                                    dbMgr.saveReplys(moreList);
                                }
                                moreList = removeDuplicateWithOrder(moreList);
                                Collections.sort(moreList);
                                return moreList;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Server failures in more mode return null, which onPostExecute ignores.
                        return null;
                    }
                    return list;
                }
            }

            return null;
        }

        private Reply getReply(JSONObject res) {
            Reply temp = new Reply();
            // optString returns an empty string for missing keys, so absent fields become ""
            // instead of throwing. The server's "userNum" becomes the user id.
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
            if (TYPE_DATA.equals(type)) {
                // replys is cleared even when the result is null or empty, so a failed reload
                // leaves no replies for the feeder.
                replys.clear();
                if (result != null && !result.isEmpty()) {
                    replys.addAll(result);
                    // The feeder starts only when the view is still GONE, which keeps a second
                    // feeder thread from starting on repeated reloads.
                    if (mDanmakuView.getVisibility() == View.GONE) {
                        mDanmakuView.setVisibility(View.VISIBLE);
                        showDanmaku();
                    }
                }
                // Shows the counts the background load may have updated, and the like state is
                // read again from preferences.
                tv_heart.setText(String.valueOf(likeNum));
                tv_comment.setText(String.valueOf(replyNum));
                boolean outHasLike = SharedPreferenceUtil.getKeyBoolean(MYKEY + mykey, false);
                if (outHasLike) {
                    iv_heart.setImageResource(R.drawable.heart_p);
                } else {
                    iv_heart.setImageResource(R.drawable.heart_n);
                }
            } else if (TYPE_MORE.equals(type)) {
                if (result != null && !result.isEmpty()) {
                    // More-mode results are appended after the existing replies, keeping the
                    // oldest-to-newest paging position.
                    replys.addAll(replys.size(), result);
                }
            }
        }
    }
}
