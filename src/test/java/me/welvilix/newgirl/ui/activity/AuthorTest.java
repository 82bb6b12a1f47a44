/*
 * Drives AuthorActivity against the local server, using users and works made by DisplayPicTest's
 * helpers, and reads the list through the adapter behind the pull-to-refresh view. open() starts
 * the screen for the author of a HallItem passed as the "hi" extra, keys() gives the work keys
 * shown, and row() builds one row's view so its buttons can be clicked. Each test waits with
 * until() for the load, refresh, delete or report to show before it checks. Whether a row offers
 * delete or report depends on which user signed up last.
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.activity.DisplayPicTest.app;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.items;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.offline;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.publish;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.signUp;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.text;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import me.welvilix.newgirl.AppTestRunner;

/** J13: one author's works, from the server, refreshed, opened; own works deleted, others' reported. */
@RunWith(AppTestRunner.class)
public class AuthorTest {

	@Test
	public void listsOneAuthorsWorksRefreshesAndOpensThem() throws Exception {
		TestEnv.device();
		// Hal's info is kept so that Hal can be made the current user again after Ida signs up.
		UserInfo halUser = signUp("Hal");
		int h1 = publish(Color.RED), h2 = publish(Color.GREEN);
		signUp("Ida");
		publish(Color.BLUE);
		HallItem hal = items(h2).get(0);
		AuthorActivity a = open(hal);
		assertEquals("Hal", text(a, R.id.tv_title));
		// Newest first, h2 before h1, and Ida's work is not listed.
		until(() -> keys(a).equals(List.of(h2, h1)));

		// pull to refresh brings the author's newer work
		MyApp.getInstance().setUserInfo(halUser);
		int h3 = publish(Color.CYAN);
		HallTest.pullDown((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list));
		until(() -> keys(a).equals(List.of(h3, h2, h1)));

		// a row opens the picture view on this list
		row(a, 1).findViewById(R.id.listitem_layout).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(DisplayPicActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("auth", open.getStringExtra("type"));
		// The position is the clicked row, and the same newest-first list is handed over, so its
		// item 1 is h2.
		assertEquals(1, open.getIntExtra("position", -1));
		assertEquals(h2, MyApp.getInstance().getSecondHallItems().get(1).getMykey());
	}

	@Test
	public void ownWorksAreDeletedOthersReported() throws Exception {
		TestEnv.device();
		signUp("Jon");
		int j1 = publish(Color.RED), j2 = publish(Color.GREEN);
		HallItem jon = items(j2).get(0);
		AuthorActivity a = open(jon);
		until(() -> keys(a).size() == 2);
		// On the user's own work the row's button reads delete.
		TextView del = row(a, 0).findViewById(R.id.tv_report);
		assertEquals(app().getString(R.string.face_del_del), del.getText().toString());
		del.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		until(() -> app().getString(R.string.txt_del_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(j1), keys(a));
		// The delete reached the server: j2 is gone there as well.
		assertTrue(items(j2).isEmpty());

		signUp("Kim");
		AuthorActivity b = open(jon);
		until(() -> keys(b).size() == 1);
		TextView report = row(b, 0).findViewById(R.id.tv_report);
		assertEquals(app().getString(R.string.txt_report), report.getText().toString());
		report.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		until(() -> app().getString(R.string.txt_report_success).equals(ShadowToast.getTextOfLatestToast()));
		// A report only takes the work off this list; j1 is still on the server, and the empty
		// list shows layout_none.
		assertTrue(keys(b).isEmpty());
		assertEquals(View.VISIBLE, b.findViewById(R.id.layout_none).getVisibility());
		assertEquals(1, items(j1).size());
	}

	@Test
	public void offlineShowsTheCachedWorksOrTheErrorView() throws Exception {
		TestEnv.device();
		signUp("Lou");
		int l1 = publish(Color.RED);
		HallItem lou = items(l1).get(0);
		AuthorActivity online = open(lou);
		// Lou's works are opened online first, so they are cached for the offline open below.
		until(() -> keys(online).size() == 1);
		signUp("Max");
		HallItem max = items(publish(Color.GREEN)).get(0);

		offline(true);
		AuthorActivity cached = open(lou);
		until(() -> keys(cached).equals(List.of(l1)));
		AuthorActivity none = open(max);
		// Max's works were never loaded, so offline there is nothing cached and the error view
		// shows.
		until(() -> none.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		// Back online, so later tests reach the server.
		offline(false);
	}

	static AuthorActivity open(HallItem hi) {
		return Robolectric.buildActivity(AuthorActivity.class, new Intent(app(), AuthorActivity.class).putExtra("hi", hi)).setup().get();
	}

	static ListAdapter works(AuthorActivity a) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter with header rows; unwrapping it keeps indexes
		// in step with the works.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The keys of the works listed. */
	static List<Integer> keys(AuthorActivity a) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < works(a).getCount(); i++) l.add(((HallItem) works(a).getItem(i)).getMykey());
		return l;
	}

	static View row(AuthorActivity a, int i) {
		// A new row view built by the adapter for work i, not attached to the list.
		return works(a).getView(i, null, ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView());
	}

	/** A delete confirmed after a refresh added a row deletes the row's own work; the row goes on the UI thread. */
	@Test
	public void aDeleteConfirmedAfterARefreshTakesTheRowsOwnWork() throws Exception {
		TestEnv.device();
		signUp("Nat");
		int n1 = publish(Color.RED), n2 = publish(Color.GREEN);
		AuthorActivity a = open(items(n2).get(0));
		until(() -> keys(a).equals(List.of(n2, n1)));
		// Delete is chosen on row 1, which is n1, and the list changes before the confirm.
		row(a, 1).findViewById(R.id.tv_report).performClick();
		// a newer work comes with a pull to refresh before the delete is confirmed
		int n3 = publish(Color.BLUE);
		PullToRefreshListView p = a.findViewById(R.id.pull_refresh_list);
		HallTest.pullDown(p);
		// The refresh puts n3 on top, so n1 moves to row 2 and row 1 now holds n2.
		until(() -> keys(a).equals(List.of(n3, n2, n1)));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		HallSearchTest.layoutAfterTask(p.getRefreshableView(), 3);
		until(() -> app().getString(R.string.txt_del_success).equals(ShadowToast.getTextOfLatestToast()));
		// The confirm deleted n1, the work the button was pressed on, not whatever now sits in row
		// 1; n2 stays on the server.
		assertEquals(List.of(n3, n2), keys(a));
		assertTrue(items(n1).isEmpty());
		assertEquals(1, items(n2).size());
	}
}
