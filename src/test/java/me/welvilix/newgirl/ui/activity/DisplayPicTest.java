package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;
import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import me.welvilix.newgirl.AppTestRunner;
import me.welvilix.server.LocalServer;

/** J11: the picture view against the local server. Its static helpers serve the other J11-J14 tests. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayPicTest {

	@Test
	public void swipesLikesCommentsSharesSavesAndOpensTheAuthor() throws Exception {
		TestEnv.device();
		signUp("Ann");
		int a = publish(Color.RED);
		signUp("Bob");
		int b = publish(Color.GREEN);
		NetworkUtil.commentImg(app(), String.valueOf(b), "nice one");
		signUp("Cid");
		int c = publish(Color.BLUE);
		// the hall's list: newest first, its banner row (category 1) at index 2, which the pager leaves out
		List<HallItem> hall = items(c, b, a);
		HallItem banner = new HallItem();
		banner.setCategory(1);
		banner.setTitle("event");
		hall.add(2, banner);
		MyApp.getInstance().setHallItems(hall);
		DisplayPicActivity d = open(3, "hall");
		TextView title = d.findViewById(R.id.tv_title);
		ViewPager pager = d.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Ann", title.getText().toString());

		pager.setCurrentItem(1);
		until(() -> "Bob".equals(title.getText().toString()));
		until(() -> danmaku(d).contains("Bob:nice one"));
		pager.setCurrentItem(2);
		until(() -> "Ann".equals(title.getText().toString()));
		pager.setCurrentItem(1);
		until(() -> "Bob".equals(title.getText().toString()));
		// the three pages show the three pictures
		until(() -> {
			Set<Integer> shown = new HashSet<>();
			for (int i = 0; i < pager.getChildCount(); i++) shown.add(color(pager.getChildAt(i).findViewById(R.id.iv_show)));
			return shown.equals(Set.of(Color.RED, Color.GREEN, Color.BLUE));
		});

		// like: the count changes at once, the server counts it
		d.findViewById(R.id.layout_heart).performClick();
		assertEquals("1", text(d, R.id.tv_heart));
		until(() -> items(b).get(0).getLikeNum() == 1);

		// comment: sent, counted and shown as danmaku with the nick
		comment(d, "great");
		until(() -> app().getString(R.string.txt_send_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(d, R.id.tv_comment));
		assertEquals(2, items(b).get(0).getCommentsNum());
		until(() -> danmaku(d).contains("Cid:great"));

		// share: the picture the loader cached goes to the share screen
		String url = hall.get(1).getPath().substring("url:".length());
		until(() -> cached(url) != null);
		d.findViewById(R.id.title_btn_share).performClick();
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(cached(url).getPath(), share.getStringExtra("imgPath"));

		// save: a long press offers saving it into the gallery folder
		pager.getChildAt(0).findViewById(R.id.iv_show).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
		assertEquals(app().getString(R.string.ru_tst_ph), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(FileUtil.getDrawPath(), "saved").listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(cached(url).toPath()), Files.readAllBytes(saved[0].toPath()));
		Intent scan = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

		// the nick opens the author's page
		title.performClick();
		Intent author = shadowOf(d).getNextStartedActivity();
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("Bob", ((HallItem) author.getSerializableExtra("hi")).getUserNick());
		d.finish();
	}

	@Test
	public void mineLoadsOlderWorksPastItsLastPageAndHasNoAuthorLink() throws Exception {
		TestEnv.device();
		signUp("Dee");
		int k1 = publish(Color.RED), k2 = publish(Color.GREEN), k3 = publish(Color.BLUE);
		List<HallItem> mine = items(k3);
		MyApp.getInstance().setHallItems(mine);
		DisplayPicActivity d = open(0, "mine");
		assertFalse(d.findViewById(R.id.tv_title).performClick());
		// the pager settles on its last page a second time: the user swiped on past it
		d.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		d.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		until(() -> mine.size() == 3);
		assertEquals(3, ((ViewPager) d.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(k2, mine.get(1).getMykey());
		assertEquals(k1, mine.get(2).getMykey());
		d.finish();
	}

	@Test
	public void commentsComeFromTheDatabaseWithinAMinuteAndFailOnARemovedPicture() throws Exception {
		TestEnv.device();
		UserInfo eve = signUp("Eve");
		int k = publish(Color.RED);
		NetworkUtil.commentImg(app(), String.valueOf(k), "first");
		MyApp.getInstance().setHallItems(items(k));
		DisplayPicActivity d = open(0, "hot");
		until(() -> danmaku(d).contains("Eve:first"));
		d.finish();
		// a newer comment is not fetched when the same picture is opened again within a minute
		NetworkUtil.commentImg(app(), String.valueOf(k), "second");
		MyApp.getInstance().setHallItems(items(k));
		DisplayPicActivity d2 = open(0, "hot");
		until(() -> danmaku(d2).contains("Eve:first"));
		assertFalse(danmaku(d2).contains("Eve:second"));

		NetworkUtil.deleteImgData(app(), String.valueOf(eve.getId()), k);
		comment(d2, "third");
		until(() -> app().getString(R.string.txt_send_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(d2, R.id.tv_comment));
		d2.finish();
	}

	// ---- helpers, also used by ShowPicTest, AuthorTest and DraftTest

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers an account on the local server and keeps it as the register screen does. */
	static UserInfo signUp(String nick) throws Exception {
		String phone = String.format("139%08d", System.nanoTime() / 1000 % 100000000);
		JSONObject msg = new JSONObject(NetworkUtil.userRegister(app(), phone, "123456", nick, "", 0)).getJSONObject("msg");
		UserInfo ui = new UserInfo(msg.getInt("userNum"), phone, nick);
		SharedPreferenceUtil.editUserInfo(ui);
		MyApp.getInstance().setUserInfo(ui);
		return ui;
	}

	static byte[] png(int color) {
		Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Publishes a picture as the signed-in user, as the camera screen does; returns its key. */
	static int publish(int color) throws Exception {
		String r = NetworkUtil.uploadImgData(app(), null, "0", "", BASE64Util.encoded(png(color)));
		return new JSONObject(r).getJSONObject("msg").getInt("mykey");
	}

	/** The server's pictures of these keys (none once deleted), read as the hall reads them. */
	static List<HallItem> items(int... keys) throws Exception {
		JSONArray res = new JSONObject(NetworkUtil.updateImgData(app(), Arrays.toString(keys))).getJSONObject("msg").getJSONArray("res");
		List<HallItem> l = new ArrayList<>();
		for (int i = 0; i < res.length(); i++) {
			JSONObject o = res.getJSONObject(i);
			HallItem hi = new HallItem();
			hi.setMykey(o.optString("mykey"));
			hi.setUid(o.optString("uid"));
			hi.setLikeNum(o.optString("likeNum"));
			hi.setCommentsNum(o.optString("commentsNum"));
			hi.setCreatetime(o.optString("createtime"));
			hi.setPath("url:" + SharedPreferenceUtil.readBaseUrl() + o.optString("path"));
			hi.setUserId(o.optString("userNum"));
			hi.setUserNick(o.optString("nickname"));
			l.add(hi);
		}
		return l;
	}

	static DisplayPicActivity open(int position, String type) {
		Intent i = new Intent(app(), DisplayPicActivity.class).putExtra("position", position).putExtra("type", type);
		return Robolectric.buildActivity(DisplayPicActivity.class, i).setup().get();
	}

	/** Runs the main looper until cond holds, at most 10 s (tasks, the server and sender threads run meanwhile). */
	static void until(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the comment button, types and sends. */
	static void comment(Activity a, String s) {
		a.findViewById(R.id.layout_comment).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.et_dm_text)).setText(s);
		dlg.findViewById(R.id.btn_dm_ok).performClick();
	}

	/** The texts on the danmaku view. */
	@SuppressWarnings("unchecked")
	static List<String> danmaku(Activity a) throws Exception {
		Field f = DanmakuSurfaceView.class.getDeclaredField("lines");
		f.setAccessible(true);
		List<String> l = new ArrayList<>();
		for (BaseDanmaku d : ((Map<BaseDanmaku, Integer>) f.get(a.findViewById(R.id.danmaku))).keySet()) {
			l.add(d.text);
		}
		return l;
	}

	private static NetworkInfo net;

	/** Takes the device off the network, or back on. */
	static void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off) net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(off ? null : net);
	}

	/** The colour in the middle of the picture an image view shows, or 0. */
	static int color(View iv) {
		Drawable d = ((ImageView) iv).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(8, 8) : 0;
	}

	static File cached(String url) {
		File f = ImageLoader.getInstance().getDiskCache().get(url);
		return f != null && f.exists() ? f : null;
	}

	/** A swipe while the first picture's comments are still on their way: the next picture gets its own. */
	@Test
	public void aSwipeWhileCommentsLoadShowsTheNextPicturesComments() throws Exception {
		TestEnv.device();
		signUp("Eve");
		int first = publish(Color.RED), next = publish(Color.GREEN);
		NetworkUtil.commentImg(app(), String.valueOf(next), "second");
		MyApp.getInstance().setHallItems(items(next, first));
		DisplayPicActivity d;
		synchronized (LocalServer.class) { // the server answers nothing meanwhile
			d = open(1, "mine");
			until(() -> Thread.getAllStackTraces().values().stream().anyMatch(
					st -> Arrays.stream(st).anyMatch(f -> f.getMethodName().equals("getCommentImg"))));
			((ViewPager) d.findViewById(R.id.viewpager)).setCurrentItem(0);
		}
		until(() -> danmaku(d).contains("Eve:second"));
		assertEquals("1", text(d, R.id.tv_comment));
		d.finish();
	}

	@Test
	public void aPictureWithoutPathIsABlankPageAndASwipeEndsTheLoadingOfMore() throws Exception {
		TestEnv.device();
		signUp("Fox");
		publish(Color.RED);
		int k2 = publish(Color.GREEN), k3 = publish(Color.BLUE);
		List<HallItem> mine = items(k3, k2);
		mine.get(1).setPath(null); // as read without a base URL
		MyApp.getInstance().setHallItems(mine);
		DisplayPicActivity d = open(1, "mine");
		ViewPager pager = d.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		// swiped on past the last page, then back before the older works are in
		d.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		d.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, d.findViewById(R.id.loading_layout).getVisibility());
		pager.setCurrentItem(0);
		until(() -> d.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		d.finish();
	}
}
