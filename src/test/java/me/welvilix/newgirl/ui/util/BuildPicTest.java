/*
 * Checks the picture drawn from a drawing's JSON model along three routes: a base64 text imported
 * on the hall screen, a pushed hall item shown on its own screen, and BitmapUtil.buildPic called
 * directly. Each test starts on a fresh device with the cached catalog deleted, so the parts come
 * from the assets. Pixels at known points are probed in the speech bubble's box, the written
 * text's box and the body. A model with an unknown part type is expected to give no picture, and a
 * separate test compares the HSV conversion with the platform's Color round trip.
 */
package me.welvilix.newgirl.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.HallActivity;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.AppTestRunner;
import static me.welvilix.newgirl.ui.activity.GuideMenuTest.waitFor;

/** BitmapUtil.buildPic: the picture drawn from a drawing's JSON, for the jobs that rebuild one. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildPicTest {
	/* a dy drawing with a speech bubble in the top left (box in fractions of the screen) */
	static final String PARTS = "\"data\":[{\"type\":\"hand\",\"subId\":\"dy_hand2\",\"offset\":0},"
			+ "{\"type\":\"eye\",\"subId\":\"dy_eye2\",\"offset\":40},{\"type\":\"hair\",\"subId\":\"dy_hair2\",\"offset\":0}]";
	/**
	 * In a 640 by 1136 picture the bubble box spans x from 64 to 320 and y from about 57 to 193,
	 * so the probe at (192, 120) lies near its centre.
	 */
	static final String BUBBLE = "\"pop\":{\"id\":\"dy_text1\",\"type\":\"text\",\"degrees\":10,\"left\":0.1,\"top\":0.05,\"width\":0.4,\"height\":0.12}";
	static final String JS = "{\"style\":0,\"hue\":0," + PARTS + "," + BUBBLE + "}";
	/* a part type no catalog has */
	static final String BROKEN = "{\"style\":0,\"hue\":0,\"data\":[{\"type\":\"wing\",\"subId\":\"w1\",\"offset\":0}]}";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		app = RuntimeEnvironment.getApplication();
		DrawResourceMgr.delete(new File(MyConstants.CACHE_PATH)); // a fresh install: the catalog is the assets'
	}

	/**
	 * Parses the JSON into a model and draws it from the app's assets; the result is null when the
	 * model cannot be drawn, as for BROKEN.
	 */
	private Bitmap build(String js) {
		return BitmapUtil.buildPic(ImportUtil.json2cModel(js), app.getAssets());
	}

	private static boolean light(int c) {
		// A pixel counts as light only when fully opaque with channels summing above 450: a grey
		// of 160 per channel (480) counts, one of 140 (420) does not.
		return Color.alpha(c) == 255 && Color.red(c) + Color.green(c) + Color.blue(c) > 450;
	}

	@Test
	public void clipboardImportSavesTheDrawnPicture() throws Exception {
		// The catalog is loaded before the hall screen starts, so the import can resolve the dy
		// parts.
		DrawResourceMgr.initResource(app);
		HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
		hall.findViewById(R.id.layout_mine).performClick(); // imports land on the mine page
		shadowOf(Looper.getMainLooper()).idle();
		WelvilixDBMgr db = new WelvilixDBMgr(app);
		// The JSON goes in base64 encoded, and the history row it produces appears asynchronously.
		hall.importGirl(BASE64Util.encoded(JS));
		assertTrue(waitFor(() -> db.queryHistory().size() == 1));
		WelvilixDBMgr.SaveBean row = db.queryHistory().get(0);
		assertEquals("res_style_dy", row.style);
		Bitmap saved = BitmapFactory.decodeFile(row.thumb);
		// 640 by 1136 is the size every built picture is checked against in these tests.
		assertEquals(640, saved.getWidth());
		assertEquals(1136, saved.getHeight());
		assertTrue("the bubble at its box", light(saved.getPixel(192, 120)));

		// The broken model raises the paste error toast, and a second of looper time later there
		// is still only one history row.
		hall.importGirl(BASE64Util.encoded(BROKEN));
		assertEquals(hall.getString(R.string.paste_error), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, db.queryHistory().size());
	}

	@Test
	public void pushedPictureIsDrawnFromItsJson() throws Exception {
		for (String js : new String[] { JS, BROKEN }) {
			// Both cached part lists are cleared before each round, so the screen itself must load
			// the parts before it can draw.
			DrawResourceMgr.gmListDy = DrawResourceMgr.gmListJxd = null; // drawn once the resources are loaded
			HallItem hi = new HallItem();
			hi.setMykey("5");
			hi.setJs(js);
			Activity a = Robolectric.buildActivity(ShowPicActivity.class, new Intent(app, ShowPicActivity.class).putExtra("hi", hi)).setup().get();
			ImageView iv = (ImageView) a.findViewById(R.id.iv_show);
			View error = a.findViewById(R.id.layout_error);
			// The screen either shows a picture or reveals its error layout, and either one ends
			// the wait.
			assertTrue(waitFor(() -> iv.getDrawable() != null || error.getVisibility() == View.VISIBLE));
			// Identity comparison is enough here, because the loop array holds the JS constant
			// itself.
			if (js == JS) {
				Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				assertTrue(shown.getWidth() == 640 && light(shown.getPixel(192, 120)));
			} else {
				assertNull(iv.getDrawable());
			}
		}
	}

	@Test
	public void hsvConversionGivesTheComputedColours() {
		Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// The pixel is half-transparent red; colorToHSV keeps only hue, saturation and value, and
		// HSVToColor returns alpha 255, so the converted pixel is expected to be opaque.
		src.setPixel(0, 0, 0x80FF0000);
		float[] hsv = new float[3];
		Color.colorToHSV(src.getPixel(0, 0), hsv);
		assertEquals(Color.HSVToColor(hsv), BitmapUtil.convertColorHSVColor(src, new float[3]).getPixel(0, 0));
	}

	@Test
	public void pictureFollowsTheModel() throws Exception {
		DrawResourceMgr.initResource(app);
		Bitmap bare = build("{\"style\":0,\"hue\":0," + PARTS + "}");
		// Without a pop entry the bubble's point stays fully transparent.
		assertEquals(0, Color.alpha(bare.getPixel(192, 120)));
		assertTrue(light(build(JS).getPixel(192, 120)));

		// written text is drawn in its box, left of the body
		String write = "\"pop\":{\"type\":\"write\",\"text\":\"Hi there\",\"degrees\":0,\"left\":0.02,\"top\":0.8,\"width\":0.3,\"height\":0.06}";
		// The probed region is 178 by 70 pixels, almost all inside the write box, which runs from
		// x 12.8 to 204.8 and y 908.8 to about 977; without text none of its pixels is drawn, with
		// text more than 200 are.
		assertEquals(0, opaque(bare, 12, 910, 190, 980));
		assertTrue(opaque(build("{\"style\":0,\"hue\":0," + PARTS + "," + write + "}"), 12, 910, 190, 980) > 200);

		// hue 359 is grey; another hue tints the body
		Bitmap grey = build("{\"style\":1,\"hue\":359," + PARTS.replace("dy_", "jxd_") + "}");
		int body = grey.getPixel(320, 800);
		assertTrue(Color.alpha(body) == 255 && Color.red(body) == Color.green(body) && Color.green(body) == Color.blue(body));
		Bitmap tinted = build("{\"style\":0,\"hue\":120," + PARTS + "}");
		// Hue 120 on the dy model only has to change the body pixel from the untinted one, not
		// produce a particular colour.
		assertTrue(tinted.getPixel(320, 800) != bare.getPixel(320, 800));

		assertNull(build(BROKEN));
	}

	private static int opaque(Bitmap bm, int l, int t, int r, int b) {
		int n = 0;
		// Counts pixels with any alpha in the half-open box [l, r) by [t, b).
		for (int x = l; x < r; x++) for (int y = t; y < b; y++) if (Color.alpha(bm.getPixel(x, y)) > 0) n++;
		return n;
	}
}
