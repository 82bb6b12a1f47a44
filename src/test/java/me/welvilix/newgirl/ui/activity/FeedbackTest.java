/*
 * Drives the feedback screen under Robolectric. The first test opens the screen through
 * FeedbackAgentEx, checks the welcome row and a sent reply, and checks that both come back when
 * the screen is built again from the same intent. The second test checks that blank input adds no
 * row, which rows show a date, and that the back button finishes the activity. The private helpers
 * read rows straight from the list's adapter, so the checks do not depend on which rows the list
 * has laid out.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.ui.FeedbackAgentEx;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J20: the feedback conversation, the welcome reply first, then the user's replies kept by the feedback stand-in. */
@RunWith(AppTestRunner.class)
public class FeedbackTest {

	@Test
	public void welcomeAndSentRepliesAreShownAndKept() throws Exception {
		TestEnv.device();
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The agent only starts an intent from the plain activity; the test then builds
		// FeedbackActivity from that same intent, so any extras the agent set reach the screen.
		new FeedbackAgentEx(from).startFeedbackActivity();
		Intent open = shadowOf(from).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());

		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		assertEquals(1, rows(a));
		assertEquals(a.getString(R.string.feedback_welcome), text(a, 0, true));

		send(a, "  More hats, please ");
		// After a send the input box is emptied, and the stored text is trimmed: "  More hats,
		// please " becomes "More hats, please".
		assertEquals("", ((EditText) a.findViewById(R.id.umeng_fb_reply_content)).getText().toString());
		assertEquals(2, rows(a));
		assertEquals("More hats, please", text(a, 1, false));

		// A second activity built from the same intent still shows two rows, so sent replies
		// outlive the first activity instance.
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		assertEquals(2, rows(again));
		assertEquals(a.getString(R.string.feedback_welcome), text(again, 0, true));
		assertEquals("More hats, please", text(again, 1, false));
	}

	/** Blank text is not sent; a row shows its date when first or more than 10 hours after the row before; back closes. */
	@Test
	public void blankRepliesAndDateRows() throws Exception {
		TestEnv.device();
		// With the first row 11 hours old, "one" is sent more than 10 hours after it and shows a
		// date; "two" follows "one" at once and shows none.
		long first = System.currentTimeMillis() - 11 * 3600 * 1000L;
		SharedPreferenceUtil.editFeedFirst(first);
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		send(a, "   ");
		assertEquals(1, rows(a));
		send(a, "one");
		send(a, "two");
		assertEquals(3, rows(a));
		// The milliseconds are cut off (first / 1000 * 1000) because the expected pattern shows
		// whole seconds only.
		assertEquals(new SimpleDateFormat("yyyy-M-d HH:mm:ss").format(new Date(first / 1000 * 1000)), date(a, 0));
		assertTrue(date(a, 1) != null);
		assertEquals(null, date(a, 2));

		a.findViewById(R.id.title_btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	private static void send(FeedbackActivity a, String s) {
		((EditText) a.findViewById(R.id.umeng_fb_reply_content)).setText(s);
		a.findViewById(R.id.umeng_fb_send).performClick();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.umeng_fb_reply_list);
	}

	private static int rows(Activity a) {
		return list(a).getAdapter().getCount();
	}

	private static View row(Activity a, int i) {
		// A null convertView makes the adapter build a fresh row view on each call, so no row
		// inherits another row's state.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	/** The reply text of row i, which must be from the developer (dev) or the user. */
	private static String text(Activity a, int i, boolean dev) {
		View v = row(a, i);
		// Exactly one of the two reply containers is visible: the developer one for dev rows, the
		// user one otherwise.
		assertEquals(dev ? View.VISIBLE : View.GONE, v.findViewById(R.id.umeng_fb_reply_dev).getVisibility());
		assertEquals(dev ? View.GONE : View.VISIBLE, v.findViewById(R.id.umeng_fb_reply_user).getVisibility());
		return ((TextView) v.findViewById(dev ? R.id.umeng_fb_reply_content_dev : R.id.umeng_fb_reply_content_user)).getText().toString();
	}

	/** The date row i shows, or null. */
	private static String date(Activity a, int i) {
		TextView d = (TextView) row(a, i).findViewById(R.id.umeng_fb_reply_date);
		// A hidden date view counts as no date, whatever text it still holds.
		return d.getVisibility() == View.VISIBLE ? d.getText().toString() : null;
	}
}
