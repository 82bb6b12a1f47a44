package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Loading indicator of a fixed size: a ring of dots whose bright spot runs round once startAni is
 * called, until the view leaves the window.
 */
public class LoadingAniView extends View {
	private static final int DOTS = 8;
	private static final long STEP_MS = 100;
	private final int vWidth;
	private final int vHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int step;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				step = (step + 1) % DOTS;
				invalidate();
				postDelayed(this, STEP_MS);
			}
		}
	};

	public LoadingAniView(Context context, int width, int height) {
		this(context, width, height, Color.WHITE);
	}

	/* color: colour of the dots (grey on light screens) */
	public LoadingAniView(Context context, int width, int height, int color) {
		super(context);
		vWidth = width;
		vHeight = height;
		paint.setColor(color);
	}

	public void startAni() {
		if (!running) {
			running = true;
			postDelayed(tick, STEP_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		running = false;
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(vWidth, vHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// the ring takes a sixth of the shorter side; each dot fades with its distance behind the
		// bright one
		float r = Math.min(vWidth, vHeight) / 12f;
		float dot = r / 4f;
		int alpha = paint.getAlpha();
		for (int i = 0; i < DOTS; i++) {
			double a = 2 * Math.PI * i / DOTS;
			int age = (step - i + DOTS) % DOTS;
			paint.setAlpha(alpha * (DOTS - age) / DOTS);
			canvas.drawCircle(vWidth / 2f + (float) (r * Math.sin(a)), vHeight / 2f - (float) (r * Math.cos(a)), dot,
					paint);
		}
		paint.setAlpha(alpha);
	}
}
