package me.welvilix.mygirl.face;

import android.graphics.Bitmap;

/**
 * Cartoon face from a photo. All pictures have the template's size with the face in the same place:
 * the photo crop, the template (the character's face part), the mask (alpha: the face) and the edge
 * (alpha: the face with a soft border). The cartoon has the template's skin colour, the photo's
 * shading in a few flat tones and its dark features (eyes, brows, mouth) as lines; its alpha is the
 * edge's, so it lies on the template.
 */
public class ImageReplace {
	private Bitmap src, temp, mask, edge, std;

	public ImageReplace(Bitmap src, Bitmap temp, Bitmap mask, Bitmap edge) {
		this.src = src;
		this.temp = temp;
		this.mask = mask;
		this.edge = edge;
	}

	/** The standard face: its contrast sets how far apart the tones are. */
	public void setStdImage(Bitmap std) {
		this.std = std;
	}

	/** The cartoon face; index 0 has three tones, each index adds one lighter and one darker. */
	public Bitmap cartoonex3(int index) {
		int w = temp.getWidth(), h = temp.getHeight();
		int[] p = pixels(src, w, h), m = pixels(mask, w, h);
		int r = Math.max(1, w / 100);
		int[] lum = blur(luma(p), w, h, r);
		int[] local = blur(lum, w, h, Math.max(1, w / 16));
		float[] ps = stats(lum, m), ss = stats(blur(luma(pixels(std, w, h)), w, h, r), m);
		int skin = meanColor(pixels(temp, w, h), m);
		int span = 1 + index;
		for (int i = 0; i < p.length; i++) {
			// the photo's brightness in standard deviations, in whole steps of the standard face's
			int n = Math.max(-span, Math.min(span, Math.round((lum[i] - ps[0]) / ps[1])));
			float k = 1 + n * ss[1] / ss[0];
			// clearly darker than around it: a feature line
			if (local[i] - lum[i] > ps[1])
				k = 0.3f;
			p[i] = 0xff000000 | scale(skin >> 16 & 0xff, k) << 16 | scale(skin >> 8 & 0xff, k) << 8
					| scale(skin & 0xff, k);
		}
		ImageProcess.cutbmp(p, w, h, pixels(edge, w, h), w, h, 1);
		return Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int[] pixels(Bitmap bm, int w, int h) {
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static int[] luma(int[] c) {
		int[] l = new int[c.length];
		for (int i = 0; i < c.length; i++)
			l[i] = (77 * (c[i] >> 16 & 0xff) + 150 * (c[i] >> 8 & 0xff) + 29 * (c[i] & 0xff)) >> 8;
		return l;
	}

	/** Mean of each (2r+1) square, cut at the borders, from a summed-area table. */
	private static int[] blur(int[] v, int w, int h, int r) {
		int[] s = new int[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				s[(y + 1) * (w + 1) + x + 1] = v[y * w + x] + s[y * (w + 1) + x + 1]
						+ s[(y + 1) * (w + 1) + x] - s[y * (w + 1) + x];
		int[] o = new int[w * h];
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
				o[y * w + x] = (s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0]
						+ s[y0 * (w + 1) + x0]) / ((x1 - x0) * (y1 - y0));
			}
		}
		return o;
	}

	/** Mean and standard deviation of v, weighted by the mask's alpha; both at least 1. */
	private static float[] stats(int[] v, int[] m) {
		double n = 0, s = 0, q = 0;
		for (int i = 0; i < v.length; i++) {
			double a = m[i] >>> 24;
			n += a;
			s += a * v[i];
			q += a * v[i] * v[i];
		}
		n = Math.max(n, 1);
		double mean = s / n;
		return new float[] { (float) Math.max(1, mean), (float) Math.max(1, Math.sqrt(Math.max(0, q / n - mean * mean))) };
	}

	/** The template's mean colour in the face, weighted by both alphas. */
	private static int meanColor(int[] c, int[] m) {
		double n = 0, r = 0, g = 0, b = 0;
		for (int i = 0; i < c.length; i++) {
			double a = (m[i] >>> 24) * (c[i] >>> 24);
			n += a;
			r += a * (c[i] >> 16 & 0xff);
			g += a * (c[i] >> 8 & 0xff);
			b += a * (c[i] & 0xff);
		}
		n = Math.max(n, 1);
		return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
	}

	private static int scale(int c, float k) {
		return Math.max(0, Math.min(255, Math.round(c * k)));
	}
}
