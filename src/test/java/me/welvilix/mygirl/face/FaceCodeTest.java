/*
 * Checks three image routines on tiny hand-built pixels: an NV21 frame to ARGB, cutting by a
 * stretched mask's alpha in both modes, and the cartoon face mixing template skin, photo features
 * and an edge shape. assertColor allows 3 per channel for rounding and demands full opacity.
 */
package me.welvilix.mygirl.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import me.welvilix.newgirl.AppTestRunner;

/** The face code's rules: a camera frame to colours, the mask cut, the cartoon face. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCodeTest {

	private static void assertColor(int r, int g, int b, int c) {
		String got = Color.red(c) + "," + Color.green(c) + "," + Color.blue(c);
		assertTrue(r + "," + g + "," + b + " ~ " + got, Math.abs(Color.red(c) - r) <= 3 && Math.abs(Color.green(c) - g) <= 3
				&& Math.abs(Color.blue(c) - b) <= 3 && Color.alpha(c) == 255);
	}

	@Test
	public void nv21FrameToColours() {
		// 4 x 2: two 2x2 blocks; Y plane, then one V,U pair a block (V first)
		byte[] frame = { (byte) 235, 16, 81, 81, 81, 81, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90 };
		int[] argb = new int[8];
		// argb is row-major: indexes 0, 1, 4, 5 form the left block and 2, 3, 6, 7 the right, so
		// both rows of a block share one chroma pair.
		ImageColor.YUVtoARBG(frame, 4, 2, argb);
		assertColor(255, 255, 255, argb[0]);
		assertColor(0, 0, 0, argb[1]);
		assertColor(75, 75, 75, argb[4]); // the second row shares the block's colour
		for (int i : new int[] { 2, 3, 6, 7 })
			assertColor(255, 0, 0, argb[i]);
	}

	@Test
	public void maskCutsByItsAlpha() {
		int grey = 0xff808080, halfGrey = 0x80808080;
		// a 1 x 3 mask stretched over 2 x 3 pixels: opaque, half, clear rows
		int[] mask = { 0xff000000, 0x80000000, 0 };
		int[] cut = { grey, grey, grey, grey, halfGrey, halfGrey };
		// Each mask row covers one 2-pixel row. Mode 0: the opaque row clears alpha, the half row
		// leaves 255 - 128 = 127 with the colour kept, the clear row keeps the pixel's own 128.
		ImageProcess.cutbmp(cut, 2, 3, mask, 1, 3, 0); // cut the masked part out
		assertEquals(0, Color.alpha(cut[0]));
		assertEquals(127, Color.alpha(cut[3]));
		assertEquals(0x808080, cut[3] & 0xffffff);
		assertEquals(128, Color.alpha(cut[5]));
		int[] keep = { grey, grey, grey, grey, grey, grey };
		// Mode 1 keeps alpha under the opaque row, lowers it to 128 under the half row and clears
		// it under the clear row.
		ImageProcess.cutbmp(keep, 2, 3, mask, 1, 3, 1); // keep only the masked part
		assertEquals(255, Color.alpha(keep[1]));
		assertEquals(128, Color.alpha(keep[2]));
		assertEquals(0, Color.alpha(keep[5]));
	}

	@Test
	public void cartoonHasTemplateSkinPhotoFeaturesAndEdgeShape() {
		int w = 40, h = 46;
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 160, 140));
		for (int y = 14; y < 18; y++)
			for (int x = 10; x < 14; x++)
				photo.setPixel(x, y, Color.rgb(30, 20, 20)); // an eye
		Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		temp.eraseColor(Color.rgb(250, 210, 170));
		Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.BLACK);
		Bitmap edge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 4; y < h - 4; y++)
			for (int x = 4; x < w - 4; x++)
				edge.setPixel(x, y, Color.BLACK);
		ImageReplace r = new ImageReplace(photo, temp, mask, edge);
		r.setStdImage(photo);
		// The edge is opaque only inside a 4 px border, so the corner comes out clear; (30, 35)
		// lies away from the eye and takes the template skin, while the eye keeps the photo's
		// dark, red-leaning tone.
		Bitmap face = r.cartoonex3(0);
		assertEquals(w, face.getWidth());
		assertEquals(0, Color.alpha(face.getPixel(1, 1)));
		assertColor(250, 210, 170, face.getPixel(30, 35));
		int eye = face.getPixel(11, 15);
		assertEquals(255, Color.alpha(eye));
		assertTrue(Color.red(eye) < 125 && Color.red(eye) > Color.blue(eye));
	}
}
