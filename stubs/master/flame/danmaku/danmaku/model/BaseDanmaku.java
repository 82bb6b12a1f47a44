// Stand-in for DanmakuFlameMaster (master.flame.danmaku): one danmaku (a text crossing the view) and how it looks.
package master.flame.danmaku.danmaku.model;

import master.flame.danmaku.danmaku.model.android.DrawingCache;

public class BaseDanmaku {
	public static final int TYPE_SCROLL_RL = 1;

	public String text;
	/** Play time (ms) at which it enters. */
	public long time;
	public float textSize;
	public int padding, textColor, textShadowColor, underlineColor, borderColor;
	public DrawingCache cache;
}
