/*
 * Tests the draft list and the draft view against the local server. Each test writes a draft
 * picture file and its database row with draft(), opens DraftActivity and waits until its list
 * shows those rows. It then presses retry or share and checks the toast, the list count and the
 * draft table. retry() and view() press a row's buttons. view() builds ShowDraftActivity from the
 * intent the list started, and share() waits for the ShareActivity start. Sign-up, PNG bytes, the
 * network switch and the looper-idling until() come from DisplayPicTest.
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.activity.DisplayPicTest.app;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.color;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.offline;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.png;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.signUp;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.text;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.drawmodel.DraftBean;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import me.welvilix.newgirl.AppTestRunner;

/** J14: pictures whose upload failed stay drafts; retried from the list or shared from their view, they reach the hall. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftTest {

	@Test
	public void retryPublishesADraftToTheHall() throws Exception {
		TestEnv.device();
		UserInfo me = signUp("Ned");
		File pic = draft(Color.RED);
		DraftActivity a = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		// The count is polled with until() rather than asserted at once, so that work posted to
		// the main looper or run on other threads is done before the adapter is read.
		until(() -> list.getAdapter().getCount() == 1);
		retry(list);
		until(() -> app().getString(R.string.txt_send_success).equals(ShadowToast.getTextOfLatestToast()));
		// All three checks must hold after the success toast: no draft rows in the database, no
		// rows in the adapter, and the empty-list layout shown.
		assertTrue(new WelvilixDBMgr(app()).queryDraft().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_none).getVisibility());

		// the newest picture of the hall is it, by this user
		JSONObject hall = new JSONObject(NetworkUtil.getImgData(app(), "1", 0, "0")).getJSONObject("msg").getJSONArray("res").getJSONObject(0);
		// Row 0 of the server's answer is taken as the newest picture in the hall, so it must be
		// the retried draft and carry this user's number.
		assertEquals(String.valueOf(me.getId()), hall.getString("userNum"));
		// Fetches the stored file from the base URL plus the returned path and compares it byte
		// for byte with the draft's PNG, so any re-encoding on the way would fail the test.
		try (InputStream in = new URL(SharedPreferenceUtil.readBaseUrl() + hall.getString("path")).openStream()) {
			assertArrayEquals(Files.readAllBytes(pic.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void sharingFromTheDraftViewPublishesItAndTheListDropsIt() throws Exception {
		TestEnv.device();
		signUp("Oda");
		File pic = draft(Color.GREEN);
		DraftActivity a = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		until(() -> list.getAdapter().getCount() == 1);
		ShowDraftActivity s = view(a, list);
		assertEquals(app().getString(R.string.txt_author) + "Oda", text(s, R.id.tv_title));
		until(() -> color(s.findViewById(R.id.iv_show)) == Color.GREEN);
		Intent share = share(s);
		assertEquals(pic.getPath(), share.getStringExtra("imgPath"));
		assertTrue(share.hasExtra("title_save"));
		s.findViewById(R.id.title_btn_back).performClick();
		// Robolectric does not hand a finished activity's result back to its caller by itself.
		// receiveResult passes ShowDraftActivity's result code and intent to DraftActivity, which
		// must then drop the row.
		shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new WelvilixDBMgr(app()).queryDraft().isEmpty());
	}

	@Test
	public void withoutNetworkADraftStaysADraft() throws Exception {
		TestEnv.device();
		signUp("Pia");
		draft(Color.BLUE);
		DraftActivity a = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		until(() -> list.getAdapter().getCount() == 1);
		// offline(true) saves the active NetworkInfo and clears it. offline(false) further down
		// restores the saved value, so each call with true needs a later call with false or the
		// following tests stay offline.
		offline(true);
		retry(list);
		until(() -> app().getString(R.string.txt_send_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());

		ShowDraftActivity s = view(a, list);
		// Offline, the share intent has no title_save extra, unlike the online case in the test
		// above.
		assertFalse(share(s).hasExtra("title_save"));
		offline(false);
		s.findViewById(R.id.title_btn_back).performClick();
		// A result code of 0 is Activity.RESULT_CANCELED, so nothing tells the list to drop the
		// row, and the table still holds the one draft.
		assertEquals(0, shadowOf(s).getResultCode());
		assertEquals(1, new WelvilixDBMgr(app()).queryDraft().size());
	}

	/** A picture whose upload failed, recorded as the camera screen records it. */
	static File draft(int color) throws Exception {
		// Adding System.nanoTime() to the name keeps the files of two drafts in one test apart.
		// mkdirs() covers a fresh device where the folder does not exist yet.
		File pic = new File(FileUtil.getDrawPicPath(), "draft" + System.nanoTime() + ".png");
		pic.getParentFile().mkdirs();
		Files.write(pic.toPath(), png(color));
		// The save id comes from the wall clock in milliseconds, so two drafts made in the same
		// millisecond would share an id. This is why the last test sleeps between its two drafts.
		long saveId = System.currentTimeMillis();
		WelvilixDBMgr db = new WelvilixDBMgr(app());
		db.saveDraft(saveId, null);
		db.updateDraftPath(saveId, pic.getPath(), 1);
		return pic;
	}

	static void retry(ListView list) {
		// getView(0, null, list) inflates a fresh view for position 0 with the adapter's listeners
		// bound, so it can be clicked without the list being laid out. The text check makes sure
		// the view really is the retry button before it is pressed and the dialog's confirm is
		// tapped.
		TextView retry = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_report);
		assertEquals(app().getString(R.string.txt_retry), retry.getText().toString());
		retry.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
	}

	/** Opens the draft's own view from its row. */
	static ShowDraftActivity view(DraftActivity a, ListView list) {
		// The intent the row started is reused to build ShowDraftActivity, so the new activity
		// gets exactly the extras the list sent.
		list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_layout).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowDraftActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ShowDraftActivity.class, i).setup().get();
	}

	/** Taps share: the draft is sent, then the share screen opens; returns its intent. */
	static Intent share(ShowDraftActivity s) throws Exception {
		s.findViewById(R.id.title_btn_share).performClick();
		// peekNextStartedActivity leaves the intent queued for the getNextStartedActivity call
		// below. The wait is needed because the share screen opens only after the draft has been
		// sent.
		until(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent share = shadowOf(s).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		return share;
	}

	@Test
	public void aRetryEndingAfterAnotherDraftWentRemovesItsOwnDraft() throws Exception {
		TestEnv.device();
		signUp("Qin");
		draft(Color.RED);
		// The pause gives the two drafts different millisecond save ids.
		Thread.sleep(5);
		draft(Color.GREEN);
		DraftActivity a = Robolectric.buildActivity(DraftActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		until(() -> list.getAdapter().getCount() == 2);
		// Row 0 is kept as "other" while row 1 is retried. Reporting row 0 as shared while that
		// upload runs must remove only row 0.
		DraftBean other = (DraftBean) list.getAdapter().getItem(0);
		list.getAdapter().getView(1, null, list).findViewById(R.id.tv_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
		// while it is sent, the other draft's view reports it shared
		list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_layout).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("position", 0).putExtra("path", other.thumb));
		// The RESULT_OK result with position 0 and other's thumb path removes one row at once, and
		// the retried row is still listed.
		assertEquals(1, list.getAdapter().getCount());
		until(() -> app().getString(R.string.txt_send_success).equals(ShadowToast.getTextOfLatestToast()));
		// When the retry ends, its own row goes even though it has moved from position 1 to 0. The
		// table keeps only other's save_id, so the retry removed its own draft, not the one at its
		// old position.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(1, new WelvilixDBMgr(app()).queryDraft().size());
		assertEquals(other.save_id, new WelvilixDBMgr(app()).queryDraft().get(0).save_id);
	}
}
