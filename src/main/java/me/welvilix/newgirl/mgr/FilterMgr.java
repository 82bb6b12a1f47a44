/*
 * Lists the filter choices, each pairing a name string resource with a style number, and turns a
 * style number into a filtered bitmap through BitmapFilter.changeStyle. Style 0 returns the input
 * bitmap itself. Some numbers get fixed extra arguments, some get arguments derived from the
 * bitmap size, and the rest pass only the number.
 */
package me.welvilix.newgirl.mgr;

import android.graphics.Bitmap;

import cn.Ragnarok.BitmapFilter;

import me.welvilix.mygirl.R;

public class FilterMgr {
	public static final int SRC_ID = 0;
	/**
	 * Entries follow this array's order, not style-number order; the first uses style 0, matching
	 * SRC_ID.
	 */
	public static final Filter[] FILTER_STYLES = new Filter[] { new Filter(R.string.filter_name_00, 0),
			new Filter(R.string.filter_name_10, 10),
			new Filter(R.string.filter_name_02, 2),
			new Filter(R.string.filter_name_13, 13),
			new Filter(R.string.filter_name_08, 8),
			new Filter(R.string.filter_name_04, 4),
			new Filter(R.string.filter_name_19, 19),
			new Filter(R.string.filter_name_17, 17),
			new Filter(R.string.filter_name_16, 16),
			new Filter(R.string.filter_name_01, 1),
	};

	public static class Filter {
		private int nameId;
		private int styleNo;

		public Filter(int nameId, int styleNo) {
			super();
			this.nameId = nameId;
			this.styleNo = styleNo;
		}

		public int getNameId() {
			return nameId;
		}

		public int getStyleNo() {
			return styleNo;
		}
	}

	public static Bitmap applyStyle(int styleNo, Bitmap originBitmap) {
		if (styleNo == 0) {
			return originBitmap;
		}
		Bitmap changeBitmap;
		switch (styleNo) {
		case 3:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 3, 5);
			break;
		case 4:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 4, 5);
			break;
		case 5:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 5, 200, 100, 50);
			break;
		case 6:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 6, 10);
			break;
		// Arguments come from the bitmap size with integer division: for a 300 x 200 bitmap they
		// are 100, 100 and 150.
		case 12:
			int width = originBitmap.getWidth();
			int height = originBitmap.getHeight();
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 12, width / 3, height / 2, width / 2);
			break;
		// The argument is a double: for width 400 it is 400 / 2.0 * 95 / 100 = 190.0.
		case 13:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 13, originBitmap.getWidth() / 2.0 * 95 / 100);
			break;
		case 15:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 15, 1.2);
			break;
		case 16:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 16, 0.6);
			break;
		case 18:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, 18, 10, 1);
			break;
		default:
			changeBitmap = BitmapFilter.changeStyle(originBitmap, styleNo);
			break;
		}
		return changeBitmap;
	}
}
