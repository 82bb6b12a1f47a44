/*
 * Runs the face emoji flow end to end on Robolectric with native graphics, so JPEG and PNG bitmaps
 * are really encoded and decoded. The face camera opens with the style's first face and hair
 * parts. A photo, either shot or picked, goes to FaceActivity for placing the eyes and mouth. The
 * placed result comes back to the camera, and accepting it saves a .dpt file plus a thumbnail. The
 * tests then check the saved file names and that the emoji list is rebuilt with the new face.
 * Camera, drag, wait and picture helpers come from MyCameraTest.
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.camera.MyCameraTest.camera;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.cameras;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.clean;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.drag;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.idle;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.picture;
import static me.welvilix.newgirl.ui.camera.MyCameraTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.mygirl.face.ImageProcess;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.camera.Preview;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.AppTestRunner;

/** J8: a photo, eyes and mouth placed by hand, the cartoon face saved as an emoji of the drawing. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEmojiTest {

	/** Opens the face camera as DrawCanvasActivity.getFace does: with the style's face and hair parts. */
	private static FaceCameraActivity open() throws Exception {
		TestEnv.device();
		// Sets up the shadow cameras before the activity starts, because Preview opens one during
		// setup.
		cameras();
		Application app = RuntimeEnvironment.getApplication();
		DrawResourceMgr.initResource(app);
		// Builds the dy style so groupMap has FACE and HAIR, whose first parts are passed to the
		// camera as extras.
		DrawResourceMgr.buildStyleResource("res_style_dy");
		Intent intent = new Intent(app, FaceCameraActivity.class)
				.putExtra("facePath", DrawResourceMgr.groupMap.get(DrawItemType.FACE).getResList().get(0).rid)
				.putExtra("hairPath", DrawResourceMgr.groupMap.get(DrawItemType.HAIR).getResList().get(0).rid)
				.putExtra("resStyle", "res_style_dy");
		FaceCameraActivity a = Robolectric.buildActivity(FaceCameraActivity.class, intent).setup().get();
		// Waits for loading to end, because the activity is not usable while the loading view is
		// shown.
		waitFor(() -> a.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return a;
	}

	@Test
	public void cameraPhotoBecomesFaceEmoji() throws Exception {
		FaceCameraActivity a = open();
		String emojiDir = FileUtil.getDrawPath() + "/face_emoji", thumbDir = FileUtil.getDrawPath() + "/face_emoji_thumb";
		// Empties both folders so the single-file check below holds.
		clean(emojiDir, thumbDir);
		// preView is private, so it is read through reflection to reach the camera id and
		// onPictureTaken.
		Field f = FaceCameraActivity.class.getDeclaredField("preView");
		f.setAccessible(true);
		Preview preview = (Preview) f.get(a);
		assertEquals(1, preview.getCameraId()); // the front camera first

		// the shot: the shadow camera gives an empty JPEG (no picture), then the real one comes
		a.findViewById(R.id.btn_save).performClick();
		// The first shot from the shadow camera has no picture, and the activity shows a toast for
		// it. That toast marks the point when the real JPEG can be fed in.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A plain single-colour photo holds no face. That forces the hand-placement path, started
		// with request code 10.
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(230, 180, 150));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		preview.onPictureTaken(jpeg.toByteArray(), camera(preview));
		// no face found here: the eyes and mouth are placed by hand
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult place = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FaceActivity.class.getName(), place.intent.getComponent().getClassName());
		assertEquals(10, place.requestCode);
		FaceActivity fa = Robolectric.buildActivity(FaceActivity.class, place.intent).setup().get();
		idle();
		// Moves the left eye left and down, the right eye right and down, and the mouth further
		// down, starting from each view's own origin.
		drag(fa.findViewById(R.id.iv_eye_left), 0, 0, -10, 20);
		drag(fa.findViewById(R.id.iv_eye_right), 0, 0, 10, 20);
		drag(fa.findViewById(R.id.iv_mouth), 0, 0, 0, 30);
		fa.findViewById(R.id.btn_save).performClick();
		waitFor(fa::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(fa).getResultCode());
		Intent placed = shadowOf(fa).getResultIntent();
		// The placed result carries the path of a file written by FaceActivity under mypath.
		assertTrue(new File(placed.getStringExtra("mypath")).isFile());

		// the cartoon face, then "use it"
		shadowOf(a).receiveResult(place.intent, Activity.RESULT_OK, placed);
		waitFor(() -> a.findViewById(R.id.bgcamera_bottom2).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.ib_done).performClick();
		waitFor(a::isFinishing);

		String[] saved = new File(emojiDir).list();
		assertEquals(1, saved.length);
		String emoji = emojiDir + "/" + saved[0];
		// The saved name is Face_Emoji_ followed by fourteen digits. The thumbnail uses the same
		// name in the thumb folder.
		assertTrue(saved[0].matches("Face_Emoji_\\d{14}\\.dpt"));
		Bitmap face = BitmapFactory.decodeFile(emoji);
		Bitmap thumb = BitmapFactory.decodeFile(thumbDir + "/" + saved[0]);
		assertEquals(100, thumb.getWidth());
		assertEquals(115, thumb.getHeight());
		assertTrue(face.getWidth() > 0);
		// Accepting the face goes on to the drawing screen.
		assertEquals(DrawCanvasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the drawing's emoji tab, rebuilt, has it
		boolean listed = false;
		for (DrawResourceMgr.Item it : DrawResourceMgr.groupMap.get(DrawItemType.EMOJI).getResList())
			listed |= emoji.equals(it.rid) && it.isFaceEmoji && it.thumb.equals(thumbDir + "/" + saved[0]);
		assertTrue(listed);
	}

	@Test
	public void pickedPhotoGoesToPlacingAndBackWhenCancelled() throws Exception {
		FaceCameraActivity a = open();
		Robolectric.setupContentProvider(PicShowTest.Media.class, "media");
		PicShowTest.Media.path = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/f.jpg"), 480, 640, Color.GRAY);
		a.findViewById(R.id.btn_pick).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		ShadowActivity.IntentForResult place = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FaceActivity.class.getName(), place.intent.getComponent().getClassName());
		// The URI is resolved to its file path before placing, and the display height goes along
		// as sh.
		assertEquals(PicShowTest.Media.path, place.intent.getStringExtra("path"));
		assertEquals(a.getWindowManager().getDefaultDisplay().getHeight(), place.intent.getIntExtra("sh", 0));
		// placing given up: the camera again
		shadowOf(a).receiveResult(place.intent, Activity.RESULT_CANCELED, null);
		// After a cancel, the first bottom bar is shown again and the shutter can be pressed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.bgcamera_bottom).getVisibility());
		assertTrue(a.findViewById(R.id.btn_save).isClickable());
	}

	@Test
	public void emojiTabListsSavedFacesNewestFirst() throws Exception {
		TestEnv.device();
		File dir = new File(FileUtil.getDrawPath(), "face_emoji"), thumbs = new File(FileUtil.getDrawPath(), "face_emoji_thumb");
		clean(dir.getPath(), thumbs.getPath());
		// Replaces the thumb folder with a plain file. checkXml must turn it back into a folder.
		thumbs.delete();
		dir.getParentFile().mkdirs();
		thumbs.createNewFile(); // a plain file in the way of a folder
		ImageProcess.checkXml(RuntimeEnvironment.getApplication());
		assertTrue(thumbs.isDirectory());
		File older = new File(dir, "Face_Emoji_20140101120000.dpt"), newer = new File(dir, "Face_Emoji_20140102120000.dpt");
		// Only Face_Emoji_*.dpt files count. The png and notes.dpt sit in the folder but must not
		// become face emojis.
		for (File f : new File[] { older, newer, new File(dir, "Face_Emoji_1.png"), new File(dir, "notes.dpt") })
			f.createNewFile();
		// Gives older a time earlier than newer's creation time, so newer comes first in the list.
		older.setLastModified(1000000000000L);
		DrawResourceMgr.initResource(RuntimeEnvironment.getApplication());
		DrawResourceMgr.buildStyleResource("res_style_jxd");
		List<DrawResourceMgr.Item> list = DrawResourceMgr.groupMap.get(DrawItemType.EMOJI).getResList();
		// the first emoji, the "add" entry, then the saved faces
		assertEquals("face:emoji:", list.get(1).id);
		assertEquals(newer.getPath(), list.get(2).rid);
		assertEquals(thumbs.getPath() + "/" + newer.getName(), list.get(2).thumb);
		assertEquals(older.getPath(), list.get(3).rid);
		for (int i = 0; i < list.size(); i++) {
			assertEquals(i, list.get(i).index);
			// Exactly positions 2 and 3, the two saved faces, are marked as face emojis.
			assertEquals(i == 2 || i == 3, list.get(i).isFaceEmoji);
		}
	}
}
