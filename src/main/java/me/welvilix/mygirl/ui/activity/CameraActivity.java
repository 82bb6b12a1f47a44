/*
 * Runs a custom camera screen that previews on a SurfaceView and saves a still image taken from
 * the preview data. When the surface is created, switchCamera opens a camera, and the switch
 * button toggles between front and back. The save button runs SaveImageTask, which turns the
 * 640×480 previewData into a rotated JPEG under the app's face directory. On success it releases
 * the camera and opens FaceActivity with the file path. The busy flag makes clicks take turns: it
 * is set on each click and cleared when a switch ends, when a save fails, or in onStart.
 */
package me.welvilix.mygirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.face.ImageColor;
import me.welvilix.mygirl.util.StorageUtil;

/**
 * 用来实现自定义相机的Activity.
 * 
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {

	private ImageButton switchButton;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * Holds the facing switchCamera looks for next, not the one that is open. It starts at FRONT,
	 * so the first surfaceCreated opens the front camera and sets this to BACK.
	 */
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Blocks a second click while a switch or save is in progress. It is reset in onStart, when
	 * switchCamera finishes and when a save fails.
	 */
	private boolean busy = false;
	private Button saveButton;
	private Context context;

	/**
	 * saveImage reads this as a 640×480 frame, while compressPreview treats it as NV21 at the
	 * camera's current preview size.
	 */
	byte[] previewData;// 缓存预览数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the preview runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_camera);
		context = this;
		switchButton = (ImageButton) findViewById(R.id.ib_turn);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		saveButton = (Button) findViewById(R.id.btn_save);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		// Push buffers is the surface type the camera preview needs on old API levels; newer
		// platforms ignore the call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		switchButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears a flag left set by an earlier action, so the screen takes clicks again after it
		// returns to the foreground.
		busy = false;
	}

	public void onClick(View v) {
		// busy is set before dispatch. switchCamera clears it before it returns, but a save clears
		// it only in openFaceActivity, and only when the save failed.
		if (!busy) {
			busy = true;
			switch (v.getId()) {
			case R.id.ib_turn:
				switchCamera();
				break;
			case R.id.btn_save:
				new SaveImageTask().execute();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * doInBackground runs saveImage on a worker thread, and onPostExecute passes the path, or
	 * null, to openFaceActivity on the main thread.
	 */
	private class SaveImageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			openFaceActivity(result);
		}

		protected String saveImage(Void... params) {
			String filePath = null;
			try {
				// 构建路径
				String dir = StorageUtil.getAppDir() + File.separator + "face";
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// The name is a timestamp to the second, so two saves within one second get the
				// same name and the second overwrites the first.
				String name = sdf.format(new Date()) + ".jpg";
				File tempDir = new File(dir);
				if (!tempDir.exists()) {
					// If the directory cannot be created, the FileOutputStream below throws and
					// the catch returns null.
					tempDir.mkdirs();
				}
				String path = dir + File.separator + name;
				File file = new File(path);

				// 处理成位图
				int[] rgb = new int[640 * 480];
				ImageColor.YUVtoARBG(previewData, 640, 480, rgb);
				boolean compressResult = false;
				if (rgb != null && rgb.length > 0) {

					Bitmap bitmap = Bitmap.createBitmap(rgb, 640, 480,
							Bitmap.Config.ARGB_8888);

					Matrix matrix = new Matrix();

					// Because cameraFacing names the next camera, BACK here means the front camera
					// is open. That frame is rotated -90° and mirrored horizontally; a back-camera
					// frame is rotated 90°, matching the display orientation set in openCamera.
					if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						matrix.setRotate(-90);
						matrix.postScale(-1, 1);
					} else {
						matrix.setRotate(90);
					}

					// After the quarter-turn the 640×480 source becomes a 480×640 portrait bitmap;
					// filter=true smooths it.
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);

					// The source bitmap is freed as soon as the rotated copy exists, to keep peak
					// memory down.
					bitmap.recycle();

					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file));
					// The finally block closes the stream even when compress throws.
					try {
						compressResult = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								bos);
						bos.flush();
					} finally {
						bos.close();
					}
					rotatedBitmap.recycle();
					// A path is returned only when compress reports success; any exception along
					// the way falls to the catch and leaves it null.
					filePath = compressResult ? path : null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return filePath;
		}

		/**
		 * Encodes previewData as a quality-100 JPEG at the camera's current preview size. It
		 * returns null when there is no data or the encode fails, and it needs an open camera.
		 */
		private byte[] compressPreview() {
			byte[] result = null;
			if (previewData != null && previewData.length > 0) {

				Camera.Size size = camera.getParameters().getPreviewSize();

				int width = size.width;
				int height = size.height;

				YuvImage image = new YuvImage(previewData, ImageFormat.NV21,
						width, height, null);
				// The raw frame length is used only as the starting buffer capacity.
				ByteArrayOutputStream stream = new ByteArrayOutputStream(
						previewData.length);

				if (image.compressToJpeg(new Rect(0, 0,
						width, height), 100, stream)) {
					result = stream.toByteArray();
				}
			}
			return result;
		}

		/**
		 * A null path keeps the camera screen open and takes clicks again. The camera is released
		 * before FaceActivity starts.
		 */
		protected void openFaceActivity(String filePath) {
			if (!TextUtils.isEmpty(filePath)) {
				releaseCamera();
				Intent intent = new Intent(context, FaceActivity.class);
				intent.putExtra("path", filePath);
				startActivity(intent);
				// Finishing means Back from FaceActivity doesn't return to this screen.
				finish();
			} else {
				busy = false;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return saveImage(params);
		}

	}
	
	/**
	 * Opens the first camera whose facing matches cameraFacing, then flips cameraFacing for the
	 * next call. For example, starting at FRONT it opens the front camera and sets BACK, so the
	 * next click opens the back camera. If no camera matches, nothing opens, but busy is still
	 * cleared.
	 */
	private void switchCamera(){
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					openCamera(i);
					cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
					break;
				}
			} else {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					openCamera(i);
					cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
					break;
				}

			}
		}
		busy = false;
	}

	/**
	 * releaseCamera comes first because only one Camera can be open at a time. If open or setup
	 * throws, the error is printed and camera stays null or only partly set up.
	 */
	private void openCamera(int cameraId) {
		try {
			releaseCamera();
			camera = Camera.open(cameraId);
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setPreviewSize(640, 480);
			parameters.setPictureSize(640, 480);
			camera.setParameters(parameters);
			// The display orientation turns only the on-screen preview, not the frame bytes, which
			// is why saveImage rotates the bitmap itself.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(new FramePreviewCallback(this));
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// setPreviewDisplay needs a live surface, so the first camera is opened here rather than
		// in onCreate.
		switchCamera();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			releaseCamera();
			// Undoes the flip made by switchCamera, so the next surfaceCreated reopens the same
			// camera instead of toggling to the other one.
			cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
	}

	/**
	 * The preview callback is cleared before stopping so no frame is delivered to a released
	 * camera; setting the field to null makes repeated calls do nothing.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
