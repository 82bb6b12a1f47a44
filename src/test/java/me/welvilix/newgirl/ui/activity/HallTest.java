/*
 * Tests the hall's latest, hot and mine tabs against the local server, and holds helpers that
 * HallSearchTest also uses. signIn registers an account and stores it on the device. upload
 * publishes through the app's own call, while uploadByOther and onServer post straight to the
 * server's PHP calls. openHall builds HallActivity and accepts its Wi-Fi prompt, and pull finds a
 * tab's list by the pager's fragment tag. pos, row and rows read items through any header wrapper,
 * so positions match item indexes. waitForRow relies on SignInTest.waitFor, and scrollToEnd and
 * pullDown feed the list the scroll and touch calls a user's gestures would make.
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.adapter.HallPagerAdapter;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J9 the hall's latest, hot and mine tabs against the local server: refresh, more, cache, like, report, delete. */
@RunWith(AppTestRunner.class)
public class HallTest {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	/** A new account on the server, signed in and kept on this device. */
	static UserInfo signIn(String nick) throws Exception {
		// The phone number comes from SignInTest, and the server's reply gives the account number
		// in msg.userNum.
		String phone = SignInTest.newPhone();
		int num = new JSONObject(SignInTest.registerOnServer(phone, nick)).getJSONObject("msg").getInt("userNum");
		UserInfo ui = new UserInfo(num, phone, nick);
		// The user is stored in preferences and set on MyApp, so code that reads either source
		// sees the same account.
		SharedPreferenceUtil.editUserInfo(ui);
		MyApp.getInstance().setUserInfo(ui);
		return ui;
	}

	/** Publishes a picture through the app's upload call (this device, the signed-in user). */
	static int upload(String content) throws Exception {
		String r = NetworkUtil.uploadImgData(RuntimeEnvironment.getApplication(), "{\"style\":0,\"data\":[]}", "1", content, PNG);
		// The server replies with the picture's key in msg.mykey; pos and onServer find the
		// picture by this key.
		return new JSONObject(r).getJSONObject("msg").getInt("mykey");
	}

	/** Publishes a picture of someone else, from another device, through the server's HTTP API. */
	static int uploadByOther(UserInfo other, String content) throws Exception {
		// The form marks the device as other-device and URL-encodes the content and photo, so the
		// picture comes from a device other than this one.
		return new JSONObject(post("uploadImgData.php", "uid=other-device&userNum=" + other.getId() + "&content="
				+ URLEncoder.encode(content, "UTF-8") + "&photo=" + URLEncoder.encode(PNG, "UTF-8"))).getJSONObject("msg").getInt("mykey");
	}

	static String post(String call, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.server() + call).openConnection();
		// With output enabled, writing the body through getOutputStream makes HttpURLConnection
		// send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response completes the request; readAllBytes needs Java 9 or later.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The item as the server has it now, or null. */
	static JSONObject onServer(int mykey) throws Exception {
		// updateImgData.php returns the items for the given keys in msg.res; an empty array means
		// the server no longer has the picture.
		JSONArray res = new JSONObject(post("updateImgData.php", "mykeys=" + mykey)).getJSONObject("msg").getJSONArray("res");
		return res.length() == 0 ? null : res.getJSONObject(0);
	}

	/** The hall as the main menu opens it (GuideActivity sets the Wi-Fi prompt), the prompt answered "load". */
	static FragmentActivity openHall() {
		// Sets the same flag GuideActivity sets, so the hall shows its Wi-Fi prompt;
		// ShadowDialog.reset makes sure the latest dialog is this hall's.
		SharedPreferenceUtil.editHallWifi(true);
		ShadowDialog.reset();
		FragmentActivity a = Robolectric.buildActivity(HallActivity.class).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		// The prompt is answered with btn_start so the hall loads; when no prompt shows, nothing
		// is tapped.
		if (d != null && d.isShowing()) d.findViewById(R.id.btn_start).performClick();
		return a;
	}

	static PullToRefreshListView pull(FragmentActivity a, int page) {
		// FragmentPagerAdapter tags each tab "android:switcher:<pager id>:<position>"; page 0 is
		// latest, 1 hot, 2 mine, and that tab's fragment must already exist.
		View v = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hall_pager + ":" + page).getView();
		return (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
	}

	static Adapter rows(ListView lv) {
		Adapter ad = lv.getAdapter();
		// A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
		// unwrapping it makes indexes count items only.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** Position of the row showing mykey, or -1. */
	static int pos(ListView lv, int mykey) {
		Adapter ad = rows(lv);
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			// Items of other categories are skipped even when their key matches.
			if (o instanceof HallItem && ((HallItem) o).getCategory() == 0 && ((HallItem) o).getMykey() == mykey) return i;
		}
		return -1;
	}

	static void waitForRow(ListView lv, int mykey) throws InterruptedException {
		waitFor(() -> pos(lv, mykey) >= 0);
		// The assertion gives a failure message naming the key when waitFor runs out.
		assertTrue("row " + mykey, pos(lv, mykey) >= 0);
	}

	/** The row's view as the list binds it. */
	static View row(ListView lv, int mykey) {
		// A null convertView inflates a fresh view bound to that item.
		return rows(lv).getView(pos(lv, mykey), null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row's report/delete label and confirms; returns the toast. */
	static String reportOrDelete(ListView lv, int mykey) throws InterruptedException {
		ShadowToast.reset();
		// tv_report serves both for reporting and for deleting; the dialog's tv_confrim button
		// confirms.
		row(lv, mykey).findViewById(R.id.tv_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		// The toast shows once the task has had the server's answer, so waiting for it waits for
		// the task.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Scrolls the list to its end, as a user does. */
	static void scrollToEnd(PullToRefreshListView p) {
		ListView lv = p.getRefreshableView();
		int n = lv.getAdapter().getCount();
		// With n rows, the first visible item is n - 1 and one item is visible, so the last row is
		// on screen; for 27 rows the first visible item is 26. The idle state that follows is what
		// triggers loading more.
		p.onScroll(lv, n - 1, 1, n);
		p.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls the list down past its header and lets go, as a user does. */
	static void pullDown(PullToRefreshListView p) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 50, moves to 90, 110 and 1200, and lifts at 1200 (the index is
		// capped at the last y). That makes five events 20 ms apart, the last move pulling far
		// past the header.
		float[] ys = { 50, 90, 110, 1200 };
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[Math.min(i, ys.length - 1)], 0));
		}
	}

	@Test
	public void latestHotAndMineLoadFromServer() throws Exception {
		TestEnv.device();
		UserInfo other = signIn("Bo");
		// Bo's picture is posted before Lu signs in, so it belongs to another account.
		int hers = uploadByOther(other, "a cat");
		UserInfo me = signIn("Lu");
		int first = upload("my first"), second = upload("my second");

		FragmentActivity a = openHall();
		ListView latest = pull(a, 0).getRefreshableView();
		waitForRow(latest, hers);
		// Newer pictures sit at lower positions.
		assertTrue(pos(latest, second) < pos(latest, first)); // newest first
		View r = row(latest, second);
		assertEquals("ID:" + second, text(r, R.id.tv_mykey));
		assertEquals("Lu", text(r, R.id.tv_con));
		assertEquals("Bo", text(row(latest, hers), R.id.tv_con));
		// kept in tb_dairy
		WelvilixDBMgr db = new WelvilixDBMgr(a);
		// The stored row keeps the author's account number as a string.
		assertEquals(String.valueOf(me.getId()), db.queryXq(second).getUserId());
		assertNotNull(db.queryXq(hers));

		// published after the latest tab was cached: hot and mine must get it from the server
		int third = upload("my third");
		a.findViewById(R.id.layout_hot).performClick();
		ListView hot = pull(a, 1).getRefreshableView();
		waitForRow(hot, third);
		assertTrue(pos(hot, hers) >= 0);

		a.findViewById(R.id.layout_mine).performClick();
		ListView mine = pull(a, 2).getRefreshableView();
		waitForRow(mine, third);
		assertTrue(pos(mine, first) >= 0);
		// The mine tab leaves out other accounts' pictures.
		assertEquals(-1, pos(mine, hers));
	}

	@Test
	public void refreshAndMoreWithThrottles() throws Exception {
		TestEnv.device();
		signIn("Kai");
		int oldest = upload("old 0"), older = upload("old 1");
		// 27 pictures in all; the first page holds the newest 25 (old 2 to old 26), so older and
		// oldest are left out.
		for (int i = 2; i < 27; i++) upload("old " + i);

		FragmentActivity a = openHall();
		PullToRefreshListView p = pull(a, 0);
		ListView lv = p.getRefreshableView();
		waitFor(() -> rows(lv).getCount() >= 25);
		assertEquals(-1, pos(lv, older)); // one page of 25

		// the end of the list brings the older ones from the server
		scrollToEnd(p);
		// The load-more toast shows at once, before the server answers.
		assertEquals(a.getString(R.string.txt_load_more), ShadowToast.getTextOfLatestToast());
		waitForRow(lv, older);
		waitForRow(lv, oldest);

		// pulling down brings what is new
		SharedPreferenceUtil.editRefreshDate(0);
		int fresh = upload("fresh");
		pullDown(p);
		waitForRow(lv, fresh);
		assertEquals(0, pos(lv, fresh));
		int count = rows(lv).getCount();

		// 2 s after a refresh, the end of the list loads nothing
		SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis() - 2000);
		ShadowToast.reset();
		scrollToEnd(p);
		assertEquals(0, ShadowToast.shownToastCount());
		// 14 s after, a pull only closes the header
		SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis() - 14000);
		int later = upload("later");
		pullDown(p);
		// 1.5 s of looper time lets the header close; the 1000 passed to waitFor bounds the wait
		// for a row that must not appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitFor(() -> pos(lv, later) >= 0, 1000);
		assertFalse(p.isRefreshing());
		assertEquals(-1, pos(lv, later));
		assertEquals(count, rows(lv).getCount());
		// after 15 s it fetches again
		SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis() - 16000);
		pullDown(p);
		waitForRow(lv, later);
	}

	@Test
	public void likeReportAndDeleteOwn() throws Exception {
		TestEnv.device();
		UserInfo other = signIn("Eve");
		int hers = uploadByOther(other, "hers"), hers2 = uploadByOther(other, "hers too");
		UserInfo me = signIn("Max");
		int mine = upload("mine");

		FragmentActivity a = openHall();
		ListView lv = pull(a, 0).getRefreshableView();
		waitForRow(lv, mine);
		WelvilixDBMgr db = new WelvilixDBMgr(a);

		// like, then take it back: the server's count follows
		View r = row(lv, hers);
		r.findViewById(R.id.iv_heart).performClick();
		// The on-screen count changes at once, while the server's count follows in the background,
		// hence the waits.
		assertEquals("1", text(r, R.id.tv_heart));
		waitFor(() -> likes(hers) == 1);
		assertEquals(1, likes(hers));
		r.findViewById(R.id.iv_heart).performClick();
		waitFor(() -> likes(hers) == 0);
		assertEquals(0, likes(hers));

		// others' pictures can be reported, own ones deleted
		assertEquals(a.getString(R.string.txt_report), text(row(lv, hers), R.id.tv_report));
		assertEquals(a.getString(R.string.face_del_del), text(row(lv, mine), R.id.tv_report));
		// Reporting another's picture removes it from the list and from tb_dairy; deleting one's
		// own also removes it from the server.
		assertEquals(a.getString(R.string.txt_report_success), reportOrDelete(lv, hers));
		assertEquals(-1, pos(lv, hers));
		assertNull(db.queryXq(hers));
		assertEquals(a.getString(R.string.txt_del_success), reportOrDelete(lv, mine));
		assertEquals(-1, pos(lv, mine));
		assertNull(db.queryXq(mine));
		assertNull(onServer(mine));

		// the server deletes only for the author
		assertFalse(NetworkUtil.deleteImgData(a, String.valueOf(me.getId()), hers2));
		assertNotNull(onServer(hers2));
		assertFalse(NetworkUtil.deleteImgData(a, "", hers2));
		assertTrue(NetworkUtil.deleteImgData(a, String.valueOf(other.getId()), hers2));
		assertNull(onServer(hers2));
	}

	private static int likes(int mykey) {
		try {
			return onServer(mykey).getInt("likeNum");
		} catch (Exception e) {
			// Wraps checked exceptions so that likes can be used inside waitFor's lambda.
			throw new AssertionError(e);
		}
	}

	@Test
	public void cacheWithoutNetwork() throws Exception {
		TestEnv.device();
		signIn("Ivy");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is saved so it can be restored; a null active network makes the
		// device look offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// nothing cached yet: the error screen
		FragmentActivity a = openHall();
		View page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.hall_pager + ":0").getView();
		waitFor(() -> page.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_error).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		int kept = upload("kept");
		// The hall opened online stores "kept" in tb_dairy for the offline visit.
		ListView lv = pull(openHall(), 0).getRefreshableView();
		waitForRow(lv, kept);

		// offline again: the hall reads back what tb_dairy holds, and nothing newer
		shadowOf(cm).setActiveNetworkInfo(null);
		// The test's own HTTP call to the server does not depend on the app's network state, so
		// only the server gets this picture.
		int unseen = uploadByOther(MyApp.getInstance().getUserInfo(), "unseen");
		ListView off = pull(openHall(), 0).getRefreshableView();
		waitForRow(off, kept);
		assertEquals(-1, pos(off, unseen));
		assertEquals("Ivy", text(row(off, kept), R.id.tv_con));
	}

	/** Opens the hall as openHall does, keeping its controller. */
	static ActivityController<HallActivity> hallController() {
		SharedPreferenceUtil.editHallWifi(true);
		ShadowDialog.reset();
		// Keeping the controller lets the test recreate the activity later.
		ActivityController<HallActivity> c = Robolectric.buildActivity(HallActivity.class).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) d.findViewById(R.id.btn_start).performClick();
		return c;
	}

	/** Taps a tab header and lets the pager settle on it. */
	static void show(FragmentActivity a, int header) {
		a.findViewById(header).performClick();
		// Idling lets the pager settle on the tab and create its fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static HallPagerAdapter tabs(FragmentActivity a) {
		return (HallPagerAdapter) ((ViewPager) a.findViewById(R.id.hall_pager)).getAdapter();
	}

	@Test
	public void tabsRecreatedLoadAndRefreshMineReachesTheShownOne() throws Exception {
		TestEnv.device();
		signIn("Ada");
		int first = upload("before turning");
		ActivityController<HallActivity> c = hallController();
		// The mine tab has no fragment yet, so this call must do nothing and must not throw.
		tabs(c.get()).refreshMine(); // the mine tab is not made yet: nothing to refresh
		show(c.get(), R.id.layout_mine);
		waitForRow(pull(c.get(), 2).getRefreshableView(), first);

		// turned: the pager shows the tabs the fragment manager restores
		c.recreate();
		FragmentActivity a = c.get();
		waitForRow(pull(a, 2).getRefreshableView(), first);
		show(a, R.id.layout_hot);
		waitForRow(pull(a, 1).getRefreshableView(), first);
		show(a, R.id.layout_hall);
		waitForRow(pull(a, 0).getRefreshableView(), first);

		show(a, R.id.layout_mine);
		tabs(a).refreshMine();
		// On the shown mine tab, refreshMine starts a refresh at once.
		assertTrue(pull(a, 2).isRefreshing());
	}

	@Test
	public void mineListsOwnPicturesFromAnotherDevice() throws Exception {
		TestEnv.device();
		UserInfo me = signIn("Ola");
		int here = upload("from this phone");
		FragmentActivity a = openHall();
		waitForRow(pull(a, 0).getRefreshableView(), here);
		// published since the latest tab was cached, by the same account on another device
		int elsewhere = uploadByOther(me, "from my tablet");
		show(a, R.id.layout_mine);
		waitForRow(pull(a, 2).getRefreshableView(), elsewhere);
		assertTrue(pos(pull(a, 2).getRefreshableView(), here) >= 0);
	}

	@Test
	public void deletingWithoutATitleRowUpdatesTheList() throws Exception {
		TestEnv.device();
		signIn("Noa");
		int mine = upload("mine"), second = upload("second");
		waitForRow(pull(openHall(), 0).getRefreshableView(), second);
		// offline, without a stored title row: the hall lists what tb_dairy holds
		SharedPreferenceUtil.putKeyString("hd_title", "");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView lv = pull(openHall(), 0).getRefreshableView();
		waitForRow(lv, mine);
		shadowOf(cm).setActiveNetworkInfo(online);

		assertEquals(lv.getContext().getString(R.string.txt_del_success), reportOrDelete(lv, mine));
		assertEquals(-1, pos(lv, mine));
		// The list's count must equal the items plus its header and footer views, which holds only
		// when the adapter has told the list about the removal.
		assertEquals(rows(lv).getCount() + lv.getHeaderViewsCount() + lv.getFooterViewsCount(), lv.getCount());
	}

	@Test
	public void oneStoredRowWithTheStoredTitleRow() throws Exception {
		TestEnv.device();
		HallItem only = new HallItem();
		only.setMykey("7");
		only.setCreatetime(System.currentTimeMillis() - 60000);
		new WelvilixDBMgr(RuntimeEnvironment.getApplication()).saveXqs(java.util.Collections.singletonList(only));
		// With a stored hd_title and hd_image, the offline list shows the one stored item and a
		// title row, two rows in all.
		SharedPreferenceUtil.putKeyString("hd_title", "Most liked");
		SharedPreferenceUtil.putKeyString("hd_image", "url2:img/7");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView lv = pull(openHall(), 0).getRefreshableView();
		waitForRow(lv, 7);
		assertEquals(2, rows(lv).getCount());
	}

	@Test
	public void aRecycledRowLoadsItsPictureAfterARowWithout() throws Exception {
		TestEnv.device();
		signIn("Pia");
		int a1 = upload("one"), a2 = upload("two");
		FragmentActivity a = openHall();
		// Each of the three tabs is shown before its list is read, so its fragment exists.
		for (int page = 0; page < 3; page++) {
			if (page == 1) show(a, R.id.layout_hot);
			if (page == 2) show(a, R.id.layout_mine);
			ListView lv = pull(a, page).getRefreshableView();
			waitForRow(lv, a1);
			waitForRow(lv, a2);
			Adapter ad = rows(lv);
			// One view is first bound to a1, then reused for a2 with no picture, then reused for
			// a1 again; a1's picture must load again.
			View v = ad.getView(pos(lv, a1), null, lv);
			((HallItem) ad.getItem(pos(lv, a2))).setPath(null); // a row without a picture
			ad.getView(pos(lv, a2), v, lv);
			ad.getView(pos(lv, a1), v, lv);
			assertNotNull("page " + page, ((ImageView) v.findViewById(R.id.iv_bg)).getDrawable());
		}
	}
}
