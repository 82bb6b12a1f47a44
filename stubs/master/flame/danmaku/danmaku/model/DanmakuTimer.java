// Stand-in for DanmakuFlameMaster (master.flame.danmaku): the play time, which the view advances.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
	public long currMillisecond;
}
