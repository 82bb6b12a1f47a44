/*
 * Drives WelvilixDBMgr through save-and-restore round trips on the Robolectric database. Drawings
 * built from DrawResourceMgr groups go through auto save, history and copy models, while drafts,
 * the hall cache and replies are written and paged back. setUp prepares the device and makes a new
 * manager for each test. groups() loads group models from the assets, and tearDown clears the
 * DrawResourceMgr statics that groups() fills, so the next test loads its own. count() reads
 * tables directly through DatabaseHelper where the manager has no query, and tick() keeps saves
 * made back to back from sharing a millisecond id.
 */
package me.welvilix.newgirl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.welvilix.newgirl.TestEnv;
import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DraftBean;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.AppTestRunner;

/** WelvilixDBMgr's round trips: auto save, history, copy models, drafts, the hall cache and replies. */
@RunWith(AppTestRunner.class)
public class DbMgrTest {
	/**
	 * The two style keys the tests switch between; what is saved under one must not be found under
	 * the other.
	 */
	private static final String DY = DrawResourceMgr.RES_STYLE_DY, JXD = DrawResourceMgr.RES_STYLE_JXD;
	private Application app;
	/**
	 * A new manager per test, built over this test's Application after TestEnv.device() has
	 * pointed the statics that hold the Application at it.
	 */
	private WelvilixDBMgr db;

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		app = RuntimeEnvironment.getApplication();
		db = new WelvilixDBMgr(app);
	}

	@After
	public void tearDown() {
		// These statics outlive the test, so they are cleared and the next test starts from
		// nothing, as a new process would.
		DrawResourceMgr.gmListDy = DrawResourceMgr.gmListJxd = null;
		DrawResourceMgr.groupMap = null;
		DrawResourceMgr.itemTypes = null;
	}

	/** The groups of a style as a new drawing screen gets them (fresh models, first items chosen). */
	private HashMap<DrawItemType, GroupModel> groups(String style) {
		// Both steps are needed: initResource loads the catalogue and buildStyleResource makes one
		// style's models, fresh ones, so hue and sub indexes set on a map returned earlier do not
		// carry over.
		DrawResourceMgr.initResource(app);
		DrawResourceMgr.buildStyleResource(style);
		return DrawResourceMgr.groupMap;
	}

	/**
	 * One bubble of the given type and rotation with hasPao set, in a mutable list because the
	 * restore methods fill the list they are given.
	 */
	private static List<Pop> pops(DrawItemType type, String id, float degrees) {
		Pop pop = new Pop();
		pop.type = type;
		pop.degrees = degrees;
		pop.convert = true;
		// A restore turns these numbers into Rect(10, 20, 110, 70): 10 and 20 as left and top,
		// with 100 and 50 added to them as width and height.
		pop.pModel = new PaoModel(id, 1, null, null, 20, 10, 300, 200, 100, 50);
		pop.pModel.hasPao = true;
		return new ArrayList<>(Arrays.asList(pop));
	}

	/**
	 * Without the pause, two saves in the same millisecond would get the same id.
	 */
	private static void tick() throws InterruptedException {
		Thread.sleep(3); // a save's id is its time in ms
	}

	@Test
	public void autoSaveRestoresTheLastDrawingOfItsStyle() throws Exception {
		HashMap<DrawItemType, GroupModel> dy = groups(DY);
		// A style with no auto save yet restores nothing and returns false.
		assertFalse(db.restoreAutoSave(DY, dy, new ArrayList<Pop>(), new WelvilixDBMgr.SavePhoto()));
		dy.get(DrawItemType.HAIR).setSubIndex(2);
		// The first auto save has hair at sub index 2 and a hat bubble; the second changes hair,
		// hand hue and eye offset and swaps in a jewel, so each check below sees the newer values.
		db.autoSave(DY, dy, pops(DrawItemType.HAT, "dy_hat2", 15f), null);
		tick();
		dy.get(DrawItemType.HAIR).setSubIndex(1);
		dy.get(DrawItemType.HAND).setHue(120);
		dy.get(DrawItemType.EYE).setOffset(-15);
		db.autoSave(DY, dy, pops(DrawItemType.JEW, "dy_jew2", 30f), null);

		// the newer auto save replaces the older one; the other style has none
		assertEquals(1, count("select count(*) from tb_SAVE_2"));
		assertEquals(1, count("select count(*) from tb_PAO_2"));
		assertFalse(db.restoreAutoSave(JXD, groups(JXD), new ArrayList<Pop>(), new WelvilixDBMgr.SavePhoto()));

		HashMap<DrawItemType, GroupModel> back = groups(DY);
		// The list passed in already holds a placeholder; afterwards it has exactly one bubble,
		// the saved jewel, so the restore empties it before filling it.
		List<Pop> pList = pops(DrawItemType.HAT, "x", 0);
		assertTrue(db.restoreAutoSave(DY, back, pList, new WelvilixDBMgr.SavePhoto()));
		assertEquals(1, back.get(DrawItemType.HAIR).getSubIndex());
		// The sub id is compared with the saved model, so index and id must come back in step.
		assertEquals(dy.get(DrawItemType.HAIR).getSubId(), back.get(DrawItemType.HAIR).getSubId());
		assertEquals(120, back.get(DrawItemType.HAND).getHue());
		assertEquals(-15f, back.get(DrawItemType.EYE).getOffset(), 0);
		assertEquals(1, pList.size());
		Pop p = pList.get(0);
		assertEquals(DrawItemType.JEW, p.type);
		assertEquals("dy_jew2", p.pModel.id);
		assertEquals(30f, p.degrees, 0);
		assertTrue(p.convert);
		assertEquals(new Rect(10, 20, 110, 70), p.rect);

		// hues come back only while the style's colour-change flag is set
		SharedPreferenceUtil.editColorChange(DY, false);
		// Fresh groups are needed here: the map restored above already holds hue 120, which would
		// hide a restore that skipped the hue.
		back = groups(DY);
		db.restoreAutoSave(DY, back, pList, new WelvilixDBMgr.SavePhoto());
		// With the flag off, the hand keeps the fresh model's hue of 0.
		assertEquals(0, back.get(DrawItemType.HAND).getHue());
	}

	@Test
	public void historyIsListedNewestFirstReopenedAndDeleted() throws Exception {
		HashMap<DrawItemType, GroupModel> dy = groups(DY);
		dy.get(DrawItemType.MOUTH).setSubIndex(2);
		// saveHistory returns the save's id, which is later marked, listed, reopened and deleted.
		long first = db.saveHistory(DY, dy, pops(DrawItemType.BAG, "dy_bag2", 5f), "/pics/1.png", null);
		tick();
		// An auto save between the two history saves must not appear in the history, which stays
		// at two entries.
		db.autoSave(DY, dy, null, null);
		tick();
		long second = db.saveHistory(JXD, groups(JXD), null, "/pics/2.png", null);
		// The upload key is stored in save_name as JSON, {"mykey":"42"}.
		db.setUploadKey(first, "42");

		List<WelvilixDBMgr.SaveBean> his = db.queryHistory();
		assertEquals(2, his.size());
		// Newest first: second was saved two ticks later, so its id is larger and it is listed
		// before first.
		assertEquals(second, his.get(0).save_id);
		assertEquals(JXD, his.get(0).style);
		assertEquals(first, his.get(1).save_id);
		assertEquals("/pics/1.png", his.get(1).thumb);
		assertEquals("{\"mykey\":\"42\"}", his.get(1).save_name);

		HashMap<DrawItemType, GroupModel> back = groups(DY);
		List<Pop> pList = new ArrayList<>();
		// Restoring by id with SAVE_TYPE_HISTORY brings back mouth sub index 2 and the bag bubble
		// saved with it.
		db.restoreHistory(DY, back, pList, first, WelvilixDBMgr.SAVE_TYPE_HISTORY, new WelvilixDBMgr.SavePhoto());
		assertEquals(2, back.get(DrawItemType.MOUTH).getSubIndex());
		assertEquals("dy_bag2", pList.get(0).pModel.id);

		// deleting takes the items and the bubble with it
		db.deleteHistory(first);
		assertEquals(1, db.queryHistory().size());
		back = groups(DY);
		db.restoreHistory(DY, back, pList, first, WelvilixDBMgr.SAVE_TYPE_HISTORY, new WelvilixDBMgr.SavePhoto());
		// The same restore after the delete finds nothing: the mouth keeps the fresh index 0 and
		// the list is emptied.
		assertEquals(0, back.get(DrawItemType.MOUTH).getSubIndex());
		assertTrue(pList.isEmpty());
	}

	@Test
	public void copyModelComesBackInScreenIndependentUnits() throws Exception {
		// The copy-model calls take an Activity, and the expected fractions below divide by its
		// display metrics.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CopyModel cm = new CopyModel();
		CopyItem ci = new CopyItem();
		ci.type = "hair";
		ci.subId = "jxd_hair2";
		ci.offset = -96; // pixels of a 1920 px high screen
		cm.data.add(ci);
		// Of these numbers, 64 comes back as left over the screen width, 47 as height over the
		// screen height, and "12.5" as the rotation in degrees.
		PaoModel pao = new PaoModel("jxd_hat1", 0, "12.5", "hat", 94, 64, 0, 0, 160, 47);
		pao.hasPao = true;
		long id = db.saveCopyModel(a, JXD, cm, pao, "/pics/c.png");
		// The save writes its id into the bubble model, and the copy becomes the newest history
		// entry.
		assertEquals(id, pao.save_id);
		assertEquals(id, db.queryHistory().get(0).save_id);

		CopyModel back = db.restoreCopyModel(JXD, id, a);
		// JXD comes back as style 1.
		assertEquals(1, back.style);
		assertEquals("jxd_hair2", back.data.get(0).subId);
		int h = a.getResources().getDisplayMetrics().heightPixels;
		int w = a.getResources().getDisplayMetrics().widthPixels;
		// The tolerance of 1920 / h allows one pixel of rounding when the offset is converted
		// between a 1920 px screen and this one.
		assertEquals(-96, back.data.get(0).offset, 1920f / h);
		assertEquals("jxd_hat1", back.pModel.id);
		assertEquals(12.5f, back.pModel.degrees, 0);
		assertEquals(64f / w, back.pModel.left, 1e-6);
		assertEquals(47f / h, back.pModel.height, 1e-6);
		// a save without a bubble restores none
		tick();
		// tick first so that the second copy gets its own id; a save with a null bubble restores a
		// copy whose pModel is null.
		assertNull(db.restoreCopyModel(JXD, db.saveCopyModel(a, JXD, cm, null, null), a).pModel);
	}

	@Test
	public void draftsListOnlyUnsentPicturesThatStillExist() throws Exception {
		File dir = app.getExternalFilesDir(null);
		File p1 = new File(dir, "d1.png"), p2 = new File(dir, "d2.png");
		assertTrue(p1.createNewFile() && p2.createNewFile());
		// Drafts begin with only an id, and none is listed until updateDraftPath gives it a
		// picture.
		db.saveDraft(100, null);
		db.saveDraft(200, null);
		db.saveDraft(300, null);
		assertTrue(db.queryDraft().isEmpty());
		db.updateDraftPath(100, p1.getPath(), 1);
		db.updateDraftPath(200, p2.getPath(), 1);
		// This file is never created, so draft 300 is left out even though its flag is 1.
		db.updateDraftPath(300, new File(dir, "gone.png").getPath(), 1);
		List<DraftBean> drafts = db.queryDraft();
		assertEquals(2, drafts.size());
		// Newest first: 200 comes before 100.
		assertEquals(200, drafts.get(0).save_id);
		assertEquals(p2.getPath(), drafts.get(0).thumb);
		assertEquals(1, drafts.get(0).flag);
		// uploaded at last
		db.updateDraftPath(200, p2.getPath(), 0);
		drafts = db.queryDraft();
		assertEquals(1, drafts.size());
		assertEquals(100, drafts.get(0).save_id);
	}

	/**
	 * A picture item: key k, created at 1000 * k ms, with a JSON body that comes back as image
	 * data with hue 40 and sub id dy_hair2.
	 */
	private static HallItem hall(int mykey, String userNum, int views, String path) {
		HallItem hi = new HallItem();
		hi.setCategory(0);
		hi.setMykey(String.valueOf(mykey));
		hi.setUid("uid" + mykey);
		hi.setVersion("1.0");
		hi.setCreatetime(1000L * mykey);
		hi.setViewNum(views);
		hi.setUserId(userNum);
		hi.setUserNick("nick" + userNum);
		hi.setPath(path);
		hi.setJs("{\"style\":0,\"hue\":40,\"data\":[{\"type\":\"hair\",\"subId\":\"dy_hair2\",\"offset\":0}]}");
		return hi;
	}

	@Test
	public void hallCacheKeepsPagesOfDrawingsAndTheirUpdates() throws Exception {
		assertNull(db.queryXqs(System.currentTimeMillis()));
		assertEquals(0, db.queryLastXq());
		List<HallItem> list = new ArrayList<>();
		for (int k = 1; k <= 30; k++) {
			// Every third key (3, 6, …, 30) belongs to user 7, ten in all, and the rest to user 8;
			// views equal the key except for key 4, whose 99 puts it first on the hot list.
			list.add(hall(k, k % 3 == 0 ? "7" : "8", k == 4 ? 99 : k, "url:p" + k));
		}
		HallItem title = new HallItem();
		title.setCategory(1);
		title.setMykey("31");
		// A category 1 item with key 31 is saved along with the pictures, yet the last key stays
		// 30 and queryXq(31) finds nothing.
		list.add(title);
		db.saveXqs(list);

		assertEquals(30, db.queryLastXq());
		assertEquals(30, db.queryLastMine("7"));
		List<HallItem> page = db.queryXqs(System.currentTimeMillis());
		// A page holds 25 items, newest first by creation time.
		assertEquals(25, page.size());
		HallItem top = page.get(0);
		assertEquals(30, top.getMykey());
		assertEquals("url:p30", top.getPath());
		assertEquals("nick7", top.getUserNick());
		assertEquals(40, top.getImgData().hue);
		assertEquals("dy_hair2", top.getImgData().data.get(0).subId);
		// The next page starts below the 25th item's time, key 6 at 6000 ms, which leaves keys 5
		// to 1.
		assertEquals(5, db.queryXqs(page.get(24).getCreatetime()).size());
		assertEquals(10, db.queryMyXqs(System.currentTimeMillis(), "7").size());
		// Before 6000 ms, user 7 has only key 3.
		assertEquals(3, db.queryMyXqs(6000, "7").get(0).getMykey());
		// Hot items are ordered by views: key 4 with 99, then key 30 with 30; with 1 as the first
		// argument the list opens at key 30.
		assertEquals(4, db.queryHotXqs(0, 2).get(0).getMykey());
		assertEquals(30, db.queryHotXqs(1, 2).get(0).getMykey());
		// Counting down from key 10, the start key included, three items: 10, 9, 8.
		List<HallItem> from = db.queryXqsFromIdLen(10, 3);
		assertEquals(Arrays.asList(10, 9, 8), Arrays.asList(from.get(0).getMykey(), from.get(1).getMykey(), from.get(2).getMykey()));
		// User 7's keys at or below 10 are 9, 6 and 3, so the list starts at 9.
		assertEquals(9, db.queryMinesFromIdLen(10, 5, "7").get(0).getMykey());

		// a newer reply updates the counts in place and keeps the picture when it brings none
		HallItem again = hall(5, "8", 500, "");
		again.setLikeNum(12);
		db.saveXqs(Arrays.asList(again));
		HallItem five = db.queryXq(5);
		assertEquals(12, five.getLikeNum());
		assertEquals(500, five.getViewNum());
		assertEquals("url:p5", five.getPath());
		// updateXq replaces the stored path, looked up by the key as a string.
		db.updateXq("5", "/sd/5.png");
		assertEquals("/sd/5.png", db.queryXq(5).getPath());

		db.deleteHall(5);
		assertNull(db.queryXq(5));
		assertNull(db.queryXq(31));
	}

	@Test
	public void hallItemsOfDifferentCategoriesAreNeverEqual() {
		// Same key 5 but categories 0 and 1; the items must differ in both directions.
		HallItem pic = hall(5, "7", 1, "url:p5");
		HallItem title = new HallItem();
		title.setCategory(1);
		title.setMykey("5");
		assertFalse(pic.equals(title));
		assertFalse(title.equals(pic));
		HallItem untitled = new HallItem();
		untitled.setCategory(1);
		// Two category 1 items are equal and hash alike, even though only one has a key.
		assertEquals(title, untitled);
		assertEquals(title.hashCode(), untitled.hashCode());
	}

	private static Reply reply(int id, int mykey, String content) {
		Reply r = new Reply();
		r.setId(id);
		r.setMykey(mykey);
		r.setContent(content);
		r.setUserId("7");
		r.setUserName("nick7");
		// Creation time grows with the id, 1000 ms per id.
		r.setCreatetime(1000L * id);
		return r;
	}

	@Test
	public void repliesArePagedPerPictureAndNeverOverwritten() throws Exception {
		assertEquals(0, db.queryLastReply());
		db.saveReplys(Arrays.asList(reply(1, 5, "a"), reply(2, 5, "b"), reply(3, 5, "c"), reply(4, 6, "d")));
		// The second save of id 2 with other content leaves "b" in place, as checked below.
		db.saveReplys(Arrays.asList(reply(2, 5, "changed")));
		db.saveReply(reply(30, 5, "e"));
		assertEquals(30, db.queryLastReply());

		// Picture 5's replies with ids below 3, newest first: 2 then 1; reply 4 belongs to picture
		// 6.
		List<Reply> older = db.queryReplys(5, 3);
		assertEquals(2, older.size());
		assertEquals(2, older.get(0).getId());
		assertEquals("b", older.get(0).getContent());
		assertEquals("nick7", older.get(0).getUserName());
		assertEquals(5, older.get(0).getMykey());
		// Starting at id 3 itself and taking 2: 3, then 2.
		List<Reply> upTo = db.queryReplysFromIdLen(5, 3, 2);
		assertEquals(3, upTo.get(0).getId());
		assertEquals(2, upTo.size());
		// Nothing lies below id 1, and the result is null rather than an empty list; below 30
		// there are three.
		assertNull(db.queryReplys(5, 1));
		assertEquals(3, db.queryReplys(5, 30).size());
	}

	@Test
	public void anOldDatabaseIsUpgradedToEveryTableTheJobsUse() throws Exception {
		// An empty database file stamped version 5 is put where the app's database lives before
		// any read or write in this test, so every table used below has to come from the upgrade.
		File f = app.getDatabasePath("welvilix.db");
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		old.setVersion(5);
		old.close();

		db.saveXq(hall(3, "7", 1, "url:p3"));
		assertEquals("nick7", db.queryXq(3).getUserNick());
		db.saveReply(reply(1, 3, "hi"));
		assertEquals("nick7", db.queryReplys(3, 2).get(0).getUserName());
		db.saveDraft(9, null);
		db.updateDraftPath(9, "x", 1);
		// The draft table has its flag column after the upgrade.
		assertEquals(1, count("select count(*) from tb_draft where flag=1"));
		HashMap<DrawItemType, GroupModel> dy = groups(DY);
		db.autoSave(DY, dy, pops(DrawItemType.HAT, "dy_hat2", 1f), null);
		List<Pop> pList = new ArrayList<>();
		assertTrue(db.restoreAutoSave(DY, groups(DY), pList, new WelvilixDBMgr.SavePhoto()));
		// The bubble's convert flag also survives in the upgraded save tables.
		assertTrue(pList.get(0).convert);
		// the diary has the content columns that a new install's has
		ContentValues cv = new ContentValues();
		cv.put("mykey", 4);
		cv.put("ifcontent", 1);
		cv.put("content", "words");
		// insert returns -1 when it fails, so any other row id shows the diary table has the
		// mykey, ifcontent and content columns.
		assertTrue(new DatabaseHelper(app).getWritableDatabase().insert("tb_dairy", null, cv) != -1);
		assertEquals(1, count("select count(*) from tb_dairy where ifcontent=1 and content='words'"));
	}

	private int count(String sql) {
		// A new helper on each call; the count is read from the first column of the first row, and
		// the cursor is closed while the database is left open.
		Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
