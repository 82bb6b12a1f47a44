// Stand-in for DanmakuFlameMaster (master.flame.danmaku): the danmaku a parser reads (the callers' parsers read none).
package master.flame.danmaku.danmaku.model.android;

public class Danmakus {
}
