package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.util.DensityUtil;

/**
 * The bubble being edited: its picture inside a margin that holds the handles (close at top left,
 * flip at bottom left, scale and turn at bottom right) and, while focused, a frame. The owner
 * places it through the layout params handed to setFocus.
 */
public class PopFocusView extends RelativeLayout implements View.OnClickListener {
	/* the margin PopLayout leaves round the bubble for the handles */
	private static final int MARGIN_DP = 14;
	private final SvgRes svgRes;
	private final int margin;
	private final ImageView ivPop;
	private final ImageView ivClose;
	private final ImageView ivConvert;
	private final ImageView ivScale;
	private final Paint framePaint = new Paint();
	private boolean focus;
	private boolean hasPop;
	private boolean convert;

	public PopFocusView(Context context, SvgRes svgRes) {
		super(context);
		this.svgRes = svgRes;
		setWillNotDraw(false);
		margin = DensityUtil.dip2px(context, MARGIN_DP);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
		framePaint.setColor(Color.WHITE);

		ivPop = new ImageView(context);
		ivPop.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(margin, margin, margin, margin);
		addView(ivPop, lp);
		ivClose = addHandle(android.R.drawable.ic_delete, ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT);
		ivClose.setId(R.id.iv_close);
		ivClose.setOnClickListener(this);
		ivConvert = addHandle(android.R.drawable.ic_menu_revert, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT);
		ivConvert.setOnClickListener(this);
		ivScale = addHandle(android.R.drawable.ic_menu_rotate, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT);
		unFocusPao();
	}

	/* a handle fills the margin square at one corner */
	private ImageView addHandle(int icon, int vertical, int horizontal) {
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(icon);
		LayoutParams lp = new LayoutParams(margin * 2, margin * 2);
		lp.addRule(vertical);
		lp.addRule(horizontal);
		addView(iv, lp);
		return iv;
	}

	public void setFocus(Bitmap bm, RelativeLayout.LayoutParams lp, boolean convert) {
		ivPop.setImageBitmap(bm);
		this.convert = convert;
		ivPop.setScaleX(convert ? -1 : 1);
		setLayoutParams(lp);
		hasPop = true;
		setVisibility(VISIBLE);
	}

	public void setGrey(boolean grey) {
		ivPop.setColorFilter(grey ? WelviLixCanvas.huePaint(359).getColorFilter() : null);
	}

	/* drags the bubble */
	public void setMoveListener(View.OnTouchListener l) {
		ivPop.setOnTouchListener(l);
	}

	/* scales and turns the bubble */
	public void setScaleListener(View.OnTouchListener l) {
		ivScale.setOnTouchListener(l);
	}

	public void focusPao() {
		showHandles(true);
	}

	public void unFocusPao() {
		showHandles(false);
	}

	private void showHandles(boolean focus) {
		this.focus = focus;
		int v = focus ? VISIBLE : INVISIBLE;
		ivClose.setVisibility(v);
		ivConvert.setVisibility(v);
		ivScale.setVisibility(v);
		invalidate();
	}

	/* true while the handles show */
	public boolean canMove() {
		return focus;
	}

	public boolean hasPop() {
		return hasPop;
	}

	public boolean isConvert() {
		return convert;
	}

	/* drops the bubble; the view stays for the next one */
	public void closeSvg() {
		hasPop = false;
		ivPop.setImageDrawable(null);
		unFocusPao();
		setVisibility(GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == ivClose) {
			closeSvg();
			svgRes.closeSvg();
		} else if (v == ivConvert) {
			convert = !convert;
			ivPop.setScaleX(convert ? -1 : 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (focus) {
			canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, framePaint);
		}
	}

	public static interface SvgRes {
		public void closeSvg();
	}
}
