// Stand-in for DanmakuFlameMaster (master.flame.danmaku): makes danmaku; only right-to-left scrolling ones.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
	public static BaseDanmaku createDanmaku(int type) {
		return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku() : null;
	}
}
