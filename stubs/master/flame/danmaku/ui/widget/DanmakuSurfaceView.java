// Stand-in for DanmakuFlameMaster (master.flame.danmaku): keeps the added danmaku and draws their texts plainly, right to left.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuSurfaceView extends SurfaceView {
	/** Time a danmaku takes to cross the view. */
	private static final long DURATION = 4000;

	/** Each danmaku with its line, given in the order they were added. */
	private final Map<BaseDanmaku, Integer> lines = new IdentityHashMap<BaseDanmaku, Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DrawHandler.Callback callback;
	private DanmakuTimer timer;
	/** Uptime at play time 0, or -1 while stopped. */
	private long startTime = -1;
	private int added;

	public DanmakuSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	/** Takes the parser's timer; prepared() follows on the main thread. */
	public void prepare(BaseDanmakuParser parser) {
		timer = parser.getTimer();
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.prepared();
				}
			}
		});
	}

	/** The stand-in draws without a cache. */
	public void enableDanmakuDrawingCache(boolean enable) {
	}

	public void start() {
		startTime = SystemClock.uptimeMillis() - timer.currMillisecond;
		invalidate();
	}

	public void stop() {
		startTime = -1;
	}

	public void addDanmaku(BaseDanmaku danmaku) {
		lines.put(danmaku, added++);
		invalidate();
	}

	public void clear() {
		lines.clear();
		invalidate();
	}

	public void release() {
		stop();
		clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startTime < 0) {
			return;
		}
		timer.currMillisecond = SystemClock.uptimeMillis() - startTime;
		if (callback != null) {
			callback.updateTimer(timer);
		}
		int width = getWidth();
		for (Iterator<Map.Entry<BaseDanmaku, Integer>> it = lines.entrySet().iterator(); it.hasNext();) {
			Map.Entry<BaseDanmaku, Integer> entry = it.next();
			BaseDanmaku d = entry.getKey();
			long t = timer.currMillisecond - d.time;
			if (t > DURATION) {
				it.remove();
				continue;
			}
			if (t < 0) {
				continue;
			}
			paint.setTextSize(d.textSize);
			float lineHeight = d.textSize + 2 * d.padding;
			float w = paint.measureText(d.text) + 2 * d.padding;
			float left = width - (width + w) * t / DURATION;
			float top = entry.getValue() % Math.max(1, (int) (getHeight() / lineHeight)) * lineHeight;
			float bottom = top + lineHeight;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(d.textColor);
			canvas.drawText(d.text, left + d.padding, bottom - d.padding - paint.descent(), paint);
			if (d.underlineColor != 0) {
				paint.setColor(d.underlineColor);
				canvas.drawLine(left, bottom - 1, left + w, bottom - 1, paint);
			}
			if (d.borderColor != 0) {
				paint.setColor(d.borderColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(left, top, left + w, bottom, paint);
			}
		}
		if (!lines.isEmpty()) {
			postInvalidateDelayed(DanmakuGlobalConfig.DEFAULT.refreshRateMS);
		}
	}
}
