/*
 * Runs an editing screen where a picture is built from stacked layers (background, foreground,
 * item layers and movable stickers), chosen from a paged resource panel or by swiping on the
 * canvas, then rendered to a JPEG for sharing. On each start, onStart loads sounds and resets the
 * panels, and the first window focus calls startLoading. startLoading runs InitThread, which reads
 * the style's layers and the stored draft or saved record, builds the layer views and posts
 * MSG_SETUP_VIEWS so setupViews finishes on the main thread. Later events from loaders, save
 * helpers and worker threads come back through UiHandler. onStop writes a draft for new drawings
 * and clears initialized, so the next start loads everything again.
 */
package me.welvilix.mygirl.ui.activity;

import android.annotation.SuppressLint;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.loader.ImageLoader;
import me.welvilix.mygirl.R;
import me.welvilix.mygirl.bean.Girl;
import me.welvilix.mygirl.data.StyleStore;
import me.welvilix.mygirl.db.CommentDatabase;
import me.welvilix.mygirl.db.GirlMapper;
import me.welvilix.mygirl.db.GirlProvider;
import me.welvilix.mygirl.ui.adapter.ResGridAdapter;
import me.welvilix.mygirl.ui.adapter.ResPagerAdapter;
import me.welvilix.mygirl.ui.helper.AnalyticsTracker;
import me.welvilix.mygirl.ui.helper.AnimHelper;
import me.welvilix.mygirl.ui.helper.AuthHelper;
import me.welvilix.mygirl.ui.helper.ImageUtils;
import me.welvilix.mygirl.ui.model.Layer;
import me.welvilix.mygirl.ui.model.LayerCategory;
import me.welvilix.mygirl.ui.widget.CanvasView;
import me.welvilix.mygirl.ui.widget.LayerView;
import me.welvilix.mygirl.ui.widget.LoadingView;
import me.welvilix.mygirl.ui.widget.StickerLayer;
import me.welvilix.mygirl.util.AppInfoUtil;
import me.welvilix.mygirl.util.CommentHelper;
import me.welvilix.mygirl.util.DensityUtil;
import me.welvilix.mygirl.util.LocaleUtils;
import me.welvilix.mygirl.util.MediaUtil;
import me.welvilix.mygirl.util.ShareRecordStore;
import me.welvilix.mygirl.util.StorageUtil;

/**
 * Receives item picks from the resource grid, the result of the style check, canvas hue and layer
 * callbacks, and sticker-layer callbacks.
 */
public class DrawCanvasActivity extends FragmentActivity implements ResGridAdapter.OnItemSelectedListener, AuthHelper.AuthCallback, CanvasView.Callback, StickerLayer.Callback {
    public static final String STYLE_KEY = "bundle_key_style";
    private static final String KEY_LOGO_TOP = "logo_top";
    private static final String KEY_LOGO_LEFT = "logo_left";
    public static final int LAYER_TYPE_COUNT = 3;
    public static final long DELAY_MS = 700L;
    /**
     * Message codes that UiHandler switches on; a code with no case there falls to the default and
     * does nothing.
     */
    public static final int MSG_NOT_BUSY = 0;
    public static final int MSG_SHUFFLE_TICK = 2;
    public static final int MSG_LOAD_START = 3;
    public static final int MSG_SETUP_VIEWS = 4;
    public static final int MSG_SHUFFLE_END = 5;
    public static final int MSG_SHOW_LOADING = 6;
    public static final int MSG_SAVE_RECORD = 7;
    public static final int MSG_SHUFFLE_LOADED = 8;
    public static final int MSG_LOAD_PROGRESS = 9;
    public static final int MSG_HIDE_LOAD_ICON = 10;
    public static final int MSG_LOAD_ICON_TIMEOUT = 11;
    public static final double EDGE_RATIO = 0.35;
    /**
     * setupTabs divides the tab strip width by this, so about five and a half tabs fit across; a
     * 990 px strip gives 180 px tabs.
     */
    public static final float TAB_WIDTH_DIVISOR = 5.5F;
    /**
     * Static, so it is shared by every instance; while true, locked items can be picked without
     * the unlock check, and loadSounds sets it back to false on every start.
     */
    public static boolean skipUnlock = false;
    DrawCanvasActivity activity;
    View titleLayout;
    HorizontalScrollView tabScroll;
    View drawColorLayout;
    LayerView foregroundView;
    LayerView backgroundView;
    CanvasView canvasView;
    Runnable scrollRunnable;
    int selectedIndex = -1;
    boolean loaded = false;
    /**
     * Passed to the image loader and the sticker layer as their redraw hook.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);
    /**
     * Set by startLoading just before InitThread starts and cleared in onStop, so loading runs
     * once per visible session.
     */
    boolean initialized;
    /**
     * Flipped by toggleResPanel; resetPanels sets it to true because the panel is shown open by
     * default.
     */
    boolean resPanelOpen = false;
    UiHandler uiHandler;
    List<Layer> layers;
    List<StickerLayer.Piece> pieces;
    /**
     * The same map object as StyleStore.layerMap, so selections and hues set here change the
     * shared style data.
     */
    HashMap<LayerCategory, Layer> layerMap;
    SoundPool soundPool;
    int soundSelect = -1;
    CommentDatabase database;
    /**
     * Filled by the database load in prepareLayers; only its photo path is read here.
     */
    CommentDatabase.LoadResult loadResult = new CommentDatabase.LoadResult();
    /**
     * Path of the user photo shown when background item 0 is selected; an empty string means no
     * photo.
     */
    String photoPath = new String();
    /**
     * Set when the photo picker returns without a result, so prepareLayers does not bring back the
     * stored photo path.
     */
    boolean photoSkipped = false;
    private boolean hasData = false;
    private boolean bottomPanelVisible = true;
    private boolean colorPanelOpen = false;
    /**
     * True while the style check runs; startLoading does nothing until onAuthFinished clears it.
     */
    private boolean skipInit = false;
    private boolean soundEnabled = false;
    /**
     * Set when a render starts and cleared by handler message 777, 888 or 999, so only one save
     * runs at a time.
     */
    private boolean saving = false;
    private int soundShake = -1;
    private int soundSave = -1;
    private int soundBack = -1;
    private int soundItem = -1;
    private int soundShuffle = -1;
    private int soundColor = -1;
    /**
     * -1 for a new drawing; otherwise the id of the saved record to load, replaced by the new id
     * after each save.
     */
    private long saveId;
    private int saveType;
    private String styleName;
    private GirlProvider girlProvider;
    private ShareRecordStore unlockChecker;
    private String styleExtra;
    private FragmentManager fragmentManager;
    private View bottomLayout;
    private View editLayout;
    private View resLayout;
    private ViewPager resPager;
    private ImageView bottomArrow;
    private LinearLayout tabLayout;
    private ImageView colorIcon;
    private List<ImageView> tabIcons;
    private RelativeLayout loadingBg;
    private RelativeLayout loadingLayout;
    private TextView tipText;
    private final String imageMimeType = "image/*";
    private final int pickRequest = 2;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout canvasLayout;
    private ImageLoader resourceLoader;
    private ResPagerAdapter resAdapter;
    private StickerLayer stickerLayer;
    /**
     * Id of the locked item whose unlock image is being written; openUnlock passes it on and then
     * clears it.
     */
    private String pendingResId = null;
    /**
     * Category of the tab in view; swipes on the canvas change this layer. It survives restarts
     * because prepareLayers sets it only when null.
     */
    private LayerCategory currentCategory;
    private boolean busy = false;
    private LayoutInflater inflater;
    private int iconSizePx;
    private SeekBar hueSeekBar;
    private CommentHelper commentHelper;
    private int logoLeft = -1;
    private int logoTop = -1;
    private int spareInt;
    private View loadingView;
    private ImageView helpIcon;
    private boolean helpVisible = false;
    private boolean isChinese = false;
    private boolean randomizing = false;
    /**
     * Measured in InitThread from the canvas container, or the display size when the container has
     * no size yet.
     */
    private int canvasWidth;
    private int canvasHeight;
    private AssetManager assets;
    private View errorLayout;
    private ImageView errorIcon;
    /**
     * True when the screen opened a saved record; such sessions never write a draft in onStop.
     */
    private boolean fromSave;
    /**
     * Read by bindViews, so it must be set before bindViews runs.
     */
    private boolean showHelpOnStart = false;

    @Override
    protected void onCreate(Bundle bundle) {
        // Passing null means no saved state is restored by the framework; the screen is rebuilt
        // from the intent and the database.
        super.onCreate(null);
        setContentView(R.layout.activity_canvas);
        activity = this;
        fragmentManager = getSupportFragmentManager();
        Intent intent = getIntent();
        // A save_id of -1 marks a new drawing, whose style comes from STYLE_KEY; otherwise the
        // style comes from the "style" extra.
        saveId = intent.getLongExtra("save_id", -1L);
        saveType = intent.getIntExtra("save_type", -1);
        styleExtra = intent.getStringExtra("style");
        Log.i("demo1", "style:" + styleExtra);
        // Read before bindViews, which shows the help image on first launch.
        showHelpOnStart = MediaUtil.shouldShowHelp();
        if (saveId == -1L) {
            styleName = intent.getStringExtra(STYLE_KEY);
            fromSave = false;
        } else {
            styleName = styleExtra;
            fromSave = true;
        }

        // Also creates uiHandler on this (main) thread, so messages sent from worker threads are
        // handled on the main thread.
        bindViews();
        inflater = LayoutInflater.from(this);
        iconSizePx = DensityUtil.dpToPx(this, 24.0F);
        commentHelper = new CommentHelper(this);
        initialized = false;

        // Full screen size, later given to the sticker layer.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    @Override
    protected void onResume() {
        AnalyticsTracker.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.onPause(this);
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

    @Override
    protected void onStart() {
        // The loading icon stays until handler message MSG_HIDE_LOAD_ICON or MSG_LOAD_ICON_TIMEOUT
        // hides it.
        loadingView.setVisibility(View.VISIBLE);
        new StartupThread(this).start();
        assets = getAssets();
        // The database is kept across stop and start and closed only in onDestroy.
        if (database == null) {
            database = new CommentDatabase(activity);
        }
        // When the style needs a check, skipInit blocks the load from window focus until
        // onAuthFinished starts it.
        if (StyleStore.needsCheck()) {
            new AuthHelper().check(this, false, AppInfoUtil.getChannel(this));
            skipInit = true;
        }
        // Builds a new sound pool each start, because onStop releases the old one.
        loadSounds();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A draft is written only for new drawings whose canvas has been set up. A disk error is
        // logged and the stop goes on.
        initialized = false;
        try {
            if (!fromSave && stickerLayer != null) {
                database.saveDraft(styleName, layerMap, stickerLayer.getPieces(), photoPath);
            }
        } catch (SQLiteDiskIOException sqliteEx) {
            sqliteEx.printStackTrace();
        }
        // -1 means the logo position was never set, and then nothing is stored.
        if (logoLeft > -1) {
            MediaUtil.putInt(KEY_LOGO_LEFT, logoLeft);
        }
        if (logoTop > -1) {
            MediaUtil.putInt(KEY_LOGO_TOP, logoTop);
        }
        // onStart loads a new pool.
        soundPool.release();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Loading waits for focus so the layout has normally been measured when InitThread reads
        // the canvas size; the initialized flag keeps it to once per start.
        if (hasFocus && !initialized) {
            startLoading();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void loadSounds() {
        soundEnabled = MediaUtil.isSoundOn();
        // At most one sound plays at a time; each load returns the id that playSound later uses.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundShake = soundPool.load(this, R.raw.shake, 1);
        soundBack = soundPool.load(this, R.raw.base, 1);
        soundItem = soundPool.load(this, R.raw.item, 1);
        soundSave = soundPool.load(this, R.raw.karca, 1);
        soundSelect = soundPool.load(this, R.raw.menu_select, 1);
        soundShuffle = soundPool.load(this, R.raw.shuffle, 1);
        soundColor = soundPool.load(this, R.raw.color, 1);

        // Placed here so every start shows the panels in their default state.
        resetPanels();
        DrawCanvasActivity.skipUnlock = false;
        unlockChecker = new ShareRecordStore();
    }

    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.title_btn_back: {
                playSound(soundBack);
                finish();
            }
            break;
            case R.id.title_btn_random:
                // Shuffle is ignored while the canvas is switching; open panels are closed first,
                // and forceClose lets the resource panel close even mid-animation.
                if (canvasView.isBusy()) {
                    return;
                }
                if (colorPanelOpen) {
                    toggleColorPanel();
                }
                if (resPanelOpen) {
                    toggleResPanel(true);
                }
                randomize();
                break;
            case R.id.title_btn_help:
                // Flips the background hue between 359 and 0: any hue other than 359 becomes 359,
                // and 359 becomes 0. onHueChanged treats 359 as the sticker black mode.
                int i = 0;
                if (layerMap.get(LayerCategory.BACKGROUND).getHue() != 359) {
                    i = 359;
                }
                hueSeekBar.setProgress(i);
                canvasView.setHue(i);
                layerMap.get(LayerCategory.BACKGROUND).setHue(i);
                break;
            // These two buttons set the background hue to 0 or 359, keeping the seek bar, the
            // canvas and the layer's stored hue in step.
            case R.id.iv_default:
                hueSeekBar.setProgress(0);
                canvasView.setHue(0);
                layerMap.get(LayerCategory.BACKGROUND).setHue(0);
                break;
            case R.id.iv_black:
                hueSeekBar.setProgress(359);
                canvasView.setHue(359);
                layerMap.get(LayerCategory.BACKGROUND).setHue(359);
                break;
            case R.id.title_btn_share:
                shareImage();
                break;
            case R.id.title_btn_color:
                toggleColorPanel();
                break;
            case R.id.bottom_arrow:
                toggleResPanel(false);
                break;
            case R.id.iv_help:
                toggleHelp();
                break;
        }
    }

    private void randomize() {
        // randomizing is cleared in resetCanvas, after the shuffle's resources have loaded, or at
        // once when no random girl is found, so taps during a shuffle are ignored.
        if (randomizing) {
            return;
        } else {
            randomizing = true;
        }
        // The shuffle starts from hue 0, matching the hue reset in resetCanvas.
        hueSeekBar.setProgress(0);
        canvasView.shuffle();
        layerMap.get(LayerCategory.BACKGROUND).setHue(0);
        playSound(soundShuffle);
        randomizeLayers();
    }

    private void toggleHelp() {
        if (helpVisible) {
            helpIcon.setVisibility(View.INVISIBLE);
        } else {
            helpIcon.setVisibility(View.VISIBLE);
        }

        helpVisible = !helpVisible;
    }

    /**
     * Clears running animations first so a late animation end cannot undo the visibility set here;
     * the edit layout margin returns to 0.
     */
    private void resetPanels() {
        colorPanelOpen = false;
        colorIcon.setBackgroundResource(R.drawable.tab_select_none);
        drawColorLayout.clearAnimation();
        drawColorLayout.setVisibility(View.INVISIBLE);
        resPanelOpen = true;
        resLayout.clearAnimation();
        resLayout.setVisibility(View.VISIBLE);
        bottomArrow.clearAnimation();
        bottomPanelVisible = true;
        titleLayout.clearAnimation();
        bottomLayout.clearAnimation();
        titleLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
        layoutParams.bottomMargin = 0;
        editLayout.requestLayout();
    }

    private void toggleColorPanel() {
        // While any AnimHelper animation runs the tap is dropped, which keeps colorPanelOpen in
        // step with what is shown.
        if (AnimHelper.isAnimating()) {
            return;
        }

        // On close, the listener handles the end of the animation; on open, the panel is made
        // visible before its animation starts.
        if (colorPanelOpen) {
            ColorPanelCloseListener listener = new ColorPanelCloseListener(this);
            AnimHelper.playWithListener(drawColorLayout, 11, listener);
            colorIcon.setBackgroundResource(R.drawable.tab_select_none);
            colorPanelOpen = false;
        } else {
            drawColorLayout.setVisibility(View.VISIBLE);
            AnimHelper.play(drawColorLayout, 12);
            colorIcon.setBackgroundResource(R.drawable.tab_select);
            colorPanelOpen = true;
        }
    }

    private void setErrorVisible(boolean visible) {
        if (visible) {
            // Showing the error also resets each layer's load state.
            errorLayout.setVisibility(View.VISIBLE);
            for (Layer layer : layers) {
                layer.resetLoadState();
            }
        } else {
            errorLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleResPanel(boolean forceClose) {
        // forceClose skips the animation guard so randomize can always close the panel.
        if (AnimHelper.isAnimating() && !forceClose) {
            return;
        }

        if (resPanelOpen) {
            // Closing moves the edit layout down by the resource panel's height; opening brings it
            // back to offset 0.
            AnimHelper.play(bottomArrow, 15);
            AnimHelper.collapse(editLayout, resLayout.getHeight(), resLayout.getHeight());
        } else {
            AnimHelper.play(bottomArrow, 16);
            AnimHelper.expand(editLayout, resLayout.getHeight(), 0);
        }

        resPanelOpen = !resPanelOpen;
    }

    private void toggleBottomPanel() {
        if (AnimHelper.isAnimating()) {
            return;
        }

        // Hiding collapses the edit layout by its full height when the resource panel is open, or
        // by the bottom bar's height when not.
        if (bottomPanelVisible) {
            final TitleHideListener titleHideListener = new TitleHideListener(this);
            if (resPanelOpen) {
                AnimHelper.collapse(editLayout, editLayout.getHeight(), editLayout.getHeight());
            } else {
                AnimHelper.collapse(editLayout, bottomLayout.getHeight(), editLayout.getHeight());
            }
            // With the color panel open, its hide animation runs first and its listener gets the
            // title listener to pass on; otherwise the title hides directly.
            if (colorPanelOpen) {
                ColorPanelHideListener colorHideListener = new ColorPanelHideListener(this, titleHideListener);
                AnimHelper.playWithListener(drawColorLayout, 11, colorHideListener);
            } else {
                AnimHelper.playWithListener(titleLayout, 11, titleHideListener);
            }
        } else {
            // Showing expands back from whichever collapse hid it; the flag flips at the end while
            // the animations may still be running.
            if (resPanelOpen) {
                AnimHelper.expand(editLayout, editLayout.getHeight(), 0);
            } else {
                AnimHelper.expand(editLayout, bottomLayout.getHeight(), resLayout.getHeight());
            }
            // The title is made visible before it animates in; the title listener is attached only
            // when the color panel was open.
            if (colorPanelOpen) {
                TitleShowListener titleShowListener = new TitleShowListener(this);
                titleLayout.setVisibility(View.VISIBLE);
                AnimHelper.playWithListener(titleLayout, 12, titleShowListener);
            } else {
                titleLayout.setVisibility(View.VISIBLE);
                AnimHelper.playWithListener(titleLayout, 12, null);
            }
        }
        bottomPanelVisible = !bottomPanelVisible;
    }

    private void bindViews() {
        titleLayout = findViewById(R.id.title_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        resPager = (ViewPager) findViewById(R.id.res_pager);
        bottomArrow = (ImageView) findViewById(R.id.bottom_arrow);
        tabScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        canvasLayout = (RelativeLayout) findViewById(R.id.canvas_layout);
        resLayout = findViewById(R.id.res_layout);
        editLayout = findViewById(R.id.edit_layout);
        tipText = (TextView) findViewById(R.id.tv_tip);
        errorLayout = findViewById(R.id.layout_error);
        errorIcon = (ImageView) findViewById(R.id.iv_error);
        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        drawColorLayout = findViewById(R.id.draw_color_layout);
        hueSeekBar = (SeekBar) findViewById(R.id.seekbar_font);
        loadingView = findViewById(R.id.iv_load);
        helpIcon = (ImageView) findViewById(R.id.iv_help);
        colorIcon = (ImageView) findViewById(R.id.title_iv_color);
        // The help and error images follow the device language.
        isChinese = LocaleUtils.isChinese(LocaleUtils.getLanguage());
        if (isChinese) {
            helpIcon.setImageResource(R.drawable.help_c);
            errorIcon.setImageResource(R.drawable.unconnected_cn);
        } else {
            helpIcon.setImageResource(R.drawable.help_e);
            errorIcon.setImageResource(R.drawable.unconnected);
        }
        // On first launch the help image is shown once and the stored flag is cleared.
        if (showHelpOnStart) {
            toggleHelp();
            MediaUtil.setShowHelp(false);
        }
        // Built on the main thread, so loader and worker messages are handled there.
        uiHandler = new UiHandler();
        resourceLoader = new ImageLoader(activity, uiHandler);
    }

    private void prepareLayers() {
        // Runs on InitThread; the style is loaded only when StyleStore reports it needs loading.
        if (StyleStore.needsLoad()) {
            StyleStore.load(styleName);
        }
        layers = StyleStore.layers;
        layerMap = StyleStore.layerMap;
        int i = 0;
        // Positions follow list order and are used as both pager page and tab index.
        for (Layer layer : layers) {
            layer.setPosition(i++);
            layer.setResourceBase(StyleStore.resourceBase);
            layer.setOffset(0.0F);
            // Default selection is item 1 for the background, because background item 0 is the
            // photo-pick entry, and item 0 for every other layer.
            if (LayerCategory.BACKGROUND.equals(layer.getCategory())) {
                layer.setSelected(1);
            } else {
                layer.setSelected(0);
            }
        }
        pieces = new ArrayList<>();
        // The draft or saved record then overrides these defaults and fills pieces with the stored
        // stickers.
        if (!fromSave) {
            hasData = database.loadDraft(styleName, layerMap, pieces, loadResult);
        } else {
            hasData = database.loadSaved(styleName, layerMap, pieces, saveId, saveType, loadResult);
        }

        // The stored photo is restored only when no photo is set now and the picker was not just
        // cancelled.
        if (TextUtils.isEmpty(photoPath) && !photoSkipped) {
            photoPath = loadResult.photoPath;
        }

        // Each stored sticker gets the current file path of its item; a sticker whose layer or
        // item is not found keeps its stored path.
        if (pieces != null) {
            for (StickerLayer.Piece piece : pieces) {
                Layer layer = layerMap.get(piece.category);
                if (layer != null) {
                    StyleStore.Item item = layer.findItem(piece.source.resId);
                    if (item != null) {
                        piece.path = item.path;
                    }
                }
            }
        }
        // Created once and reused on later starts.
        if (girlProvider == null) {
            girlProvider = new GirlProvider(activity, styleName);
        }
        // Defaults to the first layer's category and is kept across restarts.
        if (currentCategory == null) {
            currentCategory = layers.get(0).getCategory();
        }
    }

    public void startLoading() {
        // Does nothing while the style check is pending; onAuthFinished calls it again.
        if (!skipInit) {
            initialized = true;
            new InitThread().start();
        }
    }

    private void setupViews() {
        // The seek bar goes first because setupCanvas reads its progress to choose the sticker
        // black mode.
        setupHueSeekBar();
        setupCanvas();
        // A null pointer from the adapter setup is printed and skipped, so the canvas stays
        // usable.
        try {
            setupAdapter();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Reached through MSG_SETUP_VIEWS after first load and through MSG_SHUFFLE_END.
        new SetupDoneThread(this).start();
    }

    private void setupHueSeekBar() {
        int i = layerMap.get(LayerCategory.BACKGROUND).getHue();
        hueSeekBar.setProgress(i);
        hueSeekBar.setOnSeekBarChangeListener(new HueSeekBarListener(this));
    }

    private void setupAdapter() {
        // The adapter is created once; later setups refresh the existing one.
        if (resAdapter == null) {
            resAdapter = new ResPagerAdapter(fragmentManager, layers, this);
            resPager.setAdapter(resAdapter);
        } else {
            resAdapter.notifyDataSetChanged();
            resAdapter.refresh();
        }
        // Tabs are rebuilt before selecting, because selectLayer highlights through tabIcons.
        setupTabs();
        selectLayer(layerMap.get(currentCategory));
    }

    private void selectLayer(Layer layer) {
        // The pager page and the tab index both use the layer's position.
        resPager.setCurrentItem(layer.getPosition());
        highlightTab(layer.getPosition());
    }

    @SuppressLint("InflateParams")
    private void setupTabs() {
        // Cleared first because this runs on every setup and would otherwise add duplicate tabs.
        tabLayout.removeAllViews();
        // For example a 1100 px strip gives (int)(1100 / 5.5) = 200 px per tab.
        int width = (int) ((tabScroll.getWidth()) / TAB_WIDTH_DIVISOR);
        // Filled in layer order, so index i in tabIcons is the tab of layers.get(i).
        tabIcons = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        for (Layer layer : layers) {
            View item = layoutInflater.inflate(R.layout.item_sub, null);
            ImageView iv = (ImageView) item.findViewById(R.id.res_item_iv);
            View layout = item.findViewById(R.id.res_item_layout);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lParams.width = width;
            layout.setLayoutParams(lParams);
            iv.setImageResource(layer.getIconRes());
            item.setOnClickListener(new TabClickListener(this, layer));
            tabLayout.addView(item);
            tabIcons.add(iv);
        }
        resPager.setOnPageChangeListener(new PageChangeListener(this));
    }

    private void scrollToTab(int offset) {
        View view = tabLayout.getChildAt(offset);
        // Drops a scroll that has not run yet, so only the latest requested scroll happens.
        if (scrollRunnable != null) {
            tabScroll.removeCallbacks(scrollRunnable);
        }
        scrollRunnable = new TabScrollRunnable(this, view);
        tabScroll.post(scrollRunnable);
    }

    private void highlightTab(int offset) {
        int i = 0;
        for (ImageView tabIcon : tabIcons) {
            if (i++ == offset) {
                tabIcon.setBackgroundResource(R.drawable.tab_select);
            } else {
                tabIcon.setBackgroundResource(R.drawable.tab_select_none);
            }
        }
        // Also makes this layer the target of later swipes on the canvas; offset must be a valid
        // index into layers.
        currentCategory = layers.get(offset).getCategory();
    }

    private void setupCanvas() {
        // Views are added bottom to top: background, canvas, stickers, then foreground over them
        // all.
        canvasLayout.removeAllViews();
        canvasLayout.addView(backgroundView);
        canvasLayout.addView(canvasView);
        Log.d("demo2", "pop pList:" + pieces.size());
        // The sticker layer gets the full screen size, not the canvas size.
        stickerLayer = new StickerLayer(activity, screenWidth, screenHeight, refreshRunnable, pieces, this);
        // Hue 359 means black mode for stickers, the same rule onHueChanged applies.
        stickerLayer.setBlackMode(hueSeekBar.getProgress() == 359);
        canvasLayout.addView(stickerLayer);
        canvasLayout.addView(foregroundView);
        canvasView.setOnTouchListener(new CanvasTouchListener());
    }

    private boolean isRandomCategory(LayerCategory category) {
        // Only these three categories get a random item; other layers keep what applyToLayers set.
        return category.equals(LayerCategory.HAIR)
                || category.equals(LayerCategory.HAND)
                || category.equals(LayerCategory.BACKGROUND);
    }

    private void randomizeLayers() {
        // With no girl from the provider the shuffle ends at once and randomizing is cleared.
        Girl girl = girlProvider.randomGirl();
        if (girl != null) {
            GirlMapper.applyToLayers(girl, layerMap, null, activity);
            ShuffleLoadCallback callback = new ShuffleLoadCallback(this);
            List<String> resIds = new ArrayList<>();
            for (Layer layer : layers) {
                if (isRandomCategory(layer.getCategory())) {
                    // The index is (int)(random * (size - 1)), so with 10 items it lies in 0..8.
                    int index = (int) (Math.random() * (layer.getItems().size() - 1));
                    // Background item 0 is the photo entry, so a 0 there becomes 1.
                    if (LayerCategory.BACKGROUND.equals(layer.getCategory())) {
                        if (index == 0) {
                            index = 1;
                        }
                    }
                    layer.setSelected(index);
                }

                // Every layer's selected item path is queued, not only the randomized ones, so the
                // whole picture reloads.
                StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
                resIds.add(item.path);
            }
            // The image loader loads every queued path and gets the shuffle callback and the
            // redraw hook.
            resourceLoader.loadAll(resIds, this, callback, refreshRunnable);
        } else {
            randomizing = false;
        }
    }

    private void resetCanvas() {
        // Hue 0 is applied without the filter effect, then all three views redraw.
        onHueChanged(0, false);
        foregroundView.invalidate();
        backgroundView.invalidate();
        canvasView.refresh();
        // Hides any loading view and clears randomizing, which lets the next shuffle run.
        showLoading(false, null);
        if (resAdapter != null) {
            resAdapter.refresh();
        }
        randomizing = false;
    }

    final void startSaveTask() {
        new SaveTaskThread(this).start();
    }

    private void playSound(final int soundId) {
        // With sound off nothing plays; otherwise the sound plays on its own thread.
        if (!soundEnabled) {
            return;
        }

        new SoundThread(this, soundId).start();
    }

    final void showLoading(boolean visible, String tip) {
        if (visible) {
            // A loading view is added only when none is present, so repeated calls do not stack
            // spinners.
            if (loadingLayout.getChildCount() == 0) {
                loadingBg.setVisibility(View.VISIBLE);
                LoadingView loadingView = new LoadingView(activity, loadingLayout.getWidth(),
                        loadingLayout.getHeight());
                loadingLayout.addView(loadingView);
                // A null or blank tip leaves the previous tip text in place.
                if (tip != null && !tip.trim().equals("")) {
                    tipText.setText(tip);
                }
                loadingView.start();
            }
        } else {
            // Hiding removes the loading view, so the next show builds a fresh one.
            loadingLayout.removeAllViews();
            loadingBg.setVisibility(View.INVISIBLE);
        }
    }

    private Bitmap renderBitmap() {
        // Composites every layer, the stickers and the photo at the canvas size measured in
        // InitThread.
        return ImageUtils.renderBitmap(layerMap, stickerLayer.getPieces(), canvasWidth, canvasHeight, photoPath);
    }

    @SuppressLint("SimpleDateFormat")
    private void shareImage() {
        // saving blocks a second save until handler message 777, 888 or 999 clears it, or the
        // render gives no bitmap.
        if (saving) {
            return;
        } else if (stickerLayer != null) {
            stickerLayer.clearSelection();
        }
        playSound(soundSave);
        saving = true;
        showLoading(true, getString(R.string.draw_loading_tx));
        Bitmap bitmap = renderBitmap();
        if (bitmap != null) {
            // The file name carries the local time to the second; the result comes back through
            // uiHandler.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dir = StorageUtil.getSaveDir();
            // On success the helper reports through uiHandler with message 999 carrying the file
            // path.
            ImageUtils.saveBitmap(activity, bitmap, dir, "WelviLix_" + df.format(new Date()) + ".jpg", uiHandler);
        } else {
            saving = false;
            showLoading(false, null);
        }
    }

    private void saveThumbnail(String filePath) {
        Log.i("test", "thumb:" + filePath);
        // Stores the work under the current style with the JPEG path as its image, and keeps the
        // new record id in saveId.
        saveId = database.saveWork(StyleStore.currentStyle, layerMap, stickerLayer.getPieces(), filePath, photoPath);
        // Runs on its own thread; the SaveRequest record id and image path reach MSG_SAVE_RECORD,
        // which updates the stored image.
        saveRecord(saveId, filePath);
    }

    private void saveRecord(long recordId, String imagePath) {
        new RecordThread(this, recordId, imagePath).start();
    }

    protected byte[] readFileBytes(String filePath) {
        File thumbFile = new File(filePath);
        // Returns null when the file is missing, when one read call returns fewer bytes than the
        // file length, or on any error; a 1000-byte file must come back as 1000 bytes in one read.
        if (thumbFile.exists()) {
            long len = thumbFile.length();
            byte[] buffer = new byte[(int) len];
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(thumbFile));
                int ret = bis.read(buffer);
                if (ret == len) {
                    return buffer;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    private boolean isChecksumChanged(String filePath) {
        String oldMd5 = MediaUtil.getLastMd5();
        String md5Str = MD5Tools.toMD5Byte(filePath);
        if (!oldMd5.equals(md5Str)) {
            return true;
        } else {
            return false;
        }
    }

    final boolean isPhotoChanged() {
        // True when the photo path stored as the last one differs from the current photoPath.
        String oldPhoto = MediaUtil.getLastPhotoPath();
        if (!oldPhoto.equals(photoPath)) {
            return true;
        } else {
            return false;
        }
    }

    private void openShare(String filePath) {
        Intent intent;
        // Chinese locales open the Chinese share screen; both screens get the same extras.
        if (LocaleUtils.isChinese(LocaleUtils.getLanguage())) {
            intent = new Intent(this, CnShareActivity.class);
            intent.putExtra("imgPath", filePath);
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
        } else {
            intent = new Intent(this, ShareActivity.class);
            intent.putExtra("imgPath", filePath);
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
        }
        startActivity(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private void prepareUnlockImage(String resId) {
        // Renders the current picture to a temporary JPEG; the unlock screen opens when message
        // 888 returns its path.
        Bitmap bitmap = renderBitmap();
        if (bitmap != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dir = StorageUtil.getSaveDir();
            ImageUtils.saveTempBitmap(activity, bitmap, dir, "WelviLix_" + df.format(new Date()) + "_tmp.jpg", uiHandler, 1);
            // The id is kept only when a bitmap was rendered.
            pendingResId = resId;
        }
    }

    private void openUnlock(String filePath) {
        Intent intent = null;
        if (LocaleUtils.isChinese(LocaleUtils.getLanguage())) {
            intent = new Intent(this, CnUnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", pendingResId);
            intent.putExtra("imgPath", filePath);
        } else {
            intent = new Intent(this, UnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", pendingResId);
            intent.putExtra("imgPath", filePath);
        }
        startActivity(intent);
        // Cleared so a later unlock image does not reuse this id.
        pendingResId = null;
    }

    @Override
    public void onAuthFinished() {
        // Starts the load that onStart held back during the style check.
        skipInit = false;
        startLoading();
    }

    @Override
    public void onBackgroundChanged() {
        Layer layer = layerMap.get(LayerCategory.BACKGROUND);
        // Background item 0 is the user photo, which is decoded and shown first.
        if (layer.getSelected() == 0) {
            showPhoto(photoPath, true);
        }
        StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
        // The item path is then set with the flag true; onBackgroundSettled does the same with the
        // flag false.
        backgroundView.setImage(item.path, true);
    }

    public void onBackgroundSettled() {
        Layer layer = layerMap.get(LayerCategory.BACKGROUND);
        if (layer.getSelected() == 0) {
            showPhoto(photoPath, true);
        }
        StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
        backgroundView.setImage(item.path, false);
    }

    @Override
    public void onForegroundChanged() {
        // Shows the foreground layer's selected item; onForegroundSettled differs only in passing
        // false.
        Layer layer = layerMap.get(LayerCategory.FG);
        StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
        foregroundView.setImage(item.path, true);
    }

    public void onForegroundSettled() {
        Layer layer = layerMap.get(LayerCategory.FG);
        StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
        foregroundView.setImage(item.path, false);

    }

    @Override
    public void onHueChanged(int hueValue, boolean showFilter) {
        // Both layer views take the same hue.
        backgroundView.setHue(hueValue, showFilter);
        foregroundView.setHue(hueValue, showFilter);
        // The sticker layer is null until setupCanvas builds it, which can happen after the first
        // hue callback.
        if (stickerLayer != null) {
            stickerLayer.setBlackMode(hueValue == 359);
        }

    }

    @Override
    public boolean onItemSelected(Layer layer, int selectedPosition) {
        // Returning false refuses the pick: while the canvas switches, for a second tap on the
        // same sticker, and for a locked item.
        if (canvasView.isBusy()) {
            return false;
        }

        // Tapping the already selected sticker would add the same sticker again, so it is refused.
        if (LayerCategory.isSticker(layer.getCategory()) && layer.getSelected() == selectedPosition) {
            return false;
        }

        StyleStore.Item item = (StyleStore.Item) layer.getItems().get(selectedPosition);

        // A locked item is neither selected nor shown; an unlock image is rendered instead, unless
        // skipUnlock is set or the store marks the item unlocked.
        if (item.isLocked() && !skipUnlock && !unlockChecker.isUnlocked(item.id)) {
            prepareUnlockImage(item.id);
            return false;
        }
        layer.setSelected(selectedPosition);
        playSound(soundItem);
        // Each sticker pick adds a new sticker to the sticker layer; non-sticker picks replace the
        // layer's image.
        if (LayerCategory.isSticker(layer.getCategory())) {
            stickerLayer.addSticker(item.id, layer.getCategory());
        } else {
            // Background item 0 opens the photo picker instead of loading a resource.
            if (layer.getCategory().equals(LayerCategory.BACKGROUND) && selectedPosition == 0) {
                pickPhoto();
            } else {
                canvasView.setResource(layer.getCategory(), item.path, item.position);
                if (layer.getCategory().equals(LayerCategory.BACKGROUND)) {

                }
            }
        }
        return true;
    }

    @Override
    public void onShowLoading(boolean showLoading, String msg) {
        showLoading(showLoading, msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the help image and is consumed; held-key repeats are not
        // checked here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (helpVisible) {
                toggleHelp();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCategoryCleared(LayerCategory resType) {
        Layer layer = layerMap.get(resType);
        if (layer != null) {
            // Clears the layer's selected id and moves its grid selection back to item 0.
            layer.setSelectedId((String) null);
            // The adapter must exist, since this uses it without a null check.
            resAdapter.setSelection(layer.getPosition(), 0);
        }
    }

    @Override
    public void onStickersCleared() {
        for (Layer layer : layers) {
            // Every sticker category goes back to item 0 in both the layer and its grid.
            if (LayerCategory.isSticker(layer.getCategory())) {
                layer.setSelected(0);
                resAdapter.setSelection(layer.getPosition(), 0);
            }
        }
    }

    @Override
    public void onLoadError(boolean showError) {
        setErrorVisible(showError);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(imageMimeType);
        startActivityForResult(intent, pickRequest);
        // Cleared so a picked photo can be restored on the next load.
        photoSkipped = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        // Any result other than RESULT_OK clears the photo and marks it skipped, whatever the
        // request code.
        if (resultCode != RESULT_OK) {
            photoPath = new String();
            photoSkipped = true;
            return;
        }
        if (requestCode == pickRequest) {
            // The media store DATA column of the first row gives the file path of the picked
            // image.
            Uri uri = imageIntent.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            // photoPath holds the path of the copy, not of the picked file.
            photoPath = ImageUtils.copyPhoto(path);
        }
    }

    private void showPhoto(String path, boolean ignoreAnim) {
        // Decodes the file at full size and hands the bitmap to the background view.
        Bitmap photoBitmap = BitmapFactory.decodeFile(path);
        backgroundView.setBitmap(photoBitmap, ignoreAnim);
    }

    /**
     * Handler created on the main thread in bindViews; worker threads, the image loader and the
     * save helpers send it messages so view changes happen on the main thread.
     */
    @SuppressLint("HandlerLeak")
    public class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 777, 888 and 999 come from the image
            // save helpers. 999 carries the saved file path, and 888 carries the temporary image
            // used for unlocking.
            switch (msg.what) {
                case MSG_NOT_BUSY: {
                    busy = false;
                }
                break;
                case MSG_SHUFFLE_TICK: {
                    // Queued ticks are dropped after each shuffle, so a backlog starts only one
                    // shuffle.
                    randomize();
                    uiHandler.removeMessages(MSG_SHUFFLE_TICK);
                }
                break;
                case MSG_SETUP_VIEWS: {
                    setupViews();
                }
                break;
                case MSG_SHUFFLE_END: {
                    // Pending ticks are dropped before the views are rebuilt.
                    uiHandler.removeMessages(MSG_SHUFFLE_TICK);
                    setupViews();
                }
                break;
                case MSG_SHOW_LOADING: {
                    showLoading(true, null);
                }
                break;
                case MSG_SAVE_RECORD: {
                    SaveRequest request = (SaveRequest) msg.obj;
                    database.updateThumb(request.recordId, request.imagePath);
                }
                break;
                case MSG_SHUFFLE_LOADED: {
                    // Duplicate load-done messages are dropped; stickers reload only when a
                    // shuffle caused the load.
                    uiHandler.removeMessages(MSG_SHUFFLE_LOADED);
                    if (stickerLayer != null && randomizing) {
                        stickerLayer.reload();
                    }
                    resetCanvas();
                }
                break;
                case MSG_HIDE_LOAD_ICON: {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                break;
                case MSG_LOAD_ICON_TIMEOUT: {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                break;
                case 777: {
                    // 777 ends a save without a file: the save flag and loading view are cleared.
                    saving = false;
                    showLoading(false, null);
                }
                break;
                case 999: {
                    String filePath = (String) msg.obj;
                    // The work is recorded before the share screen opens, so the share screen gets
                    // a file that is already in the database.
                    saveThumbnail(filePath);
                    openShare(filePath);
                    saving = false;
                    showLoading(false, null);
                }
                break;
                case 888: {
                    String imagePath = (String) msg.obj;
                    saving = false;
                    showLoading(false, null);
                    openUnlock(imagePath);
                }
                break;
                default:
                    break;
            }
            // The base call runs for every message after the switch.
            super.handleMessage(msg);
        }
    }

    /**
     * Worker thread that loads style data and creates the layer views, then hands off to the main
     * thread through MSG_SETUP_VIEWS.
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            prepareLayers();
            // A width or height under 1 means the container was not measured, and the display size
            // is used instead.
            canvasWidth = canvasLayout.getWidth();
            canvasHeight = canvasLayout.getHeight();
            if (canvasWidth < 1 || canvasHeight < 1) {
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                canvasWidth = outMetrics.widthPixels;
                canvasHeight = outMetrics.heightPixels;
            }

            // The two layer views and the canvas view get the same size, so rendering and touch
            // thresholds share one scale.
            foregroundView = new LayerView(activity, canvasWidth, canvasHeight);
            backgroundView = new LayerView(activity, canvasWidth, canvasHeight);
            canvasView = new CanvasView(activity, canvasWidth, canvasHeight, resourceLoader, layerMap,
                    activity);
            InitLoadCallback callback = new InitLoadCallback(this);
            // One path per layer, in layer order, from each layer's selected item.
            List<String> resIds = new ArrayList<>();
            for (Layer layer : layers) {
                StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
                resIds.add(item.path);
            }
            resourceLoader.loadAll(resIds, activity, callback, refreshRunnable);
            // Sent after loadAll returns; setupViews then runs on the main thread with the views
            // built here.
            uiHandler.sendEmptyMessage(MSG_SETUP_VIEWS);
            super.run();
        }
    }

    class TickThread extends Thread {
        static final int TICK_INTERVAL_MS = 800;
        boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    uiHandler.sendEmptyMessage(MSG_SHUFFLE_TICK);
                    sleep(TICK_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            uiHandler.sendEmptyMessage(MSG_SHUFFLE_END);
            super.run();
        }

        public void stopTicking() {
            running = false;
            uiHandler.removeMessages(MSG_SHUFFLE_TICK);
        }
    }

    /**
     * Touch handler for the canvas: a press on a sticker drags it, a short still press toggles the
     * panels, and a long enough horizontal or vertical move changes the current layer's item or
     * hue.
     */
    class CanvasTouchListener implements View.OnTouchListener {
        float startX = 0;
        float currentX = 0;
        float startY = 0;
        float currentY = 0;
        long downDate = 0;
        /**
         * Thresholds come from canvasWidth when the listener is made; a 1080 px canvas gives 154
         * px to swipe and 135 px for a tap.
         */
        int swipeDistance = canvasWidth / 7;
        int tapDistance = canvasWidth / 8;
        int fiveSixths = canvasWidth / 6 * 5;
        int oneSixth = canvasWidth / 6;
        boolean moved = false;
        boolean stickerTouched = false;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates, so the deltas are not affected by the view's offset.
            currentX = event.getRawX();
            currentY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    startX = event.getRawX();
                    startY = event.getRawY();
                    // The press point decides the gesture: on a sticker it becomes a drag;
                    // elsewhere the sticker selection is cleared.
                    stickerTouched = stickerLayer.hitTest((int) startX, (int) startY);
                    if (stickerTouched) {
                        stickerLayer.startDrag();
                    } else {
                        stickerLayer.clearSelection();
                    }
                    moved = false;
                    // Press start time, used by isTap.
                    downDate = new Date().getTime();
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (isTap()) {
                        toggleBottomOnTap();
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (stickerTouched) {
                        moveSticker();
                    } else {
                        handleMove();
                    }

                }
                break;
            }
            // Every event is consumed, so the canvas view gets no touch events of its own.
            return true;
        }

        /**
         * A tap is under 500 ms, with no swipe fired and both deltas under tapDistance; on a 1080
         * px canvas that is under 135 px each way.
         */
        private boolean isTap() {
            long currentDate = new Date().getTime();
            long pressTime = currentDate - downDate;
            int deltaX = (int) (currentX - startX);
            int deltaY = (int) (currentY - startY);
            if (!moved && pressTime < 500 && Math.abs(deltaX) < tapDistance
                    && Math.abs(deltaY) < tapDistance) {
                return true;
            } else {
                return false;
            }
        }

        private boolean isLongPress() {
            long currentDate = new Date().getTime();
            long pressTime = currentDate - downDate;
            int deltaX = (int) (currentX - startX);
            int deltaY = (int) (currentY - startY);
            if (!moved && pressTime > 500 && Math.abs(deltaX) < tapDistance
                    && Math.abs(deltaY) < tapDistance && !bottomPanelVisible) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Ignored while the canvas switches or when the press began on a sticker.
         */
        private void toggleBottomOnTap() {
            if (canvasView.isBusy() || stickerTouched) {
                return;
            } else {
                toggleBottomPanel();
            }
        }

        /**
         * Sets moved so one gesture changes the item at most once.
         */
        private void advanceLayer(int dx) {
            playSound(soundItem);
            moved = true;
            Layer layer = layerMap.get(currentCategory);
            // change layer index
            int count = layer.getSelected();
            int updatedCount = 0;
            // A move to the right (dx > 0) goes to the previous item, a move to the left to the
            // next.
            boolean previous = dx > 0;
            boolean backgroundTouched = LayerCategory.BACKGROUND.equals(currentCategory);
            // The background never wraps to item 0, the photo entry; other layers may.
            int min = backgroundTouched ? 1 : 0;
            // Both ways wrap: with 5 background items, previous from 1 goes to 4 and next from 4
            // goes back to 1.
            if (previous) {
                if (count - 1 >= min) {
                    updatedCount = count - 1;
                } else {
                    updatedCount = layer.getItems().size() - 1;
                }
            } else {
                if (count + 1 < layer.getItems().size()) {
                    updatedCount = count + 1;
                } else {
                    updatedCount = min;
                }
            }
            StyleStore.Item item = (StyleStore.Item) layer.getItems().get(updatedCount);
            // A locked item is not selected; an unlock image is rendered as in onItemSelected.
            if (item.isLocked() && !skipUnlock && !unlockChecker.isUnlocked(item.id)) {
                prepareUnlockImage(item.id);
            } else {
                layer.setSelected(updatedCount);
                // The grid selection and the canvas follow the new index; previous tells the
                // canvas which way to animate.
                resAdapter.setSelection(layerMap.get(currentCategory).getPosition(), updatedCount);
                canvasView.switchResource(currentCategory, item.path, item.position, previous);
            }
        }

        /**
         * Sets moved so one gesture shifts the hue at most once.
         */
        private void changeColor(int dy) {
            moved = true;
            Layer layer = layerMap.get(currentCategory);
            StyleStore.Item item = (StyleStore.Item) layer.getItems().get(layer.getSelected());
            // Items not marked colorable ignore vertical swipes, and no sound plays.
            if (!item.colorable) {
                return;
            }
            playSound(soundColor);
            int hue = canvasView.shiftHue(currentCategory, dy);
            layer.setHue(hue);
        }

        /**
         * Does nothing while the canvas switches.
         */
        private void handleMove() {
            if (canvasView.isBusy()) {
                return;
            }

            // Only the first swipe of a gesture counts, and none while an animation runs or when a
            // sticker tab is current.
            if (!moved && !AnimHelper.isAnimating()
                    && !LayerCategory.isSticker(currentCategory)) {
                int deltaX = (int) (currentX - startX);
                int deltaY = (int) (currentY - startY);
                // Horizontal wins when both exceed the threshold: with a 154 px threshold, dx 200
                // and dy 300 change the item, not the hue.
                if (Math.abs(deltaX) > swipeDistance) {
                    advanceLayer(deltaX);
                } else if (Math.abs(deltaY) > swipeDistance) {
                    changeColor(deltaY);
                }
            }
        }

        /**
         * Passes the total offset from the press point, not the change since the last move event.
         */
        private void moveSticker() {
            stickerLayer.dragBy(currentX - startX, currentY - startY);
        }
    }

    /**
     * Record id and image path that UiHandler reads for MSG_SAVE_RECORD to update a saved record's
     * image.
     */
    class SaveRequest {
        long recordId;
        String imagePath;

        public SaveRequest(long recordId, String imagePath) {
            this.recordId = recordId;
            this.imagePath = imagePath;
        }
    }
}
