// Stand-in for DanmakuFlameMaster (master.flame.danmaku): a source of danmaku with its play timer.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
	private DanmakuTimer timer;

	protected abstract Danmakus parse();

	public void setTimer(DanmakuTimer timer) {
		this.timer = timer;
	}

	public DanmakuTimer getTimer() {
		return timer;
	}
}
