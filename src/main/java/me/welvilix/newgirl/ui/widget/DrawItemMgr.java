package me.welvilix.newgirl.ui.widget;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;

import static me.welvilix.newgirl.ui.util.BitmapUtil.REAL_HEIGHT;
import static me.welvilix.newgirl.ui.util.BitmapUtil.REAL_WIDTH;

/**
 * Where each head part goes, in the coordinates of the head: a 640x640 box (the HAIR rect) that
 * BitmapUtil.realWelviLix and WelviLixCanvas scale, turn and place on the body, given for a
 * 640x1136 picture and scaled to other sizes. FACE is the whole box too, so that a face item's
 * snap point (320, 441 by default) is the chin in the box and lands on the body's snap point. Part
 * images are stretched into their rects. Only the types the style has get a model, in drawing
 * order.
 */
public class DrawItemMgr {
	private static final DrawItemType[] ORDER = { DrawItemType.FACE, DrawItemType.EYE, DrawItemType.BROW,
			DrawItemType.NOSE, DrawItemType.MOUTH, DrawItemType.EMOJI, DrawItemType.HAIR, DrawItemType.GLASSES };
	/* left, top, right, bottom of each type in ORDER */
	private static final int[][] RECTS = { { 0, 0, 640, 640 }, { 160, 236, 480, 332 }, { 176, 196, 464, 244 },
			{ 288, 316, 352, 368 }, { 248, 372, 392, 428 }, { 128, 96, 512, 448 }, { 0, 0, 640, 640 },
			{ 136, 216, 504, 356 } };
	private final List<ItemModel> models = new ArrayList<ItemModel>();

	public DrawItemMgr(int width, int height, HashMap<DrawItemType, GroupModel> groupMap) {
		float sx = width / (float) REAL_WIDTH;
		float sy = height / (float) REAL_HEIGHT;
		for (int i = 0; i < ORDER.length; i++) {
			if (groupMap.containsKey(ORDER[i])) {
				int[] r = RECTS[i];
				models.add(new ItemModel(ORDER[i], new RectF(r[0] * sx, r[1] * sy, r[2] * sx, r[3] * sy)));
			}
		}
	}

	/* null for a type the style lacks */
	public ItemModel getItemModel(DrawItemType type) {
		for (ItemModel model : models) {
			if (model.getType() == type) {
				return model;
			}
		}
		return null;
	}

	public List<ItemModel> getItemModels() {
		return models;
	}
}
