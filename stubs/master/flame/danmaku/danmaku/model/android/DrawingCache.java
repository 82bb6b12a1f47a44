// Stand-in for DanmakuFlameMaster (master.flame.danmaku): a bitmap cache, unused by the stand-in's plain drawing.
package master.flame.danmaku.danmaku.model.android;

public class DrawingCache {
}
