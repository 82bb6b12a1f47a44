/*
 * Loads the drawing-part catalogue into DrawResourceMgr's static state and checks what each
 * style's groups hold. initResource reads the catalogue from the assets or from a res1.json left
 * in the cache, then buildStyleResource or buildDownStyleResource fills itemTypes and groupMap for
 * one style, which group() and ids() read back. Saved face emojis, unlocked parts, hidden items
 * and app updates each change what the lists contain. tearDown deletes the cached file and clears
 * the statics, so each test starts from the assets.
 */
package me.welvilix.newgirl.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** The part catalogue: res1.json / res2.json from the assets or the cache, and downloaded styles. */
@RunWith(AppTestRunner.class)
public class DrawResourceMgrTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		app = RuntimeEnvironment.getApplication();
	}

	/** The catalogue is static: later tests start as a new process would. */
	@After
	public void tearDown() {
		// If the file were kept, a catalogue written by one test would replace the assets in the
		// next.
		new File(MyConstants.CACHE_PATH + "res1.json").delete();
		DrawResourceMgr.gmListDy = DrawResourceMgr.gmListJxd = null;
		DrawResourceMgr.groupMap = null;
		DrawResourceMgr.itemTypes = null;
		DrawResourceMgr.resStyle = null;
	}

	private static GroupModel group(DrawItemType type) {
		return DrawResourceMgr.groupMap.get(type);
	}

	/**
	 * Ids in list order; the "none" entry gives null.
	 */
	private static List<String> ids(List<Item> items) {
		List<String> l = new ArrayList<>();
		for (Item it : items) l.add(it.id);
		return l;
	}

	/**
	 * Missing folders are created first, because the cache and drawing folders may not exist yet.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void assetsGiveEveryGroupOfEachStyle() throws Exception {
		// two face emojis the user made earlier, the newer one first in the list
		File drawDir = new File(app.getExternalFilesDir(null), "WelviLix");
		// Points the user's drawing folder at the app's files, so the emoji files written below
		// are the saved ones.
		SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, drawDir.getPath());
		File older = new File(drawDir, "face_emoji/Face_Emoji_1.dpt"), newer = new File(drawDir, "face_emoji/Face_Emoji_2.dpt");
		write(older, "a");
		write(newer, "b");
		// A .png in the same folder is not a saved emoji and must not be listed.
		write(new File(drawDir, "face_emoji/other.png"), "c");
		// Only the older file gets an early timestamp; the newer one keeps the time it was
		// written, and this sets the order checked below.
		older.setLastModified(1000000000000L);

		DrawResourceMgr.initResource(app);
		assertFalse(DrawResourceMgr.needResInit());
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		// Fourteen groups for DY, HAND first.
		assertEquals(14, DrawResourceMgr.itemTypes.size());
		assertEquals(DrawItemType.HAND, DrawResourceMgr.itemTypes.get(0).getType());
		List<Item> hands = group(DrawItemType.HAND).getResList();
		Item h = hands.get(0);
		assertEquals("dy_hand1", h.id);
		// Picture and thumbnail paths get the "Android/" prefix, and the thumbnail adds "_s".
		assertEquals("Android/dy_hand1.png", h.rid);
		assertEquals("Android/dy_hand1_s.png", h.thumb);
		assertEquals(470, h.y);
		assertEquals(0.6, h.scale, 1e-9);
		assertFalse(h.isLock());
		// The third hand is locked and has rotation 6.
		assertTrue(hands.get(2).isLock());
		assertEquals(6, hands.get(2).rotation);
		// moveFlag depends on the group: set for eyes, not for faces.
		assertTrue(group(DrawItemType.EYE).getResList().get(0).moveFlag);
		assertFalse(group(DrawItemType.FACE).getResList().get(0).moveFlag);

		// "none": no id, no picture, only its thumbnail; chosen first
		Item none = group(DrawItemType.GLASSES).getResList().get(0);
		assertNull(none.id);
		assertNull(none.rid);
		assertEquals("Android/none_s.png", none.thumb);
		// Since "none" comes first, the glasses group starts with no part chosen.
		assertNull(group(DrawItemType.GLASSES).getSubId());

		// emoji: "make a face emoji" and the saved ones follow the first entry
		List<Item> emoji = group(DrawItemType.EMOJI).getResList();
		assertEquals(Arrays.asList(null, "face:emoji:", newer.getAbsolutePath(), older.getAbsolutePath(), "dy_emoji1",
				"dy_emoji2", "dy_emoji3"), ids(emoji));
		assertEquals("add_emoji", emoji.get(1).thumb);
		assertTrue(emoji.get(2).isFaceEmoji);
		// A saved emoji's thumbnail is in face_emoji_thumb under the same file name.
		assertEquals(new File(drawDir, "face_emoji_thumb/Face_Emoji_2.dpt").getPath(), emoji.get(2).thumb);
		// text: "write your own" second
		List<Item> text = group(DrawItemType.TEXT).getResList();
		assertEquals(Arrays.asList(null, "text:write:", "dy_text1", "dy_text2", "dy_text3"), ids(text));
		for (List<Item> l : Arrays.asList(emoji, text)) {
			// Inserted entries are counted too: each item's index equals its position.
			for (int i = 0; i < l.size(); i++) assertEquals(i, l.get(i).index);
		}

		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_JXD);
		assertEquals("jxd_hand1", group(DrawItemType.HAND).getResList().get(0).id);
		assertEquals(14, DrawResourceMgr.itemTypes.size());
		// A null style builds DY.
		DrawResourceMgr.buildStyleResource(null);
		assertEquals("dy_hand1", group(DrawItemType.HAND).getResList().get(0).id);
	}

	@Test
	public void anUnlockedPartLoadsUnlocked() throws Exception {
		// The unlock is per id: dy_hand3 loads unlocked, while other parts and the JXD hand with
		// the same number stay locked.
		new ResLockMgr().unLock("dy_hand3", true);
		DrawResourceMgr.initResource(app);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		assertFalse(group(DrawItemType.HAND).getItemById("dy_hand3").isLock());
		assertTrue(group(DrawItemType.MOUTH).getItemById("dy_mouth3").isLock());
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_JXD);
		assertTrue(group(DrawItemType.HAND).getItemById("jxd_hand3").isLock());
	}

	@Test
	public void aFetchedCatalogueWinsUntilTheAppIsUpdated() throws Exception {
		// A first load from the assets comes before the cache file exists, as after a start on a
		// device.
		DrawResourceMgr.initResource(app);
		// what UpdateUtils leaves in the cache after fetching a newer res1.json
		File cached = new File(MyConstants.CACHE_PATH + "res1.json");
		write(cached, "{\"Data\":[{\"id\":\"3\",\"hair\":[{\"id\":\"h1\",\"fileName\":\"h1.png\"},"
				+ "{\"id\":\"h2\",\"fileName\":\"h2.png\",\"hide\":true},{\"id\":\"h3\",\"fileName\":\"h3.png\"}]},"
				+ "{\"id\":\"20\",\"wings\":[{\"id\":\"w1\"}]},{\"id\":\"6\",\"nose\":[]}]}");
		// Of the three groups, wings (id 20) and the empty nose group add no type, which leaves
		// hair alone.
		DrawResourceMgr.initResource(app);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		assertEquals(1, DrawResourceMgr.itemTypes.size());
		GroupModel hair = group(DrawItemType.HAIR);
		// h2 is hidden: it leaves the list for the hide list, and h3 takes index 1.
		assertEquals(Arrays.asList("h1", "h3"), ids(hair.getResList()));
		assertEquals(1, hair.getResList().get(1).index);
		assertEquals("Android/h2.png", hair.getHideList().get(0).rid);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_JXD);
		// The cached file affects only DY; JXD keeps its 14 groups.
		assertEquals(14, DrawResourceMgr.itemTypes.size());

		// a new version of the app drops the fetched catalogue once, for the one it brings
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.0";
		DrawResourceMgr.initResource(app);
		assertFalse(cached.exists());
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		assertEquals(14, DrawResourceMgr.itemTypes.size());
		// After the drop, a newly fetched file is read as usual and gives one group.
		write(cached, "{\"Data\":[{\"id\":\"3\",\"hair\":[{\"id\":\"h1\"}]}]}");
		DrawResourceMgr.initResource(app);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		assertEquals(1, DrawResourceMgr.itemTypes.size());
	}

	@Test
	public void aTextGroupWithEveryItemHiddenKeepsTheWriteEntry() throws Exception {
		DrawResourceMgr.initResource(app);
		// Hair keeps the style non-empty; the text group's only item is hidden.
		write(new File(MyConstants.CACHE_PATH + "res1.json"), "{\"Data\":[{\"id\":\"3\",\"hair\":[{\"id\":\"h1\"}]},"
				+ "{\"id\":\"14\",\"text\":[{\"id\":\"t1\",\"hide\":true}]}]}");
		DrawResourceMgr.initResource(app);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		// The "write your own" entry stays even when every catalogue item of the text group is
		// hidden.
		assertEquals(Arrays.asList("text:write:"), ids(group(DrawItemType.TEXT).getResList()));
		assertEquals("t1", group(DrawItemType.TEXT).getHideList().get(0).id);
	}

	@Test
	public void aDownloadedStyleReadsItsResourceJson() throws Exception {
		File dir = new File(app.getFilesDir(), "androidsrc");
		// Without a Resource.json the style is still selected but has no groups.
		DrawResourceMgr.buildDownStyleResource(app, dir.getPath(), "androidsrc");
		assertEquals("androidsrc", DrawResourceMgr.resStyle);
		assertTrue(DrawResourceMgr.itemTypes.isEmpty());

		write(new File(dir, "Resource.json"), "{\"Data\":[{\"id\":\"1\",\"eye\":[{\"id\":\"e1\",\"fileName\":\"androidsrc/e1.png\","
				+ "\"thumbFile\":\"androidsrc/e1_s.png\",\"canSwipe\":\"1\"}]},{\"id\":\"2\",\"nose\":[]}]}");
		DrawResourceMgr.buildDownStyleResource(app, dir.getPath(), "androidsrc");
		assertEquals(1, DrawResourceMgr.itemTypes.size());
		Item e = group(DrawItemType.EYE).getResList().get(0);
		// A file name that starts with the style folder resolves inside the download folder:
		// "androidsrc/e1.png" becomes dir/e1.png.
		assertEquals(new File(dir, "e1.png").getPath(), e.rid);
		assertEquals(new File(dir, "e1_s.png").getPath(), e.thumb);
		// canSwipe "1" sets moveFlag.
		assertTrue(e.moveFlag);
	}
}
