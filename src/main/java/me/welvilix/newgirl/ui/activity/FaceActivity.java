/*
 * Lets the user drag left-eye, right-eye and mouth markers over a photo, then cuts a face-sized
 * region out of it and hands the saved picture back to the caller. The image comes from the "path"
 * extra and is compressed and rotated before display. While a marker is dragged, onTouch first
 * turns its layout into explicit margins (resetLayout), moves it by margin offsets (moveView) and
 * shows a magnified crop of the photo around it (refreshPreview, cropPreview). Saving derives a
 * source rectangle from the eye positions, draws it into an sw×sh bitmap and writes a JPEG on a
 * worker thread, whose outcome comes back through MessageHandler on the main thread.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ToastUtil;

public class FaceActivity extends Activity implements View.OnTouchListener{

	private Context context;
	private String imagePath;
	private ImageView imageView;
	private Bitmap sourceBitmap;
	private RelativeLayout containerLayout;
	private RelativeLayout previewLayout;
	private ImageView previewView;
	private ImageView centerView;
	private ImageView showView;
	private ImageView eyeLeftView;
	private ImageView eyeRightView;
	private ImageView mouthView;
	
	/**
	 * Raw screen coordinates of the previous touch event; raw values are used because
	 * view-relative ones would shift as the dragged marker itself moves.
	 */
	private int lastRawX;
	private int lastRawY;
	private int dpUnit;
	
	/**
	 * Each flag makes resetLayout rewrite a marker's layout params only on its first touch.
	 */
	private boolean mouthPlaced = false;
	private boolean eyeLeftPlaced = false;
	private boolean eyeRightPlaced = false;
	
	/**
	 * Snapshot of imageView taken on the first preview request and reused afterwards, so later
	 * changes to imageView are not reflected in the preview.
	 */
	private Bitmap drawingCache = null;
	
	private Bitmap cropped = null;
	
	/**
	 * Message codes sent from the save thread to MessageHandler.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_DONE = 1;
	
	MessageHandler messageHandler;
	
	Bitmap cachedBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("path");
		// With no image path there is nothing to edit, so the activity closes before any view is
		// set up.
		if (TextUtils.isEmpty(imagePath)) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_face);
		containerLayout = (RelativeLayout) findViewById(R.id.layout_con);
		previewLayout = (RelativeLayout) findViewById(R.id.layout_preview);
		previewView = (ImageView) findViewById(R.id.iv_preview);
		imageView = (ImageView) findViewById(R.id.image);
		centerView = (ImageView) findViewById(R.id.iv_center);
		showView = (ImageView) findViewById(R.id.iv_show);
		
		sourceBitmap = BitmapUtil.rotateBitmap(BitmapUtil.copressImage(imagePath, false), BitmapUtil.getDigree(imagePath));
		imageView.setImageBitmap(sourceBitmap);
		
		eyeLeftView = (ImageView) findViewById(R.id.iv_eye_left);
		eyeRightView = (ImageView) findViewById(R.id.iv_eye_right);
		
		mouthView = (ImageView) findViewById(R.id.iv_mouth);
		
		eyeLeftView.setOnTouchListener(this);
		eyeRightView.setOnTouchListener(this);
		mouthView.setOnTouchListener(this);
		
		// Base unit for the preview overlay sizes: 10dp in pixels.
		dpUnit = DensityUtil.dip2px(this, 10);
		
		// Created on the main thread, so messages sent from the save thread are handled on the UI
		// thread.
		messageHandler = new MessageHandler();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.lastRawX = (int) event.getRawX();
			this.lastRawY = (int) event.getRawY();
			resetLayout(v);
			refreshPreview(v);
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) event.getRawX() - lastRawX;
			int deltaY = (int) event.getRawY() - lastRawY;
			moveView(v, deltaX, deltaY);
			refreshPreview(v);
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			previewLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Consuming every event keeps MOVE and UP events coming to this marker.
		return true;
	}
	
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.iv_show:
			showView.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_save:
			saveFace();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Left and right (and top and bottom) margins change in opposite directions so the view keeps
	 * its size; each edge is clamped to the container. Example: container 1000 wide, view 100,
	 * left 880, right 20, offset +40 gives left 920, right -20, which clamps to left 900, right 0.
	 */
	private void moveView(View view, int offsetX, int offsetY) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin += offsetX;
		params.rightMargin -= offsetX;
		if (params.leftMargin <= 0) {
			params.leftMargin = 0;
			params.rightMargin = containerLayout.getWidth() - params.width;
		}
		if (params.rightMargin <= 0) {
			params.leftMargin = containerLayout.getWidth() - params.width;
			params.rightMargin = 0;
		}
		params.topMargin += offsetY;
		params.bottomMargin -= offsetY;
		if (params.topMargin <= 0) {
			params.topMargin = 0;
			params.bottomMargin = containerLayout.getHeight() - params.height;
		}
		if (params.bottomMargin <= 0) {
			params.topMargin = containerLayout.getHeight() - params.height;
			params.bottomMargin = 0;
		}
		containerLayout.updateViewLayout(view, params);
	}
	
	private void refreshPreview(View view) {
		previewView.setImageBitmap(cropPreview((RelativeLayout.LayoutParams) view.getLayoutParams()));
		// The overlay is 50×30dp for eyes and 60×30dp for the mouth; any tag other than "mouth"
		// gets the eye drawing.
		int res = R.drawable.posting_eye;
		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
		lps.width = dpUnit * 5;
		lps.height = dpUnit * 3;
		if ("mouth".equals(view.getTag())) {
			res = R.drawable.posting_mouth;
			lps.width = dpUnit * 6;
		}
		centerView.setImageResource(res);
		centerView.setLayoutParams(lps);
		
		previewLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Takes a previewView-sized window of the image snapshot centred on the marker's centre.
	 * Example: preview 200 wide, marker left 30 and width 60 gives centre 60 and sx = -40, so sx
	 * becomes 0 and the piece is drawn 40px to the right; if sx + tarW runs past the snapshot, the
	 * width is trimmed.
	 */
	private Bitmap cropPreview(RelativeLayout.LayoutParams newPreviewParams) {
		
		if (drawingCache == null) {
			imageView.destroyDrawingCache();
			imageView.setDrawingCacheEnabled(true);
			drawingCache = imageView.getDrawingCache();
		}
		
		int tarW = previewView.getWidth();
		int tarH = previewView.getHeight();
		
		int sx = newPreviewParams.leftMargin + newPreviewParams.width / 2 - tarW / 2;
		int cutX = 0;
		if (sx < 0) {
			cutX = -sx;
			sx = 0;
		}
		if (sx + tarW > drawingCache.getWidth()) {
			tarW = drawingCache.getWidth() - sx;
		}
		
		int sy = newPreviewParams.topMargin + newPreviewParams.height / 2 - tarH / 2;
		int cutY = 0;
		if (sy < 0) {
			cutY = -sy;
			sy = 0;
		}
		if (sy + tarH > drawingCache.getHeight()) {
			tarH = drawingCache.getHeight() - sy;
		}
		
		Canvas canvas = null;
		// The output bitmap is created once at the preview's size, then reused and cleared with
		// CLEAR on later calls.
		if (cropped == null) {
			cropped = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(cropped);
		} else {
			canvas = new Canvas(cropped);
			Paint paint = new Paint();
			// CLEAR wipes the previous frame to transparent, so uncovered edges stay empty instead
			// of showing the last position.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(paint);
		}
		
		Bitmap bitmap = Bitmap.createBitmap(drawingCache, sx, sy, tarW, tarH); // 截取
		canvas.drawBitmap(bitmap, cutX, cutY, null);
		
		// The intermediate piece is only needed until it is drawn, so it is freed at once.
		bitmap.recycle();
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return cropped;
	}
	
	/**
	 * removeRule needs API level 17, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	private void resetLayout(View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		if ("mouth".equals(view.getTag()) && !mouthPlaced) {
			mouthPlaced = true;
			params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			params.width = view.getWidth();
			params.height = view.getHeight();
			params.leftMargin = (containerLayout.getWidth() - params.width) / 2;
			params.rightMargin = params.leftMargin;
			params.bottomMargin = containerLayout.getHeight() - params.topMargin - params.height;
		} else if ("eye_left".equals(view.getTag()) && !eyeLeftPlaced) {
			eyeLeftPlaced = true;
			params.width = view.getWidth();
			params.height = view.getHeight();
			params.rightMargin = containerLayout.getWidth() - params.leftMargin - params.width;
			params.bottomMargin = containerLayout.getHeight() - params.topMargin - params.height;
		} else if ("eye_right".equals(view.getTag()) && !eyeRightPlaced) {
			eyeRightPlaced = true;
			params.width = view.getWidth();
			params.height = view.getHeight();
			params.leftMargin = containerLayout.getWidth() - params.rightMargin - params.width;
			params.bottomMargin = containerLayout.getHeight() - params.topMargin - params.height;
		}
	}
	
	/**
	 * Renders a 400×460 crop of the photo centred on the eyes into an sw×sh picture, in the box
	 * that FaceCameraActivity cuts the face from (the 1.15 rule of its initmask and SavePicTask).
	 */
	private void saveFace() {
		int sw = getIntent().getIntExtra("sw", 400);
		int sh = getIntent().getIntExtra("sh", 460);
		Bitmap cache = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cache);
		// rShow is the part of the output filled by the face, kept at height = 1.15 × width.
		// Example: sw 200, sh 400 gives scalesur about 0.85, inset (400 − 230) / 2 = 85, so rows
		// 85 to 315 are used; a ratio of exactly 0.1 above 1.15 leaves the whole canvas.
		Rect rShow = new Rect(0, 0, sw, sh);
		float scalesur = ((float) sh) / sw - 1.15f;
		if (scalesur > 0.1f) {
			int disth = (sh - (int) (sw * 1.15f)) / 2;
			rShow = new Rect(0, disth, sw, sh - disth);
		} else if (scalesur < 0.1f) {
			int distw = (sw - (int) (sh / 1.15f)) / 2;
			rShow = new Rect(distw, 0, sw - distw, sh);
		}
		
		RelativeLayout.LayoutParams lpsEyeLeft = (RelativeLayout.LayoutParams) eyeLeftView.getLayoutParams();
		RelativeLayout.LayoutParams lpsEyeRight = (RelativeLayout.LayoutParams) eyeRightView.getLayoutParams();
		RelativeLayout.LayoutParams lpsMouth = (RelativeLayout.LayoutParams) mouthView.getLayoutParams();
		
		int drawingW = imageView.getWidth();
		int drawingH = imageView.getHeight();
		int bw = sourceBitmap.getWidth();
		int bh = sourceBitmap.getHeight();
		
		Log.i("demo1", "w:" + drawingW + "|h:" + drawingH);
		Log.i("demo1", "bw:" + bw + "|bh:" + bh);
		
		int targetW = eyeRightView.getLeft() - eyeLeftView.getLeft();
		int baseH = mouthView.getTop() - eyeLeftView.getTop();
		
		// The face width is three eye spacings and its height 1.15 times that; the eye's top sits
		// 40% down the region.
		float ratio = 3.f;
		
		// face region around the eyes, in view coordinates scaled to the source bitmap
		float w = targetW * ratio;
		float h = 460.f * w / 400.f;
		
		// View coordinates are scaled by bw / drawingW on both axes. Example: eye lefts 300 and
		// 400, eye width 40, eye top 500, view width 1000, bitmap width 2000 give w 300, h 345, l
		// = (320 − 100) × 2 = 440, t = (500 − 138) × 2 = 724, b = 1414, r = 1040.
		int l = (int) ((eyeLeftView.getLeft() + eyeLeftView.getWidth() / 2.f - targetW * 1.f) * bw / drawingW);
		int t = (int) ((eyeLeftView.getTop() - 0.4f * h) * bw / drawingW);
		int b = (int) (bw * (h * 0.6f + eyeLeftView.getTop()) / drawingW);
		int r = (int) (w * bw / drawingW + l);
		
		Rect rSrc = new Rect(l, t, r, b);
		Log.i("demo1", "rSrc:" + rSrc);
		
		Log.i("demo1", "rShow:" + rShow);
		
		// drawBitmap scales rSrc into rShow; parts of the canvas outside rShow stay transparent
		// before JPEG encoding.
		canvas.drawBitmap(sourceBitmap, rSrc, rShow, null);
		
		saveBitmap(cache);
	}
	
	/**
	 * Saves the picture and returns its path as "mypath". The name is fixed: FaceCameraActivity
	 * leaves this file on disk, and the next one replaces it.
	 */
	private void saveBitmap(final Bitmap bitmap) {
		// Encoding and writing run off the UI thread; the result is reported only through
		// messageHandler.
		new Thread() {
			@Override
			public void run() {
				File file = new File(FileUtil.getDrawTempPath(), "face_mark.jpg");
				try {
					file.getParentFile().mkdirs();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					// A false return from compress counts as a failure just like an exception, and
					// both end in ACTION_NONE.
					boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bos.close();
					if (ok) {
						messageHandler.obtainMessage(ACTION_DONE, file.getAbsolutePath()).sendToTarget();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				messageHandler.sendEmptyMessage(ACTION_NONE);
			}
		}.start();
    }
	
	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_NONE:
				ToastUtil.showToast(context, R.string.tip_fail);
				break;
			case ACTION_DONE:
				setResult(RESULT_OK, new Intent().putExtra("mypath", (String) msg.obj));
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
