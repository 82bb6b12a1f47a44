/*
 * Runs an overlay editor: a PopFrameView draws every placed pop, and at most one PopFocusView
 * floats above it holding the pop being edited, which the user can drag, scale and rotate.
 * Selecting or tapping a pop loads its bitmap through buildPao, from assets, the disk cache or an
 * asynchronous load, and addPopView then sizes and places the focus view. When focus moves
 * elsewhere, focusToPop turns the focus view's layout back into a Pop that is handed to the frame.
 * The LayoutParams popLp are shared state: both touch listeners edit them and focusToPop reads
 * them, and they stay null until addPopView first runs.
 */
package me.welvilix.newgirl.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.rescache.MyImageLoader;
import me.welvilix.rescache.ResCache;

public class PopLayout extends RelativeLayout implements View.OnClickListener, PopFocusView.SvgRes {

	private int pWidth;
	private int pHeight;
	/**
	 * Item groups for each pop type, copied from DrawResourceMgr.groupMap at construction; used to
	 * resolve an item id to its resource path.
	 */
	private Map<DrawItemType, GroupModel> popMap;
	/**
	 * Id of the item in focus, which focusToPop stores in the saved PaoModel; for typed text it is
	 * the text passed in.
	 */
	private String lastpao = null;
	private DrawItemType focusType;
	private PaoModel focusPao;
	private PopFrameView frameView;
	private PopFocusView focusView;
	/**
	 * Width divided by height of the default-sized bitmap, set by addPopView.
	 */
	float odds;
	private Bitmap bmFocus;
	private boolean needWrite;
	/**
	 * Layout of the focus view: the bitmap box grown by popMargin on every side. The touch
	 * listeners change it in place and focusToPop converts it back.
	 */
	private LayoutParams popLp;

	/**
	 * When true, the next addPopView leaves the focus view unfocused once and clears the flag.
	 */
	private boolean unFocus = false;

	private DialogManager dialogManager;

	/**
	 * Default position written by setDefault; a type without a case there keeps the previous
	 * values.
	 */
	private int defaultX = 0;

	private int defaultY = 0;

	private static final int MARGIN_DP = 14;
	private float popMargin;

	private Runnable eTask;
	private PopRes popRes;
	/**
	 * Counter for Pop.popId; each focusToPop call takes the next value, including calls made by
	 * getPops.
	 */
	int id = 0;
	/**
	 * Size bounds for the focus view including margins, 0.3 to 3 times the default size; set by
	 * addPopView.
	 */
	private float minW;
	private float minH;
	private float maxW;
	private float maxH;
	private static final float MIN_POP_SCALE = 0.3f;
	private static final float MAX_POP_SCALE = 3.0f;
	/**
	 * Focus view edges captured by setFocusXY when a drag starts; layoutLogoShow offsets from
	 * these.
	 */
	private float fTop;
	private float fLeft;
	private float fRight;
	private float fBottom;
	private boolean isGrey;
	private Activity pActivity;
	private StrokeTextView stv;
	private AssetManager assMgr;
	private MyImageLoader iLoader;
	private String text;

	public PopLayout(Activity context, int width, int height, Runnable task,
			List<Pop> pList, PopRes popRes) {
		super(context);
		this.pActivity = context;
		this.pWidth = width;
		this.pHeight = height;
		assMgr = pActivity.getAssets();
		iLoader = new MyImageLoader(pActivity);
		this.eTask = task;
		this.popRes = popRes;
		stv = popRes.getStv();
		popMap = new HashMap<DrawItemType, GroupModel>();

		for (DrawItemType type : DrawItemType.getPaopao()) {
			popMap.put(type, DrawResourceMgr.groupMap.get(type));
		}
		dialogManager = new DialogManager(context);

		initLayout(pList);
	}

	/**
	 * On a type change, the frame's first pop of that type goes to frameView.changeFocus and the
	 * current focus pop is handed back to the frame. Then a non-empty id loads that item into the
	 * focus view, while an empty id closes the focus view's svg instead.
	 */
	public void selectPop(String id, DrawItemType type) {

		if (!type.equals(focusType)) {
			Pop pop = popInFrame(type);
			if (pop != null) {
				frameView.changeFocus(pop);
			}
			if (focusView != null && focusView.hasPop()) {
				frameView.addPop(focusToPop());

			}
		}

		if (!TextUtils.isEmpty(id)) {
			addPop(id, type);
		} else {
			if (focusView != null) {
				focusView.closeSvg();
			}
		}

	}

	/**
	 * Commits the focused pop to the frame and drops the focus view, so the next addPopView
	 * creates a new one; with no pop in focus nothing changes.
	 */
	@Override
	public void clearFocus() {
		if (focusView != null && focusView.hasPop()) {
			frameView.addPop(focusToPop());
			removeView(focusView);
			focusView = null;
		}

	}

	public void addPop(String id, DrawItemType type) {
		// Clearing hasPao makes addPopView place the item at its type's default position and size
		// instead of reusing stored geometry.
		focusPao.hasPao = false;
		lastpao = id;
		focusType = type;
		if (DrawItemType.WRITE.equals(focusType)) {

			// Text is captured now because focusToPop later saves it as the pop's path.
			text = stv.getText().toString();

			buildPao(id);
		} else {
			GroupModel popGroup = popMap.get(type);
			DrawResourceMgr.Item pItem = popGroup.getItemById(id);
			// An id not found in the group leaves the focus view unchanged.
			if (pItem != null) {
				buildPao(pItem.rid);
			}

		}
		frameView.invalidate();
	}

	public void addText(String text) {
		// Text goes through the same path as items, with the text as the id and WRITE as the type.
		selectPop(text, DrawItemType.WRITE);
	}

	public void changePop(String id, DrawItemType type) {
	}

	public void unfocus(boolean flag) {
		if (focusView != null) {
			focusView.unFocusPao();
			unFocus = flag;
		}

	}

	/**
	 * Hit-tests the frame at x, y; true when a pop there took focus.
	 */
	public boolean changeFocus(int x, int y) {

		return changeFocus(frameView.changeFocus(x, y));

	}

	/**
	 * Commits the current focus first, then takes the tapped pop's model with hasPao set, so
	 * addPopView restores its stored position, size, rotation and convert flag.
	 */
	private boolean changeFocus(Pop pop) {

		Log.d("demo3", "pop:" + pop);
		if (pop == null) {
			return false;
		} else {
			if (focusView != null && focusView.hasPop()) {
				frameView.addPop(focusToPop());
			}

			focusPao = pop.pModel;

			focusPao.hasPao = true;
			lastpao = pop.pModel.id;
			focusType = pop.type;
			focusPao.convert = pop.convert;

			Log.d("demo3", "pop.path:" + pop.path);
			buildPao(pop.path);

			frameView.invalidate();

			return true;
		}

	}

	private Pop popInFrame(DrawItemType type) {
		if (frameView.getPopList() == null || type == null) {

			return null;
		}

		for (Pop pTmp : frameView.getPopList()) {
			if (type.equals(pTmp.type)) {

				return pTmp;
			}
		}

		return null;
	}

	/**
	 * The frame view is added first so the focus view, added later, draws over it.
	 */
	private void initLayout(List<Pop> pList) {
		frameView = new PopFrameView(pActivity, pWidth, pHeight, pList,
				popRes.getStv());

		addView(frameView);

		focusPao = new PaoModel();

	}

	/**
	 * WRITE uses the stroke text view's bitmap; other types read from assets or the disk cache.
	 * When nothing is found and a path exists, the image loader fetches it and the task decodes
	 * it, calling addPopView only on success. Exceptions are only logged, leaving the focus view
	 * as it was.
	 */
	public void buildPao(String rpath) {
		try {
			ResCache rCache = new ResCache(rpath, iLoader, null);

			if (DrawItemType.WRITE.equals(focusType)) {

				bmFocus = stv.getTextBm();
			} else {
				bmFocus = getBitmap(rpath, rCache);
			}
			Log.d("demo2", "pop bm:" + rpath);
			if (bmFocus == null && !TextUtils.isEmpty(rpath)) {

				// Runs after the loader finishes; re-resolves the cache entry for rpath before
				// decoding.
				Runnable task = new Runnable() {

					@Override
					public void run() {
						try {

							ResCache rCache = iLoader.getResCache(rpath);

							bmFocus = getBitmap(rpath, rCache);
							if (bmFocus != null) {

								float w = bmFocus.getWidth();
								float h = bmFocus.getHeight();
								addPopView(w, h);
							}
						} catch (Exception e) {

							e.printStackTrace();
						}

					}
				};

				// Load errors are ignored, so nothing appears for a path that cannot be fetched.
				Runnable errorTask = new Runnable() {

					@Override
					public void run() {
					}
				};
				List<String> rList = new ArrayList<String>();
				rList.add(rpath);
				iLoader.DisplayImage(rList, (Activity) getContext(), task,
						errorTask);

			} else {
				float w = bmFocus.getWidth();
				float h = bmFocus.getHeight();
				addPopView(w, h);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Null when rCache is null; assets are read by the resource id itself, other entries by their
	 * cache file path.
	 */
	private Bitmap getBitmap(String rid, ResCache rCache) {

		Bitmap drawBm = null;
		if (rCache != null) {

			if (rCache.inAss()) {
				drawBm = BitmapUtil.getSrcBmByAss(assMgr, rid);
			} else {
				Log.d("demo2", "cpath:" + rCache.getCachePath());
				drawBm = BitmapUtil.getBitmapByPath(rCache.getCachePath());
			}
		}
		return drawBm;
	}

	private void addPopView(float w, float h) {

		// coe scales bitmap pixels to this layout: with pWidth half of BitmapUtil.REAL_WIDTH, coe
		// is 0.5 and a 400x200 bitmap gets a 200x100 default size.
		float coe = pWidth / (float) BitmapUtil.REAL_WIDTH;
		Log.d("demo2", "coe:" + coe);
		float defaultHeight = h * coe;
		float defaultWidth = w * coe;
		odds = defaultWidth / defaultHeight;

		popMargin = DensityUtil.dip2px(pActivity, MARGIN_DP);
		// With a 28px margin, that 200x100 default gives bounds from 116x86 up to 656x356.
		minW = defaultWidth * MIN_POP_SCALE + popMargin * 2;
		minH = defaultHeight * MIN_POP_SCALE + popMargin * 2;
		maxW = defaultWidth * MAX_POP_SCALE + popMargin * 2;
		maxH = defaultHeight * MAX_POP_SCALE + popMargin * 2;

		float degrees = 0;

		boolean convert = false;
		// Stored geometry is the inverse of focusToPop: each edge moves out by the margin, so a
		// 100px-wide pao at left 50 with a 28px margin gets width 156 and leftMargin 22.
		if (focusPao.hasPao) {

			popLp = new LayoutParams(focusPao.width + (int) popMargin * 2,
					focusPao.height + (int) popMargin * 2);
			popLp.leftMargin = focusPao.left - ((int) popMargin);
			popLp.topMargin = focusPao.top - ((int) popMargin);
			popLp.bottomMargin = focusPao.bottom - ((int) popMargin);
			popLp.rightMargin = focusPao.right - ((int) popMargin);
			convert = focusPao.convert;
			try {
				// A degrees string that does not parse leaves the rotation at 0.
				degrees = Float.valueOf(focusPao.degrees);
			} catch (Exception e) {

			}
		} else {
			popLp = new LayoutParams((int) (popMargin * 2 + defaultWidth),
					(int) (popMargin * 2 + defaultHeight));

			try {
				// A null focusType makes the switch in setDefault throw, and the catch centers the
				// pop instead.
				setDefault(focusType, (int) defaultWidth, (int) defaultHeight);
				popLp.leftMargin = defaultX;
				popLp.topMargin = defaultY;
			} catch (Exception e) {
				e.printStackTrace();

				popLp.leftMargin = (pWidth - (int) defaultWidth) / 2;
				popLp.topMargin = (pHeight - (int) defaultHeight) / 2;
			}
			// Right and bottom margins are derived from the size so all four edges agree.
			popLp.rightMargin = pWidth - popLp.leftMargin - popLp.width;
			popLp.bottomMargin = pHeight - popLp.topMargin - popLp.height;
		}

		// The focus view and its listeners are created once and reused; clearFocus is what
		// discards them.
		if (focusView == null) {
			focusView = new PopFocusView(pActivity, this);
			focusView.setMoveListener(new PaoMoveListener());
			focusView.setScaleListener(new PopScaleListener());

			focusView.setFocus(bmFocus, popLp, convert);

			focusView.setGrey(isGrey);
			addView(focusView);
		} else {

			focusView.setFocus(bmFocus, popLp, convert);
			focusView.setGrey(isGrey);
		}
		if (unFocus) {
			unFocus = false;
		} else {
			focusView.focusPao();
		}
		focusView.setRotation(degrees);
	}

	/**
	 * HAT, JEW, MUFFLER and BAG are centered horizontally with their tops at 1/10, 2/10, 3/10 and
	 * 4/10 of the height; TEXT and WRITE sit at the left edge, a fifteenth down. For pHeight 1500
	 * a hat's top is 150.
	 */
	private void setDefault(DrawItemType type, int w, int h) {

		switch (type) {
		case HAT:
			defaultX = (pWidth - w) / 2;
			defaultY = pHeight * 1 / 10;
			break;
		case JEW:
			defaultX = (pWidth - w) / 2;
			defaultY = pHeight * 2 / 10;
			break;

		case BAG:
			defaultX = (pWidth - w) / 2;
			defaultY = pHeight * 4 / 10;
			break;
		case MUFFLER:
			defaultX = (pWidth - w) / 2;
			defaultY = pHeight * 3 / 10;
			break;
		case TEXT:
			defaultX = 0;
			defaultY = pHeight / 15;
			break;
		case WRITE:

			defaultX = 0;
			defaultY = pHeight / 15;

			break;

		default:
			break;
		}

	}

	/**
	 * One-finger scale and rotate around the view's center: size follows the ratio of the finger's
	 * current distance from the center to its distance at touch-down, and rotation follows the
	 * change in angle.
	 */
	class PopScaleListener implements OnTouchListener {

		float lastX, lastY, firstX, firstY;
		float top, left, bottom, right, w, h;
		float centerX, centerY;
		float rSrc;
		float rLast;
		float cosSrc;
		float sinSrc;
		float degreesSrc;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Events are skipped while the focus view cannot move, yet still consumed by returning
			// true.
			if (focusView.canMove()) {
				lastX = event.getRawX();
				lastY = event.getRawY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					firstX = event.getRawX();
					firstY = event.getRawY();

					// Edges and center are snapshotted at touch-down; every move is computed from
					// this snapshot, not from the previous move.
					top = focusView.getTop();
					left = focusView.getLeft();
					bottom = focusView.getBottom();
					right = focusView.getRight();
					w = right - left;
					h = bottom - top;
					centerX = (left + right) / 2;
					centerY = (top + bottom) / 2;
					// 第一个触摸点到中心的距离
					rSrc = (float) Math.sqrt((firstX - centerX)
							* (firstX - centerX) + (firstY - centerY)
							* (firstY - centerY));
					// Half width and half height over the touch distance, so multiplying a later
					// distance by them gives the new half sizes.
					sinSrc = (w / 2) / rSrc;
					cosSrc = (h / 2) / rSrc;
					degreesSrc = (float) Math.toDegrees(Math
							.asin((firstX - centerX) / rSrc))
							+ focusView.getRotation();

					break;
				case MotionEvent.ACTION_MOVE:

					rLast = (float) Math.sqrt((lastX - centerX)
							* (lastX - centerX) + (lastY - centerY)
							* (lastY - centerY));
					rorate(firstX, firstY, lastX, lastY);

					break;
				default:
					break;
				}

			}

			return true;
		}

		private void layoutLogoShow(float lX, float lY) {
			float dx, dy;
			if (lX > lY * odds) {
				dx = lX;
				dy = dx / odds;
			} else {
				dy = lY;
				dx = dy * odds;
			}
			float l = left - dx;
			float t = top - dy;
			float r = right + dx;
			float b = bottom + dy;

			if (r - l < minW || r - l > maxW || b - t < minH
					|| b - t > maxH) {

				return;

			}

			popLp.leftMargin = (int) l;
			popLp.topMargin = (int) t;
			popLp.rightMargin = (int) (pWidth - r);
			popLp.bottomMargin = (int) (pHeight - b);
			popLp.width = (int) (r - l);
			popLp.height = (int) (b - t);
			focusView.requestLayout();
			focusView.setRotation(((float) Math.random()) * 360);
		}

		/**
		 * For a 200x100 view touched at its corner, rSrc is about 111.8; dragging to a distance of
		 * 223.6 gives half sizes 200 and 100, so dx is 100, dy is 50, and the box becomes 400x200
		 * around the same center.
		 */
		private void rorate(float firstX, float firstY, float lastX,
				float lastY) {
			float degrees = (float) Math.toDegrees(Math.asin((lastX - centerX)
					/ rLast));
			// asin only spans -90 to 90 degrees, so points above the center are mirrored to reach
			// the other half-turn.
			if (lastY - centerY < 0) {
				degrees = 180 - degrees;
			}
			float wLast = Math.abs(rLast * sinSrc);
			float hLast = Math.abs(rLast * cosSrc);
			float dx = (2 * wLast - w) / 2;
			float dy = (2 * hLast - h) / 2;
			float l = left - dx;
			float t = top - dy;
			float r = right + dx;
			float b = bottom + dy;
			// the size only follows while it stays within the scale limits; rotation always follows
			if (!(Math.abs((r - l)) < minW || Math.abs(r - l) > maxW
					|| Math.abs(b - t) < minH || Math.abs(b - t) > maxH)) {
				popLp.leftMargin = (int) l;
				popLp.topMargin = (int) t;
				popLp.rightMargin = (int) (pWidth - r);
				popLp.bottomMargin = (int) (pHeight - b);
				popLp.width = (int) (r - l);
				popLp.height = (int) (b - t);
				focusView.requestLayout();
			}
			focusView.setRotation((degreesSrc - degrees) % 360);
		}
	}

	/**
	 * Drags the focus view: every move offsets the edges captured at touch-down by the finger's
	 * total displacement.
	 */
	class PaoMoveListener implements OnTouchListener {

		float lastX = 0, lastY = 0;
		float upX, upY;
		float downX, downY, curX, curY;
		float lX;
		float lY;
		long firstTime;
		private boolean lastMovePao;
		int clickDistence = pWidth / 8;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastMovePao = focusView.canMove();

			}

			// Touching a focus view that cannot move focuses it, and the same gesture then drags
			// it.
			if (!focusView.canMove()) {
				focusView.focusPao();

			}

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				firstTime = new Date().getTime();
				downX = event.getRawX();
				downY = event.getRawY();
				// Captures the popLp edges as the drag origin used by layoutLogoShow.
				setFocusXY();

				break;
			case MotionEvent.ACTION_MOVE:
				curX = (int) (lastX + event.getRawX() - downX);
				curY = (int) (lastY + event.getRawY() - downY);
				lX = event.getRawX();
				lY = event.getRawY();

				layoutLogoShow(lX - downX, lY - downY);
				break;
			case MotionEvent.ACTION_UP:

				lastX = curX;
				lastY = curY;
				break;

			}
			return true;
		}

	}

	public void setFocusXY() {

		// Does nothing before addPopView has created popLp.
		if (popLp != null) {
			fTop = popLp.topMargin;
			fLeft = popLp.leftMargin;
			fBottom = fTop + popLp.height;
			fRight = fLeft + popLp.width;
		}

	}

	/**
	 * Moves without resizing and keeps at least half the view's width and height inside the
	 * layout: for width 200 and pWidth 1080, the left edge is clamped to -100 through 980.
	 */
	public void layoutLogoShow(float dx, float dy) {

		try {
			float l = fLeft + dx;
			float t = fTop + dy;
			float r = fRight + dx;
			float b = fBottom + dy;

			if (l < -popLp.width / 2) {
				l = -popLp.width / 2;
				r = l + popLp.width;

			} else if (l > pWidth - popLp.width / 2) {
				l = pWidth - popLp.width / 2;
				r = l + popLp.width;

			}

			if (t < -popLp.height / 2) {
				t = -popLp.height / 2;
				b = t + popLp.height;

			} else if (t > pHeight - popLp.height / 2) {
				t = pHeight - popLp.height / 2;
				b = t + popLp.height;
			}

			popLp.leftMargin = (int) l;
			popLp.topMargin = (int) t;
			popLp.rightMargin = pWidth - (int) r;
			popLp.bottomMargin = pHeight - (int) b;
			focusView.requestLayout();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Saved pop: rect and pModel hold the bitmap box without the focus margin; path is a resource
	 * id for items and the text itself for WRITE.
	 */
	public static class Pop {
		public boolean convert;
		public float degrees;
		public PaoModel pModel;
		public int popId;
		public DrawItemType type;
		public String path;
		public Rect rect;

	}

	/**
	 * Strips popMargin from popLp to get the bitmap box, e.g. leftMargin 22 and width 156 with a
	 * 28px margin become left 50 and width 100. Needs popLp set and, for non-WRITE types, lastpao
	 * present in the type's group.
	 */
	public Pop focusToPop() {
		int t = popLp.topMargin + (int) popMargin;
		int l = popLp.leftMargin + (int) popMargin;
		int b = popLp.bottomMargin + (int) popMargin;
		int r = popLp.rightMargin + (int) popMargin;
		int w = popLp.width - (int) popMargin * 2;
		int h = popLp.height - (int) popMargin * 2;

		Pop pop = new Pop();
		pop.popId = id++;
		pop.type = focusType;

		if (DrawItemType.WRITE.equals(focusType)) {

			Log.d("demo3", "write txt:" + text);
			pop.path = text;
		} else {

			pop.path = popMap.get(focusType).getItemById(lastpao).rid;
		}
		// Java's remainder keeps the sign, so the saved angle lies between -360 and 360.
		pop.degrees = focusView.getRotation() % 360;
		PaoModel pModel = new PaoModel(lastpao, -1, String.valueOf(pop.degrees),
				focusType.getTypeName(), t, l, b, r, w, h);
		Rect rect = new Rect(pModel.left, pModel.top, pModel.left + pModel.width, pModel.top+ pModel.height);
		pop.pModel = pModel;
		pop.rect = rect;
		pop.convert = focusView.isConvert();
		return pop;
	}

	/**
	 * The close button only resets the remembered model, so the next build uses default placement;
	 * the focus view itself stays.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_close) {
			if (focusView != null) {
				focusPao = new PaoModel();
				focusPao.hasPao = false;

			}

		}

	}

	/**
	 * Empties the frame, closes the focus view's svg and then notifies the owner.
	 */
	public void clearPop() {
		frameView.clearFrame();
		if (focusView != null) {
			focusView.closeSvg();
		}
		popRes.clearPop();
	}

	public static interface PopRes {
		public void clearPop();

		public void closeSvg(DrawItemType type);

		public StrokeTextView getStv();
	}

	public void setGrey(boolean isGrey) {

		// Propagates only on a change, to the frame and to any focus view.
		if (this.isGrey != isGrey) {
			this.isGrey = isGrey;
			frameView.setGrey(isGrey);

			if (focusView != null) {
				focusView.setGrey(isGrey);
			}
		}

	}

	/**
	 * Snapshot of all pops: the frame's list plus the focused pop, which stays in focus and is not
	 * added to the frame.
	 */
	public List<Pop> getPops() {
		List<Pop> popList = new ArrayList<Pop>();
		popList.addAll(frameView.getPopList());
		if (focusView != null) {
			if (focusView.hasPop()) {
				popList.add(focusToPop());
			}

		}
		return popList;
	}

	@Override
	public void closeSvg() {

		popRes.closeSvg(focusType);
	}

}
