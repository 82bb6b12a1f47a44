/*
 * Runs the update flow against the local test server with US as the default locale. UpdateUtils
 * checks the server, stores the version, download address and resource address, fetches newer
 * catalogs and calls the listener. Its offer dialog either defers or enqueues the APK through
 * DownloadManager, and a finished download is answered with an install intent. NotifyService
 * checks, announces or downloads according to the type in its start intent. LocalServer.setRelease
 * decides what the server reports, and the shadow DownloadManager's first request, id 0, shows
 * whether a download started.
 */
package me.welvilix.newgirl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.NotifyService;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.server.LocalServer;
import me.welvilix.newgirl.AppTestRunner;

/** J18: the update check against the local server, the update offer and the APK download, NotifyService. */
@RunWith(AppTestRunner.class)
public class UpdateTest {
	/**
	 * root comes from TestEnv.device() in each test, and download is the APK address the server is
	 * expected to report for this app.
	 */
	private String root, download;
	private Locale locale;
	/**
	 * Set by the listener from listener(); each test gets a new instance, so both start false.
	 */
	private final boolean[] heard = new boolean[2]; // updataRes, updateTips

	@Before
	public void setUp() throws Exception {
		root = TestEnv.device();
		download = root + "download.php?action=ForAndroid&sys=welvilix";
		locale = Locale.getDefault();
		// With US as the default, update() takes the store route when a store app is installed;
		// tests that need China set it themselves, and tearDown restores the original.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// With the release cleared, the server reports no newer version to the next test.
		LocalServer.setRelease(null, null, null);
	}

	private UpdateUtils.UpdateListener listener() {
		return new UpdateUtils.UpdateListener() {
			public void updataRes() {
				heard[0] = true;
			}

			public void updateTips() {
				heard[1] = true;
			}
		};
	}

	/** idles the main looper until done (at most 10 s) */
	private static void await(Callable<Boolean> done) throws Exception {
		// Unlike the waitFor helpers elsewhere, this does not fail on timeout, so the assertions
		// after it report what is missing; one last idle runs anything posted after the final
		// poll.
		long end = SystemClock.uptimeMillis() + 10000;
		while (!done.call() && SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DownloadManager.Request request(long id) {
		// Returns null when no request with this id was enqueued; the first enqueued request is
		// expected at id 0.
		return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
	}

	private static File apk() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.apk");
		// The file is ten bytes long, so the offer's size text works out to 10 / 1024 = 0, shown
		// as 0KB.
		Files.write(f.toPath(), "PK apk 9.9".getBytes());
		return f;
	}

	/** the catalogs' version: when they last changed, in seconds */
	private static String jsontime() {
		// lastModified is in milliseconds, so the result is whole seconds of the later file (5999
		// ms gives 5); a missing file counts as 0.
		return String.valueOf(Math.max(new File("src/main/assets/Android/res1.json").lastModified(),
				new File("src/main/assets/Android/res2.json").lastModified()) / 1000);
	}

	@Test
	public void checkLearnsTheNewerVersionFetchesCatalogsAndTheApkIsDownloaded() throws Exception {
		File apk = apk();
		// The server will report version 9.9 with these notes and serve this file as the APK.
		LocalServer.setRelease("9.9", "Faster drawing", apk);
		// The cached res1.json is removed, so the copy compared below can only come from this
		// check's fetch.
		new File(MyConstants.CACHE_PATH, "res1.json").delete();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateUtils u = new UpdateUtils(a, listener());
		u.checkUpdate(a, false);
		// The wait ends on updateTips, and both flags are then required.
		await(() -> heard[1]);
		assertTrue(heard[0] && heard[1]);
		assertEquals("9.9", SharedPreferenceUtil.readWebVersion());
		assertEquals(download, SharedPreferenceUtil.readWebUrl());
		assertEquals(root, SharedPreferenceUtil.readServiceUrl());
		assertEquals(root + "trueresourcezip/app/Android/", SharedPreferenceUtil.readResUrl());
		// the new catalogs are fetched, and the main menu is told to offer them
		for (String js : new String[] { "res1.json", "res2.json" }) {
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Android", js).toPath()),
					Files.readAllBytes(new File(MyConstants.CACHE_PATH, js).toPath()));
		}
		assertEquals(jsontime(), SharedPreferenceUtil.readJsonVer());
		// New resources are flagged for the menu, and the update flag reads false afterwards.
		assertTrue(SharedPreferenceUtil.readNewRes());
		assertFalse(SharedPreferenceUtil.readUpdate());

		// the offer: later, or the download of the APK
		boolean[] later = new boolean[1];
		u.showNoticeDialog(() -> later[0] = true);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The size line is the APK length in whole kilobytes, which is 0KB for the ten-byte file.
		assertEquals(apk.length() / 1024 + "KB", ((android.widget.TextView) d.findViewById(R.id.update_new_size)).getText().toString());
		// Negative is the later choice: it runs the given callback and enqueues no download.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(later[0]);
		assertNull(request(0));
		// A null callback is accepted, and the positive button enqueues the download as request 0.
		u.showNoticeDialog(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager.Request r = request(0);
		// The file goes to a Download folder and is named with the version the server reported.
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/WelviLix_9.9.apk"));
		// what the download manager fetches from that URL is the APK
		try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void updateGoesToThePlayStoreOnlyOutsideChinese() throws Exception {
		// With a package named as the store app installed, update() under a non-Chinese locale
		// opens the store instead of downloading.
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new UpdateUtils(a).update(a, download, "9.9");
		Intent store = shadowOf(a).getNextStartedActivity();
		// The store link names this app's package id.
		assertEquals("market://details?id=me.welvilix.mygirl", store.getDataString());
		assertNull(request(0));

		// Under the China locale the same call starts no activity and enqueues the download URL as
		// request 0, since the US round enqueued nothing.
		Locale.setDefault(Locale.CHINA);
		new UpdateUtils(a).update(a, download, "9.9");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(download, shadowOf(request(0)).getUri().toString());
	}

	@Test
	public void checkWithoutNewerVersionClearsWhatWasKnownAndKeepsTheCatalogs() throws Exception {
		SharedPreferenceUtil.editWebVersion("9.9");
		SharedPreferenceUtil.editWebUrl(download);
		// The stored version, URL and catalog version describe an update that is already known,
		// with the catalogs already current.
		SharedPreferenceUtil.editOldJsonVer(jsontime()); // catalogs already had
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// No release is set on the server, so the check finds nothing newer.
		new UpdateUtils(a, listener()).checkUpdate(a, false);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
		// The known version and URL are cleared to empty strings; the listener is not called and
		// no new resources are flagged.
		assertEquals("", SharedPreferenceUtil.readWebVersion());
		assertEquals("", SharedPreferenceUtil.readWebUrl());
		assertFalse(heard[0] || heard[1]);
		assertFalse(SharedPreferenceUtil.readNewRes());
	}

	@Test
	public void checkWithoutAnswerKeepsWhatWasKnown() throws Exception {
		SharedPreferenceUtil.editWebVersion("9.9");
		int closed;
		// Port 0 asks the system for a free port, and closing the socket leaves nothing listening
		// there, so connecting to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		SharedPreferenceUtil.putKeyString("serverroot", "http://127.0.0.1:" + closed + "/");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// doCheckUpdate returns its result directly, false when the server gives no answer, and
		// leaves the stored version as it was.
		assertFalse(new UpdateUtils(a, listener()).doCheckUpdate(a));
		assertEquals("9.9", SharedPreferenceUtil.readWebVersion());
		assertFalse(heard[0] || heard[1]);
	}

	@Test
	public void versionsCompareByNumberPart() {
		// Parts compare as numbers, not text: 1.9 against 1.10 is 9 against 10, an extra part
		// makes 1.2.1 newer than 1.2, equal versions are no update, and a part that is not a
		// number gives false.
		assertTrue(UpdateUtils.chkIsUpdateByVersionName("1.0", "1.1"));
		assertTrue(UpdateUtils.chkIsUpdateByVersionName("1.9", "1.10"));
		assertTrue(UpdateUtils.chkIsUpdateByVersionName("1.2.3", "2.0.0"));
		assertFalse(UpdateUtils.chkIsUpdateByVersionName("2.0", "1.9"));
		assertFalse(UpdateUtils.chkIsUpdateByVersionName("1.1", "1.1"));
		assertFalse(UpdateUtils.chkIsUpdateByVersionName("1.0test", "2.0"));
		assertTrue(UpdateUtils.chkIsUpdateByVersionName("1.2", "1.2.1"));
		assertFalse(UpdateUtils.chkIsUpdateByVersionName("1.2.1", "1.2"));
	}

	@Test
	public void theDownloadedApkIsOfferedForInstall() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// welvilixUpdate enqueues the download directly as request 0; the test then writes the APK
		// where the download was to land, as a finished download would.
		new UpdateUtils(a).welvilixUpdate(a, download, "9.9");
		File dest = new File(shadowOf(request(0)).getDestination().getPath());
		dest.getParentFile().mkdirs();
		Files.copy(apk().toPath(), dest.toPath());
		// the APK is signed as the installed app is
		Signature[] sig = { new Signature("0102") };
		PackageManager pm = a.getPackageManager();
		// The installed package and the archive at the destination get the same signature list.
		shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signatures = sig;
		PackageInfo archive = new PackageInfo();
		archive.packageName = a.getPackageName();
		archive.signatures = sig;
		shadowOf(pm).setPackageArchiveInfo(dest.getPath(), archive);
		// updateApk with download id 0 starts an install view of the file's URI with the
		// package-archive type.
		UpdateUtils.updateApk(a, 0);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(dest), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	private static ServiceController<NotifyService> service(int type) {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1; the type comes from
		// the intent extra.
		return Robolectric.buildService(NotifyService.class, new Intent().putExtra(NotifyService.EXTRA_TYPE, type)).create().startCommand(0, 1);
	}

	@Test
	public void notifyServiceAnnouncesEachVersionOnceAndItsTapDownloads() throws Exception {
		SharedPreferenceUtil.editWebVersion("9.9");
		SharedPreferenceUtil.editWebUrl(download);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		service(NotifyService.TYPE_NOTIFY);
		// The announcement is posted with notification id 1, and the announced version is
		// remembered.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_title), n.tickerText.toString());
		assertEquals("9.9", SharedPreferenceUtil.readUpdateNotify());
		nm.cancelAll();
		// After cancelAll, the same version starts the service again without a new notification;
		// only the changed version 10.0 posts one.
		service(NotifyService.TYPE_NOTIFY);
		assertEquals(0, shadowOf(nm).size());
		SharedPreferenceUtil.editWebVersion("10.0");
		service(NotifyService.TYPE_NOTIFY);
		assertEquals(1, shadowOf(nm).size());

		// the tap starts the service for the download
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The tap's pending intent starts this service with TYPE_DOWNLOAD, and running that intent
		// enqueues the stored download URL.
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		assertEquals(NotifyService.TYPE_DOWNLOAD, tap.getIntExtra(NotifyService.EXTRA_TYPE, -1));
		assertNull(request(0));
		Robolectric.buildService(NotifyService.class, tap).create().startCommand(0, 1);
		assertEquals(download, shadowOf(request(0)).getUri().toString());
	}

	@Test
	public void notifyServiceChecksSilentlyAndDownloadsOnlyWhatIsKnown() throws Exception {
		// With no version known yet, a download start enqueues nothing.
		service(NotifyService.TYPE_DOWNLOAD);
		assertNull(request(0));
		// The release has empty notes and no APK file, which is enough for the check to learn the
		// version.
		LocalServer.setRelease("9.9", "", null);
		service(NotifyService.TYPE_CHECK);
		await(() -> !SharedPreferenceUtil.readWebUrl().isEmpty()); // stored after the version
		assertEquals("9.9", SharedPreferenceUtil.readWebVersion());
		// The silent check shows no toast.
		assertNull(ShadowToast.getLatestToast());
		service(NotifyService.TYPE_DOWNLOAD);
		// Once the version is known, the download lands in a file named with it.
		assertTrue(shadowOf(request(0)).getDestination().getPath().endsWith("WelviLix_9.9.apk"));
	}
}
