/*
 * Keeps an ImageView's image matrix as the fitted placement followed by the user's pan and zoom.
 * The owner calls update() whenever the drawable or view size changes; this refits the image and
 * drops any zoom. Touches arrive through onTouch, which changes only suppMatrix, and apply()
 * multiplies the two into drawMatrix and hands it to the view. Both zoom limits are checked
 * against suppMatrix's scale, so they are multiples of the fitted size.
 */
package me.welvilix.newgirl.ui.widget.photoview;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom and drag for an ImageView: the image starts fitted and centred, one finger moves it,
 * two scale it between the minimum scale and three times the fitted size.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
	private static final float MAX_SCALE = 3f;
	private final ImageView imageView;
	/* fitted placement, and the user's moves and zoom on top of it */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];
	private float minScale = 1f;
	private OnPhotoTouchListener photoTouchListener;
	private float lastX, lastY, lastDist;

	public interface OnPhotoTouchListener {
		void onPhotoTouch();
	}

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		// With the MATRIX scale type the view draws with the matrix given to setImageMatrix. The
		// attacher also takes over the view's touch listener.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setOnPhotoTouchListener(OnPhotoTouchListener l) {
		photoTouchListener = l;
	}

	/* fits the image anew; called when the image or the view size changes */
	public void update() {
		Drawable d = imageView.getDrawable();
		int vw = imageView.getWidth();
		int vh = imageView.getHeight();
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			float s = Math.min((float) vw / dw, (float) vh / dh);
			baseMatrix.setScale(s, s);
			baseMatrix.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
		}
		apply();
	}

	private void apply() {
		drawMatrix.set(baseMatrix);
		// The base comes first and supp after it, so pans and pinch centres are in view pixels and
		// act on the already fitted image.
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (photoTouchListener != null) {
				photoTouchListener.onPhotoTouch();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDist = distance(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float d = distance(e);
				suppMatrix.getValues(values);
				float scale = values[Matrix.MSCALE_X];
				// At zoom 1, fingers going from 100 to 150 pixels apart give to = 1.5. At zoom 2.5
				// the same spread gives 3.75, which is clamped to 3, so postScale gets 1.2.
				float to = Math.max(minScale, Math.min(MAX_SCALE, scale * d / lastDist));
				suppMatrix.postScale(to / scale, to / scale, (e.getX(0) + e.getX(1)) / 2,
						(e.getY(0) + e.getY(1)) / 2);
				lastDist = d;
			} else {
				suppMatrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
			}
			apply();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The early return keeps these values, since getX() would read pointer 0, which may be
			// the finger that was lifted.
			int i = e.getActionIndex() == 0 ? 1 : 0;
			lastX = e.getX(i);
			lastY = e.getY(i);
			return true;
		}
		// The next move is measured from here, so the first drag step starts at the touch-down
		// point.
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}
}
