/*
 * Runs a screen for building a layered character picture. Each part group (hair, face, eyes and so
 * on) is drawn on a WelviLixCanvas between two CanvasFrameView layers, and a PopLayout holds
 * bubble and text pops on top. After onStart, the first window focus calls showCanvas, which
 * starts InitThread; that thread restores groups from the autosave or a history row, starts image
 * loading and posts HANDLER_CANVAS_INITED, and onCanvasInited then attaches the views and builds
 * the tabs. Shuffles, touches and resource clicks change the shared groupMap selections and redraw
 * the canvas, while worker threads reach views only through drawHandler. Saving renders a bitmap,
 * stores a history row and then offers the next step in ChooseDialog.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.weibo.sdk.android.component.sso.tools.MD5Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.DrawDefaultMgr;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.dialog.BaseDialog;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.adapter.ResFragment;
import me.welvilix.newgirl.ui.adapter.ResPagerAdapter;
import me.welvilix.newgirl.ui.camera.MyCameraActivity;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.AnimationUtil;
import me.welvilix.newgirl.ui.util.AnimationUtil.AnimDone;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.widget.CanvasFrameView;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.newgirl.ui.widget.StrokeTextView;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;
import me.welvilix.rescache.MyImageLoader;

import org.json.JSONObject;

/**
 * The activity also acts as the callback target for resource initialisation, the canvas, the
 * resource grid fragments and the pop layer; onResInitDone, resClick, resLongClick, changeColor,
 * canvasLoading, netWorkError, closeSvg, clearPop and getStv are its overridden callbacks.
 */
public class DrawCanvasActivity extends FragmentActivity implements ResInitUtil.ResInitListener, WelviLixCanvas.CanvasEx,
        ResFragment.OnResClickListener, PopLayout.PopRes {
    /**
     * Intent extra that onCreate reads for resStyle only when no save_id extra is given, that is,
     * when a new drawing is started.
     */
    public static final String BUNDLE_KEY_STYLE = "bundle_key_style";
    /**
     * Set to this in onCreate and used as the Context by inner classes, dialogs and background
     * threads.
     */
    private DrawCanvasActivity mActivity;
    /**
     * Preference keys under which onStop stores logoLeft and logoTop, and only when the stored
     * value is above -1.
     */
    private static final String LOGO_LEFT = "logo_left";
    private static final String LOGO_TOP = "logo_top";
    /**
     * Static, so it is shared by every instance of this screen; reset() sets it back to false on
     * each start, and while it is true, locked items are applied in resClick and touchOnX without
     * going through unlock.
     */
    public static boolean sharedToday = false;
    /**
     * Keeps onWindowFocusChanged from calling showCanvas more than once per start; onCreate and
     * onStop clear it so the canvas is rebuilt after the screen comes back.
     */
    boolean hasShowCanvas;
    private PopLayout pop;
    /**
     * True when a save_id extra was passed; initData then calls restoreHistory instead of
     * restoreAutoSave, and onStop skips the autosave.
     */
    private boolean isHistory;
    /**
     * Passed to restoreHistory together with save_id; stays -1 when the intent has no such extra.
     */
    private int save_type;
    /**
     * Divisor for the tab width in initTabs, so that five and a half tabs fill the visible strip;
     * a 550 px strip gives 100 px tabs.
     */
    public static final float COUNT_SUB_TITLE = 5.5f;
    public static final int FACE_REQUEST_CODE = 9;
    public static final int SHARE_ADD = 3;
    // View
    private View bottomLayout;
    private RelativeLayout canvasLayout;
    private RelativeLayout loadingLayout;
    private View titleLayout;
    private View editLayout;
    private ViewPager resPager;
    private View resLayout;
    private View badNetTips;
    private View layoutHelp;
    private ImageView ivArrow;
    private ImageView colorIv;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabLayout;
    private RelativeLayout loadingBg;
    private View hueLayout;
    private SeekBar seekBarFont;
    private View ivLoad;
    private ImageView iv_error;
    private TextView tvTip;
    private ImageView ivHelp;

    private StrokeTextView stv;

    /**
     * Created by InitThread together with canvasFg and canvasBg; loadCanvas stacks them as
     * canvasBg, mCanvas, the pop layer, then canvasFg on top.
     */
    private WelviLixCanvas mCanvas;
    private CanvasFrameView canvasFg;
    private CanvasFrameView canvasBg;

    /**
     * Style name used to build resources and to save drafts and history; it comes from
     * BUNDLE_KEY_STYLE for a new drawing or from the "style" extra for a history entry.
     */
    private String resStyle;

    private MyImageLoader iLoader;

    private FragmentManager fm;
    private DialogManager dMgr;
    private String style;
    /**
     * -1 means a new drawing; saveHistory replaces it with the id returned by the database, and
     * ChooseDialog receives that new id.
     */
    private long save_id;
    /**
     * Size of canvasLayout measured in InitThread, or the screen size when the layout has not been
     * measured yet; it drives rendering and the swipe thresholds in CanvasTouchListener.
     */
    private int canvasWidth;
    private int canvasHeight;
    private ResPagerAdapter resAdapter;
    /**
     * Type of the group whose tab is selected; initData defaults it to the first group and
     * checkTab updates it from the tab index.
     */
    private DrawItemType currentSubType;
    /**
     * Created in initView on the main thread, so messages that background threads post to it are
     * handled on the main thread, where views may be changed.
     */
    private DrawHandler drawHandler;

    /**
     * True when the emoji group's selected index is above 1; the tabs and pager then show
     * emojiGroupList instead of allGroupList.
     */
    private boolean isEmoji = false;
    /**
     * Result of the restore in initData; when nothing was restored, needRandomPop is set so that a
     * random text pop is added once the canvas is laid out.
     */
    private boolean saveFlag = false;
    /**
     * The full group list and the group map are taken from DrawResourceMgr's static fields, so
     * changes made here to ids, indexes and offsets change that shared state.
     */
    private List<GroupModel> allGroupList;
    /**
     * Groups that are not standard face types; it is the tab list shown while isEmoji is true.
     */
    private List<GroupModel> emojiGroupList;
    private List<ImageView> tabViewList;
    private HashMap<DrawItemType, GroupModel> groupMap;
    private int lock;

    // control
    private boolean controlFlag = true;
    /**
     * True while the hue panel is shown; showHue toggles it and resetAnim clears it.
     */
    private boolean colorFlag = false;
    /**
     * True while the resource panel is open; showRes toggles it and resetAnim sets it.
     */
    private boolean itemFlag = false;
    /**
     * True while ResInitUtil is building resources; showCanvas does nothing until onResInitDone
     * clears it and calls showCanvas again.
     */
    private boolean loadingFlag = false;
    private boolean soundFlag = false;
    /**
     * Set when a render-and-save starts and cleared by the save result messages, so a second tap
     * during a save is ignored.
     */
    private boolean savingFlag = false;
    private boolean isCn = false;
    private boolean firstHelp = false;

    // res
    private SoundPool soundPool;
    private AssetManager assMgr;
    /**
     * Each sound id stays -1 until reset() loads it, and playMusic skips -1.
     */
    private int shakeSound = -1;
    private int raw_kar = -1;
    private int raw_base = -1;
    private int raw_item = -1;
    private int raw_menu_select = -1;
    private int raw_shuffle = -1;
    private int raw_color = -1;

    // sensor & shake
    private boolean shakeFlag = false;
    public static final long SHAKE_DELAYED = 700;
    private WelvilixDBMgr dbMgr;
    /**
     * Screen size from onCreate, passed to PopLayout.
     */
    private int width;
    private int height;
    /**
     * Created once in initData; randomMap does nothing when its getRandom returns null.
     */
    private DrawDefaultMgr defaultMgr;
    /**
     * Message codes handled by DrawHandler; the handler also takes BitmapUtil's save result codes
     * and code 888.
     */
    public static final int HANDLER_SHAKE_DONE = 0;
    public static final int HANDLER_RANDOM = 2;
    public static final int HANDLER_DONE = 3;
    public static final int HANDLER_CANVAS_INITED = 4;
    public static final int HANDLER_RANDOM_D = 5;
    public static final int HANDLER_RES_LOAD = 6;
    public static final int HANDLER_UPLOAD_DONE = 7;
    public static final int HANDLER_FPREPARE_OK = 8;
    public static final int HANDLER_FPREPARE_FAIL = 9;
    public static final int HANDLER_CANVAS_LAYOUT = 10;
    public static final int HANDLER_HIDE_LOAD = 11;
    public static final int HANDLER_WRITE_POP = 12;
    public static final int HANDLER_INIT_TEXT_POP = 13;

    public static final double DECOR_NULL_ODDS = 0.35;

    boolean face = false;

    /**
     * Main-thread message handler through which loader callbacks, timers and save results change
     * views and state.
     */
    @SuppressLint("HandlerLeak")
    public class DrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_SHAKE_DONE:
                shakeFlag = false;
                break;
            // Removing queued HANDLER_RANDOM messages after a shuffle means a backlog of timer
            // ticks produces one shuffle rather than a run of them.
            case HANDLER_RANDOM:
                randomDraw();
                drawHandler.removeMessages(HANDLER_RANDOM);
                break;
            case HANDLER_CANVAS_INITED:
                onCanvasInited();
                break;
            // TextBtnListener sets the stroke text first and then posts this message, so the pop
            // receives the text that was just entered.
            case HANDLER_WRITE_POP:
                pop.addText(stv.getText().toString());
                break;
            case HANDLER_RANDOM_D:
                drawHandler.removeMessages(HANDLER_RANDOM);
                break;
            case HANDLER_RES_LOAD:
                showLoading(true, null);
                break;
            // The upload thread cannot use the database handle on the main thread's behalf, so it
            // hands the save id and server key here to be stored.
            case HANDLER_UPLOAD_DONE:
                UpTmp up = (UpTmp) msg.obj;
                dbMgr.setUploadKey(up.save_id, up.up_key);
                break;
            // Dropping duplicates means several image-load completions queued together refresh the
            // view once; pops are cleared only for a running shuffle, so a restored drawing keeps
            // its pops.
            case HANDLER_FPREPARE_OK:
                drawHandler.removeMessages(HANDLER_FPREPARE_OK);
                if (pop != null && randomRun) {
                    pop.clearPop();
                }
                randomTextPop();
                refreshView();
                break;
            case HANDLER_HIDE_LOAD:
                ivLoad.setVisibility(View.INVISIBLE);
                break;
            // Posted 360 ms after onCanvasInited, giving the attached views time to lay out before
            // the loading mark is hidden and a random text pop is placed.
            case HANDLER_CANVAS_LAYOUT:
                ivLoad.setVisibility(View.INVISIBLE);
                randomTextPop();
                break;
            // Clearing savingFlag here lets the user try saving again after a failed render or
            // write.
            case BitmapUtil.BM_HANDLER_SAVE_FAIL:
                savingFlag = false;
                showLoading(false, null);
                break;
            case 888:
                String tmp = (String) msg.obj;
                savingFlag = false;
                showLoading(false, null);
                // the temporary picture of unlock(rid) goes to the share-to-unlock screen
                unlockShare(tmp);
                break;
            // saveHistory runs first because it replaces save_id, and the ChooseDialog created
            // below reads that updated id; the draft for the new id is then cleared.
            case BitmapUtil.BM_HANDLER_SAVE_DONE:
                String path = (String) msg.obj;
                saveHistory(path);
                dbMgr.saveDraft(save_id, null);
                savingFlag = false;
                showLoading(false, null);
                new ChooseDialog(mActivity, path, DrawCanvasActivity.this.style, DrawCanvasActivity.this.save_id)
                        .show();
                break;
            // Sent from initData for a restored write pop, whose stored id holds the text, because
            // the stroke text view may only be changed on the main thread.
            case HANDLER_INIT_TEXT_POP:
                setStv((String) msg.obj);
                break;
            }
            super.handleMessage(msg);
        }

        /**
         * The context argument is not used; the image at path goes to the share screen for the
         * system language.
         */
        public void showPopShareDialog(String path, Context context) {
            share(path);
        }
    }

    /**
     * Message payload pairing a history row id with the key returned by the upload, or null when
     * the upload gave no key.
     */
    class UpTmp {
        public UpTmp(long save_id, String up_key) {
            this.save_id = save_id;
            this.up_key = up_key;
        }

        long save_id;
        String up_key;
    }

    /**
     * This runs when image loading fails: it shows the error overlay, rolls every group back and
     * lets the next shuffle start.
     */
    Runnable eTask = new Runnable() {

        @Override
        public void run() {
            showNetError(true);
            showLoading(false, null);
            randomRun = false;
        }
    };

    /**
     * Passing null instead of savedInstanceState means no saved fragment state is restored; the
     * screen is rebuilt from the database. Any exception during setup finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(null);
            setContentView(R.layout.activity_canvas);
            mActivity = this;
            dMgr = new DialogManager(mActivity);
            fm = getSupportFragmentManager();
            Intent intent = getIntent();
            save_id = intent.getLongExtra("save_id", -1);
            save_type = intent.getIntExtra("save_type", -1);
            style = intent.getStringExtra("style");
            Log.i("demo1", "style:" + style);
            firstHelp = SharedPreferenceUtil.readFirstHelp();
            // Without a save_id the drawing is new and its style comes from BUNDLE_KEY_STYLE; with
            // one it is a history entry that uses the "style" extra.
            if (save_id == -1) {
                resStyle = intent.getStringExtra(BUNDLE_KEY_STYLE);
                isHistory = false;
            } else {
                resStyle = style;
                isHistory = true;
            }
            initView();
            hasShowCanvas = false;
            // Screen size, later passed to PopLayout.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        AnalyAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each start shows the loading mark and hides it from a timer thread after 3000 ms. If
     * resources still need building, loadingFlag holds back showCanvas until onResInitDone.
     * reset() then reloads sounds and panel states.
     */
    @Override
    protected void onStart() {
        ivLoad.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawHandler.sendEmptyMessage(HANDLER_HIDE_LOAD);
                super.run();
            };
        }.start();

        assMgr = getAssets();
        dbMgr = new WelvilixDBMgr(mActivity);
        // PhoneUtil.isNew(this) is passed on to the resource initialiser, which calls back
        // onResInitDone when finished.
        if (DrawResourceMgr.needResInit()) {
            new ResInitUtil().resInit(this, false, PhoneUtil.isNew(this));
            loadingFlag = true;
        }
        reset();
        super.onStart();
    }

    /**
     * A new drawing is autosaved here with its groups, pops and background photo; a history entry
     * is not. A disk I/O error during the save is logged and the stop continues.
     */
    @Override
    protected void onStop() {
        hasShowCanvas = false;
        try {
            if (!isHistory) {
                List<Pop> pList = null;
                if (pop != null) {
                    pList = pop.getPops();
                }
                dbMgr.autoSave(resStyle, groupMap, pList, photoBG);
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        }
        // -1 means no logo position was recorded, so nothing is written.
        if (logoLeft > -1) {
            SharedPreferenceUtil.putKeyInt(LOGO_LEFT, logoLeft);
        }
        if (logoTop > -1) {
            SharedPreferenceUtil.putKeyInt(LOGO_TOP, logoTop);
        }
        Log.d("demo2", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dbMgr.close();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The first focus after a start triggers canvas creation; InitThread reads canvasLayout's size
     * at that point and falls back to the screen size if it is still zero.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && !hasShowCanvas) {
            showCanvas();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The SoundPool is created with one stream and the sounds are loaded again on every start. The
     * lock checker is also created here, so resClick and touchOnX need onStart to have run.
     */
    private void reset() {
        soundFlag = SharedPreferenceUtil.readSoundOn();
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        shakeSound = soundPool.load(this, R.raw.shake, 1);
        raw_base = soundPool.load(this, R.raw.base, 1);
        raw_item = soundPool.load(this, R.raw.item, 1);
        raw_kar = soundPool.load(this, R.raw.karca, 1);
        raw_menu_select = soundPool.load(this, R.raw.menu_select, 1);
        raw_shuffle = soundPool.load(this, R.raw.shuffle, 1);
        raw_color = soundPool.load(this, R.raw.color, 1);
        resetAnim();
        sharedToday = false;
        lMgr = new ResLockMgr();
    }

    /**
     * Title, colour, help and panel buttons are routed here by view id.
     */
    public void onClickEvent(View v) {
        switch (v.getId()) {
        case R.id.title_btn_back:
            playMusic(raw_base);
            finish();
            break;
        case R.id.title_btn_color:
            showHue();
            break;
        // Toggles the hand group's hue between 0 and 359, for example 120 becomes 359 and 359
        // becomes 0; the seek bar, canvas and stored group hue are kept in step.
        case R.id.title_btn_help:
            int p = groupMap.get(DrawItemType.HAND).getHue();
            if (p == 359) {
                p = 0;
            } else {
                p = 359;
            }
            seekBarFont.setProgress(p);
            if (mCanvas != null) {
                mCanvas.changeHue(p);
            }
            groupMap.get(DrawItemType.HAND).setHue(p);
            break;
        // Ignored while the canvas is animating; open hue and resource panels are closed first,
        // the resource panel with forcedOpt so a running animation does not block it.
        case R.id.title_btn_random:
            if (mCanvas == null || mCanvas.isRuning()) {
                return;
            }
            if (colorFlag) {
                showHue();
            }
            if (itemFlag) {
                showRes(true);
            }
            randomDraw();
            break;
        // Renders the picture and saves it as a PNG; the result arrives in drawHandler.
        case R.id.title_btn_share:
            getCameraBg();
            break;
        // The default and black buttons set hue 0 and 359 directly and store the value on the hand
        // group.
        case R.id.iv_default:
            seekBarFont.setProgress(0);
            if (mCanvas != null) {
                mCanvas.changeHue(0);
            }
            groupMap.get(DrawItemType.HAND).setHue(0);
            break;
        case R.id.iv_black:
            seekBarFont.setProgress(359);
            if (mCanvas != null) {
                mCanvas.changeHue(359);
            }
            groupMap.get(DrawItemType.HAND).setHue(359);
            break;
        case R.id.bottom_arrow:
            showRes(false);
            break;
        // Hides the help overlay and records that it has been seen, so later starts skip it.
        case R.id.layout_help:
            layoutHelp.setVisibility(View.INVISIBLE);
            SharedPreferenceUtil.editFirstHelp(false);
            break;
        case R.id.iv_help_click:
            layoutHelp.setVisibility(View.INVISIBLE);
            getFace();
            SharedPreferenceUtil.editFirstHelp(false);
            break;
        }
    }

    /**
     * Sends the selected face and hair resource ids to the face capture flow, falling back to each
     * group's first item when the selected id is not in its list. The help screen comes first
     * until the face help has been seen. This screen finishes, and onStop autosaves the drawing.
     */
    private void getFace() {
        GroupModel face = groupMap.get(DrawItemType.FACE);
        GroupModel hair = groupMap.get(DrawItemType.HAIR);
        Item itemF = face.getItemById(face.getSubId());
        Item itemH = hair.getItemById(hair.getSubId());
        if (itemF == null) {
            itemF = face.getResList().get(0);
        }
        if (itemH == null) {
            itemH = hair.getResList().get(0);
        }
        String facePath = itemF.rid;
        String hairPath = itemH.rid;
        Intent intent = new Intent();
        intent.putExtra("facePath", facePath);
        intent.putExtra("hairPath", hairPath);
        intent.putExtra("resStyle", resStyle);
        if (SharedPreferenceUtil.readFaceHelp()) {
            intent.setClass(this, FaceCameraActivity.class);
        } else {
            intent.setClass(this, FaceHelpActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Renders the full picture, including the stroke text bitmap and the canvas's real rectangle,
     * and saves it as a PNG named from the current time as yyyyMMdd_HHmmss. Errors such as running
     * out of memory are caught as well, so a failed render posts BM_HANDLER_SAVE_FAIL and
     * savingFlag is cleared again.
     */
    private void getCameraBg() {
        if (savingFlag) {
            return;
        }
        if (pop != null) {
            // Unfocusing the pop first keeps focus decorations out of the rendered picture.
            pop.unfocus(false);
        }
        playMusic(raw_kar);
        savingFlag = true;
        showLoading(true, getString(R.string.draw_loading_tx));
        Bitmap bm = null;
        try {
            bm = BitmapUtil.realWelviLix(groupMap, pop.getPops(), canvasWidth, canvasHeight, photoBG, true,
                    stv.getTextBm(), mCanvas.getRealRectF());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        if (bm != null) {
            DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String path = FileUtil.getDrawPath();
            BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_" + format.format(new Date()) + ".png", drawHandler,
                    BitmapUtil.SAVE_ALPHA);
        } else {
            drawHandler.sendEmptyMessage(BitmapUtil.BM_HANDLER_SAVE_FAIL);
        }

    }

    /**
     * Guard flag that randomDraw sets; the rules for clearing it are in randomDraw's comment.
     */
    private boolean randomRun = false;

    /**
     * randomRun stays true until refreshView runs after the images load, or eTask runs when they
     * fail. This blocks overlapping shuffles from the button and the timer.
     */
    private void randomDraw() {
        if (randomRun) {
            return;
        }
        randomRun = true;
        // A shuffle starts from hue 0, so the seek bar, canvas and hand group are reset together
        // before new parts are chosen.
        seekBarFont.setProgress(0);
        mCanvas.resetHue();
        groupMap.get(DrawItemType.HAND).setHue(0);
        playMusic(raw_shuffle);

        randomMap();
    }

    /**
     * Brings the panels to their start state: hue panel hidden, resource panel open, title and
     * bottom controls shown, and the edit layout back at bottom margin 0 with any running
     * animations cleared.
     */
    private void resetAnim() {
        colorFlag = false;
        colorIv.setBackgroundResource(R.drawable.tab_select_none);

        hueLayout.clearAnimation();
        hueLayout.setVisibility(View.INVISIBLE);
        itemFlag = true;
        resLayout.clearAnimation();
        resLayout.setVisibility(View.VISIBLE);
        ivArrow.clearAnimation();

        controlFlag = true;
        titleLayout.clearAnimation();
        bottomLayout.clearAnimation();
        titleLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
        lp.bottomMargin = 0;
        editLayout.requestLayout();
    }

    /**
     * Ignored while another AnimationUtil animation runs. When hiding, the panel becomes invisible
     * in the animation's done callback, after the animation has played.
     */
    private void showHue() {
        if (!AnimationUtil.isRuning()) {
            if (colorFlag) {
                AnimDone ad = new AnimDone() {
                    @Override
                    public void onAnimDone() {
                        hueLayout.setVisibility(View.INVISIBLE);
                    }
                };
                AnimationUtil.startAnimation(hueLayout, 11, ad);
                colorIv.setBackgroundResource(R.drawable.tab_select_none);

                colorFlag = false;
            } else {
                hueLayout.setVisibility(View.VISIBLE);
                AnimationUtil.startAnimation(hueLayout, 12);
                colorIv.setBackgroundResource(R.drawable.tab_select);
                colorFlag = true;
            }
        }
    }

    /**
     * Showing the error also calls rollBack on every group, so selections changed by a shuffle or
     * click whose images failed to load go back.
     */
    private void showNetError(boolean flag) {
        if (flag) {
            badNetTips.setVisibility(View.VISIBLE);
            for (GroupModel group : allGroupList) {
                group.rollBack();
            }
        } else {
            badNetTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles the resource panel by sliding editLayout by the resource layout's height. forcedOpt
     * skips the running-animation check, so the random button can close the panel even during
     * another animation.
     */
    private void showRes(boolean forcedOpt) {
        if (!AnimationUtil.isRuning() || forcedOpt) {
            if (itemFlag) {
                AnimationUtil.startAnimation(ivArrow, 15);
                AnimationUtil.resBottomOut(editLayout, resLayout.getHeight(), resLayout.getHeight());
            } else {
                AnimationUtil.startAnimation(ivArrow, 16);
                AnimationUtil.resBottomIn(editLayout, resLayout.getHeight(), 0);
            }
            itemFlag = !itemFlag;
        }
    }

    /**
     * Toggles the title and edit areas. When hiding with the hue panel open, the hue panel
     * animates out first and the title follows in its done callback; when showing, the title comes
     * first and the hue panel follows. The slide distance for editLayout depends on whether the
     * resource panel is open.
     */
    private void showControl() {
        if (!AnimationUtil.isRuning()) {

            if (controlFlag) {
                final AnimDone adTitle = new AnimDone() {
                    public void onAnimDone() {
                        titleLayout.setVisibility(View.INVISIBLE);
                    }
                };

                if (itemFlag) {
                    AnimationUtil.resBottomOut(editLayout, editLayout.getHeight(), editLayout.getHeight());
                } else {
                    AnimationUtil.resBottomOut(editLayout, bottomLayout.getHeight(), editLayout.getHeight());
                }

                if (colorFlag) {
                    AnimDone ad = new AnimDone() {
                        @Override
                        public void onAnimDone() {
                            AnimationUtil.startAnimation(titleLayout, 11, adTitle);
                            hueLayout.setVisibility(View.INVISIBLE);
                        }
                    };
                    AnimationUtil.startAnimation(hueLayout, 11, ad);
                } else {
                    AnimationUtil.startAnimation(titleLayout, 11, adTitle);
                }
                controlFlag = false;
            } else {
                if (itemFlag) {
                    AnimationUtil.resBottomIn(editLayout, editLayout.getHeight(), 0);
                } else {
                    AnimationUtil.resBottomIn(editLayout, bottomLayout.getHeight(), resLayout.getHeight());
                }

                if (colorFlag) {
                    AnimDone ad = new AnimDone() {
                        @Override
                        public void onAnimDone() {
                            hueLayout.setVisibility(View.VISIBLE);
                            AnimationUtil.startAnimation(hueLayout, 12, null);
                        }
                    };
                    titleLayout.setVisibility(View.VISIBLE);
                    AnimationUtil.startAnimation(titleLayout, 12, ad);
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    AnimationUtil.startAnimation(titleLayout, 12, null);
                }
                controlFlag = true;
            }
        }
    }

    /**
     * Pops restored by initData, handed to PopLayout in loadCanvas.
     */
    List<Pop> pList;

    /**
     * Binds the views and picks help and error images by system language. drawHandler is created
     * here on the main thread, and the image loader receives it.
     */
    private void initView() {
        titleLayout = findViewById(R.id.title_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        resPager = (ViewPager) findViewById(R.id.res_pager);
        ivArrow = (ImageView) findViewById(R.id.bottom_arrow);
        tabScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        canvasLayout = (RelativeLayout) findViewById(R.id.canvas_layout);
        resLayout = findViewById(R.id.res_layout);
        editLayout = findViewById(R.id.edit_layout);
        badNetTips = findViewById(R.id.layout_error);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        hueLayout = findViewById(R.id.draw_color_layout);
        seekBarFont = (SeekBar) findViewById(R.id.seekbar_font);
        ivLoad = findViewById(R.id.iv_load);
        ivHelp = (ImageView) findViewById(R.id.iv_help);
        layoutHelp = findViewById(R.id.layout_help);
        colorIv = (ImageView) findViewById(R.id.title_iv_color);
        stv = (StrokeTextView) findViewById(R.id.stroke_tv);
        isCn = LangUtils.isChinese(LangUtils.getSysLang());
        if (isCn) {
            ivHelp.setImageResource(R.drawable.help_c);
            iv_error.setImageResource(R.drawable.unconnected_cn);
        } else {
            ivHelp.setImageResource(R.drawable.help_e);
            iv_error.setImageResource(R.drawable.unconnected);
        }
        if (firstHelp) {
            layoutHelp.setVisibility(View.VISIBLE);
        }
        drawHandler = new DrawHandler();
        iLoader = new MyImageLoader(mActivity, drawHandler);
    }

    /**
     * Runs on InitThread. Every group gets a fresh id and colour model, offset 0 and index 0
     * before the restore overwrites them from the autosave or history row, so groups missing from
     * the save keep these defaults.
     */
    private void initData() {
        if (DrawResourceMgr.needResBuild()) {
            DrawResourceMgr.buildStyleResource(resStyle);
        }
        allGroupList = DrawResourceMgr.itemTypes;
        groupMap = DrawResourceMgr.groupMap;
        int i = 0;
        emojiGroupList = new ArrayList<GroupModel>();
        for (GroupModel group : allGroupList) {
            group.setId(i++);
            group.setColorModel(DrawResourceMgr.NONE_COLOR);
            group.setOffset(0);
            group.setSubIndex(0);
            if (!DrawItemType.isStandardFace(group.getType())) {
                emojiGroupList.add(group);
            }
        }

        pList = new ArrayList<Pop>();
        if (!isHistory) {
            saveFlag = dbMgr.restoreAutoSave(resStyle, groupMap, pList, sp);
        } else {
            saveFlag = dbMgr.restoreHistory(resStyle, groupMap, pList, save_id, save_type, sp);
        }
        needRandomPop = !saveFlag;

        // A saved background photo is used only when none was picked in this session and the last
        // pick was not cancelled.
        if (TextUtils.isEmpty(photoBG) && !noPhoto) {
            photoBG = sp.photoBG;
        }
        // Write pops hold their text in the model id and are sent to the main thread to fill the
        // stroke text; other pops get the resource path of the item with their id, if their group
        // still has it.
        if (pList != null) {
            for (Pop pop : pList) {
                GroupModel pGroup = groupMap.get(pop.type);
                if (DrawItemType.WRITE.equals(pop.type)) {
                    Message msg = new Message();
                    msg.what = HANDLER_INIT_TEXT_POP;
                    msg.obj = pop.pModel.id;
                    drawHandler.sendMessage(msg);
                } else if (pGroup != null) {
                    Item item = pGroup.getItemById(pop.pModel.id);
                    if (item != null) {
                        pop.path = item.rid;
                    }
                }

            }
        }
        if (defaultMgr == null) {
            defaultMgr = new DrawDefaultMgr(mActivity, resStyle);
        }
        // Kept across restarts, so the tab selected before the screen stopped is selected again.
        if (currentSubType == null) {
            if (allGroupList != null && !allGroupList.isEmpty()) {
                currentSubType = allGroupList.get(0).getType();
            }
        }
    }

    /**
     * Starts InitThread only when resource initialisation is finished; otherwise onResInitDone
     * calls this again.
     */
    public void showCanvas() {
        if (!loadingFlag) {
            hasShowCanvas = true;
            new InitThread().start();
        }
    }

    /**
     * Runs on the main thread after InitThread. Hue and views are set up before the tabs, because
     * initTabGroup uses the pager and the listeners created here. An emoji index above 1 selects
     * the emoji tab set. A 360 ms timer then posts HANDLER_CANVAS_LAYOUT.
     */
    private void onCanvasInited() {
        initColorNew();
        loadCanvas();
        isEmoji = groupMap.get(DrawItemType.EMOJI).getSubIndex() > 1;
        try {
            initTabGroup(isEmoji);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        new Thread() {
            public void run() {
                try {
                    sleep(360);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawHandler.sendEmptyMessage(HANDLER_CANVAS_LAYOUT);
                super.run();
            };
        }.start();
    }

    /**
     * Dragging changes the canvas hue live only for user moves, so the setProgress calls made
     * elsewhere do not redraw it; the value is stored on the hand group when the drag ends.
     */
    private void initColorNew() {
        int progress = groupMap.get(DrawItemType.HAND).getHue();
        seekBarFont.setProgress(progress);
        seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int p = seekBar.getProgress();
                groupMap.get(DrawItemType.HAND).setHue(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mCanvas.changeHue(progress);
                }
            }
        });
    }

    /**
     * Renumbers the visible groups so that each group id equals its pager position, which
     * setCurrentSubType and the grid calls rely on. The adapter always receives allGroupList and
     * narrows it through setGroupList, then the tabs are rebuilt and the current type's page is
     * selected.
     */
    private void initTabGroup(boolean isEmoji) {
        List<GroupModel> gmList = null;
        if (isEmoji) {
            gmList = emojiGroupList;
        } else {
            gmList = allGroupList;
        }
        int i = 0;
        for (GroupModel group : gmList) {
            group.setId(i++);
        }

        if (resAdapter != null) {
            resAdapter.clear();
        }
        resAdapter = new ResPagerAdapter(fm, allGroupList, this);
        resPager.setAdapter(resAdapter);
        resAdapter.setGroupList(isEmoji);
        resAdapter.notifyDataSetChanged();
        resAdapter.gridCheckAll();

        initTabs(gmList);
        setCurrentSubType(groupMap.get(currentSubType));
    }

    /**
     * Uses the group id as the pager index. A type that is not in the visible tab set can throw;
     * the exception is logged and the selection stays unchanged.
     */
    private void setCurrentSubType(GroupModel sGroup) {
        try {
            resPager.setCurrentItem(sGroup.getId());
            checkTab(sGroup.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one tab per group, each a fixed fraction of the strip width. Tapping a tab opens the
     * resource panel if it is closed; a page change plays a sound, scrolls the tab strip and
     * highlights the tab.
     */
    @SuppressLint("InflateParams")
    private void initTabs(final List<GroupModel> subGroups) {
        tabLayout.removeAllViews();
        int width = (int) (tabScroll.getWidth() / COUNT_SUB_TITLE);
        tabViewList = new ArrayList<ImageView>();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (final GroupModel sGroup : subGroups) {
            View itemView = inflater.inflate(R.layout.item_sub, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.res_item_iv);
            View layout = itemView.findViewById(R.id.res_item_layout);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp1.width = width;
            layout.setLayoutParams(lp1);

            iv.setImageResource(sGroup.getTabRes());
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!itemFlag) {
                        showRes(false);
                    }
                    setCurrentSubType(sGroup);
                }
            });
            tabLayout.addView(itemView);
            tabViewList.add(iv);
        }

        resPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position < subGroups.size()) {
                    playMusic(raw_menu_select);
                    animateToTab(position);
                    checkTab(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    private Runnable tabSelector;

    /**
     * Posts a scroll that centres the tab, replacing any scroll still pending. With the tab's left
     * edge at 500, a 550 px strip and a 100 px tab, it scrolls to 500 - (550 - 100) / 2 = 275.
     */
    private void animateToTab(int position) {
        final View tabView = tabLayout.getChildAt(position);
        if (tabSelector != null) {
            tabScroll.removeCallbacks(tabSelector);
        }
        this.tabSelector = new Runnable() {
            public void run() {
                int i = tabView.getLeft()
                        - (tabScroll.getWidth() - tabView.getWidth()) / 2;
                tabScroll.smoothScrollTo(i, 0);
                tabSelector = null;
            }
        };
        this.tabScroll.post(this.tabSelector);
    }

    /**
     * Highlights the tab at index and sets currentSubType from the same index in whichever list is
     * visible.
     */
    private void checkTab(int index) {
        int i = 0;
        for (ImageView iv : tabViewList) {
            if (i == index) {
                iv.setBackgroundResource(R.drawable.tab_select);
            } else {
                iv.setBackgroundResource(R.drawable.tab_select_none);
            }
            i++;
        }
        if (isEmoji) {
            currentSubType = emojiGroupList.get(index).getType();
        } else {
            currentSubType = allGroupList.get(index).getType();
        }
    }

    /**
     * Rebuilds the canvas stack from scratch each time, so views from an earlier start are removed
     * first. The canvas and the error overlay each get their own touch listener instance, with its
     * own touch state.
     */
    private void loadCanvas() {
        try {
            canvasLayout.removeAllViews();
            canvasLayout.addView(canvasBg);
            canvasLayout.addView(mCanvas);
            pop = new PopLayout(mActivity, width, height, eTask, pList, this);
            pop.setGrey(seekBarFont.getProgress() == 359);
            canvasLayout.addView(pop);
            canvasLayout.addView(canvasFg);
            mCanvas.setOnTouchListener(new CanvasTouchListener());
            badNetTips.setOnTouchListener(new CanvasTouchListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks new indexes for the hair, hand, face, eye, nose and mouth groups, then loads the
     * current item of every group; prepareFrames runs on success and eTask on failure. Finally the
     * tab set is switched to match the emoji group's index.
     */
    private void randomMap() {
        needRandomPop = true;
        final CopyModel cm = defaultMgr.getRandom();
        if (cm != null) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    prepareFrames();

                }
            };

            List<String> paths = new ArrayList<String>();
            for (GroupModel group : allGroupList) {
                if (needRandom(group.getType())) {
                    // The choice is limited to the first 20 items, or the first 30 for the hand
                    // group, or fewer when the list is shorter.
                    int i = 20;
                    if (group.getType().equals(DrawItemType.HAND)) {
                        i = 30;
                    }
                    if (group.getResList().size() <= i) {
                        i = group.getResList().size();
                    }

                    // The index lies in 0 to i - 2; with 25 hand items i is 25, so index is 0 to
                    // 23. When it equals the current index it is drawn once more, and the second
                    // result can still be the same.
                    int index = (int) (Math.random() * (i - 1));

                    int old = group.getSubIndex();
                    if (index == old) {
                        index = (int) (Math.random() * (i - 1));
                    }
                    group.setSubIndex(index);
                }

                // Face-emoji items are left out of the path list, so they are not passed to the
                // image loader.
                Item item = group.getResList().get(group.getSubIndex());
                if (!item.isFaceEmoji) {
                    paths.add(item.rid);
                }

            }
            iLoader.DisplayImage(paths, mActivity, task, eTask);
            GroupModel eGroup = groupMap.get(DrawItemType.EMOJI);
            if (eGroup.getSubIndex() > 1) {
                if (!isEmoji) {
                    int i = 0;
                    for (GroupModel group : emojiGroupList) {
                        group.setId(i++);
                    }
                    isEmoji = true;
                    initTabGroup(isEmoji);
                }
            } else {
                if (isEmoji) {
                    int i = 0;
                    for (GroupModel group : allGroupList) {
                        group.setId(i++);
                    }
                    isEmoji = false;
                    initTabGroup(isEmoji);
                }
            }
        }
    }

    private boolean needRandom(DrawItemType type) {
        return (type.equals(DrawItemType.HAIR) || type.equals(DrawItemType.HAND) || type.equals(DrawItemType.FACE)
                || type.equals(DrawItemType.EYE)
                || type.equals(DrawItemType.NOSE)
                || type.equals(DrawItemType.MOUTH));
    }

    /**
     * Resets the frame colour without redrawing, invalidates both frames and the canvas, hides
     * loading, rechecks every grid and ends the shuffle.
     */
    private void refreshView() {
        changeColor(0, false);
        canvasFg.invalidate();
        canvasBg.invalidate();

        mCanvas.refresh();
        showLoading(false, null);
        if (resAdapter != null) {
            resAdapter.gridCheckAll();
        }
        randomRun = false;

    }

    /**
     * The loader calls the task on whatever thread it uses; this thread only posts
     * HANDLER_FPREPARE_OK, so refreshView runs on the main thread.
     */
    private void prepareFrames() {
        new Thread() {
            @Override
            public void run() {
                drawHandler.sendEmptyMessage(HANDLER_FPREPARE_OK);
                super.run();
            }
        }.start();
    }

    /**
     * Plays on a short-lived thread only when sound is on and the id was loaded.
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

    /**
     * A loading animation is added only when none is present, so repeated calls do not stack. A
     * null or blank text leaves the previous tip on screen.
     */
    private void showLoading(boolean flag, String text) {
        if (flag) {
            if (loadingLayout.getChildCount() == 0) {
                loadingBg.setVisibility(View.VISIBLE);
                LoadingAniView aniview = new LoadingAniView(mActivity, loadingLayout.getWidth(),
                        loadingLayout.getHeight());
                loadingLayout.addView(aniview);
                if (text != null && !text.trim().equals("")) {
                    tvTip.setText(text);
                }
                aniview.startAni();
            }
        } else {
            loadingLayout.removeAllViews();
            loadingBg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same render as getCameraBg, but with false in place of true as the sixth argument.
     */
    private Bitmap getBitmap() {
        return BitmapUtil.realWelviLix(groupMap, pop.getPops(), canvasWidth, canvasHeight, photoBG, false, stv
                .getTextBm(), mCanvas.getRealRectF());
    }

    /**
     * Saves the picture as a JPEG with the same time-based name and no alpha mode; like
     * getCameraBg, it ignores taps while a save is running.
     */
    @SuppressLint("SimpleDateFormat")
    private void doNext() {
        if (savingFlag) {
            return;
        }
        if (pop != null) {
            pop.clearFocus();
        }
        playMusic(raw_kar);
        savingFlag = true;
        showLoading(true, getString(R.string.draw_loading_tx));
        Bitmap bm = getBitmap();
        if (bm != null) {
            DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String path = FileUtil.getDrawPath();
            BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_" + format.format(new Date()) + ".jpg", drawHandler);
        } else {
            drawHandler.sendEmptyMessage(BitmapUtil.BM_HANDLER_SAVE_FAIL);
        }
    }

    /**
     * Set when nothing was restored and at each shuffle; randomTextPop clears it after placing one
     * pop.
     */
    private boolean needRandomPop = false;
    int dLast = -1;

    private void randomTextPop() {
        if (needRandomPop) {
            if (pop != null) {
                GroupModel popGroupModel = groupMap.get(DrawItemType.TEXT);
                // With 10 text items, random * 10 - 2 lies in -2 to 8, truncation toward zero
                // gives -1 to 7, and adding 1 gives 0 to 8.
                int popIndex = (int) ((Math.random() * popGroupModel.getResList().size()) - 2) + 1;
                // resClick runs while needRandomPop is still true, so the random pick plays no
                // item sound; the flag is cleared afterwards so this runs once.
                resClick(popGroupModel, popIndex);
                pop.unfocus(true);
                needRandomPop = false;
            }
        }
    }

    /**
     * Stores the drawing and thumbnail path under DrawResourceMgr's current style and keeps the
     * returned row id.
     */
    private void saveHistory(String thumb) {
        Log.i("demo2", "thumb:" + thumb);
        save_id = dbMgr.saveHistory(DrawResourceMgr.resStyle, groupMap, pop.getPops(), thumb, photoBG);
    }

    /**
     * Runs on its own thread. It rebuilds the saved drawing as JSON and uploads it only when the
     * JSON digest or the background photo differs from the last upload, recording both before
     * sending. A status "1" reply with a non-empty mykey is stored as a HallItem. Once the photo
     * is read and sent, the key (or null) is posted back for the history row. Any exception is
     * logged.
     */
    private void uploadImgData(final long save_id, final String path) {
        new Thread() {
            @Override
            public void run() {
                try {
                    CopyModel cm = dbMgr.restoreCopyModel(DrawResourceMgr.resStyle, save_id, mActivity);
                    String js = ImportUtil.cModel2json(cm);
                    if (jsUpCheck(js) || photoCheck()) {
                        Log.d("demo2", "check upload");
                        SharedPreferenceUtil.editLastUploadJs(MD5Tools.toMD5(js));
                        SharedPreferenceUtil.editLastPhoto(photoBG);

                        if (!TextUtils.isEmpty(js)) {
                            // The flag "1" with the text is sent when the pop model has text;
                            // otherwise "0" and an empty string.
                            String ifcontent = "0";
                            String content = "";
                            if (cm.pModel != null) {
                                String text = cm.pModel.text;
                                if (!TextUtils.isEmpty(text)) {
                                    ifcontent = "1";
                                    content = text;
                                }
                            }

                            byte[] bytes = readPhoto(path);
                            if (bytes != null && bytes.length > 0) {
                                String photo = BASE64Util.encoded(bytes);
                                String result = NetworkUtil.uploadImgData(mActivity, js, ifcontent, content, photo);

                                Log.i("demo1", "result:" + result);
                                String mykey = null;
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject json = new JSONObject(result);
                                    String status = json.optString("status");
                                    if ("1".equals(status)) {
                                        JSONObject msg = json.optJSONObject("msg");
                                        if (msg != null) {
                                            mykey = msg.optString("mykey");
                                            String createtime = msg.optString("createtime");
                                            if (!TextUtils.isEmpty(mykey)) {
                                                HallItem hi = new HallItem();
                                                hi.setMykey(mykey);
                                                hi.setUid(AndroidUtil.getUdid(mActivity));
                                                hi.setVersion(UpdateUtils.getVersionName(mActivity));
                                                hi.setLikeNum(0);
                                                hi.setJs(js);
                                                hi.setCreatetime(createtime);
                                                hi.setCategory(0);
                                                dbMgr.saveXq(hi);
                                            }
                                        }
                                    }
                                }
                                Message msg = new Message();
                                msg.what = HANDLER_UPLOAD_DONE;
                                msg.obj = new UpTmp(save_id, mykey);
                                drawHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the whole file with one read call and returns the bytes only when that call filled the
     * array; a missing file, a shorter read or an exception gives null.
     */
    protected byte[] readPhoto(String path) {
        File file = new File(path);
        if (file.exists()) {
            int count = 0;
            long len = file.length();
            byte b[] = new byte[(int) len];
            BufferedInputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream(file));
                count = input.read(b);
                if (count == len) {
                    return b;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the stored last-upload value differs from MD5Tools.toMD5Byte of the JSON.
     */
    private boolean jsUpCheck(String js) {
        String last = SharedPreferenceUtil.readLastUploadJs();
        return !last.equals(MD5Tools.toMD5Byte(js));
    }

    /**
     * True when the background photo differs from the one recorded at the last upload.
     */
    private boolean photoCheck() {
        return !SharedPreferenceUtil.readLastPhoto().equals(photoBG);
    }

    /**
     * Both branches pass the same extras and differ only in the target screen, chosen by system
     * language.
     */
    private void share(String path) {
        Intent intent = null;
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            intent = new Intent(this, CnShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content", getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        } else {
            intent = new Intent(this, ShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content", getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        }
    }

    /**
     * Shown after a successful save; the camera and gallery options pass the saved image path, the
     * new save_id and resStyle to the next screen and finish this one, while cancel and close only
     * dismiss it.
     */
    class ChooseDialog extends BaseDialog {
        private View layout_cam;
        private View layout_gal;
        private View tv_cancel;
        private View iv_close;
        private String path;
        private long save_id;
        private String style;

        public ChooseDialog(Context context, String path, String style, long save_id) {
            super(context);
            this.style = style;
            this.path = path;
            this.save_id = save_id;
        }

        @Override
        protected void initView() {
            super.initView();
            setContentView(R.layout.dialog_choose);
            layout_cam = findViewById(R.id.layout_cam);
            layout_gal = findViewById(R.id.layout_gal);
            tv_cancel = findViewById(R.id.tv_cancel);
            iv_close = findViewById(R.id.iv_close);

            layout_cam.setOnClickListener(this);
            layout_gal.setOnClickListener(this);
            tv_cancel.setOnClickListener(this);
            iv_close.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.layout_cam:
                cancel();
                Intent intent = new Intent(mActivity, MyCameraActivity.class);
                intent.putExtra("dPath", path);
                intent.putExtra("save_id", save_id);
                intent.putExtra("style", resStyle);
                startActivity(intent);
                finish();
                break;
            case R.id.layout_gal:
                cancel();
                SharedPreferenceUtil.editGetPicFlag(true);
                intent = new Intent(mActivity, PicShowActivity.class);
                intent.putExtra("dPath", path);
                intent.putExtra("save_id", save_id);
                intent.putExtra("style", resStyle);
                startActivity(intent);
                finish();
                break;
            case R.id.tv_cancel:
            case R.id.iv_close:
                cancel();
                break;
            }

        }
    }

    /**
     * Created in reset() and consulted with an item id to see whether a locked item is already
     * unlocked.
     */
    private ResLockMgr lMgr;

    /**
     * Renders the current picture and saves it as a temporary JPEG with mode 1, remembering the
     * locked resource id in unlock_id for unlockShare. Nothing happens when the render returns
     * null.
     */
    private void unlock(String rid) {
        Bitmap bm = getBitmap();
        if (bm != null) {
            DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String path = FileUtil.getDrawPath();
            BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_" + format.format(new Date()) + "_tmp.jpg", drawHandler,
                    1);
            unlock_id = rid;
        }
    }

    private String unlock_id = null;

    /**
     * Opens the unlock share screen for the system language with the temporary image and the
     * remembered id, then clears the id.
     */
    private void unlockShare(String path) {
        Intent intent = null;
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            intent = new Intent(this, CnUnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", unlock_id);
            intent.putExtra("imgPath", path);
            startActivity(intent);
        } else {
            intent = new Intent(this, UnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", unlock_id);
            intent.putExtra("imgPath", path);
            startActivity(intent);
        }
        unlock_id = null;
    }

    /**
     * Called when resource initialisation ends; clears the flag so the showCanvas call skipped
     * earlier now runs.
     */
    @Override
    public void onResInitDone() {
        loadingFlag = false;
        showCanvas();
    }

    private int logoLeft = -1;
    private int logoTop = -1;

    /**
     * These four canvas callbacks have empty bodies here.
     */
    @Override
    public void setCanvasBg() {
    }

    public void cacheBg() {
    }

    @Override
    public void setCanvasFg() {
    }

    public void cacheFg() {
    }

    /**
     * Applies the colour value to both frame layers; pops turn grey only at 359, the same value
     * the black button sets.
     */
    @Override
    public void changeColor(int progress, boolean draw) {
        canvasBg.setColor(progress, draw);
        canvasFg.setColor(progress, draw);
        if (pop != null) {
            pop.setGrey(progress == 359);
        }
    }

    /**
     * Deletes the file and a thumbnail with the same name under the draw path's face_emoji_thumb
     * folder; an empty path does nothing.
     */
    private void deleteTmpFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null) {
                file.delete();
                String thumb = FileUtil.getDrawPath() + File.separator + "face_emoji_thumb"
                        + File.separator + file.getName();
                File tFile = new File(thumb);
                if (tFile != null) {
                    tFile.delete();
                }
            }
        }
    }

    /**
     * Only the emoji group reacts: a face-emoji item opens a dialog to delete that item, and index
     * 0 opens one to delete every face emoji. Returns true when a dialog is shown.
     */
    @Override
    public boolean resLongClick(GroupModel subGroup, int index) {
        boolean handled = false;
        DrawItemType type = subGroup.getType();
        Item item = subGroup.getResList().get(index);
        if (DrawItemType.EMOJI.equals(type) && item.isFaceEmoji) {
            new DelFaceDialog(mActivity, subGroup, item).show();
            handled =  true;
        } else if ((DrawItemType.EMOJI.equals(type) && index == 0)) {
            new DelFaceDialog(mActivity, subGroup, null).show();
            handled =  true;
        }
        return handled;

    }

    /**
     * Applies a grid selection and returns true only when it changed the picture. It is ignored
     * while the canvas animates, and re-selecting the current bubble is ignored. Emoji index 1
     * starts face capture, a locked item goes to the unlock flow, and text index 1 opens the edit
     * dialog. Any exception returns false.
     */
    @Override
    public boolean resClick(GroupModel subGroup, int index) {
        try {
            if (mCanvas == null || mCanvas.isRuning()) {
                return false;
            }
            if (DrawItemType.isPaopao(subGroup.getType()) && subGroup.getSubIndex() == index) {
                return false;
            }
            if (DrawItemType.EMOJI.equals(subGroup.getType()) && index == 1) {
                getFace();
                return false;
            } else {
                Item item = subGroup.getResList().get(index);
                // An item passes the lock when it is not locked, when sharedToday is set, or when
                // lMgr reports its id unlocked.
                if (item.isLock() && !sharedToday && !lMgr.check(item.id)) {
                    unlock(item.id);
                    return false;
                }
                if (DrawItemType.TEXT.equals(subGroup.getType()) && index == 1) {
                    dMgr.showEditDialog("", new TextBtnListener());
                    return false;
                }
                subGroup.setSubIndex(index);

                if (!needRandomPop) {
                    playMusic(raw_item);
                }
                // Bubble types go to the pop layer by item id instead of the canvas.
                if (DrawItemType.isPaopao(subGroup.getType())) {
                    pop.selectPop(item.id, subGroup.getType());
                } else if (DrawItemType.EMOJI.equals(subGroup.getType())) {

                    // Emoji indexes above 1 switch to the emoji tab set; lower ones switch back to
                    // all groups. Face emojis are drawn through emojiFace, other items through
                    // changeItem.
                    if (index > 1) {
                        if (!isEmoji) {
                            int i = 0;
                            for (GroupModel group : emojiGroupList) {
                                group.setId(i++);
                            }
                            isEmoji = true;
                            initTabGroup(isEmoji);
                        }
                        if (item.isFaceEmoji) {
                            mCanvas.emojiFace(item.rid);
                        } else {
                            mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                        }
                    } else {
                        if (isEmoji) {
                            int i = 0;
                            for (GroupModel group : allGroupList) {
                                group.setId(i++);
                            }
                            isEmoji = false;
                            initTabGroup(isEmoji);
                        }
                        mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                    }
                } else {
                    mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void canvasLoading(boolean flag, String text) {
        showLoading(flag, text);
    }

    /**
     * Text and stroke colour pair, used by tColors.
     */
    class TextColor {
        int text;
        int stroke;

        public TextColor(int text, int stroke) {
            this.text = text;
            this.stroke = stroke;
        }
    }

    /**
     * Both branches delegate to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * This runs off the main thread. It only creates objects and loads data; attaching views and
     * changing widgets are posted to drawHandler as HANDLER_CANVAS_INITED and handled in
     * onCanvasInited.
     */
    class InitThread extends Thread {
        /**
         * The remaining steps run only when mCanvas is non-null; if construction throws, neither
         * image loading nor HANDLER_CANVAS_INITED happens.
         */
        @Override
        public void run() {
            initData();
            canvasWidth = canvasLayout.getWidth();
            canvasHeight = canvasLayout.getHeight();
            if (canvasWidth < 1 || canvasHeight < 1) {
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                canvasWidth = metric.widthPixels; // 屏幕宽度（像素）
                canvasHeight = metric.heightPixels; // 屏幕高度（像素）
            }

            canvasFg = new CanvasFrameView(mActivity, canvasWidth, canvasHeight);
            canvasBg = new CanvasFrameView(mActivity, canvasWidth, canvasHeight);
            try {
                mCanvas = new WelviLixCanvas(mActivity, canvasWidth, canvasHeight, 
                        iLoader, groupMap, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            if (mCanvas != null) {
                Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        prepareFrames();
                    }
                };
                // Loads the current item of every group except face emojis; on success
                // prepareFrames posts HANDLER_FPREPARE_OK, on failure eTask shows the error.
                List<String> paths = new ArrayList<String>();
                for (GroupModel group : allGroupList) {
                    Item item = group.getResList().get(group.getSubIndex());
                    if (!item.isFaceEmoji) {
                        paths.add(item.rid);
                    }
                }
                iLoader.DisplayImage(paths, mActivity, task, eTask);
                drawHandler.sendEmptyMessage(HANDLER_CANVAS_INITED);
                super.run();
            }
        }
    }

    /**
     * Posts HANDLER_RANDOM every 800 ms while flag is true. quit stops the loop and drops queued
     * ticks, and the exiting thread posts HANDLER_RANDOM_D to drop any tick queued in between.
     */
    class RandomThread extends Thread {
        static final int TIME = 800;
        boolean flag = true;

        public RandomThread() {
        }

        @Override
        public void run() {
            while (flag) {
                try {
                    drawHandler.sendEmptyMessage(HANDLER_RANDOM);
                    sleep(TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            drawHandler.sendEmptyMessage(HANDLER_RANDOM_D);
            super.run();
        }

        public void quit() {
            flag = false;
            drawHandler.removeMessages(HANDLER_RANDOM);
        }
    }

    /**
     * Turns touches on the canvas into pop drags, part swipes and taps that toggle the controls.
     * Positions are raw screen coordinates measured from the touch-down point.
     */
    class CanvasTouchListener implements View.OnTouchListener {
        float firstX = 0;
        float lastX = 0;
        float firstY = 0;
        float lastY = 0;
        long firstTime = 0;

        /**
         * Thresholds are computed when loadCanvas creates the listener, after InitThread set
         * canvasWidth; on a 720 px canvas a swipe needs more than 102 px and a tap must move less
         * than 90 px.
         */
        int runDistence = canvasWidth / 7;
        int clickDistence = canvasWidth / 8;
        int lClick = canvasWidth / 6;
        int rClick = (canvasWidth / 6) * 5;

        boolean runFlag = false;
        boolean isPop = false;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            try {
                lastX = event.getRawX();
                lastY = event.getRawY();
                switch (event.getAction()) {
                // On Press
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();

                    // The pop layer hit-tests the press; on a pop, moves drag that pop, otherwise
                    // any focused pop loses focus. runFlag is reset so this touch may trigger one
                    // swipe.
                    isPop = pop.changeFocus((int) firstX, (int) firstY);
                    if (isPop) {
                        pop.setFocusXY();
                    } else {
                        pop.unfocus(false);
                    }

                    runFlag = false;
                    firstTime = new Date().getTime();
                    break;
                // On Moving
                case MotionEvent.ACTION_MOVE:
                    if (isPop) {
                        pop.layoutLogoShow(lastX - firstX, lastY - firstY);
                    } else {
                        touchView();
                    }
                    break;
                // On release a quick, still touch counts as a tap.
                case MotionEvent.ACTION_UP:
                    if (clickCheck()) {
                        doClick();

                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns true, so the view keeps receiving the rest of the gesture.
            return true;
        }

        /**
         * A tap lasts under 500 ms, moves less than clickDistence on each axis and triggers no
         * swipe; 300 ms with a 40 px move on a 720 px canvas counts.
         */
        private boolean clickCheck() {
            long clickTime = new Date().getTime() - firstTime;
            int distenceX = (int) (lastX - firstX);
            int distenceY = (int) (lastY - firstY);
            return !runFlag && clickTime < 500 && Math.abs(distenceX) < clickDistence
                    && Math.abs(distenceY) < clickDistence;
        }

        private boolean longClickCheck() {
            long clickTime = new Date().getTime() - firstTime;
            int distenceX = (int) (lastX - firstX);
            int distenceY = (int) (lastY - firstY);
            return !runFlag && clickTime > 500 && Math.abs(distenceX) < clickDistence
                    && Math.abs(distenceY) < clickDistence && controlFlag == false;
        }

        /**
         * Toggles the controls unless the canvas is animating or the touch started on a pop.
         */
        private void doClick() {
            if(mCanvas.isRuning() || isPop){
                return;
            }
            showControl();
        }

        /**
         * Skipped while the canvas or a panel animates, after a swipe has already fired in this
         * touch, or on a bubble tab. Horizontal distance is checked first, so a diagonal move past
         * the threshold on both axes changes the part.
         */
        private void touchView() {
            if(mCanvas.isRuning() || runFlag || AnimationUtil.isRuning() || DrawItemType.isPaopao(currentSubType)){
                return;
            }
            int distenceX = (int) (lastX - firstX);
            int distenceY = (int) (lastY - firstY);
            if (Math.abs(distenceX) > runDistence) {
                touchOnX(distenceX);
            } else if (Math.abs(distenceY) > runDistence) {
                touchOnY(distenceY);
            }
        }

        /**
         * Steps the current group's selection and wraps around the list. A positive distance steps
         * back. For the emoji group, indexes 0 and 1 are skipped: with 6 items, stepping back from
         * 2 wraps to 5 and stepping forward from 5 wraps to 2. A locked item starts the unlock
         * flow and leaves the selection as it was.
         */
        private void touchOnX( int distenceX) {
            playMusic(raw_item);
            runFlag = true;
            GroupModel group = groupMap.get(currentSubType);
            int index = group.getSubIndex();
            boolean isleft = distenceX > 0;
            boolean needAdd = DrawItemType.EMOJI.equals(currentSubType);
            int baseIndex = 0;
            if(needAdd){
                baseIndex = 2;
            }
            if (isleft) {
                index--;
                if (index < baseIndex || index >= group.getResList().size()) {
                    index = group.getResList().size() - 1;
                }
            } else {
                index++;
                if (index >= group.getResList().size() || index < baseIndex) {
                    index = baseIndex;
                }
            }
            final Item item = group.getResList().get(index);
            if (item.isLock() && !sharedToday && !lMgr.check(item.id)) {
                unlock(item.id);
                return;
            }
            group.setSubIndex(index);
            // Keeps the grid check mark in step with the swiped selection.
            resAdapter.gridCheck(groupMap.get(currentSubType).getId(), index);
            if(item.isFaceEmoji){
                mCanvas.emojiFace(item.rid);
            }else{
                mCanvas.changeItem(currentSubType, item.rid, item.mask, isleft);
            }

            // Landing on an emoji from the main tab set switches to the emoji tabs.
            if (DrawItemType.EMOJI.equals(group.getType())) {
                if (index >= baseIndex) {
                    if (!isEmoji) {
                        int i = 0;
                        for (GroupModel gm : emojiGroupList) {
                            gm.setId(i++);
                        }
                        isEmoji = true;
                        initTabGroup(isEmoji);
                    }
                } 
            }
        }

        /**
         * Only items marked movable shift vertically; the offset the canvas returns is stored on
         * the group so that it is saved with the drawing.
         */
        private void touchOnY( int distenceY) {
                runFlag = true;
                 GroupModel model = groupMap.get(currentSubType);
                 Item item = model.getResList().get(model.getSubIndex());
                 if(item.moveFlag){
                     playMusic(raw_color);
                     float otPix = mCanvas.changeOffset(currentSubType, distenceY);
                     model.setOffset(otPix);
                 }
        }
    }

    /**
     * Confirms deleting face emojis; a null item means every face emoji in the group, otherwise
     * just that one.
     */
    public class DelFaceDialog extends Dialog implements View.OnClickListener {
        private ImageView dialog_close;
        private Button btnStart, btnCancel;
        private GroupModel subGroup;
        private Item item;
        private TextView tvTip;

        @Override
        public void dismiss() {
            super.dismiss();
        }

        public DelFaceDialog(Context context, GroupModel subGroup, Item item) {
            super(context, R.style.MyDialog);
            this.subGroup = subGroup;
            this.item = item;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_delete_face);
            btnStart = (Button) findViewById(R.id.btn_start);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            dialog_close = (ImageView) findViewById(R.id.dialog_close);
            tvTip = (TextView) findViewById(R.id.tv_d_tip);
            btnStart.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            dialog_close.setOnClickListener(this);

            if (item == null) {
                tvTip.setText(DrawCanvasActivity.this.getString(R.string.face_del_all_text));
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_start:
                Log.d("demo2", "??list:" + subGroup.getResList().size());
                // The selected id is read before the list changes and written back afterwards. The
                // loop runs backwards so that removing an item does not skip the next one, and
                // index 0 is selected again through resClick.
                String subId = subGroup.getSubId();
                if (item == null) {
                    for (int i = subGroup.getResList().size(); i > 0; i--) {
                        final Item tmp = subGroup.getResList().get(i - 1);
                        if (tmp.isFaceEmoji) {
                            deleteTmpFile(tmp.rid);
                            subGroup.getResList().remove(tmp);
                        }
                    }
                    resClick(subGroup, 0);
                } else {
                    deleteTmpFile(item.rid);
                    if (subGroup.getSubIndex() == item.index) {
                        resClick(subGroup, 0);
                    }
                    subGroup.getResList().remove(item);
                }
                // Item indexes are renumbered to match list positions after removal, and the grid
                // is refreshed. The two DrawResourceMgr lists are then set to null.
                int i = 0;
                for (Item im : subGroup.getResList()) {
                    im.index = i++;
                }
                subGroup.setSubId(subId);
                resAdapter.gridNotify(subGroup.getId());
                DrawResourceMgr.gmListDy = null;
                DrawResourceMgr.gmListJxd = null;
                dismiss();
                break;
            case R.id.dialog_close:
                dismiss();
                break;
            }
        }
    }

    /**
     * Sets the entered text first, then posts HANDLER_WRITE_POP so the pop is added from the
     * updated stroke text.
     */
    class TextBtnListener implements DialogManager.OnBtnListener {
        @Override
        public void onClick(String content) {
            setStv(content);
            drawHandler.sendEmptyMessage(HANDLER_WRITE_POP);
        }
    }

    /**
     * Clears the group's selected id and moves its grid check to cell 0.
     */
    @Override
    public void closeSvg(DrawItemType type) {
        GroupModel model = groupMap.get(type);
        if (model != null) {
            model.setSubId(null);
            resAdapter.gridCheck(model.getId(), 0);
        }
    }

    /**
     * Resets every bubble group to index 0 and checks cell 0 in its grid.
     */
    @Override
    public void clearPop() {
        for (GroupModel group : allGroupList) {
            if (DrawItemType.isPaopao(group.getType())) {
                group.setSubIndex(0);
                resAdapter.gridCheck(group.getId(), 0);
            }
        }
    }

    @Override
    public StrokeTextView getStv() {
        return stv;
    }
    
    @Override
    public void netWorkError(boolean flag) {
        showNetError(flag);
    }

    /**
     * File path of the background photo; empty means none. It is saved with drafts and history,
     * rendered into pictures and compared for uploads.
     */
    String photoBG = new String();
    private final String IMAGE_TYPE = "image/*";
    private final int IMAGE_CODE = 2;
    WelvilixDBMgr.SavePhoto sp = new WelvilixDBMgr.SavePhoto();
    /**
     * Set when a photo pick is cancelled, so initData does not bring back the saved background;
     * getPhoto clears it.
     */
    boolean noPhoto = false;
    int cIndex = 0;
    
    /**
     * Opens the system picker for images; the result arrives in onActivityResult with IMAGE_CODE.
     */
    private void getPhoto() {
            Intent getAlbum = new Intent(Intent.ACTION_PICK);  
            getAlbum.setType(IMAGE_TYPE);  
            startActivityForResult(getAlbum, IMAGE_CODE);  
            noPhoto = false;
    }

    /**
     * Three text and stroke colour pairs.
     */
    TextColor tColors [] = {
            new TextColor(0xFFFFFF00,0xFFFF0000),
            new TextColor(0xFF000000,0xFFFFFFFF),
            new TextColor(0xFFFFFFFF,0xFF888888)
    };
    
    /**
     * Any result other than RESULT_OK clears the background and sets noPhoto, whatever the request
     * code. An OK pick is resolved through the media store's DATA column to a file path and
     * converted with BitmapUtil.photo2bg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("demo2","request:"+requestCode+"|"+resultCode);
        if (resultCode != RESULT_OK) {
            photoBG = new String();
            noPhoto = true;
        } else {
            if (requestCode == IMAGE_CODE) {
                Uri originalUri = data.getData();  
                String[] proj = { MediaStore.Images.Media.DATA };   
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);  
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);     
                cursor.moveToFirst();  
                photoBG = BitmapUtil.photo2bg(cursor.getString(column_index));
            }
        }
    }
    
    /**
     * Decodes the image file and hands it to the background frame, redrawing only when draw is
     * true.
     */
    private void setBg(String path, boolean draw){
        Bitmap bm = BitmapFactory.decodeFile(path);
        canvasBg.setBm(bm, draw);
    }
    
    /**
     * Sets the text first and then applies a fixed size, fill, stroke width and stroke colour
     * through init.
     */
    private void setStv(String text) {
        stv.setText(text);
        stv.init(32,0xFF94DBFF,10,0xFF000000);
    }

}
