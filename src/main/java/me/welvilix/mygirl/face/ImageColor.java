package me.welvilix.mygirl.face;

public class ImageColor {

	/**
	 * A camera preview frame (NV21: width x height Y bytes, then V,U pairs for each 2x2 block) to
	 * opaque ARGB pixels in argb (width * height), BT.601 with 10 bit fixed point.
	 */
	public static void YUVtoARBG(byte[] yuv, int width, int height, int[] argb) {
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				int yp = j * width + i;
				if ((i & 1) == 0) {
					v = (yuv[uvp++] & 0xff) - 128;
					u = (yuv[uvp++] & 0xff) - 128;
				}
				int y = 1192 * Math.max((yuv[yp] & 0xff) - 16, 0);
				int r = clamp(y + 1634 * v);
				int g = clamp(y - 833 * v - 400 * u);
				int b = clamp(y + 2066 * u);
				argb[yp] = 0xff000000 | (r >> 10) << 16 | (g >> 10) << 8 | b >> 10;
			}
		}
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 262143 ? 262143 : c;
	}
}
