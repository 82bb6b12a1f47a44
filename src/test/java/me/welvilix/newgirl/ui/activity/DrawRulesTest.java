/*
 * Tests, through the real resource manager, the rules the drawing screen relies on: how the
 * catalog is grouped, how locks work, and how the auto-save is kept per style.
 * DrawCanvasTest.splashInit and DrawResourceMgr.buildStyleResource fill the static lists and the
 * groupMap that the assertions read. Each rebuild replaces those statics, so a test reads them
 * only after the rebuild it cares about. setUp clears the drawing folder first, so face emoji
 * files from another test never show up in the lists.
 */
package me.welvilix.newgirl.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.AppTestRunner;

/** The rules the drawing screen rests on: the catalog's groups, the locks, the auto-save per style. */
@RunWith(AppTestRunner.class)
public class DrawRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		// Clears the whole drawing folder, so the emoji list built later holds only the files each
		// test writes.
		DrawResourceMgr.delete(new File(FileUtil.getDrawPath()));
	}

	@After
	public void tearDown() {
		DrawCanvasTest.processEnd();
	}

	/**
	 * Creates any missing parent folders first, because tests write into folders such as
	 * face_emoji that the cleared drawing path no longer has.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the bundled asset "Android/<name>" and returns its Data array. Tests use its length as
	 * the expected group count when the bundled catalog is the one in use.
	 */
	private static JSONArray catalog(String name) throws Exception {
		return new JSONObject(FileUtil.readString(RuntimeEnvironment.getApplication().getAssets().open("Android/" + name),
				name)).getJSONArray("Data");
	}

	@Test
	public void catalogGroupsAsTheScreenUsesThem() throws Exception {
		// face emojis made by the face camera: listed in EMOJI after its camera entry, newest first
		File dir = new File(FileUtil.getDrawPath(), "face_emoji");
		// The two face emoji files are kept apart only by their modification times. The young
		// file, with the later time, must come first in the list; other.png must not be listed as
		// a face emoji.
		File old = new File(dir, "Face_Emoji_1.dpt"), young = new File(dir, "Face_Emoji_2.dpt");
		write(old, "x");
		write(young, "x");
		write(new File(dir, "other.png"), "x");
		old.setLastModified(1_000_000_000L);
		young.setLastModified(2_000_000_000L);
		DrawCanvasTest.splashInit();
		AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		// The same rules are checked for both styles, because each buildStyleResource call
		// rebuilds groupMap and itemTypes for that style.
		for (String style : new String[] { DrawResourceMgr.RES_STYLE_DY, DrawResourceMgr.RES_STYLE_JXD }) {
			DrawResourceMgr.buildStyleResource(style);
			// every type the screen reads has its group, every part and thumbnail is bundled
			for (DrawItemType t : DrawItemType.values()) {
				// Every type except WRITE must have a group; WRITE must have none.
				assertEquals(style + t, t != DrawItemType.WRITE, DrawResourceMgr.groupMap.containsKey(t));
			}
			for (GroupModel g : DrawResourceMgr.itemTypes) {
				List<Item> l = g.getResList();
				for (int i = 0; i < l.size(); i++) {
					Item it = l.get(i);
					// An item's index must equal its position in its group's list.
					assertEquals(i, it.index);
					// am.open throws for a missing asset, which fails the test. Face emoji rids
					// are file paths, not assets, so they are skipped. Thumbnails are opened only
					// when they carry the Android/ asset prefix.
					if (it.rid != null && !it.isFaceEmoji) am.open(it.rid).close();
					if (it.thumb != null && it.thumb.startsWith("Android/")) am.open(it.thumb).close();
				}
			}
			List<Item> text = DrawResourceMgr.groupMap.get(DrawItemType.TEXT).getResList();
			// Position 1 of TEXT holds the write entry, which has no resource.
			assertEquals("text:write:", text.get(1).id);
			assertNull(text.get(1).rid);
			List<Item> emoji = DrawResourceMgr.groupMap.get(DrawItemType.EMOJI).getResList();
			// In EMOJI, position 1 is the face:emoji: entry, followed by the saved faces (newest
			// first). Position 4 comes after them and is an ordinary emoji.
			assertEquals("face:emoji:", emoji.get(1).id);
			assertEquals(young.getAbsolutePath(), emoji.get(2).rid);
			assertEquals(old.getAbsolutePath(), emoji.get(3).rid);
			assertTrue(emoji.get(3).isFaceEmoji);
			assertFalse(emoji.get(4).isFaceEmoji);
		}
	}

	@Test
	public void aDownloadedCatalogWinsAndKeepsItsHiddenPartsOutOfTheGrid() throws Exception {
		// A downloaded catalog is read from the cache folder under the same name as the bundled
		// res1.json.
		File cached = new File(MyConstants.CACHE_PATH + "res1.json");
		String json = "{\"Data\":[{\"id\":\"1\",\"hand\":[{\"id\":\"h1\",\"fileName\":\"a.png\"},"
				+ "{\"id\":\"h2\",\"fileName\":\"b.png\",\"hide\":true},{\"id\":\"h3\",\"fileName\":\"c.png\","
				+ "\"needlock\":true}]},{\"id\":\"2\",\"wings\":[{\"id\":\"w\"}]},{\"id\":\"3\",\"eye\":[]}]}";
		write(cached, json);
		// the first start of a version drops the catalog downloaded before
		DrawCanvasTest.splashInit();
		assertFalse(cached.exists());
		// With the cached file dropped, the dy style falls back to the bundled catalog's group
		// count.
		assertEquals(catalog("res1.json").length(), DrawResourceMgr.gmListDy.size());

		write(cached, json);
		DrawCanvasTest.splashInit();
		// unknown and empty groups left out
		assertEquals(1, DrawResourceMgr.gmListDy.size());
		GroupModel hand = DrawResourceMgr.gmListDy.get(0);
		assertEquals(DrawItemType.HAND, hand.getType());
		List<Item> l = hand.getResList();
		// h2 is hidden and h1 is plain, so the grid holds h1 and h3. h3 therefore sits at index 1,
		// its fileName gets the Android/ prefix, and it is locked because of needlock.
		assertEquals(2, l.size());
		assertEquals("h3", l.get(1).id);
		assertEquals(1, l.get(1).index);
		assertEquals("Android/c.png", l.get(1).rid);
		assertTrue(l.get(1).isLock());
		// a hidden part is reached by its id only (a picture imported with it), and checks no grid cell
		hand.setSubId("h2");
		assertTrue(hand.isHide());
		// While a hidden part is selected, getSubIndex points into the hide list, not the grid.
		assertEquals("h2", hand.getHideList().get(hand.getSubIndex()).id);
		assertFalse(l.get(0).isCheck() || l.get(1).isCheck());
		hand.setSubId("gone");
		assertFalse(hand.isHide());
		// An id found in neither list leaves hidden mode and falls back to index 0.
		assertEquals(0, hand.getSubIndex());
		// Only res1.json was cached, so the jxd style still uses its bundled catalog.
		assertEquals(catalog("res2.json").length(), DrawResourceMgr.gmListJxd.size());
	}

	@Test
	public void partsMarkedNeedlockStayLockedUntilUnlocked() throws Exception {
		DrawCanvasTest.splashInit();
		List<String> locked = new ArrayList<>();
		JSONArray data = catalog("res1.json");
		for (int i = 0; i < data.length(); i++) {
			JSONObject g = data.getJSONObject(i);
			// Every key of a group except "id" is taken as a part array, mirroring how the groups
			// are read from the catalog.
			for (java.util.Iterator<String> k = g.keys(); k.hasNext();) {
				String key = k.next();
				if (key.equals("id")) continue;
				JSONArray items = g.getJSONArray(key);
				for (int j = 0; j < items.length(); j++) {
					if (items.getJSONObject(j).optBoolean("needlock")) locked.add(items.getJSONObject(j).getString("id"));
				}
			}
		}
		assertFalse(locked.isEmpty());
		for (GroupModel g : DrawResourceMgr.gmListDy) {
			// Each dy item must be locked exactly when its id is marked needlock in the bundled
			// catalog.
			for (Item it : g.getResList()) assertEquals(it.id, locked.contains(it.id), it.isLock());
		}
		ResLockMgr lMgr = new ResLockMgr();
		String id = locked.get(0);
		assertFalse(lMgr.check(id));
		assertFalse(lMgr.check(null));
		lMgr.unLock(id, true);
		// A fresh ResLockMgr sees the unlock, so unLock(id, true) persists it rather than keeping
		// it in that instance.
		assertTrue(new ResLockMgr().check(id));
		DrawCanvasTest.splashInit();
		// After a rebuild, only the unlocked id loses its lock. Reading locked.get(1) requires the
		// catalog to have at least two needlock parts.
		assertFalse(find(id).isLock());
		assertTrue(find(locked.get(1)).isLock());
		lMgr.unLock(id, false);
		DrawCanvasTest.splashInit();
		assertTrue(find(id).isLock());
	}

	/**
	 * Searches the dy groups only. Returns null when no group has the id.
	 */
	private static Item find(String id) {
		for (GroupModel g : DrawResourceMgr.gmListDy) {
			if (g.getItemById(id) != null) return g.getItemById(id);
		}
		return null;
	}

	@Test
	public void autoSaveKeepsTheLatestDrawingOfEachStyle() throws Exception {
		DrawCanvasTest.splashInit();
		WelvilixDBMgr db = new WelvilixDBMgr(RuntimeEnvironment.getApplication());
		WelvilixDBMgr.SavePhoto sp = new WelvilixDBMgr.SavePhoto();
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		// Keeps a reference to the dy map, because the jxd build below points groupMap at a new
		// map.
		HashMap<DrawItemType, GroupModel> dy = DrawResourceMgr.groupMap;
		// none yet: the screen then starts a fresh drawing
		assertFalse(db.restoreAutoSave(DrawResourceMgr.RES_STYLE_DY, dy, new ArrayList<Pop>(), sp));

		dy.get(DrawItemType.FACE).setSubIndex(1);
		dy.get(DrawItemType.HAND).setHue(120);
		dy.get(DrawItemType.NOSE).setOffset(12);
		dy.get(DrawItemType.HAT).setSubIndex(1);
		Pop hat = new Pop();
		hat.type = DrawItemType.HAT;
		hat.convert = true;
		hat.degrees = 30;
		// The assertion below expects a Rect of (10, 20, 110, 70). That means left 10 and top 20
		// come from the sixth and fifth arguments, and width 100 and height 50 come from the last
		// two arguments, giving right 10+100 and bottom 20+50.
		hat.pModel = new PaoModel("dy_hat1", -1, "0", "hat", 20, 10, 300, 200, 100, 50);
		List<Pop> pops = new ArrayList<>();
		pops.add(hat);
		db.autoSave(DrawResourceMgr.RES_STYLE_DY, dy, pops, "");
		// Zeroes the saved values so the restore must supply them.
		reset(dy);
		List<Pop> back = new ArrayList<>();
		assertTrue(db.restoreAutoSave(DrawResourceMgr.RES_STYLE_DY, dy, back, sp));
		assertEquals(1, dy.get(DrawItemType.FACE).getSubIndex());
		assertEquals(120, dy.get(DrawItemType.HAND).getHue());
		assertEquals(12, dy.get(DrawItemType.NOSE).getOffset(), 0);
		assertEquals(1, back.size());
		assertEquals(DrawItemType.HAT, back.get(0).type);
		assertTrue(back.get(0).convert);
		assertEquals(30, back.get(0).degrees, 0);
		assertEquals(new Rect(10, 20, 110, 70), back.get(0).rect);

		// the other style has its own; a history entry is no auto-save; a new auto-save replaces the old
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_JXD);
		HashMap<DrawItemType, GroupModel> jxd = DrawResourceMgr.groupMap;
		jxd.get(DrawItemType.FACE).setSubIndex(2);
		db.autoSave(DrawResourceMgr.RES_STYLE_JXD, jxd, new ArrayList<Pop>(), "");
		dy.get(DrawItemType.FACE).setSubIndex(0);
		// The history entry holds index 0. The restore further down must ignore it and return the
		// later auto-save's index 2.
		db.saveHistory(DrawResourceMgr.RES_STYLE_DY, dy, new ArrayList<Pop>(), "t.png", "");
		// Keeps the following auto-save strictly later in time than the history entry.
		Thread.sleep(5);
		dy.get(DrawItemType.FACE).setSubIndex(2);
		db.autoSave(DrawResourceMgr.RES_STYLE_DY, dy, new ArrayList<Pop>(), "");
		reset(dy);
		reset(jxd);
		back.clear();
		assertTrue(db.restoreAutoSave(DrawResourceMgr.RES_STYLE_DY, dy, back, sp));
		assertEquals(2, dy.get(DrawItemType.FACE).getSubIndex());
		// The newer dy auto-save had no pops, so the hat saved earlier is gone; the new save
		// replaced the old one.
		assertTrue(back.isEmpty());
		assertTrue(db.restoreAutoSave(DrawResourceMgr.RES_STYLE_JXD, jxd, back, sp));
		assertEquals(2, jxd.get(DrawItemType.FACE).getSubIndex());
		// jxd gets back its own index 2. Its nose offset stays at 0, untouched by the dy values.
		assertEquals(0, jxd.get(DrawItemType.NOSE).getOffset(), 0);
	}

	/* as the screen does before restoring */
	private static void reset(HashMap<DrawItemType, GroupModel> map) {
		// Only subIndex, offset and hue are cleared, which are the values the auto-save tests
		// check after restoring.
		for (GroupModel g : map.values()) {
			g.setSubIndex(0);
			g.setOffset(0);
			g.setHue(0);
		}
	}
}
