/*
 * Drives the drawing screen under Robolectric against the bundled resources and the local resource
 * server. setUp resets AnimationUtil's static busyUntil, deletes the draw folder and reloads the
 * catalog. tearDown deletes the cache folder and clears DrawResourceMgr's statics, so each test
 * starts as after a new process. open() builds a style, starts DrawCanvasActivity with it, gives
 * the window focus and waits until the canvas is built and drawn. The helpers then click tabs and
 * grid cells, send touch sequences to the canvas and bubble views, and compare bitmaps captured
 * with shot(); most steps end with settle().
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.welvilix.mygirl.R;
import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.data.DatabaseHelper;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.adapter.ResPagerAdapter;
import me.welvilix.newgirl.ui.camera.MyCameraActivity;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.AnimationUtil;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.server.LocalServer;
import me.welvilix.newgirl.AppTestRunner;

/**
 * J5: the drawing screen, opened as the main menu opens it (style built, extra bundle_key_style) after
 * the splash's resource init, driven through its tabs, grids, canvas touches and buttons.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawCanvasTest {
	private static final String DY = DrawResourceMgr.RES_STYLE_DY;
	/**
	 * The controller and activity of the latest open(). close(), canvas(), pops() and the other
	 * instance helpers all act on these, and a second open() replaces them.
	 */
	private ActivityController<DrawCanvasActivity> c;
	private DrawCanvasActivity a;

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		// statics of the app's one process, left by the tests before: the clock starts again
		Field busy = AnimationUtil.class.getDeclaredField("busyUntil");
		busy.setAccessible(true);
		busy.set(null, 0L);
		// Empties the draw folder, so drawFiles() sees only pictures this test writes; the save
		// test expects exactly one PNG.
		DrawResourceMgr.delete(new File(FileUtil.getDrawPath()));
		splashInit();
	}

	@After
	public void tearDown() {
		processEnd();
	}

	/* the catalog loaded and downloaded parts go, as when the app's process ends */
	static void processEnd() {
		// The cache folder holds the downloaded catalog and fetched parts (serveParts writes
		// res1.json and .djt files there), so deleting it keeps them out of later tests.
		DrawResourceMgr.delete(new File(MyConstants.CACHE_PATH));
		unload();
	}

	private static void unload() {
		// Drops every loaded list and map. splashInit() calls this before initResource so that no
		// group state from an earlier open survives the reload.
		DrawResourceMgr.gmListDy = DrawResourceMgr.gmListJxd = null;
		DrawResourceMgr.groupMap = null;
		DrawResourceMgr.itemTypes = null;
	}

	/* the splash's init (ResInitUtil runs DrawResourceMgr.initResource), as after a process start */
	static void splashInit() {
		unload();
		DrawResourceMgr.initResource(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each round idles the main looper for 50 ms of simulated time and then checks the condition,
	 * so the looper always runs at least once. The 10 ms real sleep lets background threads move
	 * on. After ms real milliseconds it gives up and returns false; it never throws on a timeout.
	 */
	private static boolean waitFor(BooleanSupplier ok, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (ok.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/* lets the main looper and the screen's threads run a while */
	private static void settle() throws InterruptedException {
		// The condition is never true, so this always runs the full 500 ms and serves as a fixed
		// pause.
		waitFor(() -> false, 500);
	}

	/* GuideActivity.startDraw: build the style, then open the screen with it; the canvas is built on window focus */
	private DrawCanvasActivity open(String style) throws Exception {
		// The style resources are built before the activity starts, as the intent below only
		// carries the style's name.
		DrawResourceMgr.buildStyleResource(style);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DrawCanvasActivity.class)
				.putExtra(DrawCanvasActivity.BUNDLE_KEY_STYLE, style);
		c = Robolectric.buildActivity(DrawCanvasActivity.class, i).setup();
		c.windowFocusChanged(true);
		a = c.get();
		// built (the canvas and the bubbles' layer added), drawn, and the first bubble placed
		assertTrue(waitFor(() -> ((ViewGroup) a.findViewById(R.id.canvas_layout)).getChildCount() == 4
				&& a.findViewById(R.id.iv_load).getVisibility() == View.INVISIBLE && drawn(shot(canvas())), 20000));
		// The wait above needs 4 children in canvas_layout, the load view gone and a non-blank
		// canvas. This pause also lets the first bubble be placed before any dialog is checked.
		settle();
		// a fresh drawing gets a random speech bubble; when the draw is the "write" entry the text editor opens
		Dialog d = ShadowDialog.getLatestDialog();
		// Closing the dialog leaves no showing dialog, which dialog() and the tests that wait for
		// ChooseDialog rely on.
		if (d != null) d.dismiss();
		return a;
	}

	private void close() throws Exception {
		// stop() is where the auto-save test expects the drawing to be saved. settle() gives that
		// work time to finish before the next splashInit or open.
		c.pause().stop().destroy();
		settle();
	}

	private View canvas() {
		// Child 1 of canvas_layout is the canvas and child 2 the bubble layer. open() has waited
		// for 4 children, so these indices hold once it returns.
		return ((ViewGroup) a.findViewById(R.id.canvas_layout)).getChildAt(1);
	}

	private PopLayout pops() {
		return (PopLayout) ((ViewGroup) a.findViewById(R.id.canvas_layout)).getChildAt(2);
	}

	private List<PopLayout.Pop> popsOf(DrawItemType t) {
		List<PopLayout.Pop> l = new ArrayList<>();
		// Keeps the order of getPops(), which the restore test compares entry by entry.
		for (PopLayout.Pop p : pops().getPops()) if (p.type == t) l.add(p);
		return l;
	}

	private static boolean drawn(Bitmap bm) {
		// Checks every 4th pixel on both axes. Any pixel that is not 0 (fully transparent black)
		// counts as drawn.
		for (int x = 0; x < bm.getWidth(); x += 4) {
			for (int y = 0; y < bm.getHeight(); y += 4) {
				if (bm.getPixel(x, y) != 0) return true;
			}
		}
		return false;
	}

	private static Bitmap shot(View v) {
		// A view that has not been laid out has width 0, which Bitmap.createBitmap rejects. The
		// 1x1 blank bitmap makes drawn() report false, so open() keeps waiting.
		if (v.getWidth() == 0) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	private static GroupModel group(DrawItemType t) {
		// groupMap is null after unload() until initResource runs, so this works only between
		// splashInit() and processEnd().
		return DrawResourceMgr.groupMap.get(t);
	}

	private ViewGroup tabs() {
		return a.findViewById(R.id.tab_layout);
	}

	private void tab(DrawItemType t) throws Exception {
		// The tab's child index is the group's id, and the resource pager uses the same id as its
		// page index.
		tabs().getChildAt(group(t).getId()).performClick();
		settle();
	}

	private GridView grid(DrawItemType t) throws Exception {
		tab(t);
		ViewPager vp = a.findViewById(R.id.res_pager);
		assertEquals(group(t).getId(), vp.getCurrentItem());
		// The group's id selects both the pager page and the fragment whose view holds the grid of
		// parts.
		return ((ResPagerAdapter) vp.getAdapter()).getItem(group(t).getId()).getView().findViewById(R.id.grid_res);
	}

	private void pick(DrawItemType t, int index) throws Exception {
		// performItemClick(null, index, index) calls the grid's item listener with no view, with
		// position and id both equal to index.
		grid(t).performItemClick(null, index, index);
		settle();
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and are 20 ms apart. The move jumps straight to the
		// end point, and the up event repeats it, so the gesture is one straight step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/* a finger sweep on the canvas, away from the bubbles near the top */
	private void swipe(float dx, float dy) throws Exception {
		// The tests use ±80 horizontally to step through parts and ±80 vertically to shift a
		// part's offset.
		drag(canvas(), 160, 300, 160 + dx, 300 + dy);
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then closed counts as none, so tests can assert null after a
		// cancel.
		return d != null && d.isShowing() ? d : null;
	}

	private static List<File> drawFiles(String suffix) {
		List<File> l = new ArrayList<>();
		File[] fs = new File(FileUtil.getDrawPath()).listFiles();
		// listFiles() returns null when the folder does not exist, which gives an empty list.
		// Suffixes used are ".png" and "_tmp.jpg".
		if (fs != null) for (File f : fs) if (f.getName().endsWith(suffix)) l.add(f);
		return l;
	}

	private List<WelvilixDBMgr.SaveBean> history() {
		// A new database manager is opened on each call, so the rows read are the ones on disk at
		// that moment.
		return new WelvilixDBMgr(a).queryHistory();
	}

	@Test
	public void choosingAPartInEachTabChangesTheCanvas() throws Exception {
		open(DY);
		assertEquals(DrawResourceMgr.itemTypes.size(), tabs().getChildCount());
		// A copy is iterated, so the loop does not depend on itemTypes staying the same while
		// parts are picked.
		for (GroupModel g : new ArrayList<>(DrawResourceMgr.itemTypes)) {
			DrawItemType t = g.getType();
			Bitmap before = shot(canvas());
			// index 1 of EMOJI is the face camera, of TEXT the text editor: their own tests
			int index = t == DrawItemType.EMOJI || t == DrawItemType.TEXT && g.getSubIndex() != 2 ? 2
					: t == DrawItemType.TEXT ? 3 : 1;
			// In the expression above, && binds tighter than ||. EMOJI gets 2; TEXT gets 2 unless
			// its subIndex is already 2, and then 3; every other type gets 1. So TEXT at subIndex
			// 2 picks 3, and the pick always changes the group.
			pick(t, index);
			assertEquals(t.toString(), index, g.getSubIndex());
			// Speech bubbles sit in the bubble layer, not in the canvas pixels. For them the first
			// bubble's path must equal the picked resource's rid instead of the canvas changing.
			if (DrawItemType.isPaopao(t)) {
				assertEquals(t.toString(), g.getResList().get(index).rid, popsOf(t).get(0).path);
			} else {
				assertFalse(t.toString(), before.sameAs(shot(canvas())));
			}
			if (t == DrawItemType.EMOJI) {
				// an emoji stands for the face parts: their tabs go while it is shown
				assertEquals(DrawResourceMgr.itemTypes.size() - 5, tabs().getChildCount());
				pick(t, 0);
				assertEquals(DrawResourceMgr.itemTypes.size(), tabs().getChildCount());
			}
		}
	}

	@Test
	public void swipingCyclesPartsAndMovesOffsets() throws Exception {
		open(DY);
		tab(DrawItemType.NOSE);
		swipe(-80, 0);
		// Starting at 0, two left swipes go 0→1→0 and a right swipe returns to 1, so swipes step
		// through the parts and wrap around.
		assertEquals(1, group(DrawItemType.NOSE).getSubIndex());
		swipe(-80, 0);
		assertEquals(0, group(DrawItemType.NOSE).getSubIndex());
		swipe(80, 0);
		assertEquals(1, group(DrawItemType.NOSE).getSubIndex());
		Bitmap before = shot(canvas());
		swipe(0, 80);
		// A downward swipe of 80 gives a positive offset and changes the canvas. The upward swipe
		// of 80 below brings the offset back to 0 within 0.01.
		assertTrue(group(DrawItemType.NOSE).getOffset() > 0);
		assertFalse(before.sameAs(shot(canvas())));
		swipe(0, -80);
		assertEquals(0, group(DrawItemType.NOSE).getOffset(), 0.01);
		// the body does not move
		tab(DrawItemType.HAND);
		swipe(0, 80);
		// The same vertical swipe leaves HAND's offset at 0.
		assertEquals(0, group(DrawItemType.HAND).getOffset(), 0.01);
		// in EMOJI, "none" and the face camera are left out of the cycle
		tab(DrawItemType.EMOJI);
		swipe(-80, 0);
		assertEquals(2, group(DrawItemType.EMOJI).getSubIndex());
		// and speech bubbles are not swiped
		tab(DrawItemType.HAT);
		swipe(-80, 0);
		assertEquals(0, group(DrawItemType.HAT).getSubIndex());
	}

	@Test
	public void skinHueAndShuffle() throws Exception {
		open(DY);
		a.findViewById(R.id.title_btn_color).performClick();
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.draw_color_layout).getVisibility());
		GroupModel hand = group(DrawItemType.HAND);
		a.findViewById(R.id.iv_black).performClick();
		// iv_black sets the HAND group's hue to 359 and turns the canvas grey, and iv_default sets
		// it back to 0. The help button is expected to give 359 again.
		assertEquals(359, hand.getHue());
		assertTrue(grey(shot(canvas())));
		a.findViewById(R.id.iv_default).performClick();
		assertEquals(0, hand.getHue());
		assertFalse(grey(shot(canvas())));
		a.findViewById(R.id.title_btn_help).performClick();
		assertEquals(359, hand.getHue());
		assertTrue(grey(shot(canvas())));

		pick(DrawItemType.FACE, 2);
		pick(DrawItemType.HAT, 1);
		a.findViewById(R.id.title_btn_random).performClick();
		// The shuffle's result appears only after the looper and threads have run, hence the wait
		// of up to 10 s for the HAT bubble to go.
		assertTrue(waitFor(() -> popsOf(DrawItemType.HAT).isEmpty(), 10000));
		// hue back to 0; face, hair... drawn among the first items; the bubbles cleared for a new text
		assertEquals(0, hand.getHue());
		assertFalse(grey(shot(canvas())));
		// After the shuffle the face is expected at index 0 or 1, the hat group back at 0, and at
		// most one bubble left.
		assertTrue(group(DrawItemType.FACE).getSubIndex() < 2);
		assertEquals(0, group(DrawItemType.HAT).getSubIndex());
		assertTrue(popsOf(DrawItemType.HAT).isEmpty());
		assertTrue(pops().getPops().size() <= 1);
	}

	/* no coloured pixel in the picture (the hue 359 grey mode) */
	private static boolean grey(Bitmap bm) {
		// Only fully opaque pixels are checked. A pixel whose red-green or green-blue difference
		// is over 8 counts as coloured: (120,118,121) passes, (200,150,150) fails. With no opaque
		// pixel it returns false, so a blank canvas is not reported as grey.
		boolean drawn = false;
		for (int x = 0; x < bm.getWidth(); x += 4) {
			for (int y = 0; y < bm.getHeight(); y += 4) {
				int p = bm.getPixel(x, y);
				if (Color.alpha(p) < 255) continue;
				drawn = true;
				if (Math.abs(Color.red(p) - Color.green(p)) > 8 || Math.abs(Color.green(p) - Color.blue(p)) > 8) return false;
			}
		}
		return drawn;
	}

	@Test
	public void textAndSpeechBubbles() throws Exception {
		open(DY);
		pick(DrawItemType.TEXT, 1);
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.et_dm_text)).setText("Hello");
		d.findViewById(R.id.btn_dm_ok).performClick();
		settle();
		// A text bubble keeps its text in the pop's path field.
		assertEquals("Hello", popsOf(DrawItemType.WRITE).get(0).path);
		// writing again edits the text bubble
		pick(DrawItemType.TEXT, 1);
		d = dialog();
		((EditText) d.findViewById(R.id.et_dm_text)).setText("Bye");
		d.findViewById(R.id.btn_dm_ok).performClick();
		settle();
		List<PopLayout.Pop> w = popsOf(DrawItemType.WRITE);
		assertEquals(1, w.size());
		assertEquals("Bye", w.get(0).path);

		// the focused bubble: its picture drags it, the corner handle scales it, the cross closes it
		ViewGroup focus = (ViewGroup) pops().getChildAt(1);
		PopLayout.Pop p0 = w.get(0);
		drag(focus.getChildAt(0), 10, 10, 40, 50);
		PopLayout.Pop p1 = popsOf(DrawItemType.WRITE).get(0);
		// A drag by (30,40) must move the model's left and top by exactly that and leave its width
		// as it was.
		assertEquals(p0.pModel.left + 30, p1.pModel.left);
		assertEquals(p0.pModel.top + 40, p1.pModel.top);
		assertEquals(p0.pModel.width, p1.pModel.width);
		View scale = focus.getChildAt(3);
		float cx = (focus.getLeft() + focus.getRight()) / 2f, cy = (focus.getTop() + focus.getBottom()) / 2f;
		// The handle is dragged from the bottom-right corner away from the centre by the same
		// distance again. For a view 100 wide centred at 150 that is from 200 to 250, which
		// doubles the half-width; the test expects more than 1.5 times the width.
		drag(scale, focus.getRight(), focus.getBottom(), focus.getRight() + (focus.getRight() - cx),
				focus.getBottom() + (focus.getBottom() - cy));
		PopLayout.Pop p2 = popsOf(DrawItemType.WRITE).get(0);
		assertTrue(p2.pModel.width > p1.pModel.width * 3 / 2);
		focus.findViewById(R.id.iv_close).performClick();
		settle();
		assertTrue(popsOf(DrawItemType.WRITE).isEmpty());

		// a speech bubble from the grid; once another is chosen, a touch on it on the canvas takes it up and
		// moves it
		pick(DrawItemType.HAT, 1);
		// Picking JEW makes another bubble the focused one, so a touch on the HAT bubble's
		// rectangle goes through the canvas.
		pick(DrawItemType.JEW, 1);
		PopLayout.Pop hat = popsOf(DrawItemType.HAT).get(0);
		drag(canvas(), hat.rect.centerX(), hat.rect.centerY(), hat.rect.centerX() + 20, hat.rect.centerY() + 30);
		PopLayout.Pop moved = popsOf(DrawItemType.HAT).get(0);
		// The canvas drag of (20,30) must move the HAT bubble's model by exactly that.
		assertEquals(hat.pModel.left + 20, moved.pModel.left);
		assertEquals(hat.pModel.top + 30, moved.pModel.top);
		((ViewGroup) pops().getChildAt(1)).findViewById(R.id.iv_close).performClick();
		settle();
		assertTrue(popsOf(DrawItemType.HAT).isEmpty());
		// Closing the HAT bubble also resets the HAT group to index 0.
		assertEquals(0, group(DrawItemType.HAT).getSubIndex());
	}

	@Test
	public void autoSavedOnStopAndRestoredPerStyle() throws Exception {
		open(DY);
		pick(DrawItemType.FACE, 1);
		tab(DrawItemType.NOSE);
		swipe(0, 80);
		// The offset is kept to compare after the restore, as whole numbers, so small float
		// differences do not matter.
		float offset = group(DrawItemType.NOSE).getOffset();
		pick(DrawItemType.HAT, 2);
		a.findViewById(R.id.iv_black).performClick();
		List<PopLayout.Pop> before = pops().getPops();
		// Closing runs stop(), where the drawing is auto-saved for the DY style.
		close();

		// the process is gone; the splash loads the catalog again
		splashInit();
		// Opening the other style must show its defaults, so the saved state belongs to DY only.
		open(DrawResourceMgr.RES_STYLE_JXD);
		assertEquals(0, group(DrawItemType.FACE).getSubIndex());
		assertEquals(0, group(DrawItemType.HAT).getSubIndex());
		assertEquals(0, group(DrawItemType.HAND).getHue());
		close();

		splashInit();
		open(DY);
		assertEquals(1, group(DrawItemType.FACE).getSubIndex());
		assertEquals(2, group(DrawItemType.HAT).getSubIndex());
		assertEquals((int) offset, (int) group(DrawItemType.NOSE).getOffset());
		assertEquals(359, group(DrawItemType.HAND).getHue());
		assertTrue(grey(shot(canvas())));
		List<PopLayout.Pop> after = pops().getPops();
		// The bubbles must come back in the same order, with the same type and rectangle.
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++) {
			assertEquals(before.get(i).type, after.get(i).type);
			assertEquals(before.get(i).rect, after.get(i).rect);
		}
	}

	@Test
	public void saveWritesThePictureAHistoryAndADraftRowThenOffersCameraOrGallery() throws Exception {
		open(DY);
		pick(DrawItemType.FACE, 1);
		a.findViewById(R.id.title_btn_share).performClick();
		// The picture is rendered before ChooseDialog appears, hence the wait of up to 10 s.
		assertTrue(waitFor(() -> dialog() instanceof DrawCanvasActivity.ChooseDialog, 10000));
		List<File> png = drawFiles(".png");
		assertEquals(1, png.size());
		Bitmap pic = BitmapFactory.decodeFile(png.get(0).getPath());
		// The saved picture is 640×1136.
		assertEquals(640, pic.getWidth());
		assertEquals(1136, pic.getHeight());
		// the body (dy_hand1) stretched over the picture: its colour at the same place
		Bitmap body = BitmapFactory.decodeStream(a.getAssets().open("Android/dy_hand1.png"));
		// The two sample points imply a factor of 4 on both axes (80→320, 220→880). Each channel
		// may differ by 4 to allow for filtering when the body is scaled.
		int b = body.getPixel(80, 220), p = pic.getPixel(320, 880);
		assertEquals(255, Color.alpha(p));
		assertEquals(Color.red(b), Color.red(p), 4);
		assertEquals(Color.green(b), Color.green(p), 4);
		assertEquals(Color.blue(b), Color.blue(p), 4);
		List<WelvilixDBMgr.SaveBean> h = history();
		assertEquals(1, h.size());
		assertEquals(png.get(0).getPath(), h.get(0).thumb);
		assertEquals(DY, h.get(0).style);
		// A raw query on tb_draft checks that the draft row was written with the same SAVE_ID as
		// the history row.
		Cursor cur = new DatabaseHelper(a).getReadableDatabase().rawQuery("select SAVE_ID from tb_draft", null);
		assertTrue(cur.moveToFirst());
		assertEquals(h.get(0).save_id, cur.getLong(0));
		cur.close();

		dialog().findViewById(R.id.layout_cam).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MyCameraActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(png.get(0).getPath(), next.getStringExtra("dPath"));
		// The camera screen gets the picture path, the save id and the style, and the drawing
		// screen finishes.
		assertEquals(h.get(0).save_id, next.getLongExtra("save_id", -1));
		assertEquals(DY, next.getStringExtra("style"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void saveThenGallery() throws Exception {
		open(DY);
		a.findViewById(R.id.title_btn_share).performClick();
		assertTrue(waitFor(() -> dialog() instanceof DrawCanvasActivity.ChooseDialog, 10000));
		dialog().findViewById(R.id.tv_cancel).performClick();
		assertNull(dialog());
		// Cancelling only closes the dialog; the screen stays open for another save.
		assertFalse(a.isFinishing());
		// The flag is cleared first, so the true read at the end can only come from the gallery
		// path.
		SharedPreferenceUtil.editGetPicFlag(false);
		a.findViewById(R.id.title_btn_share).performClick();
		assertTrue(waitFor(() -> dialog() instanceof DrawCanvasActivity.ChooseDialog, 10000));
		dialog().findViewById(R.id.layout_gal).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PicShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(history().get(0).save_id, next.getLongExtra("save_id", -1));
		// Each tap on share saved once, so there are two history rows. The test expects row 0 to
		// be the newer one, the id passed to PicShowActivity.
		assertEquals(2, history().size());
		assertTrue(SharedPreferenceUtil.readGetPicFlag());
	}

	@Test
	public void aLockedPartStaysLockedUntilResLockMgrUnlocksIt() throws Exception {
		open(DY);
		GroupModel hair = group(DrawItemType.HAIR);
		assertTrue(hair.getResList().get(2).isLock());
		GridView g = grid(DrawItemType.HAIR);
		// Only grid cell 2 shows the lock icon; cell 1 does not.
		assertEquals(View.VISIBLE, g.getChildAt(2).findViewById(R.id.iv_lock).getVisibility());
		assertEquals(View.INVISIBLE, g.getChildAt(1).findViewById(R.id.iv_lock).getVisibility());
		Bitmap before = shot(canvas());
		pick(DrawItemType.HAIR, 2);
		// The refused pick leaves the index at 0 and the canvas pixels unchanged.
		assertEquals(0, hair.getSubIndex());
		assertTrue(before.sameAs(shot(canvas())));
		// the picture is rendered to a temporary file and the share-to-unlock screen opens for the part
		Intent unlock = waitForStart(UnlockActivity.class);
		assertEquals("dy_hair3", unlock.getStringExtra("rid"));
		// imgPath is the _tmp.jpg file written into the draw folder.
		assertEquals(drawFiles("_tmp.jpg").get(0).getPath(), unlock.getStringExtra("imgPath"));
		// a swipe back from the first hair wraps to the locked one: refused too
		swipe(80, 0);
		assertEquals(0, hair.getSubIndex());
		waitForStart(UnlockActivity.class);
		// The activity is destroyed here; the next open() must find the part still locked.
		close();

		// still locked on the next start
		open(DY);
		pick(DrawItemType.HAIR, 2);
		assertEquals(0, hair.getSubIndex());
		waitForStart(UnlockActivity.class);

		// Picking hair 1 before the bitmap is taken gives a canvas that must change once the
		// unlocked hair 2 is picked.
		new ResLockMgr().unLock("dy_hair3", true);
		pick(DrawItemType.HAIR, 1);
		assertEquals(View.INVISIBLE, grid(DrawItemType.HAIR).getChildAt(2).findViewById(R.id.iv_lock).getVisibility());
		before = shot(canvas());
		pick(DrawItemType.HAIR, 2);
		assertEquals(2, hair.getSubIndex());
		assertFalse(before.sameAs(shot(canvas())));
	}

	private Intent waitForStart(Class<?> c) throws InterruptedException {
		Intent[] next = new Intent[1];
		// A one-element array is used because a lambda may only capture effectively final locals.
		// The assignment inside the condition keeps the intent that ended the wait.
		assertTrue(waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
		assertEquals(c.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void faceEmojiTabGoesThroughFaceHelp() throws Exception {
		open(DY);
		pick(DrawItemType.FACE, 1);
		pick(DrawItemType.EMOJI, 1);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(FaceHelpActivity.class.getName(), help.getComponent().getClassName());
		// Face index 1 is the file dy_face2.png, and the help screen gets it together with the
		// current hair and the style. The drawing screen finishes.
		assertEquals("Android/dy_face2.png", help.getStringExtra("facePath"));
		assertEquals("Android/dy_hair1.png", help.getStringExtra("hairPath"));
		assertEquals(DY, help.getStringExtra("resStyle"));
		assertTrue(a.isFinishing());
		close();

		FaceHelpActivity h = Robolectric.buildActivity(FaceHelpActivity.class, help).setup().get();
		ViewPager vp = h.findViewById(R.id.vp_face_help);
		View page = ((ViewGroup) vp.getChildAt(0)).findViewById(R.id.fh_bg);
		page.performClick();
		page.performClick();
		// Two taps on the first page's background move the pager to page 2 without starting
		// anything. The third tap starts the face camera and marks the help as read.
		assertEquals(2, vp.getCurrentItem());
		assertNull(shadowOf(h).getNextStartedActivity());
		page.performClick();
		Intent cam = shadowOf(h).getNextStartedActivity();
		assertEquals(FaceCameraActivity.class.getName(), cam.getComponent().getClassName());
		assertEquals("Android/dy_face2.png", cam.getStringExtra("facePath"));
		assertTrue(SharedPreferenceUtil.readFaceHelp());

		// the help read, the tab goes straight to the face camera
		open(DY);
		// The face picked before the help screen comes back from the auto-save.
		assertEquals(1, group(DrawItemType.FACE).getSubIndex());
		pick(DrawItemType.EMOJI, 1);
		assertEquals(FaceCameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPartNotBundledIsFetchedFromTheResourceServerOrRolledBack() throws Exception {
		// a downloaded catalog names two faces that are not in the app: the server has one of them
		serveParts("face", "dy_face3.png", "srv_face", "gone_face");
		try {
			open(DY);
			// serveParts appends srv_face and then gone_face at the end of the face list. srv_face
			// is therefore at size-2, and gone_face, which has no file on the server, is at
			// size-1.
			int srv = group(DrawItemType.FACE).getResList().size() - 2;
			Bitmap before = shot(canvas());
			pick(DrawItemType.FACE, srv);
			// A fetched part is stored in the cache as <id>.png.djt, and the canvas changes once
			// it is in.
			assertTrue(waitFor(() -> new File(MyConstants.CACHE_PATH + "srv_face.png.djt").exists(), 10000));
			settle();
			assertEquals(srv, group(DrawItemType.FACE).getSubIndex());
			assertFalse(before.sameAs(shot(canvas())));
			assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_error).getVisibility());
			pick(DrawItemType.FACE, srv + 1);
			assertTrue(waitFor(() -> a.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE, 10000));
			// The failed fetch shows the error layout and keeps the index at the part picked
			// before.
			assertEquals(srv, group(DrawItemType.FACE).getSubIndex());
		} finally {
			// Runs even if the test fails, so later tests get parts from the bundled assets again.
			LocalServer.setResDir(new File("src/main/assets/Android"));
		}
	}

	@Test
	public void aPartThatCanNoLongerBeFetchedLeavesSaveAndShuffleUsable() throws Exception {
		// glasses the server has, chosen and fetched; then gone from the cache and from the server
		File served = serveParts("glasses", "dy_glasses1.png", "srv_glasses");
		try {
			open(DY);
			File part = new File(MyConstants.CACHE_PATH + "srv_glasses.png.djt");
			// The last glasses entry is srv_glasses, the only part the server holds for this test.
			pick(DrawItemType.GLASSES, group(DrawItemType.GLASSES).getResList().size() - 1);
			assertTrue(waitFor(part::exists, 10000));
			settle();
			assertTrue(part.delete());
			// Pointing the server at a missing subfolder means the part can be fetched neither
			// from the cache nor from the server.
			LocalServer.setResDir(new File(served, "none"));

			// the picture cannot be drawn: the loading veil goes and saving can be tried again
			a.findViewById(R.id.title_btn_share).performClick();
			settle();
			// With the failed render, the loading veil must be hidden again and no choose dialog
			// shown.
			assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_bg).getVisibility());
			assertNull(dialog());

			// a shuffle whose parts cannot be loaded does not block the next one
			a.findViewById(R.id.title_btn_random).performClick();
			assertTrue(waitFor(() -> a.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE, 10000));
			a.findViewById(R.id.title_btn_color).performClick();
			a.findViewById(R.id.iv_black).performClick();
			assertEquals(359, group(DrawItemType.HAND).getHue());
			a.findViewById(R.id.title_btn_random).performClick();
			// Right after the failed shuffle, a second shuffle must reset the hue that was set to
			// 359, so the failure did not leave the shuffle stuck.
			assertEquals(0, group(DrawItemType.HAND).getHue());
		} finally {
			LocalServer.setResDir(new File("src/main/assets/Android"));
		}
	}

	@Test
	public void theEmojiGroupsGetTheirOwnPages() throws Exception {
		open(DY);
		ViewPager vp = a.findViewById(R.id.res_pager);
		ResPagerAdapter ad = (ResPagerAdapter) vp.getAdapter();
		ad.setGroupList(true);
		settle();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each page fragment held under the tag "android:switcher:<pager id>:<position>" must
			// be the same object getItem returns for that position. Positions with no fragment yet
			// are skipped.
			Fragment shown = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.res_pager + ":" + i);
			if (shown != null) assertSame("page " + i, ad.getItem(i), shown);
		}
	}

	/** A downloaded catalog that adds parts (file id.png) to a group; the resource server has the first, copied from asset. */
	private File serveParts(String type, String asset, String... ids) throws Exception {
		// Only ids[0] gets a file (a copy of the asset) in the served folder. Every other id is
		// listed in the catalog but missing on the server.
		File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
		served.mkdirs();
		java.nio.file.Files.copy(RuntimeEnvironment.getApplication().getAssets().open("Android/" + asset),
				new File(served, ids[0] + ".png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		JSONObject cat = new JSONObject(FileUtil.readString(
				RuntimeEnvironment.getApplication().getAssets().open("Android/res1.json"), ""));
		JSONArray groups = cat.getJSONArray("Data");
		for (int i = 0; i < groups.length(); i++) {
			// Groups without an array for the type are skipped. The entry JSON is built by joining
			// strings, so ids must not contain quotes.
			JSONArray parts = groups.getJSONObject(i).optJSONArray(type);
			for (int j = 0; parts != null && j < ids.length; j++) {
				parts.put(new JSONObject("{\"id\":\"" + ids[j] + "\",\"fileName\":\"" + ids[j] + ".png\",\"thumbFile\":\"" + ids[j] + "_s.png\"}"));
			}
		}
		// The changed catalog is written into the cache as res1.json. splashInit runs after the
		// file is written and the flag is set, so the reload sees both.
		File cached = new File(MyConstants.CACHE_PATH + "res1.json");
		cached.getParentFile().mkdirs();
		java.nio.file.Files.write(cached.toPath(), cat.toString().getBytes("UTF-8"));
		SharedPreferenceUtil.editOldJson(false);
		splashInit();
		// The caller resets the server's folder in a finally block once the test ends.
		LocalServer.setResDir(served);
		return served;
	}
}
