package me.welvilix.newgirl.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ColorFilterGenerator;
import me.welvilix.rescache.MyImageLoader;
import me.welvilix.rescache.ResCache;

import static me.welvilix.newgirl.ui.util.BitmapUtil.REAL_HEIGHT;
import static me.welvilix.newgirl.ui.util.BitmapUtil.REAL_WIDTH;

/**
 * The character being drawn, composed from the current item of every group as
 * BitmapUtil.realWelviLix composes the saved picture, inside getRealRectF(). Part images are loaded
 * by refresh() and changeItem; a part that is neither in assets nor cached is fetched through the
 * loader first. A swipe slides the new part in within its rect (the whole figure for HAND).
 */
public class WelviLixCanvas extends View {
	private static final long ANIM_MS = 250;
	/* a swipe moves a part by OFFSET_STEP picture pixels, at most OFFSET_MAX either way */
	private static final int OFFSET_STEP = 8;
	private static final int OFFSET_MAX = 48;
	private final int width;
	private final int height;
	private final MyImageLoader iLoader;
	private final HashMap<DrawItemType, GroupModel> groupMap;
	private final CanvasEx canvasEx;
	private final AssetManager assMgr;
	private final HashMap<DrawItemType, Bitmap> bms = new HashMap<DrawItemType, Bitmap>();
	/* the HAND item whose image is in bms */
	private Item bodyItem;
	private Paint paint = huePaint(0);
	/* the swipe under way: the part, its image before, the body before (HAND), direction +1 right */
	private DrawItemType animType;
	private Bitmap animOld;
	private Item animOldBody;
	private int animDir;
	private long animStart;

	public WelviLixCanvas(Context context, int width, int height, MyImageLoader iLoader,
			HashMap<DrawItemType, GroupModel> groupMap, CanvasEx canvasEx) {
		super(context);
		this.width = width;
		this.height = height;
		this.iLoader = iLoader;
		this.groupMap = groupMap;
		this.canvasEx = canvasEx;
		assMgr = context.getAssets();
	}

	/* the parts a chosen emoji replaces */
	public static boolean inFace(DrawItemType type) {
		return DrawItemType.isStandardFace(type);
	}

	/* the 640:1136 picture inside a w x h view, touching the sides (left 0) or the top and bottom */
	static RectF realRect(int w, int h) {
		if (w * REAL_HEIGHT <= h * REAL_WIDTH) {
			float rh = w * REAL_HEIGHT / (float) REAL_WIDTH;
			return new RectF(0, (h - rh) / 2, w, (h + rh) / 2);
		}
		float rw = h * REAL_WIDTH / (float) REAL_HEIGHT;
		return new RectF((w - rw) / 2, 0, (w + rw) / 2, h);
	}

	/* the hand hue as realWelviLix applies it: 359 is grey */
	static Paint huePaint(int hue) {
		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setDither(true);
		if (hue == 359) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			p.setColorFilter(new ColorMatrixColorFilter(cm));
		} else {
			p.setColorFilter(ColorFilterGenerator.adjustHue(hue > 179 ? hue - 360 : hue));
		}
		return p;
	}

	public RectF getRealRectF() {
		return realRect(width, height);
	}

	public boolean isRuning() {
		return animType != null && SystemClock.uptimeMillis() - animStart < ANIM_MS;
	}

	/* reloads every part from the groups, e.g. once the loader has them all */
	public void refresh() {
		endAnim();
		for (GroupModel group : groupMap.values()) {
			if (!DrawItemType.isPaopao(group.getType())) {
				Item item = current(group);
				Bitmap old = bms.put(group.getType(), item == null ? null : load(item.rid, item.isFaceEmoji));
				if (old != null) {
					old.recycle();
				}
				if (DrawItemType.HAND.equals(group.getType())) {
					bodyItem = item;
				}
			}
		}
		changeHue(groupMap.get(DrawItemType.HAND).getHue());
		canvasEx.setCanvasBg();
		canvasEx.setCanvasFg();
	}

	/* previews a hand hue; the frames and bubbles follow */
	public void changeHue(int hue) {
		paint = huePaint(hue);
		invalidate();
		canvasEx.changeColor(hue, true);
	}

	public void resetHue() {
		changeHue(0);
	}

	/**
	 * Shows rid for a type whose group has already been switched to it. The mask is not drawn: the
	 * saved picture does not use it either.
	 */
	public void changeItem(DrawItemType type, String rid, String mask) {
		change(type, rid, false, 0);
	}

	/* isLeft: the finger went right, so the new part comes in from the left */
	public void changeItem(DrawItemType type, String rid, String mask, boolean isLeft) {
		change(type, rid, false, isLeft ? 1 : -1);
	}

	/* a face emoji: an image file made from a photo */
	public void emojiFace(String path) {
		change(DrawItemType.EMOJI, path, true, 0);
	}

	/**
	 * One step up or down (by the sign of dy) for a movable part; returns its new offset in view
	 * pixels, which the caller stores in the group.
	 */
	public float changeOffset(DrawItemType type, int dy) {
		float step = OFFSET_STEP * height / (float) REAL_HEIGHT;
		float max = OFFSET_MAX * height / (float) REAL_HEIGHT;
		float offset = groupMap.get(type).getOffset() + (dy > 0 ? step : -step);
		invalidate();
		return Math.max(-max, Math.min(max, offset));
	}

	private void change(final DrawItemType type, final String rid, boolean emoji, final int dir) {
		Bitmap bm = load(rid, emoji);
		if (bm != null || emoji || TextUtils.isEmpty(rid)) {
			show(type, bm, dir);
			return;
		}
		List<String> rids = new ArrayList<String>();
		rids.add(rid);
		canvasEx.canvasLoading(true, null);
		iLoader.DisplayImage(rids, (Activity) getContext(), new Runnable() {
			@Override
			public void run() {
				canvasEx.canvasLoading(false, null);
				canvasEx.netWorkError(false);
				show(type, load(rid, false), dir);
			}
		}, new Runnable() {
			@Override
			public void run() {
				canvasEx.canvasLoading(false, null);
				// the groups go back to their choices before, and the canvas with them
				canvasEx.netWorkError(true);
				refresh();
			}
		});
	}

	private Bitmap load(String rid, boolean emoji) {
		if (TextUtils.isEmpty(rid)) {
			return null;
		}
		if (emoji) {
			return BitmapFactory.decodeFile(rid);
		}
		ResCache cache = new ResCache(rid, iLoader, null);
		return cache.inAss() ? BitmapUtil.getSrcBmByAss(assMgr, rid) : BitmapUtil.getBitmapByPath(cache.getCachePath());
	}

	private void show(DrawItemType type, Bitmap bm, int dir) {
		endAnim();
		Bitmap old = bms.put(type, bm);
		Item oldBody = bodyItem;
		if (DrawItemType.HAND.equals(type)) {
			bodyItem = current(groupMap.get(type));
		}
		if (dir != 0) {
			animType = type;
			animOld = old;
			animOldBody = oldBody;
			animDir = dir;
			animStart = SystemClock.uptimeMillis();
		} else if (old != null) {
			old.recycle();
		}
		invalidate();
	}

	private void endAnim() {
		if (animOld != null) {
			animOld.recycle();
		}
		animType = null;
		animOld = null;
		animOldBody = null;
	}

	/* null when the index is out of the list */
	private static Item current(GroupModel group) {
		if (group == null) {
			return null;
		}
		List<Item> list = group.isHide() ? group.getHideList() : group.getResList();
		int i = group.getSubIndex();
		return i >= 0 && i < list.size() ? list.get(i) : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF real = getRealRectF();
		canvas.save();
		canvas.clipRect(real);
		canvas.translate(real.left, real.top);
		canvas.scale(real.width() / REAL_WIDTH, real.height() / REAL_HEIGHT);
		// slide: where the new part is, in widths of its rect; it eases from -animDir to 0
		float slide = 0;
		if (animType != null) {
			float p = (SystemClock.uptimeMillis() - animStart) / (float) ANIM_MS;
			if (p >= 1) {
				endAnim();
			} else {
				slide = -animDir * (1 - p) * (1 - p);
				invalidate();
			}
		}
		if (DrawItemType.HAND.equals(animType)) {
			drawFigure(canvas, animOld, animOldBody, (slide + animDir) * REAL_WIDTH, 0);
			drawFigure(canvas, bms.get(DrawItemType.HAND), bodyItem, slide * REAL_WIDTH, 0);
		} else {
			drawFigure(canvas, bms.get(DrawItemType.HAND), bodyItem, 0, slide);
		}
		canvas.restore();
	}

	/* in picture pixels, moved right by dx */
	private void drawFigure(Canvas c, Bitmap body, Item bItem, float dx, float slide) {
		c.save();
		c.translate(dx, 0);
		drawPart(c, body, new RectF(0, 0, REAL_WIDTH, REAL_HEIGHT), 0);
		DrawItemMgr mgr = new DrawItemMgr(REAL_WIDTH, REAL_HEIGHT, groupMap);
		ItemModel faceModel = mgr.getItemModel(DrawItemType.FACE);
		ItemModel hairModel = mgr.getItemModel(DrawItemType.HAIR);
		Item face = current(groupMap.get(DrawItemType.FACE));
		if (bItem != null && face != null && faceModel != null && hairModel != null) {
			RectF frf = faceModel.getRectF();
			RectF hrf = hairModel.getRectF();
			// the head is scaled by the body item, its face snap point put on the body's and turned
			// about it; it is cut to the hair rect
			float s = (float) bItem.scale;
			float px = (face.x + frf.left) * s;
			float py = (face.y + frf.top) * s;
			c.translate(bItem.x - px, bItem.y - py);
			c.rotate(bItem.rotation, px, py);
			c.scale(s, s);
			RectF head = new RectF(0, 0, (int) hrf.width(), (int) hrf.height());
			c.clipRect(head);
			GroupModel eGroup = groupMap.get(DrawItemType.EMOJI);
			boolean emojiOn = eGroup != null && eGroup.getSubIndex() != 0;
			for (ItemModel model : mgr.getItemModels()) {
				DrawItemType type = model.getType();
				if (emojiOn && inFace(type)) {
					continue;
				}
				GroupModel group = groupMap.get(type);
				Item item = current(group);
				model.setOtPix((int) (group.getOffset() / height * REAL_HEIGHT));
				RectF r = DrawItemType.HAIR.equals(type) ? head : item != null && item.isFaceEmoji ? frf : model
						.getRectF();
				if (type.equals(animType)) {
					c.save();
					c.clipRect(r);
					drawPart(c, animOld, r, (slide + animDir) * r.width());
					drawPart(c, bms.get(type), r, slide * r.width());
					c.restore();
				} else {
					drawPart(c, bms.get(type), r, 0);
				}
			}
		}
		c.restore();
	}

	private void drawPart(Canvas c, Bitmap bm, RectF r, float dx) {
		if (bm != null && !bm.isRecycled()) {
			RectF d = new RectF(r);
			d.offset(dx, 0);
			c.drawBitmap(bm, null, d, paint);
		}
	}

	/* what the canvas reports to the drawing screen */
	public static interface CanvasEx {
		public void setCanvasBg();

		public void setCanvasFg();

		/* progress: the hand hue, 359 grey; draw: redraw at once */
		public void changeColor(int progress, boolean draw);

		public void canvasLoading(boolean flag, String text);

		/* a part could not be fetched (true), or could (false) */
		public void netWorkError(boolean flag);
	}
}
