/*
 * Loads drawing resources as groups of items keyed by DrawItemType, from style JSON in the cache
 * folder or bundled assets, and keeps them in shared static fields. initResource runs first: it
 * removes old extracted folders and, when a stored flag asks, old cached JSON, then fills gmListDy
 * and gmListJxd. buildStyleResource copies one of those lists into itemTypes and groupMap.
 * needResInit and needResBuild tell callers which step is still due.
 */
package me.welvilix.newgirl.mgr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.ResItem;
import me.welvilix.newgirl.bean.ResStyle;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ResColorModel;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.JsonUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

public class DrawResourceMgr {
	public static final String RES_STYLE_DY = "res_style_dy";
	public static final String RES_STYLE_JXD = "res_style_jxd";
	public static final ResColorModel NONE_COLOR = new ResColorModel(-1, Color.BLACK);
	/**
	 * Last style passed to buildStyleResource or buildDownStyleResource; it is stored even when no
	 * groups could be built for it.
	 */
	public static String resStyle;

	public static List<ResColorModel> drawColors;
	/**
	 * Groups of the current style in list order; each build replaces it with a new list rather
	 * than clearing it.
	 */
	public static List<GroupModel> itemTypes;
	/**
	 * Reset to 0 before each bulk load and raised once per item read by getTmpList and getResList,
	 * hidden ones included; the face emoji and write-text entries added in code are not counted.
	 */
	public static int res_count = 0;
	public static GroupModel bodyModel;
	/**
	 * Maps each type to its group for the current style. If two groups share a type, the later one
	 * wins here while both stay in itemTypes.
	 */
	public static HashMap<DrawItemType, GroupModel> groupMap;

	public static List<GroupModel> gmListDy;
	public static List<GroupModel> gmListJxd;

	public static void initResource(Context context) {
		doForAss(context);
	}

	/**
	 * Reads the cached ".djt" copies of both JSON files and returns their groups, res1 first. A
	 * missing or unreadable file adds nothing, so the result may be empty; afterwards res_count
	 * counts only these items.
	 */
	public static List<GroupModel> doForCache(Context context) {
		res_count = 0;
		List<GroupModel> tmpGroupList = new ArrayList<GroupModel>();
		tmpGroupList.addAll(getTmpList(context, "res1.json"));
		tmpGroupList.addAll(getTmpList(context, "res2.json"));
		return tmpGroupList;
	}

	private static void doForAss(Context context) {
		File oldDir1 = new File(context.getFilesDir().getPath(), "RES1");
		if (oldDir1 != null && oldDir1.exists()) {
			delete(oldDir1);
		}
		File oldDir2 = new File(context.getFilesDir().getPath(), "RES2");
		if (oldDir2 != null && oldDir2.exists()) {
			delete(oldDir2);
		}
		// The flag is cleared right after, so the cached JSON and the whole cache folder are
		// deleted at most once per setting of the flag.
		if (SharedPreferenceUtil.readOldJson()) {
			File js1 = new File(MyConstants.CACHE_PATH + "res1.json");
			File js2 = new File(MyConstants.CACHE_PATH + "res2.json");
			js1.delete();
			js2.delete();
			delete(new File(MyConstants.CACHE_PATH));
			SharedPreferenceUtil.editOldJson(false);
		}

		res_count = 0;
		gmListDy = getResList(context, "res1.json");
		gmListJxd = getResList(context, "res2.json");
	}

	/**
	 * Deletes depth first, since File.delete fails on a non-empty directory. A path that does not
	 * exist is neither a file nor a directory and is left alone; failed deletes are not reported.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	private static void doForRes(Context context) {
		/* init common resource */
		buildCommonResource(context);

		/* init select resource */
		gmListDy = getStyleList(context, "RES1.zip");
		gmListJxd = getStyleList(context, "RES2.zip");
	}

	private static void buildCommonResource(Context mContext) {
	}

	/**
	 * The target folder is the zip name up to its first dot, so "RES1.zip" unpacks to "RES1"; a
	 * name with no dot makes substring throw.
	 */
	private static void unzip(Context context, String zipName) {
		String destName = zipName.substring(0, zipName.indexOf("."));
		FileUtil.unZipInAssets(context, zipName, destName);
	}

	/**
	 * Builds items from the typeName entries of a common JSON file, with each file path set to the
	 * extracted folder plus "/typeName/". An empty extraction result or a null entry list gives an
	 * empty list, not null.
	 */
	private static List<Item> getCommonResource(Context context, String pkgPath, String jsPath, String typeName) {
		String destName = pkgPath.substring(0, pkgPath.indexOf("."));
		List<ResItem> bgList = JsonUtil.getCommonItems(context, jsPath, typeName);
		String bgPath = FileUtil.unZipInAssets(context, pkgPath, destName);
		List<Item> resList;
		if (TextUtils.isEmpty(bgPath)) {
			resList = new ArrayList<Item>();
		} else {
			bgPath = new StringBuilder(bgPath).append("/").append(typeName).append("/").toString();
			resList = new ArrayList<Item>();
			DrawItemType type = DrawItemType.getDrawItemType(typeName);
			if (bgList != null) {
				for (ResItem rItem : bgList) {
					Item item = new Item();
					if (stringCheck(rItem.getMaskFile())) {
						item.mask = new StringBuilder(bgPath).append(rItem.getMaskFile()).toString();
					}
					if (stringCheck(rItem.getFileName())) {
						item.rid = new StringBuilder(bgPath).append(rItem.getFileName()).toString();
					}
					if (stringCheck(rItem.getThumbFile())) {
						item.thumb = new StringBuilder(bgPath).append(rItem.getThumbFile()).toString();
					}
					// Any non-blank canSwipe text, whatever it says, switches on the move flag
					// defined by the type; otherwise moveFlag stays false.
					if (stringCheck(rItem.getCanSwipe())) {
						item.moveFlag = type.isMoveFlag();
					}
					resList.add(item);
				}
			}
		}
		return resList;
	}

	/**
	 * True only for a non-null string that has a non-whitespace character, so "  " counts as
	 * absent.
	 */
	private static boolean stringCheck(String str) {
		return str != null && !str.trim().isEmpty();
	}

	/**
	 * Returns an empty list when unzipping yields no path, so callers never get null.
	 */
	private static List<GroupModel> getStyleList(Context context, String pkgName) {
		String destName = pkgName.substring(0, pkgName.indexOf("."));
		String path = FileUtil.unZipInAssets(context, pkgName, destName);
		return TextUtils.isEmpty(path) ? new ArrayList<GroupModel>() : getGmList(context, path);
	}

	/**
	 * Turns each style in the JSON at path into a group, resolving file names against the app's
	 * files folder, not against path. Styles with no items are skipped. A NullPointerException
	 * stops the loop, and the groups built so far are returned.
	 */
	public static List<GroupModel> getGmList(Context context, String path) {
		List<GroupModel> gmList = new ArrayList<GroupModel>();
		List<ResStyle> styleList;
		try {
			styleList = JsonUtil.getResStyles(context, path);
			for (ResStyle style : styleList) {
				DrawItemType type = DrawItemType.getDrawItemType(style.getName());
				List<ResItem> itemList = style.getItems();
				List<Item> resList = new ArrayList<Item>();
				if (itemList == null || itemList.size() == 0) {
					continue;
				}
				String filePath = new StringBuilder(context.getFilesDir().getPath()).append(File.separator).toString();
				for (ResItem rItem : itemList) {
					Item item = new Item();
					if (stringCheck(rItem.getMaskFile())) {
						item.mask = new StringBuilder(filePath).append(rItem.getMaskFile()).toString();
					}
					if (stringCheck(rItem.getFileName())) {
						item.rid = new StringBuilder(filePath).append(rItem.getFileName()).toString();
					}
					if (stringCheck(rItem.getThumbFile())) {
						item.thumb = new StringBuilder(filePath).append(rItem.getThumbFile()).toString();
					}
					if (stringCheck(rItem.getCanSwipe())) {
						item.moveFlag = type.isMoveFlag();
					}
					resList.add(item);
				}
				gmList.add(new GroupModel(type, resList, 0));
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return gmList;
	}

	private static void setModel() {
		itemTypes.add(bodyModel);
		groupMap.put(DrawItemType.HAND, bodyModel);
	}

	/**
	 * One drawable entry. index is its position among the visible items of its group. lock, hide
	 * and check are private, but getResList sets them directly, which the enclosing class is
	 * allowed to do.
	 */
	public static class Item {
		public String id;
		public int index;
		public String mask;
		public String rid;
		public String thumb; // 缩略图
		public int x;
		public int y;
		public int rotation;
		public double scale;
		public boolean moveFlag = false;
		private boolean check = false;
		private boolean lock = false;
		private boolean hide = false;
		public boolean isFaceEmoji = false;

		public boolean isHide() {
			return hide;
		}

		public void setHide(boolean hide) {
			this.hide = hide;
		}

		public boolean isLock() {
			return lock;
		}

		public void setLock(boolean lock) {
			this.lock = lock;
		}

		public boolean isCheck() {
			return check;
		}

		public void setCheck(boolean check) {
			this.check = check;
		}
	}

	/**
	 * Only RES_STYLE_JXD picks gmListJxd; any other value, null included, picks gmListDy. If the
	 * picked list is still null, itemTypes and groupMap keep what they held before. Any exception
	 * is printed and swallowed.
	 */
	public static void buildStyleResource(String style) {
		try {
			resStyle = style;
			Log.d("demo1", "style:" + style);
			List<GroupModel> gmList;
			if (RES_STYLE_JXD.equals(style)) {
				gmList = gmListJxd;
			} else {
				gmList = gmListDy;
			}
			if (gmList != null) {
				groupMap = new HashMap<DrawItemType, GroupModel>();
				itemTypes = new ArrayList<GroupModel>();
				for (GroupModel gm : gmList) {
					Log.d("demo1", "map add:" + gm.getType());
					itemTypes.add(gm);
					groupMap.put(gm.getType(), gm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void buildDownStyleResource(Context context, String path, String style) {
		resStyle = style;
		List<GroupModel> gmList = getGmList(context, path);
		groupMap = new HashMap<DrawItemType, GroupModel>();
		itemTypes = new ArrayList<GroupModel>();
		for (GroupModel gm : gmList) {
			itemTypes.add(gm);
			groupMap.put(gm.getType(), gm);
		}
	}

	public static boolean needResInit() {
		return gmListDy == null || gmListJxd == null;
	}

	/**
	 * True only in the gap after initResource has loaded both lists and before any style has been
	 * built.
	 */
	public static boolean needResBuild() {
		return (groupMap == null || itemTypes == null) && gmListDy != null && gmListJxd != null;
	}

	/**
	 * Reads cached entries in a reduced form: only id, position and scale are copied, never
	 * rotation, lock or hide. So every item is visible with index 0, and each group's hidden list
	 * stays empty. Any exception while opening or parsing returns an empty list.
	 */
	private static List<GroupModel> getTmpList(Context context, String jsName) {
		List<GroupModel> gmList = new ArrayList<GroupModel>();
		List<ResStyle> styleList;
		try {
			InputStream is = new FileInputStream(MyConstants.CACHE_PATH + jsName + ".djt");
			styleList = JsonUtil.getResFromStream(context, is, jsName);
		} catch (Exception e) {
			return gmList;
		}
		for (ResStyle style : styleList) {
			DrawItemType type = DrawItemType.getDrawItemType(style.getName());
			if (type == null) {
				continue;
			}
			List<ResItem> itemList = style.getItems();
			List<Item> resList = new ArrayList<Item>();
			List<Item> hideList = new ArrayList<Item>();
			if (itemList == null || itemList.size() == 0) {
				continue;
			}
			String filePath = "Android/";
			for (ResItem rItem : itemList) {
				Item item = new Item();
				if (stringCheck(rItem.getMaskFile())) {
					item.mask = new StringBuilder(filePath).append(rItem.getMaskFile()).toString();
				}
				if (stringCheck(rItem.getFileName())) {
					item.rid = new StringBuilder(filePath).append(rItem.getFileName()).toString();
				}
				if (stringCheck(rItem.getThumbFile())) {
					item.thumb = new StringBuilder(filePath).append(rItem.getThumbFile()).toString();
				}
				if (stringCheck(rItem.getCanSwipe())) {
					item.moveFlag = type.isMoveFlag();
				}
				if (stringCheck(rItem.getId())) {
					item.id = rItem.getId();
				}
				item.x = rItem.getX();
				item.y = rItem.getY();
				item.scale = rItem.getScale();

				resList.add(item);
				res_count++;
			}
			gmList.add(new GroupModel(type, resList, hideList, 0));
		}
		return gmList;
	}

	/**
	 * Reads jsName from the cache folder, else from the bundled assets, and builds one group per
	 * known style. Hidden items go to the hidden list without an index, and visible ones are
	 * numbered in order. An IOException from the asset fallback returns the empty list.
	 */
	private static List<GroupModel> getResList(Context context, String jsName) {
		AssetManager assMgr = context.getAssets();
		List<ResStyle> styleList;
		List<GroupModel> gmList = new ArrayList<GroupModel>();
		ResLockMgr lMgr = new ResLockMgr();
		try {
			InputStream is;
			try {
				is = new FileInputStream(MyConstants.CACHE_PATH + jsName);
				styleList = JsonUtil.getResFromStream(context, is, jsName);
			} catch (Exception e) {
				// fall back to the bundled asset when the cached json is missing or unreadable
				is = assMgr.open("Android/" + jsName);
				styleList = JsonUtil.getResFromStream(context, is, jsName);
			}

			if (styleList == null) {
				return gmList;
			}
			for (ResStyle style : styleList) {
				DrawItemType type = DrawItemType.getDrawItemType(style.getName());
				if (type == null) {
					Log.d("demo2", "t name:" + style.getName());
					continue;
				}
				List<ResItem> itemList = style.getItems();
				List<Item> resList = new ArrayList<Item>();
				List<Item> hideList = new ArrayList<Item>();
				if (itemList == null || itemList.size() == 0) {
					continue;
				}
				String filePath = "Android/";
				int index = 0;
				for (ResItem rItem : itemList) {
					Item item = new Item();
					if (stringCheck(rItem.getMaskFile())) {
						item.mask = new StringBuilder(filePath).append(rItem.getMaskFile()).toString();
					}
					if (stringCheck(rItem.getFileName())) {
						item.rid = new StringBuilder(filePath).append(rItem.getFileName()).toString();
					}
					if (stringCheck(rItem.getThumbFile())) {
						item.thumb = new StringBuilder(filePath).append(rItem.getThumbFile()).toString();
					}
					if (stringCheck(rItem.getCanSwipe())) {
						item.moveFlag = type.isMoveFlag();
					}
					if (stringCheck(rItem.getId())) {
						item.id = rItem.getId();
					}
					item.x = rItem.getX();
					item.y = rItem.getY();
					item.rotation = rItem.getRotation();
					item.scale = rItem.getScale();
					// An item marked locked in the JSON becomes unlocked when ResLockMgr.check
					// returns true for its id; items not marked locked are never locked.
					item.lock = rItem.isLock() && !lMgr.check(item.id);
					item.hide = rItem.isHide();

					if (item.hide) {
						hideList.add(item);
					} else {
						item.index = index;
						index++;
						resList.add(item);
					}
					res_count++;
					// insert the face emoji entries right after the first visible emoji
					if (DrawItemType.EMOJI.equals(type) && index == 1) {
						// index is 1 only right after the first visible emoji item, so this runs
						// once per group, and never if all items are hidden. With visible items A
						// and B and two saved face emoji files: A gets 0, the add entry 1, the
						// files 2 and 3, and B gets 4.
						index = addFaceEmoji(resList, index);
					}
				}
				// The write-text entry goes at position 1, or first when every item of the group is
				// hidden. All indexes are then renumbered from 0 to match list positions.
				if (DrawItemType.TEXT.equals(type)) {
					Item add = new Item();
					add.id = "text:write:";
					add.rid = null;
					add.thumb = "text:write:";
					// With visible items T0 and T1, the list becomes T0, write, T1 with indexes 0,
					// 1 and 2; with no visible items it holds only the write entry at 0.
					resList.add(Math.min(1, resList.size()), add);
					int j = 0;
					for (Item it : resList) {
						it.index = j;
						j++;
					}
				}
				gmList.add(new GroupModel(type, resList, hideList, 0));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return gmList;
		}

		return gmList;
	}

	/**
	 * Appends the add-emoji entry, then one entry per saved Face_Emoji_*.dpt file in the
	 * face_emoji folder, newest first. Each points at its own absolute path, with a same-named
	 * thumbnail in face_emoji_thumb. Returns the next free index.
	 */
	private static int addFaceEmoji(List<Item> resList, int index) {
		Item add = new Item();
		add.id = "face:emoji:";
		add.rid = null;
		add.thumb = "add_emoji";
		add.index = index;
		index++;
		resList.add(add);
		String dir = new StringBuilder(FileUtil.getDrawPath()).append(File.separator).append("face_emoji").toString();
		String tDir = new StringBuilder(FileUtil.getDrawPath()).append(File.separator).append("face_emoji_thumb").append(File.separator).toString();
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		} else if (!dirFile.isDirectory()) {
			dirFile.delete();
			dirFile.mkdirs();
		}
		File[] files = dirFile.listFiles();
		List<File> fList = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.startsWith("Face_Emoji_") && name.endsWith(".dpt")) {
					fList.add(f);
				}
			}

			Collections.sort(fList, new FileComparator());

			for (File f : fList) {
				String name = f.getName();
				String path = f.getAbsolutePath();
				Item item = new Item();
				item.id = path;
				item.rid = path;
				item.thumb = new StringBuilder(tDir).append(name).toString();
				item.moveFlag = false;
				item.isFaceEmoji = true;
				item.index = index;
				index++;
				resList.add(item);
			}
		}
		return index;
	}

	/**
	 * Orders files by last-modified time, newest first; Long.compare avoids the overflow that a
	 * subtraction cast to int could give.
	 */
	static class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}

	public static class ItemPackage {
		private final String path;
		private final List<ResStyle> list;

		private ItemPackage(String path, List<ResStyle> list) {
			super();
			this.path = path;
			this.list = list;
		}

		public String getPath() {
			return path;
		}

		public List<ResStyle> getList() {
			return list;
		}
	}
}
