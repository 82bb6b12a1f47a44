/*
 * Drives the picture-behind-character screen end to end, with native graphics so the saved bitmaps
 * can be decoded and probed. Media plays the gallery's media store, open() launches the screen
 * with a freshly drawn wide red character and answers the picture request it makes at once, and
 * save() presses done and checks the single output file, the removed source file and the two
 * screens started after it. Media.path is static state shared between a test and the provider, so
 * each test that picks a picture sets it before opening. The tests then check the background
 * colour above the character, the character at the centre, the file type, and whether the picture
 * reached the hall or stayed a draft.
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.camera.MyCameraTest.clean;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.draft;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.idle;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.inHall;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.near;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.picture;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.drawmodel.DraftBean;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J7: a picked picture behind the character (JPEG), or none (transparent PNG); saved, drafted, published. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicShowTest {

	/** The gallery's media store: one picture, at path (none without a path). */
	public static class Media extends ContentProvider {
		/**
		 * Static so the test can set it before the provider instance is created; null makes every
		 * query return an empty cursor, which the screen meets as an unreadable pick.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes whatever columns the screen asks for, and the single row holds only
			// the path, so it fits a one-column projection; a longer projection would make addRow
			// throw.
			MatrixCursor c = new MatrixCursor(projection);
			if (path != null) c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports JPEG, whatever file the path names.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the screen as the canvas's ChooseDialog does and answers its picture request. */
	private static PicShowActivity open(long saveId, Intent picked) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Empties the output folder so save() can require exactly one file in it.
		clean(FileUtil.getDrawPicPath());
		new WelvilixDBMgr(app).saveDraft(saveId, null);
		// a wide character, so the background shows above and below it
		String dPath = picture(new File(FileUtil.getDrawPath(), "WelviLix_2.png"), 100, 30, Color.RED);
		SharedPreferenceUtil.editGetPicFlag(true);
		PicShowActivity a = Robolectric.buildActivity(PicShowActivity.class, new Intent(app, PicShowActivity.class)
				.putExtra("dPath", dPath).putExtra("save_id", saveId).putExtra("style", "res_style_dy")).setup().get();
		// The screen asks for a picture as soon as it is set up; this takes that request so its
		// action and type can be checked and then answered.
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
		assertEquals("image/*", ask.intent.getType());
		// A null pick is answered as a cancel, as when the user backs out of the gallery, and
		// otherwise as RESULT_OK carrying the picked URI; idle() then runs the posted work before
		// the test looks at the screen.
		shadowOf(a).receiveResult(ask.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
		idle();
		return a;
	}

	/** Saves: the one picture of the picture folder, shared (uploaded: with the tip) after going back to the canvas. */
	private static File save(PicShowActivity a, boolean uploaded) throws Exception {
		// Read back so the test can check that the character file is gone after saving.
		String dPath = a.getIntent().getStringExtra("dPath");
		a.findViewById(R.id.ib_done).performClick();
		// The screen does not finish at the click itself, so the test waits on isFinishing before
		// looking at the folder.
		waitFor(a::isFinishing);
		File[] pics = new File(FileUtil.getDrawPicPath()).listFiles();
		assertEquals(1, pics.length);
		assertFalse(new File(dPath).exists());
		// getNextStartedActivity hands back started screens oldest first, so the share screen must
		// come before the return to the canvas.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(pics[0].getPath(), share.getStringExtra("imgPath"));
		// title_save is present only for an uploaded picture; it is what makes the share screen
		// show its tip.
		assertEquals(uploaded, share.hasExtra("title_save"));
		assertEquals(DrawCanvasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		return pics[0];
	}

	@Test
	public void pickedPictureIsSavedAsJpegAndPublished() throws Exception {
		String root = TestEnv.device();
		Robolectric.setupContentProvider(Media.class, "media");
		// A 300 by 400 blue picture; with the 100 by 30 character it leaves blue rows above and
		// below.
		Media.path = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg"), 300, 400, Color.BLUE);
		PicShowActivity a = open(77, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		a.findViewById(R.id.iv_check).performClick(); // publish to the hall (off without Wi-Fi)
		File pic = save(a, true);
		assertTrue(pic.getName().endsWith(".jpg"));
		Bitmap out = BitmapFactory.decodeFile(pic.getPath());
		// Twenty pixels down the centre column lies above the wide character, so it must be the
		// blue background, while the very centre must be red.
		assertTrue(near(out.getPixel(out.getWidth() / 2, 20), Color.BLUE));
		assertTrue(near(out.getPixel(out.getWidth() / 2, out.getHeight() / 2), Color.RED));
		assertTrue(inHall(root, pic));
		assertEquals(pic.getPath() + " 0", draft(77)); // published
	}

	@Test
	public void pickedPictureTheGalleryNoLongerHasIsRefused() throws Exception {
		TestEnv.device();
		Robolectric.setupContentProvider(Media.class, "media");
		Media.path = null;
		// With no path the provider answers the pick with an empty cursor.
		PicShowActivity a = open(79, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		// The screen shows the read-failure tip and closes rather than going on without a
		// background.
		assertEquals(a.getString(R.string.tip_read_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutPictureTransparentPngIsKeptAsDraft() throws Exception {
		TestEnv.device();
		// A cancelled pick: the screen goes on with no background.
		PicShowActivity a = open(78, null);
		File pic = save(a, false);
		assertTrue(pic.getName().endsWith(".png"));
		Bitmap out = BitmapFactory.decodeFile(pic.getPath());
		// Alpha 0 above the character means a transparent background, which a JPEG could not keep;
		// hence the .png check.
		assertEquals(0, Color.alpha(out.getPixel(out.getWidth() / 2, 20)));
		assertTrue(near(out.getPixel(out.getWidth() / 2, out.getHeight() / 2), Color.RED));
		// the watermark at the bottom left
		int space = out.getWidth() / 20;
		assertTrue(Color.alpha(out.getPixel(space + out.getWidth() / 12, out.getHeight() - space - 2)) > 0);
		// not published: a draft to upload later
		List<DraftBean> drafts = new WelvilixDBMgr(a).queryDraft();
		assertEquals(1, drafts.size());
		assertEquals(pic.getPath(), drafts.get(0).thumb);
	}
}
