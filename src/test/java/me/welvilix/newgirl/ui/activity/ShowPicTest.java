/*
 * Drives the picture screen end to end against the local server, using helpers from
 * DisplayPicTest. In the first test, Fay publishes a red picture and Gus opens it the way a push
 * does, through the splash screen. Gus then likes it, reports it (once offline, then online),
 * opens the author page and comments. The second test gives the screen a HallItem whose path is a
 * local green file and checks that sharing and saving both use that file. pushed() needs the
 * picture's key, so it runs after publish().
 */
package me.welvilix.newgirl.ui.activity;

import static me.welvilix.newgirl.ui.activity.DisplayPicTest.app;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.color;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.comment;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.danmaku;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.items;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.offline;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.png;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.publish;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.signUp;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.text;
import static me.welvilix.newgirl.ui.activity.DisplayPicTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import me.welvilix.newgirl.AppTestRunner;

/** J12: a picture pushed to the device, opened through the splash screen as the push does. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPicTest {

	@Test
	public void showsThePushedPictureLikesReportsAndCommentsOnIt() throws Exception {
		TestEnv.device();
		signUp("Fay");
		// k is Fay's picture key; it builds the push payload and reads the server's counts through
		// items(k).
		int k = publish(Color.RED);
		// Gus signs up after publishing, so he is the viewer: the title names Fay and his comment
		// is labelled with his nick.
		signUp("Gus");
		ActivityController<ShowPicActivity> c = Robolectric.buildActivity(ShowPicActivity.class, pushed(k)).setup();
		ShowPicActivity s = c.get();
		// The title is the author label string followed directly by the author's nick.
		assertEquals(app().getString(R.string.txt_author) + "Fay", text(s, R.id.tv_title));
		// The picture loads in the background, so the image view is polled until it shows the red
		// that was published.
		until(() -> color(s.findViewById(R.id.iv_show)) == Color.RED);

		s.findViewById(R.id.layout_heart).performClick();
		// The count on screen changes at once, but the server's like count is polled because the
		// request completes later.
		assertEquals("1", text(s, R.id.tv_heart));
		until(() -> items(k).get(0).getLikeNum() == 1);

		// a report that could not be sent may be tried again
		offline(true);
		// While offline the report fails with a toast, and the same button is clicked again once
		// back online.
		s.findViewById(R.id.layout_report).performClick();
		until(() -> app().getString(R.string.txt_report_fail).equals(ShadowToast.getTextOfLatestToast()));
		offline(false);
		s.findViewById(R.id.layout_report).performClick();
		until(() -> app().getString(R.string.txt_report_success).equals(ShadowToast.getTextOfLatestToast()));

		s.findViewById(R.id.tv_title).performClick();
		// getNextStartedActivity takes the intent off the queue, so later checks only see
		// activities started after this one.
		Intent author = shadowOf(s).getNextStartedActivity();
		assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("Fay", ((HallItem) author.getSerializableExtra("hi")).getUserNick());

		// the first comment starts the danmaku
		comment(s, "hi");
		// The danmaku line is the commenter's nick, a full-width colon, then the text.
		until(() -> danmaku(s).contains("Gus：hi"));
		c.pause().stop().destroy();
		// The comment count is still readable from the views after the screen is destroyed.
		assertEquals("1", text(s, R.id.tv_comment));
		assertEquals(1, items(k).get(0).getCommentsNum());
	}

	/** The splash screen given a push's custom content for picture k: it fetches the picture and opens it. */
	static Intent pushed(int k) throws Exception {
		// The push content is JSON naming the target screen and the picture key, passed under the
		// "result" extra.
		Intent push = new Intent(app(), DrawActivity.class).putExtra("result", "{\"activity\":\"ShowPicActivity\",\"mykey\":" + k + "}");
		// Only create() is run: that is enough for the splash to fetch the picture and start the
		// next screen.
		DrawActivity splash = Robolectric.buildActivity(DrawActivity.class, push).create().get();
		// peek leaves the intent queued so the next line can take and check it.
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent show = shadowOf(splash).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), show.getComponent().getClassName());
		return show;
	}

	@Test
	public void aPictureOpenedFromALocalFileSharesThatFile() throws Exception {
		TestEnv.device();
		signUp("Ivo");
		// The picture as the server lists it; its path is replaced below by a local green PNG, so
		// sharing must use that file.
		HallItem hi = items(publish(Color.RED)).get(0);
		File f = new File(app().getCacheDir(), "local.png");
		Files.write(f.toPath(), png(Color.GREEN));
		hi.setPath(f.getPath());
		ActivityController<ShowPicActivity> c = Robolectric.buildActivity(ShowPicActivity.class,
				new Intent(app(), ShowPicActivity.class).putExtra("hi", hi)).setup();
		c.get().findViewById(R.id.title_btn_share).performClick();
		Intent share = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(f.getPath(), share.getStringExtra("imgPath"));
		// and a long press saves that file into the gallery folder (which other tests' saves share)
		File dir = new File(FileUtil.getDrawPath(), "saved");
		// Empties the saved folder so the only file in it at the check below is this save; a
		// missing folder yields an empty array.
		for (File old : dir.exists() ? dir.listFiles() : new File[0]) old.delete();
		c.get().findViewById(R.id.iv_show).performLongClick();
		// The long press opens a dialog, and its save entry is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
		assertEquals(app().getString(R.string.ru_tst_ph), ShadowToast.getTextOfLatestToast());
		// The gallery copy must match the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(dir.listFiles()[0].toPath()));
		// Removed again so the next test that saves finds the folder empty.
		dir.listFiles()[0].delete();
		c.pause().stop().destroy();
	}
}
