package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A layer behind or in front of the character (the drawing screen stacks one each side of it): an
 * optional picture over the character's 640:1136 area, tinted with the hand hue as the character
 * is.
 */
public class CanvasFrameView extends View {
	private final int width;
	private final int height;
	private Bitmap bm;
	private Paint paint = WelviLixCanvas.huePaint(0);

	public CanvasFrameView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
	}

	/* progress: the hand hue, 359 grey; draw: redraw at once */
	public void setColor(int progress, boolean draw) {
		paint = WelviLixCanvas.huePaint(progress);
		if (draw) {
			invalidate();
		}
	}

	public void setBm(Bitmap bm, boolean draw) {
		this.bm = bm;
		if (draw) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bm != null) {
			canvas.drawBitmap(bm, null, WelviLixCanvas.realRect(width, height), paint);
		}
	}
}
