package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.activity.HallTest.pos;
import static me.welvilix.newgirl.ui.activity.HallTest.row;
import static me.welvilix.newgirl.ui.activity.HallTest.text;
import static me.welvilix.newgirl.ui.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J10 search of the hall by keyword, against the local server. */
@RunWith(AppTestRunner.class)
public class HallSearchTest {

	/** Types the word, taps search and waits for the answer; returns the toast, or null. */
	private static String search(Activity a, String word) throws InterruptedException {
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.et_search)).setText(word);
		a.findViewById(R.id.btn_search).performClick();
		// the loading view stays until the answer is in
		waitFor(() -> ((ViewGroup) a.findViewById(R.id.loading_layout)).getChildCount() == 0);
		return ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
	}

	private static String found(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_search)).getText().toString();
	}

	@Test
	public void searchByKeyword() throws Exception {
		TestEnv.device();
		String word = "zebra" + System.nanoTime();
		HallTest.signIn("Zoe");
		int one = HallTest.upload("a " + word + " on a hill"), two = HallTest.upload(word.toUpperCase()), none = HallTest.upload("a horse");

		Activity a = Robolectric.buildActivity(HallSearchActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.pull_refresh_list);
		assertEquals(null, search(a, word));
		assertEquals("list:2", found(a));
		assertEquals(0, pos(lv, two)); // newest first
		assertEquals(1, pos(lv, one));
		assertEquals(-1, pos(lv, none));
		assertEquals("Zoe", text(row(lv, one), R.id.tv_con));
		// a picture's ID finds it too
		assertEquals(null, search(a, String.valueOf(none)));
		assertEquals(0, pos(lv, none));
	}

	@Test
	public void emptyOrUnmatchedSearchKeepsList() throws Exception {
		TestEnv.device();
		String word = "okapi" + System.nanoTime();
		HallTest.signIn("Oli");
		int one = HallTest.upload(word);
		// a visitor who skipped sign-in searches too
		SharedPreferenceUtil.putKeyString("userinfo", null);
		MyApp.getInstance().setUserInfo(null);

		Activity a = Robolectric.buildActivity(HallSearchActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.pull_refresh_list);
		assertEquals(null, search(a, word));
		assertEquals(a.getString(R.string.txt_report), text(row(lv, one), R.id.tv_report));
		String none = a.getString(R.string.toast_search_none);
		assertEquals(none, search(a, ""));
		assertEquals(none, search(a, "no such thing " + word));
		assertEquals("list:1", found(a));
		assertTrue(pos(lv, one) == 0 && lv.getAdapter().getCount() == 1);
	}

	/** A report confirmed after a new search reports the row's own picture; a row's picture shows again after a no-picture row. */
	@Test
	public void reportTakesTheRowsPictureAfterANewSearchAndRecycledRowsReloadTheirPicture() throws Exception {
		TestEnv.device();
		String word = "ibex" + System.nanoTime();
		UserInfo ian = HallTest.signIn("Ian");
		int one = HallTest.upload(word), two = HallTest.upload(word + " 2"), three = HallTest.upload(word + " 3");
		HallTest.signIn("Kim");
		Activity a = Robolectric.buildActivity(HallSearchActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.pull_refresh_list);
		assertEquals(null, search(a, word));
		assertEquals(1, pos(lv, two));
		row(lv, two).findViewById(R.id.tv_report).performClick();
		// a newer picture comes with a new search before the report is confirmed
		int four = HallTest.uploadByOther(ian, word + " 4");
		assertEquals(null, search(a, word));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		layoutAfterTask(lv, 4);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(a.getString(R.string.txt_report_success), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, pos(lv, two));
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(pos(lv, four) == 0 && pos(lv, three) == 1 && pos(lv, one) == 2);

		// one row view shown for a picture, for a row without one, then for the same picture again
		View v = HallTest.rows(lv).getView(0, null, lv);
		HallItem noPicture = (HallItem) HallTest.rows(lv).getItem(1);
		noPicture.setPath(null);
		HallTest.rows(lv).getView(1, v, lv);
		assertEquals(null, ((ImageView) v.findViewById(R.id.iv_bg)).getDrawable());
		HallTest.rows(lv).getView(0, v, lv);
		assertTrue(((ImageView) v.findViewById(R.id.iv_bg)).getDrawable() != null);
	}

	/** Lets a delete or report task started on a list of n rows run (at most 1 s, without the main looper), then lays the list out. */
	static void layoutAfterTask(ListView lv, int n) throws InterruptedException {
		Adapter rows = HallTest.rows(lv);
		for (int i = 0; i < 50 && rows.getCount() == n; i++) Thread.sleep(20);
		// the list view may be laid out again at any time (here one pixel shorter, as when a bar shows);
		// it throws if its rows changed without a notification
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() - 1);
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1);
	}
}
