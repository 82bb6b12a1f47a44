package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Holds the text the user wrote for the WRITE bubble and renders it as outlined text. Sizes are in
 * pixels of the 640-wide picture, as the bubble bitmaps are.
 */
public class StrokeTextView extends TextView {
	/* lines wider than this wrap */
	private static final int MAX_WIDTH = 560;
	private int strokeWidth;
	private int strokeColor;

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int textSize, int textColor, int strokeWidth, int strokeColor) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTextColor(textColor);
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}

	/**
	 * A new bitmap each call (callers may recycle it): the text outlined, then filled over the
	 * outline. Null while there is no text.
	 */
	public Bitmap getTextBm() {
		CharSequence text = getText();
		if (text == null || text.toString().trim().length() == 0) {
			return null;
		}
		TextPaint tp = new TextPaint(getPaint());
		tp.setAntiAlias(true);
		int w = (int) Math.ceil(Math.min(Layout.getDesiredWidth(text, tp), MAX_WIDTH));
		StaticLayout sl = new StaticLayout(text, tp, Math.max(w, 1), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		Bitmap bm = Bitmap.createBitmap(sl.getWidth() + strokeWidth * 2, sl.getHeight() + strokeWidth * 2,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.translate(strokeWidth, strokeWidth);
		if (strokeWidth > 0) {
			tp.setStyle(Paint.Style.STROKE);
			tp.setStrokeJoin(Paint.Join.ROUND);
			tp.setStrokeWidth(strokeWidth);
			tp.setColor(strokeColor);
			sl.draw(c);
		}
		tp.setStyle(Paint.Style.FILL);
		tp.setColor(getCurrentTextColor());
		sl.draw(c);
		return bm;
	}
}
