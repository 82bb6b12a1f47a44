/*
 * Tests the main menu GuideActivity as the splash leaves it. It covers the style buttons opening
 * the drawing, the hall and the settings; the sound flag persisting; the download dialog fetching
 * parts that only the server has; a Wi-Fi prefetch service; an update prompt before drawing; exit
 * on a second back press; and the install check on web downloads. Before each test splashDone
 * clears the cache and loads the resources again. After each test restoreServer points LocalServer
 * back at the bundled assets and clears any release, so a test that changes the server cannot
 * affect the next one. waitFor and next run the main looper while real background threads work,
 * and other tests can call them.
 */
package me.welvilix.newgirl.ui.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.NotifyService;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.service.ResourceService;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.MyImageLoader;
import me.welvilix.server.LocalServer;
import me.welvilix.newgirl.AppTestRunner;

/** J4: the main menu GuideActivity, as the splash leaves it (catalog loaded), against the local server. */
@RunWith(AppTestRunner.class)
public class GuideMenuTest {
	/**
	 * Bundled asset folder that LocalServer serves by default; serverHasNewPart copies it, and
	 * restoreServer points the server back at it.
	 */
	private static final File ASSETS = new File("src/main/assets/Android");
	private Application app;
	/**
	 * Temporary resource folder made by serverHasNewPart, or null when the test made none;
	 * restoreServer deletes it.
	 */
	private File newRes;

	@Before
	public void splashDone() throws Exception {
		TestEnv.device();
		app = RuntimeEnvironment.getApplication();
		// Deleting the cache first makes initResource start from the assets alone, without parts
		// that an earlier test downloaded.
		DrawResourceMgr.delete(new File(MyConstants.CACHE_PATH));
		DrawResourceMgr.initResource(app);
	}

	@After
	public void restoreServer() {
		if (newRes != null) DrawResourceMgr.delete(newRes);
		LocalServer.setResDir(ASSETS);
		LocalServer.setRelease(null, null, null);
	}

	/** Runs the main looper until done, at most 10 s (background work runs meanwhile). */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs 200 rounds. Each round advances the main looper's clock 50 ms (10 s in all) and
		// sleeps 50 ms of real time so background threads can progress. Because done is checked
		// after idling, results posted to the main thread are seen.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The next activity g starts, maybe once its background work is done. */
	static Intent next(GuideActivity g) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals; the assertion fails if nothing starts within the wait.
		assertTrue(waitFor(() -> (next[0] = shadowOf(g).getNextStartedActivity()) != null));
		return next[0];
	}

	private GuideActivity menu() {
		return Robolectric.buildActivity(GuideActivity.class).setup().get();
	}

	private static void click(GuideActivity g, int id) {
		// Calls the activity's click handler directly with the view found by id, not through
		// performClick.
		g.onClickEvent(g.findViewById(id));
	}

	/** The server's resources gain a hat that the app's assets lack (its catalog lists it). */
	private void serverHasNewPart() throws Exception {
		// newRes is set at once, so restoreServer deletes the folder even if a later copy throws.
		File dir = newRes = Files.createTempDirectory("res").toFile();
		for (File f : ASSETS.listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		// The new hat's images are copies of dy_hat1's under the name dy_hat9, which the assets
		// lack.
		Files.copy(new File(dir, "dy_hat1.png").toPath(), new File(dir, "dy_hat9.png").toPath());
		Files.copy(new File(dir, "dy_hat1_s.png").toPath(), new File(dir, "dy_hat9_s.png").toPath());
		File res1 = new File(dir, "res1.json");
		// A text replacement puts a dy_hat9 entry just before the dy_hat1 entry in res1.json, so
		// the server's catalog lists the new hat.
		Files.write(res1.toPath(), new String(Files.readAllBytes(res1.toPath()), UTF_8).replace("{\"id\":\"dy_hat1\"",
				"{\"id\":\"dy_hat9\",\"fileName\":\"dy_hat9.png\",\"thumbFile\":\"dy_hat9_s.png\"},\n{\"id\":\"dy_hat1\"").getBytes(UTF_8));
		LocalServer.setResDir(dir);
	}

	private boolean cached(String name) {
		// Looks the file up in the image loader's cache under the resource base URL the app
		// stored, the same key a download uses.
		return new MyImageLoader(app).isExists(SharedPreferenceUtil.readResUrl() + name);
	}

	@Test
	public void menuOpensEachStyleTheHallAndSettings() throws Exception {
		GuideActivity g = menu();
		// once the update check has brought the catalog, which is then loaded again before drawing
		assertTrue(waitFor(() -> g.findViewById(R.id.iv_tip_download).getVisibility() == View.VISIBLE));
		click(g, R.id.left_girl);
		Intent draw = next(g);
		assertEquals(DrawCanvasActivity.class.getName(), draw.getComponent().getClassName());
		assertEquals("res_style_dy", draw.getStringExtra("bundle_key_style"));
		click(g, R.id.right_girl);
		draw = next(g);
		assertEquals("res_style_jxd", draw.getStringExtra("bundle_key_style"));
		// the drawing opens with that style's parts
		Robolectric.buildActivity(DrawCanvasActivity.class, draw).setup();
		// Building the drawing activity loads groupMap for the chosen style, so a first hand part
		// whose id starts with the jxd prefix shows that the right style was loaded.
		assertTrue(DrawResourceMgr.groupMap.get(DrawItemType.HAND).getResList().get(0).rid.startsWith("Android/jxd_"));

		click(g, R.id.guide_history);
		// The hall and settings start without background work, so their intents are read at once
		// instead of through next.
		Intent hall = shadowOf(g).getNextStartedActivity();
		assertEquals(HallActivity.class.getName(), hall.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(HallActivity.class, hall).setup().get().isFinishing());
		click(g, R.id.iv_guide_setting);
		Intent setting = shadowOf(g).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(SettingActivity.class, setting).setup().get().isFinishing());
	}

	@Test
	public void soundOffIsKept() throws Exception {
		GuideActivity g = menu();
		// The first tap turns sound off; a new menu reads the stored flag and shows the off icon;
		// tapping again restores both the icon and the flag.
		click(g, R.id.iv_guide_sound);
		assertFalse(SharedPreferenceUtil.readSoundOn());
		GuideActivity again = menu();
		ImageView iv = (ImageView) again.findViewById(R.id.iv_guide_sound);
		assertEquals(R.drawable.guide_sound_off, shadowOf(iv.getDrawable()).getCreatedFromResId());
		click(again, R.id.iv_guide_sound);
		assertEquals(R.drawable.guide_sound_on, shadowOf(iv.getDrawable()).getCreatedFromResId());
		assertTrue(SharedPreferenceUtil.readSoundOn());
	}

	@Test
	public void downloadDialogFetchesTheNewParts() throws Exception {
		serverHasNewPart();
		GuideActivity g = menu();
		// the update check brings the server's catalog and flags new resources
		View tip = g.findViewById(R.id.iv_tip_download);
		assertTrue(waitFor(() -> tip.getVisibility() == View.VISIBLE));
		// Wi-Fi is not set up in this test, so the update check must start no service;
		// newResourcesArePrefetchedOnWifi covers the Wi-Fi case.
		assertNull("no prefetch without Wi-Fi", shadowOf(app).getNextStartedService());

		// closed before downloading: still to do
		click(g, R.id.iv_guide_download);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_cancel).performClick();
		// Idling runs the dismiss work that the cancel button posts before the tip is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tip.getVisibility());

		click(g, R.id.iv_guide_download);
		Dialog d2 = ShadowDialog.getLatestDialog();
		d2.findViewById(R.id.btn_start).performClick();
		TextView done = (TextView) d2.findViewById(R.id.tv_d_done);
		assertTrue(waitFor(() -> done.getVisibility() == View.VISIBLE));
		assertEquals(g.getString(R.string.download_tip2), done.getText().toString());
		assertEquals(g.getString(R.string.download_load_now) + "100 %", ((TextView) d2.findViewById(R.id.tv_p_down)).getText().toString());
		assertTrue(cached("dy_hat9.png") && cached("dy_hat9_s.png"));
		// dy_hat1 comes with the assets, so only parts missing locally are downloaded.
		assertFalse("bundled parts are not fetched", cached("dy_hat1.png"));
		// The new hat also joins the loaded dy style groups; the list's toString serves as the
		// failure message.
		assertTrue(DrawResourceMgr.gmListDy.toString(), DrawResourceMgr.gmListDy.stream().anyMatch(
				gm -> gm.getResList().stream().anyMatch(i -> "dy_hat9".equals(i.id))));

		d2.findViewById(R.id.btn_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the dialog is stopped after a full download, the tip hides and a new tap only
		// toasts that there is nothing to update.
		assertEquals(View.INVISIBLE, tip.getVisibility());
		click(g, R.id.iv_guide_download);
		assertEquals(g.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newResourcesArePrefetchedOnWifi() throws Exception {
		serverHasNewPart();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Enabling Wi-Fi and giving it a connection with an address makes the device look
		// connected over Wi-Fi to the menu's check.
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wm).setConnectionInfo(info);
		menu();
		Intent[] service = new Intent[1];
		assertTrue(waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null));
		assertEquals(ResourceService.class.getName(), service[0].getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test builds the service from
		// the captured intent and starts it.
		Robolectric.buildService(ResourceService.class, service[0]).create().startCommand(0, 1);
		// The cache-resources flag turns false once the service has finished caching.
		assertTrue(waitFor(() -> !SharedPreferenceUtil.readCacheRes()));
		assertTrue(cached("dy_hat9.png") && cached("dy_hat9_s.png"));
	}

	@Test
	public void updatePromptComesBeforeDrawing() throws Exception {
		// The local server announces version 9.9, newer than the app, so the menu's check finds an
		// update.
		LocalServer.setRelease("9.9", "Faster drawing", null);
		GuideActivity g = menu();
		// A stored update time above zero shows that the check has run.
		assertTrue(waitFor(() -> SharedPreferenceUtil.readUpdateTime() > 0));
		// the check that found it starts the notification of the new version
		Intent[] notify = new Intent[1];
		assertTrue(waitFor(() -> (notify[0] = shadowOf(app).getAllStartedServices().stream()
				.filter(i -> NotifyService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null)) != null));
		Robolectric.buildService(NotifyService.class, notify[0]).create().startCommand(0, 1);
		// The service posts its notification under id 1, and its ticker text is the new-version
		// title.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(app.getString(R.string.new_version_title), n.tickerText.toString());
		assertEquals("9.9", SharedPreferenceUtil.readUpdateNotify());
		click(g, R.id.left_girl);
		// Tapping a style while an update is pending starts nothing and shows the update prompt
		// instead.
		assertNull(shadowOf(g).getNextStartedActivity());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("9.9", ((TextView) prompt.findViewById(R.id.update_new_version)).getText().toString());
		// "later" goes on to the drawing that was chosen
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("res_style_dy", next(g).getStringExtra("bundle_key_style"));

		// a pushed update prompts at once, unless it is not newer
		ShadowAlertDialog.reset();
		// A push naming version 1.0, which is not newer than the app, must show no prompt; the
		// same push with 9.9 and a size of 20M shows the prompt with that size.
		Intent push = new Intent(app, GuideActivity.class).putExtra("pushUpdate",
				"{\"type\":\"pushUpdate\",\"version\":\"1.0\",\"url\":\"" + TestEnv.server() + "download.php\"}");
		Robolectric.buildActivity(GuideActivity.class, push).create();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		push.putExtra("pushUpdate", "{\"type\":\"pushUpdate\",\"version\":\"9.9\",\"size\":\"20M\",\"url\":\"" + TestEnv.server() + "download.php\"}");
		Robolectric.buildActivity(GuideActivity.class, push).create();
		assertEquals("20M", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_new_size)).getText().toString());
	}

	@Test
	public void backTwiceExits() throws Exception {
		GuideActivity g = menu();
		// Both presses reuse the same ACTION_DOWN event.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		int[] exit = { -1 };
		System.setSecurityManager(new SecurityManager() { // System.exit ends the process: caught here
			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}

			// An empty check lets every other permission through, so setting the manager, removing
			// it and the rest of the test keep working.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// The first press is consumed: it shows the "tap again" toast and leaves the activity
			// running.
			assertTrue(g.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(g.getString(R.string.txt_tab_again), ShadowToast.getTextOfLatestToast());
			assertFalse(g.isFinishing());
			try {
				g.onKeyDown(KeyEvent.KEYCODE_BACK, back); // within 2 s
			} catch (SecurityException expected) {
			}
		} finally {
			// The manager is removed in finally so that later tests run without it even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		assertTrue(g.isFinishing());
		// Exit status 0 was captured by checkExit.
		assertEquals(0, exit[0]);
	}

	/** A file the menu's web page downloads goes to the installer only when it is an APK signed like the app. */
	@Test
	public void aDownloadedFileNotSignedLikeTheAppIsNotInstalled() throws Exception {
		GuideActivity g = menu();
		WebView web = (WebView) g.findViewById(R.id.web);
		// Hands the web view's download listener an APK URL on the local server with an APK mime
		// type and a length of 10.
		shadowOf(web).getDownloadListener().onDownloadStart(TestEnv.server() + "notes.apk", "", "", "application/vnd.android.package-archive", 10);
		DownloadManager dm = (DownloadManager) g.getSystemService(Context.DOWNLOAD_SERVICE);
		// Marks the first queued request as successful, then sends the completion broadcast for
		// download id 0, as DownloadManager would.
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		g.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started activity; none may be an ACTION_VIEW intent.
		for (Intent i; (i = shadowOf(g).getNextStartedActivity()) != null;) {
			assertFalse(i.toString(), Intent.ACTION_VIEW.equals(i.getAction()));
		}
	}
}
