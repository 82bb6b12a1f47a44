// Stand-in for DanmakuFlameMaster (master.flame.danmaku): settings of the renderer.
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	/** Time between two frames. */
	public int refreshRateMS = 15;

	/** The stand-in draws plain text, style 0, the one the callers set. */
	public void setDanmakuStyle(int style, float size) {
	}
}
