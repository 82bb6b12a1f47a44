/*
 * Camera screen that places a previously drawn image over a live camera preview, captures a frame
 * and saves the combined picture. onCreate reads the drawing path and draft id from the launching
 * intent and builds the Preview and sensor listeners. onWindowFocusChanged then adds the
 * SingleImageView overlay once. Taking a photo stops the preview and runs CutViewTask, which turns
 * the latest YUV preview frame into an upright JPEG in a temp folder and shows it behind the
 * overlay. Confirming snapshots layout_view; SaveImageTask writes it with a watermark, and
 * UploadTask optionally uploads it, records the draft path and returns to DrawCanvasActivity, with
 * ReUploadDialog offering a retry on failure. The field result names the temp capture that delTemp
 * removes when leaving or cancelling.
 */
package me.welvilix.newgirl.ui.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.face.ImageColor;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.widget.SingleImageView;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.ToastUtil;

import org.json.JSONObject;

/**
 * 自定义取景界面
 *
 */
public class MyCameraActivity extends Activity implements Preview.PreViewCallBack 
{
	private static final String TAG = "MyCameraActivity";
    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetic;
    private Preview preview;
    /**
     * Last accepted device orientation in degrees, snapped to 0, 90, 180 or 270 by
     * onOrientationChanged; it changes only after a swing of more than 60 degrees.
     */
    private int current_orientation = 0;
    private OrientationEventListener orientationEventListener;
    /**
     * Filled in onCreate from the preferences save_location_history_size and
     * save_location_history_0, _1 and so on; missing entries are skipped, so the list can be
     * shorter than the stored size.
     */
    private ArrayList<String> save_location_history = new ArrayList<String>();
    private boolean camera_in_background = false;
    private boolean screen_is_locked = false;
    public boolean is_test = false;
    public Bitmap gallery_bitmap = null;
    public boolean failed_to_scan = false;
    
    private View loading_cam;
    private RelativeLayout cLayout;
    /**
     * Path of the drawing image from the launching intent; an empty value sends the user straight
     * back in onCreate.
     */
    private String dPath;
    /**
     * Draft row id from the intent; -1 means absent and also sends the user back. UploadTask
     * writes the saved picture path into this row.
     */
    private long save_id;
    private ImageView iv_check;
    private ImageView iv_image;
    private View layout_take;
    private View layout_done;
    private View hallTips;
    private View bgcamera_top;
    
    //透明遮罩
	private View layout_view;
	/**
	 * Movable overlay holding bmWelvilix; it stays null until window focus arrives, so most
	 * handlers check it before use.
	 */
	private SingleImageView singleImageView;

	private WelvilixDBMgr dbMgr;

	private Activity mActivity;  

	/**
	 * Drawing style handed back to DrawCanvasActivity by goBack; onCreate replaces this default
	 * with the intent extra.
	 */
	private String style = "res_style_dy";
	double PREVIEW_SIZE_FACTOR = 1.3;
	private static final int MARGIN_DP = 14;
	private static final float MAX_POP_SCALE = 3f; //最大放大
	private static final float MIN_POP_SCALE = 0.5f;  //图片最小比例
	/**
	 * Width over height of the size passed to addPopView; for example 1080 by 1920 gives 0.5625.
	 */
	float odds; //小于1的比例
	private float maxW;
	private float maxH;
	private float minW;
	private float minH;
	/**
	 * Padding in pixels around the overlay frame, MARGIN_DP converted by DensityUtil.
	 */
	private float popMargin;
	private Activity mContext;
	/**
	 * Created on the main thread in onCreate, so messages sent from the camera switch thread run
	 * their view changes on the main thread.
	 */
	private Handler handler;
	private static final int SAVE_IMAGE = 8;
	private static final int CAMERA_PREPARE = 9;
	/**
	 * Drawing decoded from dPath; null if decoding fails, in which case no overlay is ever added.
	 */
	private Bitmap bmWelvilix;
	/**
	 * Overlay frame computed in addPopView; read later by setFocusXY and SavePicTask.
	 */
	private RelativeLayout.LayoutParams fLp;
	private float fTop;
	private float fLeft;
	private float fRight;
	private float fBottom;
	//相片拍好的图片路径
	private String photoPath;
	
	private ImageButton switch_flash;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        dPath = getIntent().getStringExtra("dPath");
        style = getIntent().getStringExtra("style");
        save_id = getIntent().getLongExtra("save_id", -1);
        Log.d("demo2", "dPath:" + dPath);
        // Without a drawing path or draft id there is nothing to combine, so the screen returns to
        // the editor before any layout or camera setup.
        if (TextUtils.isEmpty(dPath) || save_id == -1) {
        	goBack();
			return;
		}
        setContentView(R.layout.activity_mycamera);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false); // initialise any unset preferences to their default values
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Keeps the screen on, applies the show-when-locked preference and turns on low-profile
		// mode before the preview is built.
		setWindowFlagsForCamera();
		handler = new CameraHandler();
		
        save_location_history.clear();
        int save_location_history_size = sharedPreferences.getInt("save_location_history_size", 0);
        for(int i=0;i<save_location_history_size;i++)
        {
        	String string = sharedPreferences.getString("save_location_history_" + i, null);
        	if( string != null) {
        		save_location_history.add(string);
        	}
        }

        // Set up sensor listeners
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A sensor type the device lacks leaves its field null.
        if( mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null )
        {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if( mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null )
        {
            mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        preview = new Preview(this, this, savedInstanceState);
        // Frames are kept because CutViewTask builds the photo from the last YUV preview frame via
        // getYuvData, not from a separate full capture.
        preview.setNeedPreviewCallback(true);
        this.loading_cam = findViewById(R.id.loading_cam);
        cLayout = (RelativeLayout) findViewById(R.id.preview);
        cLayout.addView(preview);
        
        orientationEventListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
    			// Exceptions and errors from the handler are caught and printed so a failure there
    			// does not end the orientation callback.
    			try {
    				MyCameraActivity.this.onOrientationChanged(orientation);
				} catch (Exception e) {
					e.printStackTrace();
				}catch (Error e) {
					e.printStackTrace();
				}
            }
        };
     
        // A tap on the preview drops the overlay's focus.
        preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (singleImageView != null) {
					singleImageView.unfocus();
				}
			}
		});
        
        mContext = this;
		bmWelvilix = BitmapFactory.decodeFile(dPath);
		ImageButton switch_camera = (ImageButton)findViewById(R.id.switch_camera);
        // The switch button is hidden on devices with only one camera.
        switch_camera.setVisibility(android.hardware.Camera.getNumberOfCameras()>1 ? View.VISIBLE : View.GONE);
		switch_flash = (ImageButton)findViewById(R.id.switch_flash);
		layout_take = findViewById(R.id.bgcamera_bottom);
		layout_done = findViewById(R.id.bgcamera_bottom2);
		bgcamera_top = findViewById(R.id.bgcamera_top);
		iv_check = (ImageView) findViewById(R.id.iv_check);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		hallTips = findViewById(R.id.ll_hall_tips);
		// The upload checkbox preference is reset on every creation to the result of
		// NetworkUtil.checkWifi; checkHall can flip it afterwards.
		SharedPreferenceUtil.editHallCheck(NetworkUtil.checkWifi(mContext));
		if (SharedPreferenceUtil.readHallCheck()) {
			iv_check.setImageResource(R.drawable.base_checkbox_checked);
		} else {
			iv_check.setImageResource(R.drawable.base_checkbox_unchecked);
		}
        layout_view = findViewById(R.id.layout_view);
        dbMgr = new WelvilixDBMgr(this);
        mActivity = this;
    }

    /**
     * Shows the lit icon only for flash_on; every other flash value, including null, shows the
     * closed icon.
     */
    private void setFlashImage() {
    	String flashValue = preview.getCurrentFlashValue();
    	if ("flash_on".equalsIgnoreCase(flashValue)) {
    		switch_flash.setImageResource(R.drawable.flashlight);
		} else {
			switch_flash.setImageResource(R.drawable.flashlight_close);
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // This runs only until the overlay exists, so it is added once, and not at all when the
        // drawing could not be decoded. It waits for window focus so that cLayout has a measured
        // width and height for the margin maths in addPopView.
        if( hasFocus && singleImageView == null && bmWelvilix != null){
        	// The full display size in pixels, not the preview size, sets the overlay frame.
        	DisplayMetrics metric = new DisplayMetrics(); 
            getWindowManager().getDefaultDisplay().getMetrics(metric); 
            int mShowW = metric.widthPixels;
            int mShowH = metric.heightPixels;
            
            addPopView(mShowW, mShowH);
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
	/**
	 * Derives overlay size limits and a frame of (bw + 2 margins) by (bh + 2 margins) centred in
	 * cLayout. For 1080 by 1920 with a 42 px margin: minW is 540 + 84 = 624, maxW is 3240 + 84 =
	 * 3324, and the frame is 1164 by 2004.
	 */
	private void addPopView(int bw, int bh) {
		odds = ((float) bw) / bh;
		popMargin = DensityUtil.dip2px(mContext, MARGIN_DP);
		minW = bw * MIN_POP_SCALE + (popMargin * 2);
		minH = bh * MIN_POP_SCALE + (popMargin * 2);
		maxW = bw * MAX_POP_SCALE + (popMargin * 2);
		maxH = bh * MAX_POP_SCALE + (popMargin * 2);

		fLp = new RelativeLayout.LayoutParams((int) (popMargin * 2 + bw),
				(int) (popMargin * 2 + bh));
		// Centring offsets in pixels, negative when cLayout is smaller than the display; they pass
		// through px2dip before being stored as margins.
		int leftMg = (cLayout.getWidth() - bw) / 2;
		int topMg = (cLayout.getHeight() - bh) / 2;
		fLp.leftMargin = DensityUtil.px2dip(mContext, leftMg);
		fLp.topMargin = DensityUtil.px2dip(mContext, topMg);
		// Right and bottom margins are whatever remains of cLayout after the left or top margin
		// and the frame size, so they can be negative.
		fLp.rightMargin = cLayout.getWidth() - fLp.leftMargin - fLp.width;
		fLp.bottomMargin = cLayout.getHeight() - fLp.topMargin - fLp.height;

		RelativeLayout layout_pao = (RelativeLayout) findViewById(R.id.layout_pao);
		if (bmWelvilix != null) {
			singleImageView = new SingleImageView(this, bmWelvilix);
			layout_pao.addView(singleImageView);
		}
	}

    @Override
	protected void onResume() {
        Log.d(TAG, "onResume");
		super.onResume();

        AnalyAgent.onResume(this);
        
        // Sensor and orientation listeners are registered on every resume and removed in onPause,
        // so they run only while the screen is in front.
        openCamera();

        // camera_in_background is only ever set false in this class, so low-profile mode is
        // reapplied on each resume.
        if( !camera_in_background ) {
        	setImmersiveMode(true);
        }
        preview.onResume();
	}

    private void openCamera()
    {
        // Set up sensor listeners
        mSensorManager.registerListener(accelerometerListener, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(magneticListener, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
        orientationEventListener.enable();
    }

    @Override
	protected void onPause() {
        Log.d(TAG, "onPause");
		super.onPause();

		AnalyAgent.onPause(this);
        
   	
		relaseCamera();
		preview.onPause();
	}

	/**
	 * Only stops the sensor and orientation listeners; the camera itself is handled by
	 * Preview.onPause and setStop.
	 */
	private void relaseCamera() {
        // Remove sensor listeners
        mSensorManager.unregisterListener(accelerometerListener);
        mSensorManager.unregisterListener(magneticListener);
        orientationEventListener.disable();
    }

    /**
     * Uses hysteresis so small wobbles near a boundary do not flip the orientation. From 0, a
     * reading of 350 gives a difference of 10 after wrapping and is ignored, while 290 gives 70
     * and is accepted.
     */
    private void onOrientationChanged(int orientation)
    {
        if( orientation ==  OrientationEventListener.ORIENTATION_UNKNOWN )
            return;
        int diff = Math.abs(orientation - current_orientation);
        if( diff > 180 )
        {
            diff = 360 - diff;
        }
        // only change orientation when sufficiently changed
        if( diff > 60 )
        {
            // Rounds to the nearest quarter turn: 70 becomes 90, 290 becomes 270, and 330 becomes
            // 360, which the modulo turns into 0.
            orientation = (orientation + 45) / 90 * 90;
            orientation = orientation % 360;
            if( orientation != current_orientation )
            {
                current_orientation = orientation;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "onConfigurationChanged()");
        // The preview rotation is recomputed for the new configuration before the framework
        // handles it.
        preview.setCameraDisplayOrientation();
        super.onConfigurationChanged(newConfig);
    }
 
    // Take Photo
    public void clickedTakePhoto(View view)
    {
		// Buttons are locked first so a second tap cannot start another capture; then the preview
		// is stopped, sensors are released, and CutViewTask reads the frame via getBitmap.
		disableBtns(false);
		preview.setStop(true);
		relaseCamera();
		clearPao();
		getBitmap();
    }
 
	private void clearPao() {
        if(singleImageView !=null) {
        	singleImageView.unfocus();
        }
	}

	private void restorePao() {
        singleImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * The argument is the clickable state: false locks the capture, flash and switch buttons, true
	 * releases them.
	 */
	private void disableBtns(boolean clickable) {
		findViewById(R.id.take_photo).setClickable(clickable);
		findViewById(R.id.switch_flash).setClickable(clickable);
		findViewById(R.id.switch_camera).setClickable(clickable);
	}

    // Switch Camera
    public void clickedSwitchCamera(View view)
    {
    	// switchCamera runs on a worker thread, and the loading view is hidden through the handler
    	// because views may only be changed on the main thread.
    	loading_cam.setVisibility(View.VISIBLE);
    	new Thread() {
    		@Override
    		public void run() {
    			preview.switchCamera();
    			handler.sendEmptyMessage(CAMERA_PREPARE);
    			super.run();
    		}
    	}.start();
    }

    @SuppressWarnings("deprecation")
	public void clickedFlash(View view)
    {
    	// Toggles only between flash_on and flash_off; any other current value becomes flash_on.
    	if ("flash_on".equalsIgnoreCase(preview.getCurrentFlashValue())) {
    		preview.updateFlash("flash_off");
		} else {
			preview.updateFlash("flash_on");
		}
        setFlashImage();
    }
    
    // Focus Mode
    public void clickedFocusMode(View view)
    {
        Log.d(TAG, "clickedFocusMode");
        preview.cycleFocusMode();
    }
	
    boolean cameraInBackground()
    {
        return camera_in_background;
    }

    /**
     * Low-profile mode dims the system bars rather than hiding them; off restores normal
     * visibility.
     */
    private void setImmersiveMode(boolean on) {
        if( on ) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public Preview getPreview()
    {
        return this.preview;
    }

    private void share(String path) {
    	// Chooses CnShareActivity when the system language is Chinese and ShareActivity otherwise,
    	// passing the same extras to both.
    	if (LangUtils.isChinese(LangUtils.getSysLang())) {
    		Intent intent = new Intent(this, CnShareActivity.class);
    		intent.putExtra("imgPath", path);
    		intent.putExtra("content", getString(R.string.share_txt_title));
    		intent.putExtra("title_tx", "title_tx");
    		intent.putExtra("title_save", "title_save");
    		startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("imgPath", path);
			intent.putExtra("content", getString(R.string.share_txt_title));
			intent.putExtra("title_tx", "title_tx");
			intent.putExtra("title_save", "title_save");
			startActivity(intent);
		}
    }

    private void setWindowFlagsForCamera()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // keep screen active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Defaults to true when the preference has never been set.
        if( sharedPreferences.getBoolean("preference_show_when_locked", true) ) {
            // keep the camera on top of the screen lock
            Log.d(TAG, "do show when locked");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        else {
            Log.d(TAG, "don't show when locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A value of -1 makes the window follow the system brightness instead of overriding it.
        layout.screenBrightness = -1.0f;
        getWindow().setAttributes(layout);
        // set to immersive mode
        setImmersiveMode(true);
        camera_in_background = false;
    }

    private void takePicture() {
    	preview.takePicturePressed();
    }

    // for the Preview
    private SensorEventListener accelerometerListener = new SensorEventListener()
    {
    	// Minimum gap in milliseconds between motion samples; events arriving sooner still reach
    	// the preview but are ignored for focus.
    	private static final int UPTATE_INTERVAL_TIME = 70;
        private long lastUpdateTime;
        private float lastX;
        private float lastY;
        private float lastZ;
        private boolean lastMove = false, curMove = false;
        public void onSensorChanged(SensorEvent event)
        {
            preview.onAccelerometerSensorChanged(event);
            requestAutoFocus(event);
        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
                // do nothing
        }
        
        // focus again once the device comes to rest after moving
        private void requestAutoFocus(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			if (currentUpdateTime-lastUpdateTime >= UPTATE_INTERVAL_TIME) {
				lastUpdateTime = currentUpdateTime;
				float x = event.values[0]; // 获取x轴的值
				float y = event.values[1]; // 获取y轴的值
				float z = event.values[2]; // 获取z轴的值	
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;
				lastX = x;
				lastY = y;
				lastZ = z;
				// For example, a step of 0.6 on each axis has length about 1.04 and counts as
				// moving.
				if (Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ) >= 1.0) {
					lastMove = curMove;
					curMove = true;
				} else {
					lastMove = curMove;
					curMove = false;
				}
				if (lastMove && !curMove) {
					preview.requestAutoFocus();
				}
			}
        }
    };

    // for the Preview
    private SensorEventListener magneticListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent event)
        {
            preview.onMagneticSensorChanged(event);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
                // do nothing
        }
    };
    
    boolean isScreenLocked()
    {
        return this.screen_is_locked;
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(state);
        if( preview != null )
        {
            preview.onSaveInstanceState(state);
        }
    }
    
    /**
     * Copies the overlay frame edges from fLp; before addPopView has run, fLp is null and the
     * fields keep their previous values.
     */
    public void setFocusXY() {
    	if (fLp != null) {
    		fTop = fLp.topMargin;
			fLeft = fLp.leftMargin;
			fBottom = fTop + fLp.height;
			fRight = fLeft + fLp.width;
		}
    }
    
    /**
     * CAMERA_PREPARE ends the camera switch spinner; SAVE_IMAGE snapshots layout_view and saves it
     * the same way the done button does.
     */
    class CameraHandler extends Handler {
    	@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
			case CAMERA_PREPARE:
				loading_cam.setVisibility(View.INVISIBLE);
				break;
			case SAVE_IMAGE:
				sivBm = BitmapUtil.getBitmapFromView(layout_view);
				if (sivBm != null) {
					new SaveImageTask().execute();
				}
				break;
			default:
				break;
			}
    		super.handleMessage(msg);
    	}
    }
    
    /**
     * Turns the last preview frame into an upright JPEG in the temp draw folder and returns its
     * path. It returns null on any failure, including errors such as running out of memory, which
     * are caught as Error.
     */
    class CutViewTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				
				String path = FileUtil.getDrawTempPath();

				// Names files by the second, so two captures in the same second write to the same
				// file.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			    String fileName = dateFormat.format(new Date())+ ".jpg";
				
			    File dir = new File(path) ;
			    if (!dir.exists()) {
					dir.mkdirs();
				}
			    result = path + File.separator + fileName;
				File file = new File(result);

				final CameraController.Size camera_size = preview.getPreviewSize();
				int dstWidth = camera_size.width;  //横
				int dstHeight = camera_size.height; //竖
				
				// ImageColor fills one ARGB int per pixel; the length check fails only for a
				// zero-sized preview.
				int [] data = new int [dstWidth * dstHeight];
				ImageColor.YUVtoARBG(preview.getYuvData(), dstWidth, dstHeight, data);
				if (data != null && data.length > 0) {
					Bitmap bm = Bitmap.createBitmap(data, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
					
					// Frames are turned a quarter turn to portrait: the back camera by 90 degrees,
					// the front by -90 and then mirrored horizontally. A 1280 by 720 frame becomes
					// 720 by 1280.
					Matrix m = new Matrix();
					if( preview.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	            		m.setRotate(-90f);
	            		m.postScale(-1f, 1f);
	            	}
	            	else
	            	{
	            		m.setRotate(90f);
	            	}
					Bitmap newBm2 = Bitmap.createBitmap(bm, 0, 0,
							bm.getWidth(), bm.getHeight(), m, true);
					// Each intermediate bitmap is recycled as soon as it has been copied, so about
					// two full frames are held at a time.
					if (!bm.isRecycled()) {
						bm.recycle();
					}
					
					Bitmap bmTemp = Bitmap.createBitmap(newBm2.getWidth(), newBm2.getHeight(), Bitmap.Config.ARGB_8888);
					Paint paint_p = new Paint();  
					paint_p.setAntiAlias(false);
					paint_p.setFilterBitmap(true);
					paint_p.setDither(true);
					RectF rectF1 = new RectF(0, 0, bmTemp.getWidth(), bmTemp.getHeight());
					Canvas canvas = new Canvas(bmTemp);
					canvas.drawBitmap(newBm2, null, rectF1, paint_p);
					if (!newBm2.isRecycled()) {
						newBm2.recycle();
					}
					
					BufferedOutputStream bos = null;
					bos = new BufferedOutputStream (new FileOutputStream(file));
					boolean success = false;
					// JPEG quality 80; a false return from compress turns the result into null
					// even though the file was already opened.
					success = bmTemp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					bmTemp.recycle();
					
					if (!success) {
						result = null;
					}
				} else {
					result = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}catch (Error e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				MyCameraActivity.this.result = result;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inSampleSize 2 halves each side, so a 720 by 1280 photo is decoded as 360 by 640
				// for display.
				opt.inSampleSize = 2;
				Bitmap photo = BitmapFactory.decodeFile(result, opt);
				MyCameraActivity.this.iv_image.setImageBitmap(photo);
				iv_image.setVisibility(View.VISIBLE);
				loading_cam.setVisibility(View.GONE);
				layout_take.setVisibility(View.GONE);
				layout_done.setVisibility(View.VISIBLE);
				hallTips.setVisibility(View.VISIBLE);
				bgcamera_top.setVisibility(View.GONE);
				singleImageView.setVisibility(View.VISIBLE);
			}
		}

	}
    
    /**
     * Builds a PNG the size of the preview from the file at photoPath, rotated by
     * Preview.getMyOri. For the front camera it is also passed through convertBitmap at 0 or 180
     * degrees, or convertBitmapex otherwise. It then fills the watermark slot with white and draws
     * the overlay at its current position.
     */
    private class SavePicTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
	    	try {
				
				String path = FileUtil.getDrawTempPath();

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			    String fileName = dateFormat.format(new Date())+ ".png";
				
			    File dir = new File(path) ;
			    if (!dir.exists()) {
					dir.mkdirs();
				}
			    result = path + File.separator + fileName;
				File file = new File(result);
				BufferedOutputStream bos = null;

	    		Bitmap bmTemp = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
	    		Paint paint_p = new Paint();  
	    		paint_p.setAntiAlias(false);
	    		paint_p.setFilterBitmap(true);
	    		paint_p.setDither(true);
	    		RectF rectF1 = new RectF(0, 0, bmTemp.getWidth(), bmTemp.getHeight());
	    		Canvas canvas = new Canvas(bmTemp);
	    		
	    		//背景
	    		BitmapFactory.Options opt = new BitmapFactory.Options();
	    		opt.inSampleSize = 2;
	    		Bitmap photoSrc = BitmapFactory.decodeFile(photoPath, opt);
	    		int my_ori = preview.getMyOri();
	    		if( preview.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT )
	    		{
	            	photoSrc = BitmapUtil.rotateBitmapEx(photoSrc, photoPath, my_ori);
	            	if (my_ori == 0 || my_ori == 180) {
	            		photoSrc = BitmapUtil.convertBitmap(photoSrc);
					} else {
						photoSrc = BitmapUtil.convertBitmapex(photoSrc);
					}
	            	
	    		}else {
	    			photoSrc = BitmapUtil.rotateBitmapEx(photoSrc, photoPath, my_ori);
	    		}
	            
	            if (photoSrc != null) {
					canvas.drawBitmap(photoSrc, null, rectF1, paint_p);
					photoSrc.recycle();
				}
	            
	            //水印
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.draw_icon);
				// The slot is one seventh of the width with the icon's aspect ratio, inset by one
				// twentieth. At 1080 wide with a 200 by 100 icon this gives 154 by 77, placed 54
				// px from the left and bottom edges.
				int iW = bmTemp.getWidth() / 7;
				int iH = icon.getHeight() * iW / icon.getWidth();
				int space = bmTemp.getWidth() / 20;
				int iL = space;
				int iB = bmTemp.getHeight() - space;
				int iR = iL + iW;
				int iT = iB - iH;
				Rect iRect = new Rect(iL, iT, iR, iB);
				Log.d("demo2", "rect:" + iRect);
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				p.setColor(Color.WHITE);
	    		canvas.drawRect(iRect, p);
				
				//图片
				int t = fLp.topMargin + (int)popMargin;
				int l = fLp.leftMargin + (int)popMargin;
				int b = fLp.bottomMargin + (int)popMargin;
				int r = fLp.rightMargin + (int)popMargin;
				int w = fLp.width - (int)popMargin*2;
				int h = fLp.height - (int)popMargin*2;
		        float dLeft = l;
		        float dTop = t;
		        float dRight = l + w;
		        float dBottom = t + h;
				RectF dst = new RectF(dLeft, dTop, dRight, dBottom);
            	Bitmap temp = BitmapUtil.getBitmapFromView(singleImageView);
            	// The overlay is drawn from its own snapshot at its view position on the canvas.
            	canvas.drawBitmap(temp, singleImageView.getX(), singleImageView.getY(), paint_p);
            	if (!temp.isRecycled()) {
            		temp.recycle();
            	}
	    		
	    		bos = new BufferedOutputStream (new FileOutputStream(file));
	    		boolean success = false;
	    		success = bmTemp.compress(Bitmap.CompressFormat.PNG, 100, bos);
	    		bos.flush();
	    		bos.close();
	    		bmTemp.recycle();
	    		
	    		if (!success) {
	    			result = null;
	    		}
	    		
	    	} catch (Exception e) {
	    		Log.d("demo2", "e:" + e);
	    		e.printStackTrace();
	    		result = null;
	    	}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				MyCameraActivity.this.result = result;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 2;
				Bitmap photo = BitmapFactory.decodeFile(result, opt);
				MyCameraActivity.this.iv_image.setImageBitmap(photo);
				iv_image.setVisibility(View.VISIBLE);
				loading_cam.setVisibility(View.GONE);
				layout_take.setVisibility(View.GONE);
				layout_done.setVisibility(View.VISIBLE);
				hallTips.setVisibility(View.VISIBLE);
				bgcamera_top.setVisibility(View.GONE);
				singleImageView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Writes the final picture from sivBm, with the icon watermark, to the draw picture folder,
	 * then starts the upload step.
	 */
	class SaveImageTask extends AsyncTask<Void, Integer, String> {
		
		private File makeFile() {
			String path = FileUtil.getDrawPicPath();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		    String fileName = dateFormat.format(new Date())+ ".jpg";
			
		    File dir = new File(path) ;
		    if (!dir.exists()) {
				dir.mkdirs();
			}
		    String filepath = path + File.separator + fileName;
			return new File(filepath);
		}
		
		private String saveJPEG() {
			String result = null;
			try {
				File file = makeFile();
				BufferedOutputStream bos = null;
				bos = new BufferedOutputStream(new FileOutputStream(file));
				boolean success = false;

				Bitmap bmDraw = Bitmap.createBitmap(sivBm.getWidth(),
						sivBm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmDraw);
            	// sivBm is copied, then recycled and set to null, so it must be captured again
            	// before another save.
            	canvas.drawBitmap(sivBm, 0, 0, null);
            	if (!sivBm.isRecycled()) {
            		sivBm.recycle();
            		sivBm = null;
				}
            	Bitmap icon = null;
			        icon = BitmapFactory.decodeResource(getResources(), R.drawable.draw_icon);
    				// Here the icon is one sixth of the width and keeps its aspect ratio. At 720
    				// wide with a 300 by 150 icon it fills a 120 by 60 box from (36, h-96) to
    				// (156, h-36).
    				int iW = bmDraw.getWidth() / 6;
    				int iH = icon.getHeight() * iW / icon.getWidth();
    				int space = bmDraw.getWidth() / 20;
    				int iL = space;
    				int iB = bmDraw.getHeight() - space;
    				int iR = iL + iW;
    				int iT = iB - iH;
    				Rect iRect = new Rect(iL, iT, iR, iB);
    				Paint paint_p = new Paint();  
    				paint_p.setAntiAlias(false);
    				paint_p.setFilterBitmap(true);
    				paint_p.setDither(true);
            	//添加水印
	    		canvas.drawBitmap(icon, null, iRect, paint_p);
				if (!icon.isRecycled()) {
					icon.recycle();
				}
            	
				success = bmDraw.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				if (!bmDraw.isRecycled()) {
					bmDraw.recycle();
				}

				// Only a successful compress yields a path; otherwise the result stays null and
				// onPostExecute does nothing.
				if (success) {
					result = file.getAbsolutePath();
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected String doInBackground(Void... params) {
			return saveJPEG();
		}

		@Override
		protected void onPostExecute(String result) {
			// Asks the media scanner to index the new file so galleries list it, then starts the
			// upload and deletes the temp capture left by CutViewTask.
			if (!TextUtils.isEmpty(result)) {
				Uri uri = Uri.fromFile(new File(result));  
				Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);  
				sendBroadcast(intent);
				ToastUtil.showToast(mContext, R.string.ru_tst_ph);
				new UploadTask(result).execute();
				delTemp(false);
			}
		}

	}

	/**
	 * Snapshot of layout_view handed from the done button or SAVE_IMAGE to SaveImageTask, which
	 * recycles it.
	 */
	private Bitmap sivBm;

	/**
	 * Path of the latest temp capture written by CutViewTask or SavePicTask; cleared by getBitmap
	 * before a new capture and by delTemp.
	 */
	private String result;
	
	@Override
	public void getBitmap() {
		loading_cam.setVisibility(View.VISIBLE);
		result = null;
		new CutViewTask().execute();

	}

	@Override
	public void doTouch() {
		if (singleImageView != null) {
			singleImageView.unfocus();
		}
	}

	@Override
	public void doReady() {
		setFlashImage();
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity; the temp capture is removed afterwards.
		super.onBackPressed();
		delTemp(false);
	}
	
	/**
	 * Deletes the file named by result and clears result only when that file existed; failures are
	 * printed and ignored.
	 */
	private void delTemp(boolean isCancel) {
		try {
			if (!TextUtils.isEmpty(result)) {
				File file = new File(result);
				if (file.exists()) {
					file.delete();
					result = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Uploads only when the checkbox preference is on. UPLOAD_DONE stores the path with flag 0;
	 * UPLOAD_ERROR and UPLOAD_NONE store it with flag 1. Done and none return to the editor and
	 * share the picture, passing true only after a successful upload; error offers ReUploadDialog
	 * unless the activity is finishing.
	 */
	class UploadTask extends AsyncTask<Void, Integer, Integer> {

		public static final int UPLOAD_NONE = 0,
								UPLOAD_DONE = 1,
								UPLOAD_ERROR = 2;

		public UploadTask(String path) {
			this.path = path;
		}

		String path;

		@Override
		protected Integer doInBackground(Void... params) {
			boolean hasTips = SharedPreferenceUtil.readHallCheck();
			return hasTips ? (uploadImgData(path) ? UPLOAD_DONE : UPLOAD_ERROR) : UPLOAD_NONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == UPLOAD_DONE) {
				dbMgr.updateDraftPath(save_id, path, 0);
				goBack();
				ShareUtils.shareImage(mContext, path, true);
			}else if (result == UPLOAD_ERROR) {
				dbMgr.updateDraftPath(save_id, path, 1);
				if (!isFinishing()) {
					new ReUploadDialog(mContext, path).show();
				}
			} else {
				dbMgr.updateDraftPath(save_id, path, 1);
				goBack();
				ShareUtils.shareImage(mContext, path, false);
			}
		}

		/**
		 * Sends the file as Base64 through NetworkUtil and counts it as uploaded only when the
		 * JSON reply has status "1". An empty file, an empty reply, invalid JSON or any exception
		 * gives false.
		 */
		private boolean uploadImgData(String path) {
			boolean ret = false;
			try {
				String sns = null;
				String tag = "0";
				String content = "";
				byte[] photo = FileUtil.readPhoto(path);
				if (photo != null && photo.length > 0) {
					String imgData = BASE64Util.encoded(photo);
					String result = NetworkUtil.uploadImgData(mActivity, sns, tag, content, imgData);
					Log.i("demo1", "result:"+result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						String status = jsonObject.optString("status");
						if ("1".equals(status)) {
							ret = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	}
	
	public void onClickEvent(View view) {
		switch (view.getId()) {
		// These branches call singleImageView directly, so they rely on the overlay having been
		// added.
		case R.id.layout_root:
		case R.id.iv_image:
			singleImageView.unfocus();
			break;
		case R.id.btn_close:
		case R.id.tv_close:
			goBack();
			break;
		case R.id.ib_done:
			// The overlay first prepares its image; only in that callback is layout_view captured
			// and handed to SaveImageTask, with the loading view shown meanwhile.
			loading_cam.setVisibility(View.VISIBLE);
			singleImageView.makePic(new SingleImageView.onMakePicListener() {
				
				@Override
				public void onMakePic() {
					sivBm = BitmapUtil.getBitmapFromView(layout_view);
					if (sivBm != null) {
						new SaveImageTask().execute();
					}
					
				}
			});
			break;
		case R.id.ib_cancel:
			doCancel();
			break;
		case R.id.iv_check:
		case R.id.tv_check:
			checkHall();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Flips the stored upload preference and mirrors the new value on the checkbox image.
	 */
	private void checkHall() {
		boolean hasTips = true;
		boolean isTips = SharedPreferenceUtil.readHallCheck();
		if (isTips) {
			hasTips = false;
		}
		SharedPreferenceUtil.editHallCheck(hasTips);
		if (hasTips) {
			iv_check.setImageResource(R.drawable.base_checkbox_checked);
		} else {
			iv_check.setImageResource(R.drawable.base_checkbox_unchecked);
		}
	}

	/**
	 * Undoes a capture: restarts the preview and sensors, re-enables the buttons, shows the
	 * overlay, deletes the temp capture and restores the capture bar.
	 */
	private void doCancel() {
		preview.setStop(false);
		openCamera();
		loading_cam.setVisibility(View.VISIBLE);
		disableBtns(true);
		restorePao();
		delTemp(true);
		iv_image.setVisibility(View.GONE);
		loading_cam.setVisibility(View.GONE);
		layout_take.setVisibility(View.VISIBLE);
		layout_done.setVisibility(View.GONE);
		hallTips.setVisibility(View.GONE);
		bgcamera_top.setVisibility(View.VISIBLE);
	}
    
	/**
	 * True while ReUploadDialog is showing; the back key then skips goBack.
	 */
	boolean dialogFlag = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if (!dialogFlag) {
        		goBack();
        	}
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Removes the temp capture, opens DrawCanvasActivity with the style and save_id -1, and
     * finishes this screen.
     */
    private void goBack() {
    	delTemp(false);
		Intent intent = new Intent(this, DrawCanvasActivity.class);
		intent.putExtra("bundle_key_style", style);
		intent.putExtra("save_id", -1);
		startActivity(intent);
		finish();
    }
    
	/**
	 * Retry starts a new UploadTask and sets flag so that dismissing does not leave the screen.
	 * Cancel, or any other dismissal, returns to the editor and shares the saved file with false.
	 * Taps on the dialog view match no case and do nothing.
	 */
	public class ReUploadDialog extends Dialog implements View.OnClickListener{

		private Button btnStart, btnCancel;

		private String path;

		private boolean flag = false;

		public ReUploadDialog(Context context, String path) {
			super(context, R.style.MyDialog);
			this.path = path;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set when the dialog is created and cleared in dismiss, so onKeyDown skips goBack
			// while the dialog is shown.
			dialogFlag = true;
			setContentView(R.layout.dialog_repuload);
			btnStart = (Button) findViewById(R.id.btn_start);
			btnCancel = (Button) findViewById(R.id.btn_cancel);
			btnStart.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			findViewById(R.id.dialog).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_start:
				new UploadTask(path).execute();
				flag = true;
				dismiss();
				break;
			case R.id.btn_cancel:
				dismiss();
				break;
			}
		}

		@Override
		public void dismiss() {
			if (!flag) {
				goBack();
				ShareUtils.shareImage(mContext, path, false);
			}
			dialogFlag = false;
			super.dismiss();
		}

	}

}
