// Replacement for the cn.Ragnarok image filter library: changeStyle for the styles FilterMgr uses, done on the pixels.
package cn.Ragnarok;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapFilter {
	/**
	 * A new bitmap with the picture in style styleNo: 1 gray, 2 relief, 3 average blur (mask size),
	 * 4 oil (radius), 5 neon (red, green, blue), 6 pixelate (block size), 8 invert, 10 old photo,
	 * 12 light (centre x, centre y, radius), 13 lomo (radius), 15 gaussian blur (sigma),
	 * 16 soft glow (sigma), 17 sketch, 18 motion blur (x speed, y speed), 19 gotham.
	 * Any other style gives an unchanged copy.
	 */
	public static Bitmap changeStyle(Bitmap bitmap, int styleNo, Object... options) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] p = new int[w * h], q = new int[w * h], blurred = null;
		bitmap.getPixels(p, 0, w, 0, 0, w, h);
		if (styleNo == 3) {
			int r = (int) opt(options, 0, 3) / 2;
			double[] k = new double[2 * r + 1];
			Arrays.fill(k, 1.0 / k.length);
			q = blur(p, w, h, k);
		} else if (styleNo == 15) {
			q = blur(p, w, h, gauss(opt(options, 0, 1)));
		} else if (styleNo == 16) {
			blurred = blur(p, w, h, gauss(opt(options, 0, 0.6)));
		} else if (styleNo == 17) {
			int[] inverted = new int[p.length];
			for (int i = 0; i < p.length; i++) {
				int v = 255 - lum(p[i]);
				inverted[i] = argb(255, v, v, v);
			}
			blurred = blur(inverted, w, h, gauss(3));
		}
		int[] count = new int[20], sumR = new int[20], sumG = new int[20], sumB = new int[20];
		double maxDist = Math.hypot(w / 2.0, h / 2.0);
		for (int i = 0; i < p.length && styleNo != 3 && styleNo != 15; i++) {
			int x = i % w, y = i / w, c = p[i], a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int l = lum(c);
			switch (styleNo) {
			case 1:
				q[i] = argb(a, l, l, l);
				break;
			case 2: {
				int e = l - lum(p[at(y - 1, h) * w + at(x - 1, w)]) + 128;
				q[i] = argb(a, e, e, e);
				break;
			}
			case 4: {
				// the most common brightness level around the pixel, in that level's mean colour
				int radius = (int) opt(options, 0, 5), best = 0;
				Arrays.fill(count, 0);
				Arrays.fill(sumR, 0);
				Arrays.fill(sumG, 0);
				Arrays.fill(sumB, 0);
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dx = -radius; dx <= radius; dx++) {
						int n = p[at(y + dy, h) * w + at(x + dx, w)], level = lum(n) * 19 / 255;
						count[level]++;
						sumR[level] += (n >> 16) & 255;
						sumG[level] += (n >> 8) & 255;
						sumB[level] += n & 255;
						if (count[level] > count[best]) {
							best = level;
						}
					}
				}
				q[i] = argb(a, sumR[best] / count[best], sumG[best] / count[best], sumB[best] / count[best]);
				break;
			}
			case 5: {
				// edges lit in the given colour
				double e = (Math.abs(l - lum(p[y * w + at(x + 1, w)])) + Math.abs(l - lum(p[at(y + 1, h) * w + x]))) / 64.0;
				q[i] = argb(a, e * opt(options, 0, 255), e * opt(options, 1, 255), e * opt(options, 2, 255));
				break;
			}
			case 6: {
				int s = Math.max(1, (int) opt(options, 0, 10));
				q[i] = p[y / s * s * w + x / s * s];
				break;
			}
			case 8:
				q[i] = argb(a, 255 - r, 255 - g, 255 - b);
				break;
			case 10:
				q[i] = argb(a, .393 * r + .769 * g + .189 * b, .349 * r + .686 * g + .168 * b, .272 * r + .534 * g + .131 * b);
				break;
			case 12: {
				double radius = opt(options, 2, Math.min(w, h) / 2), d = Math.hypot(x - opt(options, 0, w / 2), y - opt(options, 1, h / 2));
				double add = d < radius ? 150 * (1 - d / radius) : 0;
				q[i] = argb(a, r + add, g + add, b + add);
				break;
			}
			case 13: {
				// more contrast, darker towards the corners outside the radius
				double radius = opt(options, 0, maxDist * .9), d = Math.hypot(x - w / 2.0, y - h / 2.0);
				double f = d <= radius ? 1 : Math.max(0, 1 - (d - radius) / (maxDist - radius + 1));
				q[i] = argb(a, f * ((r - 128) * 1.3 + 128), f * ((g - 128) * 1.3 + 128), f * ((b - 128) * 1.3 + 128));
				break;
			}
			case 16: {
				// screen blend of the picture and its blur
				int n = blurred[i];
				q[i] = argb(a, 255 - (255 - r) * (255 - ((n >> 16) & 255)) / 255,
						255 - (255 - g) * (255 - ((n >> 8) & 255)) / 255, 255 - (255 - b) * (255 - (n & 255)) / 255);
				break;
			}
			case 17: {
				// colour dodge of the gray picture with its blurred negative
				int v = blurred[i] & 255, s = v == 255 ? 255 : l * 255 / (255 - v);
				q[i] = argb(a, s, s, s);
				break;
			}
			case 18: {
				int xs = (int) opt(options, 0, 10), ys = (int) opt(options, 1, 0), steps = Math.max(1, Math.max(Math.abs(xs), Math.abs(ys)));
				int sr = 0, sg = 0, sb = 0;
				for (int k = 0; k <= steps; k++) {
					int n = p[at(y + k * ys / steps, h) * w + at(x + k * xs / steps, w)];
					sr += (n >> 16) & 255;
					sg += (n >> 8) & 255;
					sb += n & 255;
				}
				q[i] = argb(a, sr / (steps + 1), sg / (steps + 1), sb / (steps + 1));
				break;
			}
			case 19: {
				// cold, hard, nearly colourless
				double v = (l - 128) * 1.4 + 128;
				q[i] = argb(a, v * .85 + r * .1, v * .95 + g * .1, v * 1.05 + b * .1 + 15);
				break;
			}
			default:
				q[i] = c;
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(q, 0, w, 0, 0, w, h);
		return out;
	}

	private static double opt(Object[] options, int i, double def) {
		return i < options.length ? ((Number) options[i]).doubleValue() : def;
	}

	private static int lum(int c) {
		return (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
	}

	private static int at(int v, int size) {
		return v < 0 ? 0 : v >= size ? size - 1 : v;
	}

	private static int argb(int a, double r, double g, double b) {
		return a << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	private static double[] gauss(double sigma) {
		int r = (int) Math.ceil(3 * sigma);
		double[] k = new double[2 * r + 1];
		double sum = 0;
		for (int i = -r; i <= r; i++) {
			sum += k[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
		}
		for (int i = 0; i < k.length; i++) {
			k[i] /= sum;
		}
		return k;
	}

	/** The kernel applied across, then down. */
	private static int[] blur(int[] p, int w, int h, double[] k) {
		for (int pass = 0; pass < 2; pass++) {
			int[] q = new int[p.length];
			int r = k.length / 2;
			for (int i = 0; i < p.length; i++) {
				int x = i % w, y = i / w;
				double sr = 0, sg = 0, sb = 0;
				for (int j = -r; j <= r; j++) {
					int n = pass == 0 ? p[y * w + at(x + j, w)] : p[at(y + j, h) * w + x];
					sr += k[j + r] * ((n >> 16) & 255);
					sg += k[j + r] * ((n >> 8) & 255);
					sb += k[j + r] * (n & 255);
				}
				q[i] = argb(p[i] >>> 24, sr + .5, sg + .5, sb + .5);
			}
			p = q;
		}
		return p;
	}
}
