package me.welvilix.newgirl.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.welvilix.newgirl.util.FileUtil;

/**
 * Camera preview of MyCameraActivity and FaceCameraActivity on android.hardware.Camera: the camera
 * is open between onResume and onPause; front/back, flash and focus mode; the last preview frame
 * (NV21) is kept when asked for; still pictures go to the temp folder. The owner hears of them on
 * the main thread.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.PictureCallback {
	private static final String TAG = "Preview";

	public interface PreViewCallBack {
		/** A picture was taken and saved: getLastSavedImagePath(). */
		void getBitmap();

		/** The preview was touched. */
		void doTouch();

		/** The camera is open (its flash value is known). */
		void doReady();
	}

	private PreViewCallBack callBack;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private Camera camera;
	private int cameraId = 0;
	private boolean paused = true;
	private boolean hasSurface = false;
	private boolean previewing = false;
	// frozen by the owner: no preview, the last frame is kept
	private boolean stop = false;
	private boolean needPreviewCallback = false;
	private byte[] yuvData;
	private CameraController.Size previewSize;
	private boolean hasFlash = false;
	private String flashValue = "flash_off";
	// device orientation from the accelerometer, and the one the last picture was taken at
	private int orientation = 0;
	private int myOri = 0;
	private String lastSavedImagePath;

	public Preview(Context context, PreViewCallBack callBack, Bundle savedInstanceState) {
		super(context);
		this.callBack = callBack;
		if (savedInstanceState != null) {
			cameraId = savedInstanceState.getInt("cameraId", 0);
		}
		getHolder().addCallback(this);
		// Push buffers are required for camera preview on versions before API 11.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt("cameraId", cameraId);
	}

	public synchronized void onResume() {
		paused = false;
		openCamera();
	}

	public synchronized void onPause() {
		paused = true;
		closeCamera();
	}

	/** The next camera. The activities call it off the main thread. */
	public synchronized void switchCamera() {
		int n = Camera.getNumberOfCameras();
		if (n > 1) {
			closeCamera();
			cameraId = (cameraId + 1) % n;
			openCamera();
		}
	}

	public int getCameraId() {
		return cameraId;
	}

	private void openCamera() {
		if (camera != null || paused)
			return;
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = bestPreviewSize(params.getSupportedPreviewSizes());
			if (size != null)
				params.setPreviewSize(size.width, size.height);
			List<String> flashModes = params.getSupportedFlashModes();
			hasFlash = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
			if (hasFlash)
				params.setFlashMode(flashMode(flashValue));
			camera.setParameters(params);
			size = camera.getParameters().getPreviewSize();
			previewSize = new CameraController.Size(size.width, size.height);
			yuvData = null;
			setCameraDisplayOrientation();
			if (needPreviewCallback)
				camera.setPreviewCallback(this);
		} catch (RuntimeException e) {
			// no such camera, or another app holds it
			Log.e(TAG, "open camera " + cameraId + " failed: " + e);
			closeCamera();
			return;
		}
		startPreview();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.doReady();
			}
		});
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	private void startPreview() {
		if (camera == null || !hasSurface || previewing || stop)
			return;
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			Log.e(TAG, "start preview failed: " + e);
		}
	}

	/** The largest preview size whose aspect ratio is nearest the screen's. */
	private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
		if (sizes == null)
			return null;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float target = (float) Math.max(dm.widthPixels, dm.heightPixels)
				/ Math.min(dm.widthPixels, dm.heightPixels);
		Camera.Size best = null;
		float bestD = 0;
		for (Camera.Size s : sizes) {
			float d = Math.abs((float) s.width / s.height - target);
			if (best == null || d < bestD || d == bestD && s.width > best.width) {
				best = s;
				bestD = d;
			}
		}
		return best;
	}

	public synchronized void setCameraDisplayOrientation() {
		if (camera == null)
			return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() * 90;
		camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360);
	}

	/** true freezes the preview and keeps the last frame, false lets it run again. */
	public synchronized void setStop(boolean stop) {
		this.stop = stop;
		if (stop && previewing) {
			camera.stopPreview();
			previewing = false;
		}
		startPreview();
	}

	public void setNeedPreviewCallback(boolean need) {
		needPreviewCallback = need;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!stop)
			yuvData = data;
	}

	/** The last preview frame, NV21, of getPreviewSize(). */
	public byte[] getYuvData() {
		return yuvData;
	}

	public CameraController.Size getPreviewSize() {
		return previewSize;
	}

	/** "flash_on" or "flash_off"; null when the camera has no flash. */
	public String getCurrentFlashValue() {
		return hasFlash ? flashValue : null;
	}

	public synchronized void updateFlash(String value) {
		if (camera == null || !hasFlash)
			return;
		flashValue = value;
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(flashMode(value));
		camera.setParameters(params);
	}

	private static String flashMode(String value) {
		return "flash_on".equals(value) ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
	}

	/** The camera's next focus mode. */
	public synchronized void cycleFocusMode() {
		if (camera == null)
			return;
		Camera.Parameters params = camera.getParameters();
		List<String> modes = params.getSupportedFocusModes();
		if (modes != null && modes.size() > 1) {
			params.setFocusMode(modes.get((modes.indexOf(params.getFocusMode()) + 1) % modes.size()));
			camera.setParameters(params);
		}
	}

	/** Focuses once, in the focus modes that need asking. */
	public synchronized void requestAutoFocus() {
		if (camera == null || !previewing)
			return;
		String mode = camera.getParameters().getFocusMode();
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
			try {
				camera.autoFocus(null);
			} catch (RuntimeException e) {
				Log.e(TAG, "auto focus failed: " + e);
			}
		}
	}

	public void onAccelerometerSensorChanged(SensorEvent event) {
		float x = -event.values[0], y = -event.values[1], z = -event.values[2];
		// lying flat: keep the last orientation
		if ((x * x + y * y) * 4 < z * z)
			return;
		int deg = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
		orientation = (deg + 45 + 360) / 90 * 90 % 360;
	}

	public void onMagneticSensorChanged(SensorEvent event) {
		// nothing here needs the compass direction
	}

	/** The device orientation (0, 90, 180, 270) the last picture was taken at. */
	public int getMyOri() {
		return myOri;
	}

	public synchronized void takePicturePressed() {
		if (camera == null)
			return;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			myOri = orientation;
			Camera.Parameters params = camera.getParameters();
			params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (info.orientation - myOri + 360) % 360 : (info.orientation + myOri) % 360);
			camera.setParameters(params);
			// setStop(true) may have stopped it, and a picture needs a running preview
			if (!previewing && hasSurface) {
				camera.setPreviewDisplay(getHolder());
				camera.startPreview();
			}
			// taking the picture ends the preview
			previewing = false;
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			Log.e(TAG, "take picture failed: " + e);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File dir = new File(FileUtil.getDrawTempPath());
		dir.mkdirs();
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save picture failed: " + e);
			return;
		}
		lastSavedImagePath = file.getAbsolutePath();
		callBack.getBitmap();
	}

	public String getLastSavedImagePath() {
		return lastSavedImagePath;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			callBack.doTouch();
			requestAutoFocus();
		}
		// not consumed unless clickable, so FaceCameraActivity's layout still gets the moves
		return super.onTouchEvent(event);
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}
}
