package me.welvilix.mygirl.face;

import android.content.Context;

import java.io.File;

import me.welvilix.newgirl.util.FileUtil;

public class ImageProcess {

	/**
	 * Cuts pixels (w x h, ARGB) in place by a mask (mw x mh, stretched over them): the mask's alpha
	 * says how much. Mode 0 cuts out where the mask is opaque (the template gets a see-through
	 * face); any other mode keeps only that part.
	 */
	public static void cutbmp(int[] pixels, int w, int h, int[] mask, int mw, int mh, int mode) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int a = mask[y * mh / h * mw + x * mw / w] >>> 24;
				if (mode == 0)
					a = 255 - a;
				pixels[i] = (pixels[i] >>> 24) * a / 255 << 24 | pixels[i] & 0xffffff;
			}
		}
	}

	/**
	 * Before a face is made: the folders it is saved in (face_emoji, face_emoji_thumb under the draw
	 * path) must be folders; a plain file in the way is replaced, as DrawResourceMgr.addFaceEmoji
	 * does.
	 */
	public static void checkXml(Context context) {
		for (String name : new String[] { "face_emoji", "face_emoji_thumb" }) {
			File dir = new File(FileUtil.getDrawPath(), name);
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdirs();
			}
		}
	}
}
