/*
 * Drives the camera screen end to end under Robolectric with native graphics. Two cameras are
 * registered, and a red drawing PNG with its draft row is prepared. The activity is then started
 * and its preview surface created by hand, and flash, focus, camera switching, a pinch and drag of
 * the overlay, a preview frame and the shot are exercised in turn. The saved JPEG is measured
 * pixel by pixel, then the draft row, the local server's picture list and the started activities
 * are checked. The static helpers register cameras, drive the main looper, make and measure
 * pictures, build touch events and read the database and server.
 */
package me.welvilix.newgirl.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.widget.SingleImageView;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J6: the camera's picture behind the character, with the watermark, into the picture folder, the draft and the hall. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCameraTest {

	@Test
	public void photoBehindCharacterIsSavedAndPublished() throws Exception {
		// TestEnv.device() returns the local server's root address, which inHall later queries for
		// published pictures.
		String root = TestEnv.device();
		cameras();
		// Storage survives between tests, and the checks below expect exactly one picture and an
		// empty temp folder, so both folders are emptied first.
		clean(FileUtil.getDrawPicPath(), FileUtil.getDrawTempPath());
		Application app = RuntimeEnvironment.getApplication();
		// as DrawCanvasActivity leaves it for ChooseDialog: the drawing's PNG and its draft row
		long saveId = 1234;
		// The draft row must exist before the shot, because after publishing its THUMB and flag
		// are read back through draft(saveId).
		new WelvilixDBMgr(app).saveDraft(saveId, null);
		// The drawing is a solid red 100 by 150 PNG, so the overlay is the only red in the picture
		// and box(..., Color.RED) can locate it before and after the shot.
		String dPath = picture(new File(FileUtil.getDrawPath(), "WelviLix_1.png"), 100, 150, Color.RED);
		Intent intent = new Intent(app, MyCameraActivity.class).putExtra("dPath", dPath).putExtra("save_id", saveId)
				.putExtra("style", "res_style_dy");
		// setup() takes the activity through create, start, resume and visible; window focus is
		// then given as it would be once the screen is shown.
		ActivityController<MyCameraActivity> c = Robolectric.buildActivity(MyCameraActivity.class, intent).setup();
		c.windowFocusChanged(true);
		MyCameraActivity a = c.get();
		Preview preview = a.getPreview();
		// the device makes the preview's surface
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		// The surface callbacks were invoked by hand above; idling 100 ms of main-looper time lets
		// the work they post run before the camera is read.
		idle();
		// camera(preview) reads Preview's private field, so it yields whichever camera the preview
		// holds at that moment.
		Camera back = camera(preview);
		assertTrue(shadowOf(back).isPreviewing());
		assertEquals(View.GONE, a.findViewById(R.id.loading_cam).getVisibility());

		// flash and focus
		a.findViewById(R.id.switch_flash).performClick();
		// Each click on the flash switch flips the mode: the first turns it on, the second off.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());
		a.findViewById(R.id.switch_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
		// The back camera is given auto and macro as its only supported focus modes, and one click
		// on the focus button is expected to select macro.
		shadowOf(back.getParameters()).setSupportedFocusModes("auto", "macro");
		a.findViewById(R.id.focus_mode).performClick();
		assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, back.getParameters().getFocusMode());
		// A touch down at (10, 10) on the preview is expected to request an autofocus.
		preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		assertTrue(shadowOf(back).hasRequestedAutoFocus());

		// front camera
		a.findViewById(R.id.switch_camera).performClick();
		// The switch may finish asynchronously, so the test waits until camera id 1 was the last
		// opened and the loading view is no longer visible.
		waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && a.findViewById(R.id.loading_cam).getVisibility() != View.VISIBLE);
		// Read again after the switch, the preview's field now holds the front camera.
		Camera front = camera(preview);
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(front).isPreviewing());

		// the character: pinch to half its size, then drag it
		SingleImageView siv = (SingleImageView) ((ViewGroup) a.findViewById(R.id.layout_pao)).getChildAt(0);
		// The overlay's red bounds are measured in an off-screen render of the view, and its
		// centre (cx, cy) is the point both gestures act on.
		Rect b0 = box(snapshot(siv), Color.RED);
		float cx = b0.exactCenterX(), cy = b0.exactCenterY();
		// Fingers 100 px apart closing to 50 px halve the scale; the drag then moves the centre 60
		// px right and 100 px down.
		pinch(siv, cx, cy, 100, 50);
		drag(siv, cx, cy, 60, 100);

		// a green preview frame (NV21), then the shot
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// At 640 by 480, NV21 is a full Y plane of 307200 bytes followed by interleaved V and U
		// bytes at quarter resolution, 460800 bytes in all; the Y plane is filled here and each V,
		// U pair in the loop below.
		Arrays.fill(nv21, 0, 640 * 480, (byte) 145);
		for (int i = 640 * 480; i < nv21.length; i += 2) {
			nv21[i] = 34;
			nv21[i + 1] = 54;
		}
		// The frame goes through the front camera's preview callback before the shot is taken; the
		// saved picture's top-right pixel is later expected to be green from it.
		shadowOf(front).invokePreviewCallback(nv21);
		a.findViewById(R.id.take_photo).performClick();
		// The second bottom bar becoming visible marks the shot as ready for the publish and done
		// buttons.
		waitFor(() -> a.findViewById(R.id.bgcamera_bottom2).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.iv_check).performClick(); // publish to the hall (off without Wi-Fi)
		a.findViewById(R.id.ib_done).performClick();
		// The checks below run only once the activity is finishing, which follows the done click.
		waitFor(a::isFinishing);

		// The picture folder was emptied at the start, so the single file here is the new photo.
		File[] pics = new File(FileUtil.getDrawPicPath()).listFiles();
		assertEquals(1, pics.length);
		String path = pics[0].getAbsolutePath();
		assertTrue(path.endsWith(".jpg"));
		Bitmap out = BitmapFactory.decodeFile(path);
		// The saved picture has the overlay view's width, so coordinates measured in the snapshot
		// compare directly.
		assertEquals(siv.getWidth(), out.getWidth());
		Rect box = box(out, Color.RED);
		// If b0 is 100 px wide, the box must be 50 ± 3 px wide and centred at (cx + 60, cy + 100)
		// ± 3 px.
		assertEquals(b0.width() / 2f, box.width(), 3);
		assertEquals(cx + 60, box.exactCenterX(), 3);
		assertEquals(cy + 100, box.exactCenterY(), 3);
		// A pixel near the top-right corner is expected to show the green frame behind the
		// overlay.
		assertTrue(near(out.getPixel(out.getWidth() - 5, 5), Color.GREEN));
		// the watermark at the bottom left
		int space = out.getWidth() / 20;
		assertFalse(near(out.getPixel(space + out.getWidth() / 12, out.getHeight() - space - 2), Color.GREEN));
		// The draw temp folder is expected to be left empty after saving.
		assertEquals(0, new File(FileUtil.getDrawTempPath()).list().length);

		// draft returns THUMB and flag joined by a space, so this checks that the draft now points
		// at the saved JPEG with flag 0.
		assertEquals(path + " 0", draft(saveId)); // published
		// inHall compares bytes, so the server must hold this exact file, not a re-encoded copy.
		assertTrue(inHall(root, pics[0]));
		// back to the canvas, then the share screen (uploaded: with its tip)
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(path, share.getStringExtra("imgPath"));
		assertTrue(share.hasExtra("title_save"));
		assertEquals(DrawCanvasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDrawingThatCannotBeReadLeavesTheCameraWithoutOverlay() throws Exception {
		TestEnv.device();
		cameras();
		// The drawing path names a file that is never written, so there is nothing to load as the
		// overlay.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCameraActivity.class)
				.putExtra("dPath", new File(FileUtil.getDrawPath(), "gone.png").getPath()).putExtra("save_id", 1L)
				.putExtra("style", "res_style_dy");
		ActivityController<MyCameraActivity> c = Robolectric.buildActivity(MyCameraActivity.class, intent).setup();
		c.windowFocusChanged(true);
		// With no readable drawing the overlay layout gets no child view, while the activity
		// itself still comes up.
		assertEquals(0, ((ViewGroup) c.get().findViewById(R.id.layout_pao)).getChildCount());
	}

	// helpers, also used by the picture and face tests

	/** The two cameras of a phone: back (0) and front (1). */
	public static void cameras() {
		// Id 0 is registered facing back and id 1 facing front, matching the platform's facing
		// constants 0 and 1, with sensor orientations 90 and 270.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	public static Camera camera(Preview p) throws Exception {
		// Reflection on the private field fails with NoSuchFieldException if Preview has no field
		// named camera.
		Field f = Preview.class.getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(p);
	}

	/** Empties the folders a test's pictures go to (the storage outlives a test). */
	public static void clean(String... dirs) {
		// A missing folder lists as null and is skipped; only the folder's entries are deleted,
		// never the folder itself.
		for (String d : dirs) {
			File[] fs = new File(d).listFiles();
			if (fs != null)
				for (File f : fs)
					f.delete();
		}
	}

	public static void idle() {
		// Advances the main looper's clock by 100 ms, running each task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until c holds (background tasks on their own threads), at most 10 s. */
	public static void waitFor(BooleanSupplier c) throws InterruptedException {
		// The deadline is wall-clock time, and the 20 ms sleep between idles gives background
		// threads time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			// Failing through assertTrue ends the test with a timed out message instead of looping
			// forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** A w x h picture of one colour, as a PNG (.png) or JPEG file. */
	public static String picture(File f, int w, int h, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		// Parent folders are created first so the stream can open on fresh storage.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The format follows the file name: .png gives a lossless PNG and anything else a JPEG
			// at quality 95, so only PNG keeps the colour exact.
			bm.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f.getAbsolutePath();
	}

	public static Bitmap snapshot(View v) {
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	public static boolean near(int c, int to) {
		// Each channel must be within 40 of the target and alpha above 200; for example (230, 20,
		// 10) is near red, while (200, 30, 30) is not, because its red is 55 away.
		return Math.abs(Color.red(c) - Color.red(to)) < 40 && Math.abs(Color.green(c) - Color.green(to)) < 40
				&& Math.abs(Color.blue(c) - Color.blue(to)) < 40 && Color.alpha(c) > 200;
	}

	/** The bounds of the pixels near colour c. */
	public static Rect box(Bitmap bm, int c) {
		// Scans every pixel row by row, starts a one-pixel rect at the first match and grows it by
		// union for each later match; the result is null when nothing matches.
		Rect r = null;
		for (int y = 0; y < bm.getHeight(); y++)
			for (int x = 0; x < bm.getWidth(); x++)
				if (near(bm.getPixel(x, y), c)) {
					if (r == null) r = new Rect(x, y, x + 1, y + 1);
					else r.union(x, y);
				}
		return r;
	}

	public static MotionEvent touch(int action, float x, float y) {
		// Builds a single-pointer event with down time and event time 0 and no meta state.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** One finger from (x, y) by (dx, dy). */
	public static void drag(View v, float x, float y, float dx, float dy) {
		// Down at the start, a move halfway, a move to the end and an up there; with (dx, dy) =
		// (60, 100) the moves land at (x + 30, y + 50) and (x + 60, y + 100).
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
	}

	/** Two fingers about (x, y), side by side, from d0 apart to d1 apart. */
	public static void pinch(View v, float x, float y, float d0, float d1) {
		// The first finger goes down alone at x - d0/2, the second joins as pointer index 1, and
		// the spacing passes through the mean of d0 and d1 before reaching d1; for 100 to 50 the
		// fingers sit 50, 37.5 and then 25 px either side of x.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - d0 / 2, y));
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so this
		// is the second finger going down; the pointer-up below is encoded the same way.
		v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, d0));
		v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, x, y, (d0 + d1) / 2));
		v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, x, y, d1));
		v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, d1));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - d1 / 2, y));
	}

	private static MotionEvent two(int action, float x, float y, float d) {
		// Places two pointers with ids 0 and 1 at d/2 either side of (x, y); the obtain call
		// passes meta and button state 0, precision 1 in x and y, and device, edge flags, source
		// and flags 0.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			pc[i].x = x + (i == 0 ? -d / 2 : d / 2);
			pc[i].y = y;
		}
		return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The draft's picture and flag (1: still to upload). */
	public static String draft(long saveId) {
		// Opens the app's database file directly, read-write (flag 0), without going through the
		// app's own helper.
		String db = RuntimeEnvironment.getApplication().getDatabasePath("welvilix.db").getPath();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, 0);
				Cursor c = d.rawQuery("select THUMB, flag from tb_draft where SAVE_ID=?", new String[] { "" + saveId })) {
			// Returns THUMB and flag joined by a space, or null when no draft row has this id.
			return c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) : null;
		}
	}

	/** Whether the hall (the local server) has a picture with f's bytes. */
	public static boolean inHall(String root, File f) throws Exception {
		// The server's list is read from msg.res of its JSON reply; each entry's path is fetched
		// relative to the root and compared byte for byte with the file.
		JSONArray res = new JSONObject(new String(get(root + "getImgData.php"), "UTF-8")).getJSONObject("msg").getJSONArray("res");
		byte[] want = Files.readAllBytes(f.toPath());
		for (int i = 0; i < res.length(); i++)
			if (Arrays.equals(want, get(root + res.getJSONObject(i).getString("path"))))
				return true;
		return false;
	}

	private static byte[] get(String url) throws Exception {
		// Reads the whole reply body; try-with-resources closes the stream even if reading throws.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
