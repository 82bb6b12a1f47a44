/*
 * Drives the push path inside Robolectric: push() broadcasts a message and returns the
 * notification it leaves under id 1, the tests start DrawActivity with that notification's saved
 * intent, and waitStarted picks up the screen DrawActivity moves on to. Picture pushes lead to
 * ShowPicActivity with the uploaded picture, update pushes to GuideActivity's update dialog and a
 * download request, anything else to GuideActivity. setUp logs a user in before every test.
 */
package me.welvilix.newgirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.ui.activity.DrawActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.ui.drawmodel.UserInfo;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import static me.welvilix.newgirl.ui.activity.SignInTest.waitFor;

/** J19: a pushed text message becomes the notification that opens DrawActivity with "result". */
@RunWith(AppTestRunner.class)
public class PushTest {
	private Application app;
	private String root;

	@Before
	public void setUp() throws Exception {
		// root is the address prefix the picture paths are checked against.
		root = TestEnv.device();
		app = RuntimeEnvironment.getApplication();
		SharedPreferenceUtil.editUserInfo(new UserInfo(1, "100", "me"));
	}

	@Test
	public void pushedPictureOpensShowPic() throws Exception {
		// The upload's reply gives the key the push then names, so the picture exists when
		// DrawActivity looks it up.
		String up = NetworkUtil.uploadImgData(app, "{}", "1", "pushed", BASE64Util.encoded(new byte[] { 1, 'P', 2 }));
		int key = new JSONObject(up).getJSONObject("msg").getInt("mykey");

		Notification n = push("New picture", "See it", "{\"type\":\"ShowPicActivity\",\"mykey\":" + key + "}");
		assertEquals("New picture", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification opens DrawActivity, not ShowPicActivity; DrawActivity forwards and then
		// finishes.
		assertEquals(DrawActivity.class.getName(), open.getComponent().getClassName());

		Activity draw = Robolectric.buildActivity(DrawActivity.class, open).setup().get();
		Intent next = waitStarted(draw);
		assertEquals(ShowPicActivity.class.getName(), next.getComponent().getClassName());
		HallItem hi = (HallItem) next.getSerializableExtra("hi");
		assertEquals(key, hi.getMykey());
		// The path joins root, the img/ folder and the key behind a url: prefix.
		assertEquals("url:" + root + "img/" + key, hi.getPath());
		assertTrue(draw.isFinishing());
	}

	@Test
	public void pushedUpdateOpensUpdateDialog() throws Exception {
		Notification n = push("Update", "Version 99.1",
				"{\"type\":\"pushUpdate\",\"version\":\"99.1\",\"size\":\"3M\",\"info\":\"new parts\",\"url\":\"" + root + "download.php\"}");
		Activity draw = Robolectric.buildActivity(DrawActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		Intent next = waitStarted(draw);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(GuideActivity.class, next).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("99.1", ((TextView) d.findViewById(R.id.update_new_version)).getText().toString());
		assertEquals("new parts", ((TextView) d.findViewById(R.id.update_new_des)).getText().toString());
		// "Update now" downloads the pushed version, named after it
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by the click before the download request is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager.Request r = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/WelviLix_99.1.apk"));
		assertEquals("99.1", shadowOf(r).getDescription().toString());
	}

	/** Only a complete message whose custom content is JSON of a kind DrawActivity handles is shown; a new one replaces the last. */
	@Test
	public void onlyHandledMessagesNotify() throws Exception {
		String update = "{\"type\":\"pushUpdate\",\"version\":\"99.1\",\"url\":\"u\"}";
		// Not JSON, an unknown type, an empty title and an empty content each leave the
		// notification unchanged.
		assertNull(push("t", "c", "pushUpdate ShowPicActivity"));
		assertNull(push("t", "c", "{\"type\":\"news\"}"));
		assertNull(push("", "c", update));
		assertNull(push("t", "", update));

		push("first", "c", update);
		Notification n = push("second", "c", "{\"type\":\"ShowPicActivity\",\"mykey\":7}");
		// Both pushes use id 1, so the second replaces the first and the manager holds one
		// notification.
		assertEquals(1, shadowOf(manager()).size());
		assertEquals("second", n.extras.getString(Notification.EXTRA_TITLE));
		// The custom content travels as the intent's result extra.
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("result").contains("\"mykey\":7"));
	}

	/** A result of neither kind, a picture push that is not JSON or one of a picture the hall lacks: the normal start. */
	@Test
	public void otherResultsOfDrawActivity() throws Exception {
		Activity draw = Robolectric.buildActivity(DrawActivity.class,
				new Intent(app, DrawActivity.class).putExtra("result", "{\"type\":\"news\"}")).setup().get();
		assertEquals(GuideActivity.class.getName(), waitStarted(draw).getComponent().getClassName());

		draw = Robolectric.buildActivity(DrawActivity.class,
				new Intent(app, DrawActivity.class).putExtra("result", "ShowPicActivity mykey 3")).setup().get();
		assertEquals(GuideActivity.class.getName(), waitStarted(draw).getComponent().getClassName());
		// Falling back, DrawActivity stays open instead of finishing as after a handled picture
		// push.
		assertFalse(draw.isFinishing());

		draw = Robolectric.buildActivity(DrawActivity.class, new Intent(app, DrawActivity.class)
				.putExtra("result", "{\"type\":\"ShowPicActivity\",\"mykey\":987654}")).setup().get();
		// Key 987654 names no uploaded picture, so the normal start follows.
		assertEquals(GuideActivity.class.getName(), waitStarted(draw).getComponent().getClassName());
		assertFalse(draw.isFinishing());
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sends the push stand-in's broadcast and lets its task run; the notification it shows, or null. */
	private Notification push(String title, String content, String custom) {
		// The current notification is kept so that seeing the very same object afterward means
		// nothing new was shown.
		Notification old = shadowOf(manager()).getNotification(1);
		// AsyncTasks run at once on the calling thread while the broadcast is handled; the
		// override is cleared afterward so later tests get the normal executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setPackage limits the broadcast to this app's receivers.
		app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
				.putExtra("title", title).putExtra("content", content).putExtra("custom_content", custom));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Notification n = shadowOf(manager()).getNotification(1);
		// Reference comparison: null when the manager still holds the object seen before.
		return n == old ? null : n;
	}

	private static Intent waitStarted(Activity a) throws Exception {
		Intent[] got = new Intent[1];
		// The next screen can be started after background work, so the test polls for up to 30 s
		// instead of checking once.
		waitFor(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, 30000);
		assertNotNull(got[0]);
		return got[0];
	}
}
