/*
 * Checks each row of the settings screen: every test opens a fresh SettingActivity with open(),
 * presses a row with click(), and idles the main looper so posted work runs before it looks at
 * toasts, dialogs, started intents, preferences or the download manager. setUp pins the default
 * locale to US and tearDown restores it and clears the release that LocalServer announces; both
 * are process-wide, the share row routes on the locale and the update row on the known release.
 * root, from TestEnv.device(), is the prefix of the download URL the update and store rows must
 * use.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;
import me.welvilix.server.LocalServer;
import me.welvilix.newgirl.AppTestRunner;

/** J15: the settings screen's rows. */
@RunWith(AppTestRunner.class)
public class SettingTest {
	/**
	 * Base that TestEnv.device() returns; download URLs are checked as root followed by the
	 * download page.
	 */
	private String root;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		root = TestEnv.device();
		locale = Locale.getDefault();
		// Locale.setDefault is process-wide, so the old value is kept for tearDown; US makes the
		// share row open ShareActivity.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// Clears the release so a newer version set by one test does not reach the next.
		LocalServer.setRelease(null, null, null);
	}

	private static SettingActivity open() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// setup() alone leaves posted work queued; idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateRowOffersTheKnownNewerVersion() throws Exception {
		SettingActivity a = open();
		click(a, R.id.setting_update);
		// With no known release the row shows no dialog, only the up-to-date toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());

		// the main menu's check learns of 9.9 from the server
		LocalServer.setRelease("9.9", "Faster drawing", null);
		// The check must report a newer version; the screen is then opened again, and the new
		// screen must show the release this check recorded.
		assertTrue(new UpdateUtils(a).doCheckUpdate(a));
		a = open();
		click(a, R.id.setting_update);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("9.9", ((TextView) d.findViewById(R.id.update_new_version)).getText().toString());
		assertEquals("Faster drawing", ((TextView) d.findViewById(R.id.update_new_des)).getText().toString());
		// The positive button enqueues a download; request 0 is the first one enqueued, and its
		// URI must be the server's download page.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager.Request r = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(root + "download.php?action=ForAndroid&sys=welvilix", shadowOf(r).getUri().toString());
	}

	@Test
	public void shareOpensTheScreenOfTheLanguage() throws Exception {
		SettingActivity a = open();
		click(a, R.id.setting_share);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a.getString(R.string.share_content), i.getStringExtra("content"));

		// The locale changes on the same open screen, so the routing is decided at each click, not
		// when the screen opens; both routes carry the same share text.
		Locale.setDefault(Locale.CHINA);
		click(a, R.id.setting_share);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(CnShareActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a.getString(R.string.share_content), i.getStringExtra("content"));
	}

	@Test
	public void feedbackOpensTheFeedbackScreen() throws Exception {
		SettingActivity a = open();
		click(a, R.id.setting_contact);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushSwitchIsKeptAcrossVisits() throws Exception {
		SettingActivity a = open();
		// The push switch starts on.
		assertEquals(R.drawable.setting_on, tpushIcon(a));
		// A token stored beforehand, so switching off can be seen to clear it to an empty string.
		SharedPreferenceUtil.editTpushToken("old-token");
		click(a, R.id.setting_tpush);
		assertFalse(SharedPreferenceUtil.readTpushEnable());
		assertEquals("", SharedPreferenceUtil.readTpushToken());
		assertEquals(R.drawable.setting_off, tpushIcon(a));

		// A new screen shows the switch still off, so the state is kept in preferences and not
		// only in the view.
		a = open();
		assertEquals(R.drawable.setting_off, tpushIcon(a));
		click(a, R.id.setting_tpush);
		assertTrue(SharedPreferenceUtil.readTpushEnable());
		assertEquals(R.drawable.setting_on, tpushIcon(a));
	}

	private static int tpushIcon(SettingActivity a) {
		// getCreatedFromResId gives the resource the drawable was loaded from, so the icon can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_tpush)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void copyrightPageMailsElseOpensTheWebPage() throws Exception {
		SettingActivity s = open();
		click(s, R.id.setting_copyright);
		assertEquals(CopyRightActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		CopyRightActivity a = Robolectric.buildActivity(CopyRightActivity.class).setup().get();
		// With no app resolving a message/rfc822 send, the mail link opens the site URL with a
		// view intent instead.
		click(a, R.id.tv_mail);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(a.getString(R.string.welvilix_url), i.getDataString());

		// with a mail app the mail is written to the copyright address
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("message/rfc822");
		ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// Registers an activity and then its send filter, so the package manager can resolve a
		// message/rfc822 send to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, f);
		click(a, R.id.tv_mail);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(a.getString(R.string.txt_cr_mail), i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(a.getString(R.string.feedback_title), i.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void storeRowLoadsTheDownloadPageWhoseApkIsDownloaded() throws Exception {
		SettingActivity a = open();
		click(a, R.id.setting_store);
		WebView web = (WebView) a.findViewById(R.id.web);
		String url = root + "download.php?action=ForAndroid&sys=welvilix";
		// The store row loads the download page into the screen's own web view, the same URL the
		// update download uses.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// the page answers with the APK: the web view hands it to its download listener
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "attachment; filename=WelviLix_9.9.apk",
				"application/vnd.android.package-archive", 10);
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request r = shadowOf(dm).getRequest(0);
		assertNotNull(r);
		assertEquals(url, shadowOf(r).getUri().toString());
		// Once a download is enqueued, a receiver for download completion must be registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
		// once downloaded, a file that is not an APK signed like the app does not go to the installer
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started screen, so a view intent anywhere in the queue fails the test.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			assertFalse(i.toString(), Intent.ACTION_VIEW.equals(i.getAction()));
		}
	}
}
