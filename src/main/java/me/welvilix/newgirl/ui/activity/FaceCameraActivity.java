/*
 * Captures a camera photo or takes one picked from the gallery, crops it to the screen's aspect,
 * and blends the face into a template to make a cartoon face that the user can nudge up or down
 * and then save. onCreate sets up the preview, the template overlays (initfacestd, initmask) and
 * the hair overlay (initHair). The shutter leads through the Preview callback getBitmap to
 * SavePicTask(1), and a gallery pick goes through FaceActivity (request 10) to SavePicTask(2). On
 * success MoveFaceListener is attached, and ib_done runs GenFaceTask, then goBack, ResThread and
 * ResHandler, which opens DrawCanvasActivity. Background tasks and the UI thread share the bitmap
 * and path fields.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.face.ImageProcess;
import me.welvilix.mygirl.face.ImageReplace;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.camera.Preview;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.ToastUtil;
import me.welvilix.rescache.MyImageLoader;

/**
 * Face Camera
 */
@SuppressWarnings("deprecation")
public class FaceCameraActivity extends Activity implements Preview.PreViewCallBack {
    /**
     * Request code for the gallery picker started in clickedPick; the FaceActivity request uses
     * the literal 10 instead.
     */
    private static final int CHOOSE_PICTURE = 1;    // 选择图片
    /**
     * Sent by ResThread once DrawResourceMgr.initResource returns; ResHandler then builds the
     * style resources, opens DrawCanvasActivity and finishes.
     */
    private static final int R_HD_RELOAD_DONE = 3;  // 重载资源
    /**
     * Sent by the worker thread in clickedSwitchCamera after preView.switchCamera returns, so
     * ResHandler can hide the loading view on the main thread.
     */
    private static final int CAMERA_PREPARE = 9;

    /**
     * Same object as this; it is assigned in onCreate before any thread or task that reads it is
     * started.
     */
    private Activity mContext;

    private byte[] yuvData;
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    private Sensor mSensorMagnetic = null;
    private OrientationEventListener orientationEventListener = null;
    /**
     * Last snapped device orientation in degrees, kept by onOrientationChanged as 0, 90, 180 or
     * 270.
     */
    private int current_orientation = 0;
    boolean isShow = false;

    private Preview preView;

    private ImageButton ib_turn, ib_flash;

    // shutter button
    private ImageView btn_save;
    // default face
    private ImageView mIvFaceStd;
    // face mask
    private ImageView mIvFaceMask;
    // face align
    private ImageView mIvFacAlign;
    // face target hair 600 * 740
    private ImageView mIvHair;
    // face wait in progress
    private ImageView mIvWait;
    /**
     * layout_take holds the shutter bar and layout_done the done/cancel bar; reCamera and
     * SavePicTask.onPostExecute swap their visibility between capture and result states.
     */
    private View loading, tvTips, layout_take, layout_done, bgcamera_top;
    private TextView tvTip;

    private RelativeLayout cLayout;
    private RelativeLayout loadingLayout, loadingBg;

    /**
     * Screen size in pixels, refreshed on every initHair call.
     */
    int height;
    int width;

    /**
     * facetemp is the template decoded from facePath. facebitmap is the cartoon face built by
     * SavePicTask. offBm is a vertically shifted copy of facebitmap made by getOffsetBitmap, and
     * GenFaceTask saves it in place of facebitmap when it exists.
     */
    private Bitmap facebitmap, facetemp, offBm;
    /**
     * Source photo path: the file the preview saved, or the path returned by FaceActivity.
     * SavePicTask clears it after a successful run.
     */
    String photoPath = "";// 原始图片
    /**
     * JPEG of the cropped face written by SavePicTask to face_emoji_thumb/tmpdata.jpg; faceCheck
     * uploads or deletes it and sets this back to null.
     */
    private String cutTmpPath; // 截取后图片
    private Handler handler;
    /**
     * Both come from the launching intent; facePath is read as an asset path, and hairPath is
     * tried as an asset first and then as a file name on the image server.
     */
    private String facePath, hairPath;
    private AssetManager assMgr;

    /**
     * resource style
     */
    private String resStyle;

    /**
     * Exposes the template path given in the launching intent.
     */
    public String getFacePath() {
        return facePath;
    }

    /**
     * Exposes the style key given in the launching intent.
     */
    public String getResStyle() {
        return resStyle;
    }

    /**
     * The order matters: handler, loading and preView must all exist before clickedSwitchCamera
     * starts its thread, because that thread calls preView and posts to handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_face_camera);

        assMgr = this.getAssets();
        facePath = getIntent().getStringExtra("facePath");
        hairPath = getIntent().getStringExtra("hairPath");
        resStyle = getIntent().getStringExtra("resStyle");
        // Created on the main thread, so messages from the worker threads are handled on the UI
        // thread.
        handler = new ResHandler();
        mContext = this;
        setWindowFlagsForCamera();

        ib_turn = (ImageButton) findViewById(R.id.ib_turn);
        btn_save = (ImageView) findViewById(R.id.btn_save);

        mIvFaceStd = (ImageView) findViewById(R.id.facestd);
        mIvFaceMask = (ImageView) findViewById(R.id.facemask);
        mIvFacAlign = (ImageView) findViewById(R.id.facealign);
        mIvHair = (ImageView) findViewById(R.id.face_hair);
        mIvWait = (ImageView) findViewById(R.id.face_wait);

        cLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        loading = findViewById(R.id.loading);
        tvTips = findViewById(R.id.tv_tips);
        layout_take = findViewById(R.id.bgcamera_bottom);
        layout_done = findViewById(R.id.bgcamera_bottom2);
        bgcamera_top = findViewById(R.id.bgcamera_top);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        // 初始化加速度传感器
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Devices without one of these sensors leave the matching field null.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        // The preview gets this activity as its PreViewCallBack, so it calls getBitmap after a
        // picture and doReady when the camera is ready.
        preView = new Preview(mContext, this, savedInstanceState);
        // preview
        cLayout.addView(preView, 0);
        // The callback catches both Exception and Error so a failure in orientation handling
        // cannot end the activity from the sensor thread.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    FaceCameraActivity.this.onOrientationChanged(orientation);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

        };
        // Runs preView.switchCamera on a worker thread at startup; the loading view stays up until
        // CAMERA_PREPARE arrives.
        clickedSwitchCamera();
        initfacestd("");
        initHair(true);
        ImageButton switch_camera = (ImageButton) findViewById(R.id.ib_turn);
        // The switch-camera button appears only when the device reports more than one camera.
        switch_camera.setVisibility((Camera.getNumberOfCameras() > 1) ? View.VISIBLE
                : View.GONE);
        ib_flash = (ImageButton) findViewById(R.id.ib_flash);
        changeBtn();
        // Full display size in pixels; SavePicTask crops photos to this aspect, and it is passed
        // to FaceActivity as sw/sh.
        mIvFaceStdWidth = getWindowManager().getDefaultDisplay().getWidth();
        mIvFaceStdHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Compares the preview's flash value with "flash_on", ignoring case; any other value, null
     * included, shows the closed icon.
     */
    private void setFlashImage() {
        // set the flash icon
        String flashValue = preView.getCurrentFlashValue();
        if ("flash_on".equalsIgnoreCase(flashValue)) {
            ib_flash.setImageResource(R.drawable.flashlight);
        } else {
            ib_flash.setImageResource(R.drawable.flashlight_close);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyAgent.onResume(this);
        mSensorManager.registerListener(accelerometerListener,
                mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(magneticListener, mSensorMagnetic,
                SensorManager.SENSOR_DELAY_NORMAL);
        orientationEventListener.enable();
        setImmersiveMode(true);
        preView.onResume();
        // Set on the first resume and never reset in this class.
        if (!this.isShow)
            this.isShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyAgent.onPause(this);
        mSensorManager.unregisterListener(accelerometerListener);
        mSensorManager.unregisterListener(magneticListener);
        orientationEventListener.disable();
        preView.onPause();
    }

    /**
     * Forwards accelerometer readings to the preview, which keeps its own orientation state.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            preView.onAccelerometerSensorChanged(event);
        }
    };

    /**
     * Forwards magnetic field readings to the preview alongside the accelerometer data.
     */
    private SensorEventListener magneticListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            preView.onMagneticSensorChanged(event);
        }
    };

    /**
     * Keeps only large turns and snaps them to a multiple of 90. Example: current 0 and reading
     * 290 gives diff 290, folded to 70, which is over 60; (290+45)/90*90 = 270, so 270 is stored.
     * A reading of 340 folds to diff 20 and is ignored.
     */
    private void onOrientationChanged(int orientation) {
        // We keep the last known orientation. So if the user first orient
        // the camera then point the camera to floor or sky, we still have
        // the correct orientation.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;
        // Folding the difference past 180 measures the short way round the circle, so 350 and 0
        // count as 10 degrees apart.
        int diff = Math.abs(orientation - current_orientation);
        if (diff > 180)
            diff = 360 - diff;
        // We only keep the orientation if it is significantly different from
        // the current orientation.
        if (diff > 60) {
            // Integer division rounds to the nearest quarter turn, and % 360 maps a result of 360
            // (for example from 350) back to 0.
            orientation = (orientation + 45) / 90 * 90;
            orientation = orientation % 360;
            if (orientation == current_orientation)
                return;
            current_orientation = orientation;
        }
    }

    /**
     * LOW_PROFILE only dims the system bars; turning it off restores normal bars.
     */
    private void setImmersiveMode(boolean on) {
        if (on) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Both preferences default to true, so without stored settings the activity shows over the
     * lock screen at full brightness.
     */
    private void setWindowFlagsForCamera() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean show_when_locked = sharedPreferences.getBoolean(
                "preference_show_when_locked", true);
        if (show_when_locked) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            if (sharedPreferences.getBoolean("preference_max_brightness", true)) {
                // 1.0 is the window's maximum brightness; BRIGHTNESS_OVERRIDE_NONE returns control
                // to the system setting.
                layout.screenBrightness = 1.0f;
            } else {
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }
            getWindow().setAttributes(layout);
        }
        setImmersiveMode(true);
    }

    /**
     * 设置图像背景
     */
    private void initfacestd(String fn) {
        // 加载背景数据
        try {
            // Loads the template into facetemp, shows it as the waiting image, cuts it with the
            // edge mask into mIvFaceStd, and arranges for initmask to run once the align view has
            // a size. Any Throwable, out-of-memory included, leaves facetemp null and the method
            // does nothing more; SavePicTask tries the load again.
            facetemp = BitmapUtil.getSrcBmByAss(assMgr, facePath);
        } catch (Throwable e) {
            e.printStackTrace();
            facetemp = null;
        }
        if (facetemp != null) {
            mIvWait.setImageBitmap(facetemp); // 设置x等待图片
            int w = facetemp.getWidth();
            int h = facetemp.getHeight();

            // 背景异常
            Bitmap edge;
            // If the edge resource cannot be decoded, the method returns before mIvFaceStd or the
            // alignment guide are set.
            try {
                edge = BitmapFactory.decodeResource(getResources(),
                        R.drawable.facemaskedge);
            } catch (Throwable e1) {
                e1.printStackTrace();
                return;
            }
            // 宽度异常
            Bitmap faceedge;
            // The edge is stretched to the template size when its width differs, so both pixel
            // arrays below hold w*h entries with the same stride.
            if (edge.getWidth() != w) {
                faceedge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(faceedge);
                canvas.drawBitmap(edge, null, new Rect(0, 0, w, h), null);
            } else {
                faceedge = edge;
            }

            // Both arrays are row-major with stride w. pixface is read back after cutbmp, so the
            // cut result is taken from that array.
            int[] pixface = new int[w * h];
            facetemp.getPixels(pixface, 0, w, 0, 0, w, h);
            int[] pixmask = new int[w * h];
            faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);
            ImageProcess.cutbmp(pixface, w, h, pixmask, w, h, 0);
            Bitmap bmp = Bitmap.createBitmap(pixface, w, h, Bitmap.Config.ARGB_8888);
            Log.e("demo2", "face:" + w + "*" + h);
            mIvFaceStd.setImageBitmap(bmp);
            // The pre-draw listener runs before every frame and stays registered; aligninit makes
            // initmask run only the first time, and returning true lets drawing go on.
            ViewTreeObserver vto = mIvFacAlign.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int sh = mIvFacAlign.getMeasuredHeight();
                    int sw = mIvFacAlign.getMeasuredWidth();

                    if (!aligninit) {
                        initmask(sw, sh);
                        aligninit = true;
                    }
                    return true;
                }
            });

        }
    }

    /**
     * Builds the alignment overlay at view size sw×sh: facemask2 goes into a centred box whose
     * height is 1.15 times its width, and white bars fill the rest. Example: sw 1080, sh 1920
     * gives scalesur 0.628, so toh 1242 and disth 339; the mask fills rows 339 to 1580 with white
     * above and below. When scalesur is exactly 0.1, neither branch draws and the overlay stays
     * transparent.
     */
    private void initmask(int sw, int sh) {
        try {
            Log.e("tooken-swh", sw + ":" + sh);
            int w = facetemp.getWidth();
            int h = facetemp.getHeight();

            Bitmap mask = BitmapFactory.decodeResource(getResources(),
                    R.drawable.facemask2);
            // The view's height/width ratio minus 1.15, the face box ratio also used in
            // SavePicTask, so the guide matches the area later cut from the photo.
            float scalesur = ((float) sh) / sw - 1.15f;
            Bitmap tmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmp);
            Paint pt = new Paint();
            pt.setColor(Color.WHITE);
            pt.setStyle(Paint.Style.FILL);
            int disth;
            if (scalesur > 0.1f) { // h过大
                int toh = (int) (sw * 1.15f);
                disth = (sh - toh) / 2;
                Log.e("tooken-disth", sw + "--" + sh + "--" + toh + "--"
                        + disth);
                canvas.drawBitmap(mask, null, new Rect(0, disth, sw,
                        sh - disth - 1), null);
                canvas.drawRect(0, 0, sw, disth, pt);
                canvas.drawRect(0, sh - disth - 1, sw, sh, pt);
            } else if (scalesur < 0.1f) { // 面部w过 窄
                // The view is not tall enough for the box, so the box takes the full height with
                // width sh / 1.15, and the side bars fill the remaining width.
                int tow = (int) (sh / 1.15f);
                int distw = (sw - tow) / 2;
                Log.e("tooken-distw", scalesur + "--" + distw);
                canvas.drawBitmap(mask, null, new Rect(distw, 0, sw - distw + 1,
                        sh), null);

                canvas.drawRect(0, 0, distw, sh, pt);
                canvas.drawRect(sw - distw, 0, sw, sh, pt);
            }
            mIvFacAlign.setImageBitmap(tmp);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isClicking = false;
    }

    /**
     * Copies a view's drawing cache into a new bitmap. Caching is forced on with a transparent
     * cache background and alpha 1 for the capture, and those settings are restored afterwards.
     * Returns null for a null view or when no cache can be built.
     */
    private Bitmap getViewBitmap(View v) {
        Bitmap bitmap = null;
        if (null != v) {
            v.clearFocus();
            v.setPressed(false);

            boolean willNotCache = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);
            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(0);
            float alpha = v.getAlpha();
            v.setAlpha(1.0f);
            // A cache built with a non-zero background colour is dropped so the rebuild uses
            // colour 0.
            if (color != 0) {
                v.destroyDrawingCache();
            }
            v.buildDrawingCache();
            Bitmap cacheBitmap = v.getDrawingCache();
            if (cacheBitmap == null) {
                return null;
            }
            // The cache is copied because destroyDrawingCache on the next line frees the original.
            bitmap = Bitmap.createBitmap(cacheBitmap);
            v.destroyDrawingCache();
            // Restore the view
            v.setAlpha(alpha);
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);

        }
        return bitmap;
    }

    /**
     * One-shot guard for initmask; it is never reset, so later initfacestd calls do not rebuild
     * the guide.
     */
    private boolean aligninit;

    /**
     * Called from GenFaceTask's background thread. On Wi-Fi it uploads the cropped photo (before)
     * and the thumbnail (after) on another thread and then deletes the cropped file; otherwise it
     * deletes the file at once. If cutTmpPath is already null, new File throws
     * NullPointerException, which the empty catch absorbs.
     */
    private void faceCheck(final String before, final String after) {

        if (NetworkUtil.checkWifi(mContext)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        NetworkUtil.uploadFcheck(FaceCameraActivity.this.mContext, before, after);
                        // The cropped file is deleted only after uploadFcheck returns, because the
                        // upload reads it.
                        File pFile = new File(cutTmpPath);
                        if (pFile != null)
                            pFile.delete();
                        cutTmpPath = null;
                        super.run();
                    } catch (Exception e) {
                    }
                }
            }.start();
        } else {
            try {
                File pFile = new File(cutTmpPath);
                if (pFile != null)
                    pFile.delete();
                cutTmpPath = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the final face as a PNG with a .dpt extension under face_emoji, renders a 100×115
     * thumbnail of template plus face under the same name in face_emoji_thumb, then calls
     * faceCheck. The path is returned only if the main PNG was written successfully; any exception
     * yields null.
     */
    class GenFaceTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // A face shifted by the user replaces the unshifted one; the old bitmap is
                // recycled because facebitmap now refers to offBm.
                if (offBm != null) {
                    facebitmap.recycle();
                    facebitmap = offBm;
                }
                String dir = FileUtil.getDrawPath() + File.separator + "face_emoji";
                // Names are timestamped to the second, and the thumbnail reuses the name so
                // deleteTmpFile can find it from the main file's name.
                String name = "Face_Emoji_" + (new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) + ".dpt";

                File dirFile = new File(dir);
                if (!dirFile.exists())
                    dirFile.mkdirs();

                String emojiPath = dir + File.separator + name;
                File file = new File(emojiPath);
                Log.d("demo2", "file:" + file.getAbsolutePath());
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(file));
                boolean isCompress = facebitmap.compress(
                        Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();

                // 合成缩略图
                int tW = 100;
                // 100×115 keeps the same 1.15 height-to-width ratio as the face box.
                int tH = 115;
                Paint paint_p = new Paint();
                paint_p.setAntiAlias(false);
                paint_p.setFilterBitmap(true);
                paint_p.setDither(true);
                // 生成目标区域
                RectF tRectF = new RectF(0, 0, tW, tH);
                Bitmap thumb = Bitmap.createBitmap(tW, tH, Bitmap.Config.ARGB_8888);

                Canvas tCanvas = new Canvas(thumb);
                // Template first, face on top, both stretched to the whole thumbnail.
                tCanvas.drawBitmap(facetemp, null, tRectF, paint_p);
                tCanvas.drawBitmap(facebitmap, null, tRectF, paint_p);

                String dirThumb = FileUtil.getDrawPath()
                        + File.separator + "face_emoji_thumb";
                File dirThumbFile = new File(dirThumb);
                if (!dirThumbFile.exists()) {
                    dirThumbFile.mkdirs();
                }

                String thumbPath = dirThumb + File.separator + name;
                File tFile = new File(thumbPath);
                BufferedOutputStream bosT = new BufferedOutputStream(
                        new FileOutputStream(tFile));
                thumb.compress(Bitmap.CompressFormat.PNG, 100, bosT);
                bosT.flush();
                bosT.close();
                // 上传
                faceCheck(cutTmpPath, thumbPath);
                // If PNG encoding reported failure, null is returned even though both files were
                // written.
                if (isCompress) {
                    return emojiPath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                ToastUtil.showToast(mContext, R.string.tip_fail);
                reCamera();
            } else {
                setEmojiPath(result);
                goBack(result);
            }
        }
    }

    /**
     * Draws facebitmap shifted down by offset pixels into offBm, creating offBm on first use and
     * clearing it with CLEAR when reused so pixels from the previous offset do not remain.
     * Example: offset -4 moves the face up 4 pixels and leaves the bottom 4 rows transparent.
     */
    private void getOffsetBitmap(int offset) {
        Canvas canvas;
        if (offBm == null) {
            offBm = Bitmap.createBitmap(facebitmap.getWidth(),
                    facebitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(offBm);
        } else {
            canvas = new Canvas(offBm);
            if (canvas != null) {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);
            }
        }

        Paint paint_p = new Paint();
        paint_p.setAntiAlias(false);
        paint_p.setFilterBitmap(true);
        paint_p.setDither(true);
        canvas.drawBitmap(facebitmap, 0, offset, paint_p);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
    }

    /**
     * Path of the last PNG written by GenFaceTask; deleteTmpFile removes it together with its
     * thumbnail.
     */
    String emojiPath;

    private void setEmojiPath(String emojiPath) {
        this.emojiPath = emojiPath;
    }

    /**
     * 删除多余文件
     */
    private void deleteTmpFile() {
        // 删除多余文件
        if (!TextUtils.isEmpty(emojiPath)) {
            // Deletes the saved PNG and the thumbnail of the same name in face_emoji_thumb; does
            // nothing when emojiPath is null or empty.
            File file = new File(emojiPath);
            if (file != null) {
                file.delete();
                String thumb = FileUtil.getDrawPath() + File.separator
                        + "face_emoji_thumb" + File.separator
                        + file.getName();
                File tFile = new File(thumb);
                if (tFile != null)
                    tFile.delete();
            }
        }
    }

    /**
     * Set by goBack; once true, the back key no longer deletes the saved files or relaunches the
     * canvas.
     */
    boolean saveFlag = false;

    /**
     * Clears DrawResourceMgr's cached lists so they are rebuilt, records the PNG path as the EMOJI
     * auto-save for resStyle, and starts ResThread, whose message opens DrawCanvasActivity and
     * finishes this activity.
     */
    private void goBack(final String result) {
        saveFlag = true;
        DrawResourceMgr.gmListDy = null;
        DrawResourceMgr.gmListJxd = null;
        WelvilixDBMgr dbm = new WelvilixDBMgr(mContext);
        dbm.updateAutoSave(resStyle, DrawItemType.EMOJI, result);
        new ResThread().start();
    }

    @Override
    public void onBackPressed() {
        // Clears the reference stored in MyApp before FaceActivity was launched.
        super.onBackPressed();
        ((MyApp) MyApp.app()).faceCameraActivity = null;
    }

    /**
     * Returns the screen to the capture state: deletes any saved output, hides the result views,
     * enables the buttons, lets the preview run again, and reloads the template and hair overlay.
     */
    private void reCamera() {
        deleteTmpFile();
        setEmojiPath(null);
        loading.setVisibility(View.INVISIBLE);
        bgcamera_top.setVisibility(View.VISIBLE);
        layout_take.setVisibility(View.VISIBLE);
        tvTips.setVisibility(View.VISIBLE);
        layout_done.setVisibility(View.INVISIBLE);
        mIvFaceMask.setVisibility(View.INVISIBLE);
        cLayout.setVisibility(View.INVISIBLE);
        mIvFaceMask.setImageBitmap(null);
        setBtnsClickable(true);
        preView.setStop(false);
        // The template is loaded again because the result screen replaced mIvFaceStd's image.
        initfacestd("");
        initHair(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!saveFlag) {
                    deleteTmpFile();
                    Intent intent = new Intent(mContext, DrawCanvasActivity.class);
                    intent.putExtra("bundle_key_style", resStyle);
                    startActivity(intent);
                }
                FaceCameraActivity.this.finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches clicks by view id.
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.ib_turn:
                clickedSwitchCamera();
                break;
            case R.id.ib_flash: // 切换闪光灯
                clickedFlash();
                break;
            case R.id.btn_save: // 拍照
                clickedTakePhoto();
                break;
            case R.id.btn_close:
            case R.id.tv_close: // 关闭返回
                // Closing reloads resources and returns to the canvas through ResHandler without
                // touching the database.
                DrawResourceMgr.gmListDy = null;
                DrawResourceMgr.gmListJxd = null;
                new ResThread().start();
                break;
            case R.id.btn_pick: // 图片选择
                clickedPick();
                break;
            case R.id.ib_done: // 保存图片
                // The loading overlay stays up while GenFaceTask runs; its result either leaves
                // the activity or calls reCamera.
                showLoading(true, getString(R.string.draw_loading_tx));
                new GenFaceTask().execute();
                break;
            case R.id.ib_cancel: // 取消图片
                File pFile = new File(cutTmpPath);
                if (pFile != null)
                    pFile.delete();
                // Clearing photoPath keeps the next capture from using the rejected photo.
                photoPath = null;
                reCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Always 0, so cartoonex3 always receives index 0.
     */
    private int getIndex() {
        return 0;
    }

    private void changeBtn() {
    }

    @SuppressLint("HandlerLeak")
    class ResHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R_HD_RELOAD_DONE: {// change style
                    // Style resources are built before DrawCanvasActivity starts, so the canvas
                    // opens with them in place.
                    DrawResourceMgr.buildStyleResource(resStyle);
                    Intent intent = new Intent(mContext, DrawCanvasActivity.class);
                    intent.putExtra("bundle_key_style", resStyle);
                    startActivity(intent);
                    ((MyApp) MyApp.app()).faceCameraActivity = null;
                    FaceCameraActivity.this.finish();
                    break;
                }
                case CAMERA_PREPARE: {
                    loading.setVisibility(View.INVISIBLE);
                    break;
                }

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Runs the resource load off the UI thread and reports completion with R_HD_RELOAD_DONE.
     */
    class ResThread extends Thread {
        @Override
        public void run() {
            DrawResourceMgr.initResource(mContext);
            handler.sendEmptyMessage(R_HD_RELOAD_DONE);
            super.run();
        }
    }

    /**
     * Click guard, reset in onStart.
     */
    private boolean isClicking = false;

    /**
     * Buttons are disabled and the preview is stopped before the capture; Preview then calls
     * getBitmap, and reCamera enables the buttons again.
     */
    public void clickedTakePhoto() {
        setBtnsClickable(false);
        preView.setStop(true);
        preView.takePicturePressed();
    }

    /**
     * Covers the camera-switch, flash and shutter buttons only.
     */
    private void setBtnsClickable(boolean clickable) {
        findViewById(R.id.ib_turn).setClickable(clickable);
        findViewById(R.id.ib_flash).setClickable(clickable);
        findViewById(R.id.btn_save).setClickable(clickable);
    }

    /**
     * The switch runs on a worker thread with the loading view shown; CAMERA_PREPARE hides it
     * again on the UI thread.
     */
    public void clickedSwitchCamera() {
        loading.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                preView.switchCamera();
                handler.sendEmptyMessage(CAMERA_PREPARE);
                super.run();
            }
        }.start();
    }

    /**
     * Toggles between flash_on and flash_off; any value other than flash_on, including null,
     * switches it on. The icon is then refreshed.
     */
    public void clickedFlash() {
        if ("flash_on".equalsIgnoreCase(preView.getCurrentFlashValue())) {
            preView.updateFlash("flash_off");
        } else {
            preView.updateFlash("flash_on");
        }
        setFlashImage();
    }

    /**
     * Moves the preview to its next focus mode.
     */
    public void clickedFocusMode() {
        preView.cycleFocusMode();
    }

    /**
     * Vertical face shift in pixels, changed in steps of 2 and kept within ±maxOffset; reset to 0
     * for each new result.
     */
    private int offset = 0;
    private int maxOffset = 10;

    private void initHair(boolean flag) {
        // Builds the hair overlay: a rw×rh bitmap with rw 400 (two thirds of the 600-pixel source)
        // and rh following the screen aspect. Example for 1080×1920: rh 711, fh 460, faceY 140,
        // offsetY1 20, offsetY2 30; source rect (100,20)-(500,740) is stretched into
        // (0,0)-(400,681).
        Paint paint_p = new Paint();
        paint_p.setAntiAlias(false);
        paint_p.setFilterBitmap(true);
        paint_p.setDither(true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        Log.e("demo2", "hair:" + HAIR_W + "*" + HAIR_H);
        int rw = HAIR_W * 2 / 3;
        int rh = (int) (rw * ((float) height) / width);
        int fh = (int) (rw * (230 / 200f));
        int offsetX = 200 / 2;
        int oY = 160;
        int faceY = (HAIR_H - fh) / 2;
        int offsetY1 = oY - faceY;
        int offsetY2 = (int) (offsetY1 * (300 / 200f));
        Bitmap hairBm = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        Canvas hCanvas = new Canvas(hairBm);
        Rect rectS = new Rect(offsetX, offsetY1, HAIR_W - 100, HAIR_H);
        Rect rectD = new Rect(0, 0, rw, rh - offsetY2);
        // Falls back to the image server, using the part of hairPath after its last '/' as the
        // file name.
        Bitmap hairTemp = BitmapUtil.getSrcBmByAss(assMgr, hairPath);
        if (hairTemp == null && !TextUtils.isEmpty(hairPath)) {
            MyImageLoader iLoader = new MyImageLoader(MyApp.app());
            String url = iLoader.getServerUrl() + hairPath.substring(hairPath.lastIndexOf("/") + 1);
            Log.i("demo2", "hair url:" + url);
            hairTemp = iLoader.getSrcBitmap(url);
        }
        // The source is recycled once drawn because only hairBm is kept; with no source, a
        // transparent overlay is set.
        if (hairTemp != null) {
            hCanvas.drawBitmap(hairTemp, rectS, rectD, paint_p);
            hairTemp.recycle();
        }
        mIvHair.setImageBitmap(hairBm);
    }

    /**
     * Display size captured at the end of onCreate; see the note there.
     */
    int mIvFaceStdHeight;
    int mIvFaceStdWidth;

    @Override
    public void getBitmap() {
        photoPath = this.preView.getLastSavedImagePath();
        new SavePicTask(1).execute();
        mIvWait.setVisibility(View.VISIBLE);
        showLoading(true, getString(R.string.draw_loading_tx));
    }

    @Override
    public void doTouch() {

    }

    @Override
    public void doReady() {
        setFlashImage();
    }

    /**
     * Opens any app that returns image content; the result arrives in onActivityResult under
     * CHOOSE_PICTURE.
     */
    private void clickedPick() {
        Intent openAlbumIntent = new Intent(
                Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setType("image/*");
        startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
    }

    /**
     * Only one animation is added, because a second call is ignored while loadingLayout has a
     * child. The tip text is replaced only when non-blank, and hiding removes the animation view
     * entirely.
     */
    private void showLoading(boolean flag, String text) {
        if (flag) {
            if (loadingLayout.getChildCount() == 0) {
                loadingBg.setVisibility(View.VISIBLE);
                LoadingAniView aniview = new LoadingAniView(mContext,
                        loadingLayout.getWidth(), loadingLayout.getHeight());
                loadingLayout.addView(aniview);
                if (text != null && !text.trim().equals(""))
                    tvTip.setText(text);
                aniview.startAni();
            }
        } else {
            loadingLayout.removeAllViews();
            loadingBg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_PICTURE) {
                if (data != null) {
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // The content URI is resolved to a file path through the DATA column; a null
                    // cursor is treated as "not an image".
                    Cursor cursor = managedQuery(uri, proj, null, null, null);
                    if (cursor == null) {
                        ToastUtil.showToast(this, R.string.tip_not_image);
                        return;
                    }
                    int actual_image_column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String img_path = cursor
                            .getString(actual_image_column_index);
                    // 判断是否是图片
                    if (FileUtil.isImage(img_path)) {
                        // 开始图片处理
                        photoPath = img_path;
                        loading.setVisibility(View.VISIBLE);

                        ((MyApp) MyApp.app()).faceCameraActivity = this;
                        Intent intent = new Intent(FaceCameraActivity.this, FaceActivity.class);
                        intent.putExtra("path", img_path);
                        intent.putExtra("facePath", facePath);
                        intent.putExtra("sw", mIvFaceStdWidth);
                        intent.putExtra("sh", mIvFaceStdHeight);
                        startActivityForResult(intent, 10);
                    } else {
                        ToastUtil.showToast(this, R.string.tip_not_image);
                    }
                }
            } else if (requestCode == 10) {
                if (data != null) {
                    // FaceActivity returns its output under "mypath"; SavePicTask(2) processes it
                    // without face detection.
                    String mypath = data.getStringExtra("mypath");
                    if (mypath != null) {
                        showLoading(true, getString(R.string.draw_loading_tx));
                        photoPath = mypath;
                        Log.e("tooken-result", mypath);
                        new SavePicTask(2).execute();
                    }
                }
            }
        } else if (requestCode == 10) {
            reCamera();
        } else {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the photo at photoPath into facebitmap. Type 1 is a camera photo, aligned by face
     * detection; type 2 is a photo from FaceActivity. Results: 0 success, 1 no face found (type 1
     * only), 2 failure, null when the photo could not be decoded.
     */
    private class SavePicTask extends AsyncTask<Void, Integer, Integer> {
        private int type;

        public SavePicTask(int type) {
            this.type = type;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Bitmap photoSrc1 = null;
            try {
                // 检查文件
                ImageProcess.checkXml(FaceCameraActivity.this);
                if (this.type == 1) {
                    photoSrc1 = BitmapFactory
                            .decodeFile(photoPath);
                    // Camera photos are rotated by the preview's orientation. Camera id 1 is also
                    // passed through convertBitmap at 0 or 180 degrees and convertBitmapex
                    // otherwise.
                    int my_ori = preView.getMyOri();
                    // 翻转
                    if (preView.getCameraId() == 1) {
                        photoSrc1 = BitmapUtil.rotateBitmapEx(photoSrc1,
                                photoPath, my_ori);
                        if (my_ori == 0 || my_ori == 180)
                            photoSrc1 = BitmapUtil.convertBitmap(photoSrc1);
                        else
                            photoSrc1 = BitmapUtil.convertBitmapex(photoSrc1);
                    } else {
                        photoSrc1 = BitmapUtil.rotateBitmapEx(photoSrc1,
                                photoPath, my_ori);
                    }
                } else if (this.type == 2) {
                    // Picked photos are decoded by copressImage and rotated by the angle getDigree
                    // returns for the file.
                    photoSrc1 = BitmapUtil.copressImage(photoPath, true);
                    if (photoSrc1 == null)
                        return null;
                    int my_ori = BitmapUtil.getDigree(photoPath);
                    photoSrc1 = BitmapUtil.rotateBitmap(photoSrc1, my_ori);
                }

                if (photoSrc1 == null) {
                    return null;
                }

                int bch = photoSrc1.getHeight();
                int bcw = photoSrc1.getWidth();

                int sw = mIvFaceStdWidth;
                int sh = mIvFaceStdHeight;

                Log.e("tooken-facestd", sw + ":" + sh);
                Log.e("tooken-photosrc", bcw + ":" + bch);
                // Crops the photo to the screen aspect. Example: screen 1080×1920 (1.778) and
                // photo 3000×4000 (1.333) take the width branch: newbcw is about 2250 and dis 375,
                // so columns 375 to 3625 are kept.
                float dists = sh * 1f / (sw * 1f);
                float distb = bch * 1f / (bcw * 1f);
                if (distb > dists) { // h过大
                    // Too tall: keep full width and cut dis rows from top and bottom. Example:
                    // 1000×2000 gives newbch 1777 and dis 111.
                    int newbch = (int) (bcw * dists);
                    int dis = (bch - newbch) / 2;
                    Log.e("tooken-newbch", newbch + ":" + dis);
                    Bitmap bitmap = Bitmap.createBitmap(bcw, newbch,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcrect = new Rect(0, dis, bcw, bch - dis);
                    canvas.drawBitmap(photoSrc1, srcrect, new Rect(0, 0, bcw,
                            newbch), null);
                    photoSrc1.recycle();
                    photoSrc1 = bitmap;
                } else if (distb < dists) { // w过大
                    int newbcw = (int) (bch / dists);
                    int dis = (bcw - newbcw) / 2;
                    Log.e("tooken-newbcw", newbcw + ":" + dis);
                    Bitmap bitmap = Bitmap.createBitmap(newbcw, bch,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcrect = new Rect(dis, 0, bcw - dis, bch);
                    canvas.drawBitmap(photoSrc1, srcrect, new Rect(0, 0, newbcw,
                            bch), null);
                    photoSrc1.recycle();
                    photoSrc1 = bitmap;
                }

                bch = photoSrc1.getHeight();
                bcw = photoSrc1.getWidth();
                if (this.type == 1) {
                    // Faces are found on a quarter-size RGB_565 copy, the format FaceDetector
                    // requires, and the results are multiplied by fdiv to map back to full size.
                    int fdiv = 4;
                    int neww = bcw / fdiv;
                    int newh = bch / fdiv;
                    Bitmap srcFace = Bitmap.createBitmap(neww, newh,
                            Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(srcFace);
                    canvas.drawBitmap(photoSrc1, null, new Rect(0, 0, neww, newh), null);
                    int sw1 = srcFace.getWidth();
                    int sh1 = srcFace.getHeight();
                    // At most one face is looked for.
                    FaceDetector faceDetector = new FaceDetector(sw1, sh1, 1);
                    FaceDetector.Face[] face = new FaceDetector.Face[1];
                    int nFace = faceDetector.findFaces(srcFace, face);
                    srcFace.recycle();
                    if (nFace <= 0) {
                        // photoPath is still set here because the return comes before it is
                        // cleared, so onPostExecute can pass it to FaceActivity.
                        return 1;
                    } else {
                        FaceDetector.Face f = face[0];
                        PointF midPoint = new PointF();
                        float dis = f.eyesDistance();// 两眼间距
                        f.getMidPoint(midPoint);
                        midPoint.x *= fdiv;
                        midPoint.y *= fdiv;
                        dis *= fdiv;
                        // Shift that moves the midpoint between the eyes to the image centre.
                        // Example: width 1080 and midpoint x 500 give xdist 40, moving the photo
                        // right.
                        int xdist = (int) ((bcw / 2) - midPoint.x);
                        int ydist = (int) ((bch / 2) - midPoint.y);
                        // Target eye distance is 2/7 of the width. Example: width 1080 gives 308;
                        // a measured 400 gives sdist 92, above 20, so the photo is scaled by
                        // 308/400 = 0.77 around its centre.
                        int stddist = (int) (bcw * 2.0f / 7.0f);
                        int sdist = (int) (dis - stddist);
                        Log.e("tooken-dist", stddist + ":" + sdist);
                        // Offsets of 10 pixels or less on both axes are left as they are.
                        if (Math.abs(xdist) > 10 || Math.abs(ydist) > 10) {
                            Bitmap tmp = Bitmap.createBitmap(bcw, bch, Bitmap.Config.ARGB_8888);
                            Canvas canvas1 = new Canvas(tmp);

                            canvas1.drawBitmap(photoSrc1, xdist, ydist, null);
                            photoSrc1.recycle();
                            photoSrc1 = tmp;
                        }
                        if (Math.abs(sdist) > 20) {
                            Bitmap bm2 = Bitmap.createBitmap(bcw, bch, Bitmap.Config.ARGB_8888);
                            Matrix m = new Matrix();
                            float scale = (stddist / Math.abs(dis));
                            Log.e("tooken-scale", scale + "");
                            m.postScale(scale, scale, (bcw / 2f), (bch / 2f));
                            Canvas canvas2 = new Canvas(bm2);

                            canvas2.drawBitmap(photoSrc1, m, null);
                            photoSrc1.recycle();
                            photoSrc1 = bm2;
                        }
                    }

                }
                // The aligned photo is scaled to the display size so the crop below matches the
                // guide drawn by initmask.
                Bitmap photoSrc = Bitmap.createBitmap(sw, sh,
                        Bitmap.Config.ARGB_8888);
                Canvas photoCanvas = new Canvas(photoSrc);
                photoCanvas.drawBitmap(photoSrc1, null, new Rect(0, 0, sw - 1,
                        sh - 1), null);
                photoSrc1.recycle();
                // Loading the template is retried here, off the main thread, so only the bitmap
                // is loaded. If it is still missing, the task reports failure code 2.
                if (facetemp == null)
                    facetemp = BitmapUtil.getSrcBmByAss(assMgr, facePath);
                if (facetemp == null) {
                    return 2;
                }
                int w = facetemp.getWidth();
                int h = facetemp.getHeight();

                Log.e("tooken-temp", sw + ":" + sh);
                Bitmap mFace = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mFace);
                // Same 1.15 box as initmask. Example: 1080×1920 gives disth 339, so rows 339 to
                // 1580 are stretched into the w×h template. The exact 0.1 case draws the whole
                // photo.
                float scalesur = ((float) sh) / sw - 1.15f;
                if (scalesur > 0.1f) { // h过大
                    int toh = (int) (sw * 1.15f);
                    int disth = (sh - toh) / 2;
                    Log.e("tooken-disth", sw + "--" + sh + "--" + toh + "--"
                            + disth);
                    canvas.drawBitmap(photoSrc, new Rect(0, disth, sw - 1, sh
                            - disth - 1), new Rect(0, 0, w - 1, h - 1), null);
                } else if (scalesur < 0.1f) { // 面部w过 窄
                    int tow = (int) (sh / 1.15f);
                    int distw = (sw - tow) / 2;
                    Log.e("tooken-distw", scalesur + "--" + distw);
                    canvas.drawBitmap(photoSrc, new Rect(distw, 0, sw - distw
                            + 1, sh - 1), new Rect(0, 0, w - 1, h - 1), null);
                } else {
                    canvas.drawBitmap(photoSrc, null, new Rect(0, 0, w, h), null);
                }

                photoSrc.recycle();

                // The pixels are copied out so mFace can be recycled; bmp below is rebuilt from
                // them.
                int[] arrface = new int[w * h];
                mFace.getPixels(arrface, 0, w, 0, 0, w, h);
                mFace.recycle();

                // Edge, mask and standard image are each stretched to the template size when their
                // width differs, so ImageReplace gets inputs of size w×h.
                Bitmap edge = BitmapFactory.decodeResource(getResources(),
                        R.drawable.newfacemaskedge);
                Bitmap faceedge = null;
                if (edge.getWidth() != w) {
                    faceedge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas edgeCanvas = new Canvas(faceedge);
                    edgeCanvas.drawBitmap(edge, null, new Rect(0, 0, w, h), null);
                } else
                    faceedge = edge;
                int[] pixmask = new int[w * h];
                faceedge.getPixels(pixmask, 0, w, 0, 0, w, h);
                Bitmap bmp = Bitmap.createBitmap(arrface, w, h, Bitmap.Config.ARGB_8888);
                Bitmap mask = BitmapFactory.decodeResource(getResources(),
                        R.drawable.newfacemask);
                Bitmap facemask;
                if (mask.getWidth() != w) {
                    facemask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(facemask);
                    maskCanvas.drawBitmap(mask, null, new Rect(0, 0, w, h), null);
                } else
                    facemask = mask;
                Bitmap std = BitmapFactory.decodeResource(getResources(),
                        R.drawable.stdimage);
                Bitmap stdimage;
                if (std.getWidth() != w) {
                    stdimage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas stdCanvas = new Canvas(stdimage);
                    stdCanvas.drawBitmap(std, null, new Rect(0, 0, w, h), null);
                } else
                    stdimage = std;

                String dirThumb = FileUtil.getDrawPath()
                        + File.separator + "face_emoji_thumb";
                File dirThumbFile = new File(dirThumb);
                if (!dirThumbFile.exists()) {
                    dirThumbFile.mkdirs();
                }

                // A fixed file name, so each run replaces the previous crop; faceCheck or the
                // cancel button deletes it.
                cutTmpPath = dirThumb + File.separator + "tmpdata.jpg";
                File tFile = new File(cutTmpPath);
                if (tFile.exists()) {
                    tFile.delete();
                }
                BufferedOutputStream bosT = new BufferedOutputStream(
                        new FileOutputStream(tFile));
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, bosT);// 缓存到本机
                bosT.flush();
                bosT.close();

                // Builds the cartoon face from the cropped photo, template, mask, edge and
                // standard image. facetemp is not recycled because it is displayed next.
                ImageReplace imageReplace = new ImageReplace(bmp, facetemp, facemask, faceedge);
                imageReplace.setStdImage(stdimage);
                facebitmap = imageReplace.cartoonex3(getIndex());
                faceedge.recycle();
                facemask.recycle();
                bmp.recycle();
                // Only the camera's own photo is deleted; a picked photo's file is left in place.
                if (this.type == 1) {
                    if (!TextUtils.isEmpty(photoPath)) {
                        File file = new File(photoPath);
                        file.delete();
                    }
                }
                photoPath = null;
            } catch (Exception e) {
                Log.d("demo2", "E:" + e);
                e.printStackTrace();
                return 2;
            } catch (Error e) {
                e.printStackTrace();
                return 2;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result, from a photo that could not be decoded, only removes the loading
            // overlay.
            if (result == null) { // 异常
                showLoading(false, null);
            } else {
                if (result == 0) {
                    // Shows the plain template with the cartoon face over it, and switches the
                    // bottom bars to done/cancel.
                    mIvFaceStd.setImageBitmap(facetemp);
                    mIvFaceMask.setVisibility(View.VISIBLE);
                    mIvFaceMask.setImageBitmap(facebitmap);
                    Log.e("tooken-maskwidth", mIvFaceMask.getWidth() + ":"
                            + mIvFaceMask.getHeight());
                    // offBm is dropped so a new result starts unshifted and GenFaceTask saves
                    // facebitmap unless the user moves it.
                    offBm = null;
                    offset = 0;
                    preView.setStop(true);
                    // From now on vertical swipes on the camera layout shift the face.
                    cLayout.setOnTouchListener(new MoveFaceListener());// 监听滑动
                    // 设置头发
                    initHair(false);
                    layout_take.setVisibility(View.INVISIBLE);
                    tvTips.setVisibility(View.INVISIBLE);
                    layout_done.setVisibility(View.VISIBLE);
                    bgcamera_top.setVisibility(View.INVISIBLE);
                    cLayout.setVisibility(View.VISIBLE);
                } else if (result == 1) { // 无人脸
                    ((MyApp) MyApp.app()).faceCameraActivity = FaceCameraActivity.this;
                    Intent intent = new Intent(FaceCameraActivity.this, FaceActivity.class);
                    intent.putExtra("path", photoPath);
                    intent.putExtra("facePath", facePath);
                    intent.putExtra("sw", mIvFaceStdWidth);
                    intent.putExtra("sh", mIvFaceStdHeight);
                    startActivityForResult(intent, 10);
                } else {// 失败
                    ToastUtil.showToast(mContext, R.string.tip_fail);
                }
                loading.setVisibility(View.INVISIBLE);
                mIvWait.setVisibility(View.INVISIBLE);
                showLoading(false, null);
            }
        }
    }

    /**
     * Counts a swipe as vertical when it moves under 100 raw pixels sideways and over 100 up or
     * down. Each swipe changes offset by 2 and rebuilds offBm.
     */
    class MoveFaceListener implements View.OnTouchListener {
        float upX, upY, downX, downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    upX = event.getRawX();
                    upY = event.getRawY();

                    if (Math.abs(upX - downX) < 100 && Math.abs(upY - downY) > 100) {
                        // 向下移动
                        if (upY > downY) {
                            offset += 2;
                        } else {
                            offset -= 2;
                        }
                        int abs = Math.abs(offset);
                        if (abs > maxOffset) {
                            // Keeps the sign and clamps the size. Example: offset 12 gives
                            // 12/12*10 = 10, and -12 gives -10.
                            offset = offset / abs * maxOffset;
                        }
                        getOffsetBitmap(offset);
                        // 重新设置
                        mIvFaceMask.setImageBitmap(offBm);
                    }
                    break;
            }
            // Returning true keeps the touch stream, so ACTION_UP arrives after ACTION_DOWN.
            return true;
        }
    }

    /**
     * Help dialog with three swipeable pages; the images are Chinese or English depending on
     * LangUtils.isChinese.
     */
    public class HelpFaceDialog extends Dialog implements View.OnClickListener {
        private LayoutInflater inflater;
        private ViewPager viewPager;
        private int[] steps_c = {
                R.drawable.face_help_1c,
                R.drawable.face_help_2c,
                R.drawable.face_help_3c,
        };
        private int[] steps_e = {
                R.drawable.face_help_1e,
                R.drawable.face_help_2e,
                R.drawable.face_help_3e,};

        private boolean isCn;

        public HelpFaceDialog(Context context) {
            super(context, R.style.MyDialog);
            inflater = LayoutInflater.from(context);
            isCn = LangUtils.isChinese();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_help_face);
            viewPager = (ViewPager) findViewById(R.id.vp_face_help);
            // 添加可显示的指引view到指引页面
            List<View> stepList = new ArrayList<View>();
            // The page count comes from steps_c, and steps_e has the same three entries.
            for (int i = 0; i < steps_c.length; i++) {
                stepList.add(buildHelpView(i));
            }
            viewPager.setAdapter(new MyPagerAdapter(stepList));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_close:
                    dismiss();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void dismiss() {
            // Closing the dialog also hides the activity's loading view.
            loading.setVisibility(View.INVISIBLE);
            super.dismiss();
        }

        private View buildHelpView(int step) {
            View helpView = inflater.inflate(R.layout.item_face_help, null);
            ImageView fhBg = (ImageView) helpView.findViewById(R.id.fh_bg);
            if (isCn) {
                fhBg.setImageResource(steps_c[step]);
            } else {
                fhBg.setImageResource(steps_e[step]);
            }
            return helpView;
        }
    }

    /**
     * ViewPager适配器
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returns null because there is no paging state to keep.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Size in pixels of the hair source image; initHair's source and destination rectangles are
     * computed from it.
     */
    public static final int HAIR_W = 600;
    public static final int HAIR_H = 740;
}
