/*
 * Covers the two share screens and the two unlock screens. open() builds a screen from alternating
 * key and value extras, click() presses a view and runs the looper, sent() unwraps a chooser,
 * picture() writes a small PNG to the cache, and install() makes the package manager report an app
 * that accepts any send. A share goes straight to an installed app's package or else through a
 * system chooser, and the tests read the lock of RID through ResLockMgr.check before and after
 * each share. Among the tested screens, only CnUnlockActivity, after a RESULT_OK share result, is
 * seen to unlock.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.AppTestRunner;

/** J16 the share screens, J17 the unlock screens. */
@RunWith(AppTestRunner.class)
public class ShareUnlockTest {
	/**
	 * Resource id handed to the screens as "rid"; check(RID) true means it is unlocked.
	 */
	private static final String RID = "Android/dy/hair/h3.png";

	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		// Extras come in key and value pairs: ("content", "Try it") puts content = Try it; an odd
		// count indexes past the end and throws.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		T a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the send intent inside a chooser */
	private static Intent sent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's EXTRA_INTENT holds the real send, which the tests check for type, text and
		// stream.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String picture() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 8 by 8 ARGB bitmap, enough to give the preview a drawable.
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	private static void install(String pkg) {
		ComponentName c = new ComponentName(pkg, pkg + ".Share");
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			f.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	@Test
	public void shareScreenSendsTheTextOrPictureThroughTheChooserOrTheApp() throws Exception {
		TestEnv.device();
		ShareActivity a = open(ShareActivity.class, "content", "Try it");
		// Without imgPath the picture preview stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.iv_bm).getVisibility());
		// The system row always goes through a chooser with plain text, and the screen finishes
		// after sending.
		click(a, R.id.layout_system);
		Intent send = sent(shadowOf(a).getNextStartedActivity());
		assertEquals("text/plain", send.getType());
		assertEquals("Try it", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());

		String pic = picture();
		// With title_tx and title_save present the tip layout shows; their values equal their
		// keys.
		a = open(ShareActivity.class, "content", "My girl", "imgPath", pic, "title_tx", "title_tx", "title_save", "title_save");
		assertTrue(((ImageView) a.findViewById(R.id.iv_bm)).getDrawable() != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_tip).getVisibility());
		click(a, R.id.layout_instagram); // not installed: the chooser
		send = sent(shadowOf(a).getNextStartedActivity());
		// The picture is sent as a file URI of the same path.
		assertEquals(Uri.fromFile(new File(pic)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Once an app with that package accepts sends, the row sends straight to it, text
		// included, without a chooser.
		install("com.instagram.android");
		a = open(ShareActivity.class, "content", "My girl", "imgPath", pic);
		click(a, R.id.layout_instagram);
		send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		assertEquals("My girl", send.getStringExtra(Intent.EXTRA_TEXT));

		// nothing to share: the screen closes at once
		assertTrue(open(ShareActivity.class).isFinishing());
	}

	@Test
	public void chineseShareScreenSendsToEachChannelAndUnlocksNothing() throws Exception {
		TestEnv.device();
		CnShareActivity a = open(CnShareActivity.class, "content", "Try it", "rid", RID);
		// No imgPath, so the tip stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layout_tip).getVisibility());
		// Only this package is installed: the first two rows target it directly and the rest fall
		// back to a chooser, whose inner send names no package.
		install("com.tencent.mm");
		int[] ids = { R.id.layout_circle, R.id.layout_weixin, R.id.layout_qq, R.id.layout_qzone, R.id.layout_weibo, R.id.layout_tenweibo };
		String[] pkgs = { "com.tencent.mm", "com.tencent.mm", null, null, null, null };
		for (int k = 0; k < ids.length; k++) {
			click(a, ids[k]);
			// Each row is read as started for result; a request code of -1 is what a plain
			// startActivity records.
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(-1, r.requestCode); // a plain share, not one awaited for an unlock
			Intent send = pkgs[k] == null ? sent(r.intent) : r.intent;
			assertEquals(pkgs[k], send.getPackage());
			assertEquals("Try it", send.getStringExtra(Intent.EXTRA_TEXT));
		}
		// Sharing from this screen never unlocks, though rid was given.
		assertFalse(new ResLockMgr().check(RID));

		String pic = picture();
		a = open(CnShareActivity.class, "content", "My girl", "imgPath", pic, "title_tx", "title_tx", "title_save", "title_save");
		// With a picture the title switches to the picture-share title.
		assertEquals(a.getString(R.string.share_pic_title), ((android.widget.TextView) a.findViewById(R.id.dialog_title)).getText().toString());
		assertTrue(((ImageView) a.findViewById(R.id.iv_bm)).getDrawable() != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_tip).getVisibility());
		click(a, R.id.layout_qq);
		assertEquals(Uri.fromFile(new File(pic)), sent(shadowOf(a).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));

		assertTrue(open(CnShareActivity.class).isFinishing());
	}

	@Test
	public void chineseUnlockScreenUnlocksWhenTheShareReturns() throws Exception {
		TestEnv.device();
		String pic = picture();
		CnUnlockActivity a = open(CnUnlockActivity.class, "content", "Try it", "rid", RID, "imgPath", pic);
		click(a, R.id.btn_share);
		// Started for result, so the screen learns when the share comes back.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(new File(pic)), sent(r.intent).getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(new ResLockMgr().check(RID));
		// A RESULT_OK result is what unlocks: check is false before it and true after, and the
		// screen closes.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(new ResLockMgr().check(RID));
		assertTrue(a.isFinishing());
	}

	@Test
	public void chineseUnlockScreenClosedOrLeftUnlocksNothing() throws Exception {
		TestEnv.device();
		CnUnlockActivity a = open(CnUnlockActivity.class, "content", "Try it", "rid", RID);
		click(a, R.id.dialog_close);
		assertTrue(a.isFinishing());

		// left for another app and back without a share result: it closes
		org.robolectric.android.controller.ActivityController<CnUnlockActivity> c = Robolectric.buildActivity(CnUnlockActivity.class,
				new Intent().putExtra("content", "Try it").putExtra("rid", RID)).setup();
		c.pause().resume();
		assertTrue(c.get().isFinishing());
		assertFalse(new ResLockMgr().check(RID));

		// Without content the screen closes at once.
		assertTrue(open(CnUnlockActivity.class, "rid", RID).isFinishing());
	}

	@Test
	public void unlockScreenNeverUnlocksWithoutFacebook() throws Exception {
		TestEnv.device();
		UnlockActivity a = open(UnlockActivity.class, "content", "Try it", "rid", RID, "imgPath", picture());
		click(a, R.id.btn_share); // no Facebook session: only the sign-in button is pressed
		assertNull(shadowOf(a).getNextStartedActivity());
		// back from any share: the screen closes, and the Facebook stand-in reports no finished share
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(a, 0xface, Activity.RESULT_OK, new Intent());
		assertTrue(a.isFinishing());
		// Even with RESULT_OK the lock stays in place.
		assertFalse(new ResLockMgr().check(RID));

		// Opened without a picture and closed by its button: it finishes and still unlocks
		// nothing.
		a = open(UnlockActivity.class, "content", "Try it", "rid", RID);
		click(a, R.id.dialog_close);
		assertTrue(a.isFinishing());
		assertFalse(new ResLockMgr().check(RID));
	}
}
