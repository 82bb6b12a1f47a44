package me.welvilix.newgirl.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The drawn picture laid over a photo or the camera preview, filling its parent: one finger drags
 * it, two scale it (half to three times the fitted size). It starts fitted and centred, with a
 * frame that shows while it is selected. Touches that start outside the picture are left to the
 * views below.
 */
public class SingleImageView extends View {
	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_SCALE = 3f;
	private final Bitmap bm;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint();
	private final Paint framePaint = new Paint();
	private final float[] values = new float[9];
	private float baseScale;
	private boolean focus = true;
	private float lastX, lastY, lastDist;

	public SingleImageView(Context context, Bitmap bm) {
		super(context);
		this.bm = bm;
		paint.setFilterBitmap(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
		framePaint.setColor(Color.WHITE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (baseScale == 0 && w > 0 && h > 0) {
			baseScale = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
			matrix.setScale(baseScale, baseScale);
			matrix.postTranslate((w - bm.getWidth() * baseScale) / 2, (h - bm.getHeight() * baseScale) / 2);
		}
	}

	public interface onMakePicListener {
		void onMakePic();
	}

	/* hides the frame, then lets the caller take its snapshot */
	public void makePic(onMakePicListener listener) {
		unfocus();
		listener.onMakePic();
	}

	public void unfocus() {
		focus = false;
		invalidate();
	}

	private RectF bounds() {
		RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		matrix.mapRect(r);
		return r;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!bounds().contains(e.getX(), e.getY())) {
				return false;
			}
			focus = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDist = distance(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float d = distance(e);
				matrix.getValues(values);
				float scale = values[Matrix.MSCALE_X];
				float to = Math.max(baseScale * MIN_SCALE, Math.min(baseScale * MAX_SCALE, scale * d / lastDist));
				matrix.postScale(to / scale, to / scale, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				lastDist = d;
			} else {
				matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger that stays goes on dragging from where it is
			int i = e.getActionIndex() == 0 ? 1 : 0;
			lastX = e.getX(i);
			lastY = e.getY(i);
			return true;
		}
		lastX = e.getX();
		lastY = e.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bm, matrix, paint);
		if (focus) {
			canvas.drawRect(bounds(), framePaint);
		}
	}
}
