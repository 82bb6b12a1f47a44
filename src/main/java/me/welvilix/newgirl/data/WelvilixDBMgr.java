/*
 * Stores drawing saves, drafts and a local cache of hall entries and replies in SQLite, using
 * connections from a DatabaseHelper. A save is one header row in tb_SAVE_2, plus one tb_ITEM_2 row
 * per drawing item type and any tb_PAO_2 rows, all sharing the same SAVE_ID. autoSave, saveHistory
 * and saveCopyModel write a save keyed by the current time in milliseconds. The restore methods
 * read those rows back into the caller's GroupModel map, Pop list or a CopyModel. Separate method
 * groups keep tb_draft, tb_dairy (HallItem) and tb_reply (Reply) rows, with paging queries by key
 * or createtime. Most public methods overwrite the shared db field with a fresh connection, and
 * close() closes whichever one was stored last.
 */
package me.welvilix.newgirl.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.ui.drawmodel.DraftBean;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存自动保存记录的数据库管理员
 */
public class WelvilixDBMgr {
    /**
     * Values stored in the SAVE_TYPE column. AUTO rows are looked up by style and replaced by
     * autoSave, and HISTORY rows are what queryHistory lists. Nothing in this class queries for
     * CLASSIC; it can only reach the table through saveCopyModel's saveType argument.
     */
    public static final int SAVE_TYPE_AUTO = 0;
    public static final int SAVE_TYPE_HISTORY = 1;
    public static final int SAVE_TYPE_CLASSIC = 2;
    /**
     * Source of every connection used here; each public operation asks it for a readable or
     * writable database before touching a table.
     */
    private DatabaseHelper dbHelper;
    /**
     * Last connection obtained by a public method. It is overwritten on most calls and closed only
     * by close(), saveXq(HallItem) and the no-save path of restoreAutoSave.
     */
    private SQLiteDatabase db;

    public WelvilixDBMgr(Context dbContext) {
        dbHelper = new DatabaseHelper(dbContext);
    }

    /**
     * Only this method is synchronized, so it guards against two concurrent close calls but not
     * against another method reassigning db meanwhile. Any exception from closing is printed and
     * dropped.
     */
    public synchronized void close() {
        if (db != null && db.isOpen()) {
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // tb_SAVE_2
    private void addSave(SQLiteDatabase db, SaveBean bean) {
        // Writes the header row for a save. Failures are printed and ignored, so the caller never
        // learns whether the row exists; SQLiteDatabase.insert also reports some failures by
        // returning -1 rather than throwing.
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("DATE", bean.date);
        cv.put("SAVE_TYPE", bean.save_type);
        cv.put("SAVE_NAME", bean.save_name);
        cv.put("STYLE", bean.style);
        cv.put("THUMB", bean.thumb);
        try {
            db.insert("tb_SAVE_2", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // tb_ITEM_2
    private void addItem(SQLiteDatabase db, ItemBean bean) {
        // SUBINDEX receives bean.index, which is 0 for every ItemBean built in this class. An
        // insert failure is printed and ignored.
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("TYPE", bean.type);
        cv.put("ID", bean.id);
        cv.put("SUBINDEX", bean.index);
        cv.put("COLOR", bean.color);
        cv.put("OFFSET", bean.offset);
        try {
            db.insert("tb_ITEM_2", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the header row; the item and pao rows for the same id are removed by
     * deleteItemTb and deletePaoTb, which deleteSave runs together with this one.
     */
    private void deleteSaveTb(SQLiteDatabase db, long _id) {
        String whereClause = "save_id = ? ";
        String[] whereArgs = {"" + _id};
        try {
            db.delete("tb_SAVE_2", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteItemTb(SQLiteDatabase db, long save_id) {
        String whereClause = "save_id = ? ";
        String[] whereArgs = {"" + save_id};
        try {
            db.delete("tb_ITEM_2", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replace-by-type: deletes any row for this save whose TYPE matches bean.type, then inserts
     * the bean. The delete is filtered by the save_id argument, while the insert uses
     * bean.save_id, so callers pass the same value in both.
     */
    private void updateItem(SQLiteDatabase db, long save_id, ItemBean bean) {
        String whereClause = "save_id = ? and TYPE = ? ";
        String[] whereArgs = {"" + save_id, bean.type};
        try {
            db.delete("tb_ITEM_2", whereClause, whereArgs);
            addItem(db, bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deletePaoTb(SQLiteDatabase db, long save_id) {
        String whereClause = "save_id = ? ";
        String[] whereArgs = {"" + save_id};
        try {
            db.delete("tb_PAO_2", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes pao rows of every save, not of one, and returns the number of rows removed, or 0 if
     * the delete throws.
     */
    public int cleanPaoTb(SQLiteDatabase db) {
        int result = 0;
        // The condition "1 = ?" with argument "1" is true for each row, so the delete matches the
        // whole table.
        String whereClause = "1 = ? ";
        String[] whereArgs = {"1"};
        try {
            result = db.delete("tb_PAO_2", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void queryItem(SQLiteDatabase db) {
        try {
            Cursor c = db.query("tb_ITEM_2", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.move(i);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows come back newest first because SAVE_ID holds the creation time in milliseconds, which
     * lets callers take get(0) as the latest save. If reading fails part way, the rows read so far
     * are still returned.
     */
    private List<SaveBean> querySave(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<SaveBean> beanList = new ArrayList<SaveBean>();
        try {
            Cursor c = db.query("tb_SAVE_2", null, selection, selectionArgs, null,
                    null, "SAVE_ID desc");
            while (c.moveToNext()) {
                String thumb = c.getString(c.getColumnIndex("THUMB"));
                long save_id = c.getLong(c.getColumnIndex("SAVE_ID"));
                long date = c.getLong(c.getColumnIndex("DATE"));
                int save_type = c.getInt(c.getColumnIndex("SAVE_TYPE"));
                String style = c.getString(c.getColumnIndex("STYLE"));
                String save_name = c.getString(c.getColumnIndex("SAVE_NAME"));
                SaveBean sBean = new SaveBean(save_id, date, save_type, save_name, style, thumb);
                beanList.add(sBean);
            }
            c.close();
            return beanList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beanList;
    }

    /**
     * No ORDER BY is given. Restore code applies each row to the model for its type, so if one
     * save held two rows of the same TYPE the one read last would win.
     */
    private List<ItemBean> queryItems(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<ItemBean> beanList = new ArrayList<ItemBean>();
        try {
            Cursor c = db.query("tb_ITEM_2", null, selection, selectionArgs, null,
                    null, null);
            while (c.moveToNext()) {
                long save_id = c.getLong(c.getColumnIndex("SAVE_ID"));
                String type = c.getString(c.getColumnIndex("TYPE"));
                String id = c.getString(c.getColumnIndex("ID"));
                int color = c.getInt(c.getColumnIndex("COLOR"));
                int index = c.getInt(c.getColumnIndex("SUBINDEX"));
                int offset = c.getInt(c.getColumnIndex("OFFSET"));
                ItemBean sBean = new ItemBean(save_id, type, id, color, index, offset);
                beanList.add(sBean);
            }
            c.close();
            return beanList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beanList;
    }

    // ////for pao operation///////////////////////
    // tb_PAO_2
    private void addPao(SQLiteDatabase db, PaoModel bean) {
        // The column names must match the reads in queryPaoById: degrees goes to "text", type to
        // "text2", height to "heigth", and convert is stored as the string "true" or "false".
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("SUBINDEX", bean.index);
        cv.put("ID", bean.id);
        cv.put("text", bean.degrees);
        cv.put("text2", bean.type);
        cv.put("top", bean.top);
        cv.put("left", bean.left);
        cv.put("bottom", bean.bottom);
        cv.put("right", bean.right);
        cv.put("width", bean.width);
        cv.put("heigth", bean.height);
        cv.put("convert", String.valueOf(bean.convert));
        try {
            db.insert("tb_PAO_2", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the first matching row into the given PaoModel. The method sets hasPao to true
     * when a row is found but never sets it to false, so the caller must preset it. The "convert"
     * column is not read here, so pao.convert keeps its prior value.
     */
    private void queryPaoById(SQLiteDatabase db, long save_id, PaoModel pao) {
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {String.valueOf(save_id)};
        try {
            Cursor c = db.query("tb_PAO_2", null, selection, selectionArgs, null,
                    null, null);
            if (c.moveToNext()) {
                pao.hasPao = true;
                pao.save_id = save_id;
                pao.index = c.getInt(c.getColumnIndex("SUBINDEX"));
                pao.id = c.getString(c.getColumnIndex("ID"));
                pao.degrees = c.getString(c.getColumnIndex("text"));
                pao.type = c.getString(c.getColumnIndex("text2"));
                pao.top = c.getInt(c.getColumnIndex("top"));
                pao.left = c.getInt(c.getColumnIndex("left"));
                pao.bottom = c.getInt(c.getColumnIndex("bottom"));
                pao.right = c.getInt(c.getColumnIndex("right"));
                pao.width = c.getInt(c.getColumnIndex("width"));
                pao.height = c.getInt(c.getColumnIndex("heigth"));
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears pList and refills it with one Pop per tb_PAO_2 row of the save. With a null pList the
     * rows go into a new local list that the caller never sees, so callers must pass a list to
     * receive the results.
     */
    private void queryPaoById(SQLiteDatabase db, long save_id, List<PopLayout.Pop> pList) {
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {String.valueOf(save_id)};
        if (pList == null) {
            pList = new ArrayList<PopLayout.Pop>();
        }
        pList.clear();
        try {
            Cursor c = db.query("tb_PAO_2", null, selection, selectionArgs, null,
                    null, null);
            // popId counts every row read, including rows dropped below, so ids can have gaps. For
            // example, rows typed A, an unknown type, then B give Pops with popId 0 and 2.
            int id = 0;
            while (c.moveToNext()) {
                PaoModel pao = new PaoModel();
                pao.hasPao = true;
                pao.save_id = save_id;
                pao.index = c.getInt(c.getColumnIndex("SUBINDEX"));
                pao.id = c.getString(c.getColumnIndex("ID"));
                pao.degrees = c.getString(c.getColumnIndex("text"));
                pao.type = c.getString(c.getColumnIndex("text2"));
                pao.top = c.getInt(c.getColumnIndex("top"));
                pao.left = c.getInt(c.getColumnIndex("left"));
                pao.bottom = c.getInt(c.getColumnIndex("bottom"));
                pao.right = c.getInt(c.getColumnIndex("right"));
                pao.width = c.getInt(c.getColumnIndex("width"));
                pao.height = c.getInt(c.getColumnIndex("heigth"));
                String convert = c.getString(c.getColumnIndex("convert"));
                try {
                    // Boolean.valueOf yields true only for "true" in any letter case; null or any
                    // other text gives false.
                    pao.convert = Boolean.valueOf(convert);
                } catch (Exception e) {
                    pao.convert = false;
                }
                PopLayout.Pop pop = new PopLayout.Pop();
                // The Rect is built from left/top plus width/height, not from the stored right and
                // bottom columns. For example, left=10, top=20, width=100, height=50 gives
                // Rect(10, 20, 110, 70).
                Rect rect = new Rect(pao.left, pao.top, pao.left + pao.width, pao.top + pao.height);
                pop.pModel = pao;
                pop.popId = id++;
                pop.rect = rect;
                pop.type = DrawItemType.getDrawItemType(pao.type);
                pop.convert = pao.convert;
                try {
                    // A null degrees string throws NullPointerException and non-numeric text
                    // throws NumberFormatException; both cases leave the rotation at 0.
                    pop.degrees = Float.valueOf(pao.degrees);
                } catch (Exception e) {
                    pop.degrees = 0;
                }
                // Rows whose text2 value gives a null DrawItemType are not added, though they
                // still used up a popId.
                if (pop.type != null) {
                    pList.add(pop);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<ItemBean> queryItemsById(SQLiteDatabase db, long save_id) {
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {String.valueOf(save_id)};
        return queryItems(db, selection, selectionArgs);
    }

    /**
     * autoSave deletes earlier auto saves for the style before writing a new one, so this list
     * normally holds at most one row; callers take index 0, the newest.
     */
    private List<SaveBean> getAutoSavesByStyle(SQLiteDatabase db, String style) {
        String selection = "SAVE_TYPE = ? AND STYLE = ? ";
        String[] selectionArgs = {String.valueOf(SAVE_TYPE_AUTO), style};
        return querySave(db, selection, selectionArgs);
    }

    /**
     * Each of the three deletes catches its own exceptions, so a failure in one table does not
     * stop the other two from being cleared.
     */
    private void deleteSave(SQLiteDatabase db, long saveId) {
        try {
            deleteSaveTb(db, saveId);
            deleteItemTb(db, saveId);
            deletePaoTb(db, saveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites a single item of the newest auto save for the style, leaving other items and pops
     * untouched. The new row always has color 0 and offset 0, which replaces any hue or offset
     * stored for that type. If no auto save exists nothing happens, and every exception, including
     * a null type, is swallowed without logging.
     */
    public void updateAutoSave(String style, DrawItemType type, String rid) {
        // Here for instantly update item.
        try {
            db = dbHelper.getWritableDatabase();
            List<SaveBean> beanList = getAutoSavesByStyle(db, style);
            if (beanList != null && beanList.size() > 0) {
                long saveId = beanList.get(0).save_id;
                ItemBean ib = new ItemBean(saveId, type.getTypeName(), rid, 0, 0, 0);
                updateItem(db, saveId, ib);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns false only when the style has no auto save. Otherwise it returns true, even if a
     * RuntimeException ended the restore part way; this happens, for example, when groupMap has no
     * model for a stored type, which gives a NullPointerException at setSubId. The photo must be
     * non-null whenever a stored item carries the user-photo prefix.
     */
    public boolean restoreAutoSave(String style, HashMap<DrawItemType, GroupModel> groupMap,
                                   List<PopLayout.Pop> pList, SavePhoto photo) {
        // The per-style flag decides whether stored hues are applied; autoSave, saveHistory and
        // saveCopyModel all set it to true.
        boolean colorChange = SharedPreferenceUtil.readColorChange(style);
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            List<SaveBean> beanList = getAutoSavesByStyle(db, style);
            if (beanList.size() == 0) {
                // The connection is closed only on this early-return path; the success path leaves
                // it open in the db field.
                db.close();
                return false;
            }
            SaveBean save = beanList.get(0);
            List<ItemBean> items = queryItemsById(db, save.save_id);
            for (ItemBean item : items) {
                DrawItemType type = DrawItemType.getDrawItemType(item.type);
                GroupModel model = groupMap.get(type);
                // A user-photo item is stored as the prefix followed by the image path. The path
                // moves into photo.photoBG and the model gets the bare prefix back. For example,
                // "welvilix_bg:user_photo:/x/a.jpg" gives photoBG "/x/a.jpg" and subId
                // "welvilix_bg:user_photo:".
                if (item.id != null && item.id.startsWith("welvilix_bg:user_photo:")) {
                    photo.photoBG = item.id.replaceFirst("welvilix_bg:user_photo:", "");
                    item.id = "welvilix_bg:user_photo:";
                }
                model.setSubId(item.id);
                model.setOffset(item.offset);
                // With colorChange false, each restored model's hue is reset to 0 whatever value
                // was saved.
                if (colorChange) {
                    model.setHue(item.color);
                } else {
                    model.setHue(0);
                }
            }
            // Replaces the caller's pop list with the pops of the same save; it runs only if every
            // item was applied without an exception.
            queryPaoById(db, save.save_id, pList);
        } catch (RuntimeException e) {
            Log.d("demo3", "e::::" + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same restore as restoreAutoSave, but it targets an explicit save id and has no not-found
     * case. It always returns true; an id with no rows leaves groupMap untouched and leaves pList
     * cleared. style is used only to read the color-change flag.
     */
    public boolean restoreHistory(String style, HashMap<DrawItemType, GroupModel> groupMap,
                                  List<PopLayout.Pop> pList, long save_id, int save_type, SavePhoto photo) {
        boolean colorChange = SharedPreferenceUtil.readColorChange(style);
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            List<ItemBean> items = queryItemsById(db, save_id);
            for (ItemBean item : items) {
                DrawItemType type = DrawItemType.getDrawItemType(item.type);
                GroupModel model = groupMap.get(type);
                // Same user-photo split as in restoreAutoSave: the path goes to photo.photoBG and
                // the model keeps only the prefix.
                if (item.id != null && item.id.startsWith("welvilix_bg:user_photo:")) {
                    photo.photoBG = item.id.replaceFirst("welvilix_bg:user_photo:", "");
                    item.id = "welvilix_bg:user_photo:";
                }
                model.setSubId(item.id);
                model.setOffset(item.offset);
                if (colorChange) {
                    model.setHue(item.color);
                } else {
                    model.setHue(0);
                }
            }
            queryPaoById(db, save_id, pList);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds a CopyModel from a stored save. ImportUtil converts the item rows using the current
     * screen height, and the first pao row, if any, using both width and height. Returns null if
     * any RuntimeException occurs, including an Activity with no window manager or a null result
     * from history2cModel.
     */
    public CopyModel restoreCopyModel(String style, long save_id, Activity activity) {
        CopyModel model = null;
        db = null;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float w = dm.widthPixels;
        float h = dm.heightPixels;

        try {
            db = dbHelper.getWritableDatabase();
            List<ItemBean> items = queryItemsById(db, save_id);
            model = ImportUtil.history2cModel(items, style, h);
            PaoModel pao = new PaoModel();
            pao.hasPao = false;
            // hasPao is preset to false because queryPaoById only ever sets it to true; it stays
            // false when the save has no pao row.
            queryPaoById(db, save_id, pao);
            if (pao.hasPao) {
                model.pModel = ImportUtil.pao2copyPop(pao, w, h);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    /**
     * Stores the copy as a HISTORY save, so it appears in queryHistory.
     */
    public long saveCopyModel(Activity activity, String style, CopyModel cm, PaoModel pao,
                              String thumb) {
        return saveCopyModel(activity, style, cm, pao, thumb, SAVE_TYPE_HISTORY);
    }

    /**
     * Writes a save from a CopyModel and returns its id, which is the current time in
     * milliseconds, also stored as DATE. Every item gets color 0 and SUBINDEX 0. Nothing is caught
     * here: a null Activity, a null cm.data, or an item type for which getDrawItemType gives null
     * throws to the caller, and rows already inserted stay in place.
     */
    public long saveCopyModel(Activity activity, String style, CopyModel cm, PaoModel pao,
                              String thumb, int saveType) {
        // 记住style被改变过
        SharedPreferenceUtil.editColorChange(style, true);

        db = dbHelper.getWritableDatabase();
        long date = new Date().getTime();
        // SAVE_TYPE_HISTORY || SAVE_TYPE_CLASSIC
        SaveBean saveBean = new SaveBean(date, date, saveType, null, style, thumb);
        addSave(db, saveBean);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float h = dm.heightPixels;

        // Each CopyItem's type string is converted through DrawItemType and back to its canonical
        // type name before storing.
        for (CopyItem item : cm.data) {
            DrawItemType iType = DrawItemType.getDrawItemType(item.type);
            String type = iType.getTypeName();
            String id = item.subId;
            int color = 0;
            // offsets are stored relative to a 1920px-high screen
            int offset = (int) (item.offset / 1920.0F * h);
            ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
            addItem(db, ib);
        }

        // The pao is linked to this save by overwriting its save_id, which changes the caller's
        // object; with null or hasPao false no pao row is written.
        if (pao != null && pao.hasPao) {
            pao.save_id = date;
            addPao(db, pao);
        }

        // The returned id is the key that restoreHistory, restoreCopyModel, setUploadKey and
        // deleteHistory expect.
        return date;
    }

    // a simple auto save with style; groupMap; and pList.
    public void autoSave(String style, HashMap<DrawItemType, GroupModel> groupMap,
                         List<PopLayout.Pop> pList, String photoPath) {
        // A null map returns before anything is touched, so the previous auto save for the style
        // stays intact. Otherwise the old auto save is replaced by one built from the current
        // models and pops.
        if (groupMap == null) {
            return;
        }
        // Every step sits in one try block, so an exception ends the save at that point while rows
        // already deleted or inserted stay as they are.
        try {
            SharedPreferenceUtil.editColorChange(style, true);

            db = dbHelper.getWritableDatabase();

            // delete if exist.
            List<SaveBean> beanList = getAutoSavesByStyle(db, style);
            // Removes every earlier auto save for this style, together with its item and pao rows,
            // so at most one auto save per style survives a successful call.
            for (SaveBean bean : beanList) {
                deleteSave(db, bean.save_id);
            }
            long date = new Date().getTime();
            SaveBean saveBean = new SaveBean(date, date, SAVE_TYPE_AUTO, null, style, null);
            addSave(db, saveBean);

            // Writes one item row per entry in the map; HashMap key order is unspecified, which
            // does not matter because each type gets its own row.
            for (DrawItemType iType : groupMap.keySet()) {
                GroupModel model = groupMap.get(iType);
                String id = model.getSubId();
                // The bare user-photo marker is extended with photoPath so that a restore can
                // recover the image path. For example, photoPath "/x/a.jpg" is stored as
                // "welvilix_bg:user_photo:/x/a.jpg".
                if ("welvilix_bg:user_photo:".equals(id)) {
                    id = "welvilix_bg:user_photo:" + photoPath;
                }
                String type = iType.getTypeName();
                int color = model.getHue();
                // The model's float offset is truncated toward zero to fit the integer column.
                int offset = (int) model.getOffset();
                ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
                addItem(db, ib);
            }

            if (pList != null) {
                // Each pop's PaoModel is changed in place before it is inserted: save_id, type
                // name, rotation as text and convert are copied from the pop, so the caller's
                // models carry the new save id afterwards. A pop with a null pModel or type throws
                // here and ends the save.
                for (PopLayout.Pop pop : pList) {
                    PaoModel pao = pop.pModel;
                    pao.save_id = date;
                    pao.type = pop.type.getTypeName();
                    pao.degrees = String.valueOf(pop.degrees);
                    pao.convert = pop.convert;
                    addPao(db, pao);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets THUMB and flag on every tb_draft row whose SAVE_ID matches; if no row matches, nothing
     * changes. The id is concatenated straight into the where clause, and it is a long.
     */
    public void updateDraftPath(long save_id, String path, int flag) {
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("THUMB", path);
        cv.put("flag", flag);
        try {
            db.update("tb_draft", cv, "SAVE_ID=" + save_id,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists drafts whose flag is 1, newest SAVE_ID first. Rows with an empty THUMB, or whose file
     * no longer exists on disk, are skipped but are not deleted from the table. If reading fails
     * part way, the drafts read so far are returned.
     */
    public List<DraftBean> queryDraft() {
        db = dbHelper.getReadableDatabase();
        String selection = "flag=?";
        String[] selectionArgs = {String.valueOf(1)};

        List<DraftBean> beanList = new ArrayList<DraftBean>();
        try {
            Cursor c = db.query("tb_draft", null, selection, selectionArgs, null,
                    null, "SAVE_ID desc");
            while (c.moveToNext()) {
                String thumb = c.getString(c.getColumnIndex("THUMB"));
                if (TextUtils.isEmpty(thumb) || !(new File(thumb).exists())) {
                    continue;
                }
                long save_id = c.getLong(c.getColumnIndex("SAVE_ID"));
                int flag = c.getInt(c.getColumnIndex("flag"));
                DraftBean sBean = new DraftBean(save_id, thumb, flag);
                beanList.add(sBean);
            }
            c.close();
            return beanList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beanList;
    }

    /**
     * Only SAVE_ID and THUMB are written here. queryDraft lists a row only when its flag is 1, and
     * updateDraftPath is the method here that sets flag.
     */
    public void saveDraft(long save_id, String thumb) {
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", save_id);
        cv.put("THUMB", thumb);
        try {
            db.insert("tb_draft", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like autoSave, but it keeps earlier saves, stores the thumbnail and returns the new save id.
     * It has no try block, so a null groupMap or a failing model call throws to the caller after
     * the header row has been written.
     */
    public long saveHistory(String style, HashMap<DrawItemType, GroupModel> groupMap,
                            List<PopLayout.Pop> pList, String thumb, String photoPath) {
        // 记住style被改变过
        SharedPreferenceUtil.editColorChange(style, true);

        db = dbHelper.getWritableDatabase();
        long date = new Date().getTime();
        SaveBean saveBean = new SaveBean(date, date, SAVE_TYPE_HISTORY, null, style, thumb);
        addSave(db, saveBean);

        for (DrawItemType iType : groupMap.keySet()) {
            GroupModel model = groupMap.get(iType);
            String type = iType.getTypeName();
            String id = model.getSubId();
            if ("welvilix_bg:user_photo:".equals(id)) {
                id = "welvilix_bg:user_photo:" + photoPath;
            }
            int color = model.getHue();
            int offset = (int) model.getOffset();
            ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
            addItem(db, ib);
        }

        // save pao
        if (pList != null) {
            for (PopLayout.Pop pop : pList) {
                PaoModel pao = pop.pModel;
                // Unlike autoSave, degrees and convert are not copied from the pop here, so the
                // row stores whatever the PaoModel already holds for those fields.
                pao.save_id = date;// save_id is to relate item with save
                pao.type = pop.type.getTypeName();
                addPao(db, pao);
            }
        }
        return date;
    }

    /**
     * Overwrites SAVE_NAME with a JSON object. For example, uploadKey "abc" stores
     * {"mykey":"abc"}; with a null key, JSONObject.put removes the name, so "{}" is stored. An
     * error from update propagates to the caller.
     */
    public void setUploadKey(long saveId, String uploadKey) {
        db = dbHelper.getWritableDatabase();
        JSONObject json = new JSONObject();
        try {
            json.put("mykey", uploadKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        cv.put("SAVE_NAME", json.toString());
        String[] args = {String.valueOf(saveId)};
        db.update("tb_SAVE_2", cv, "SAVE_ID = ?", args);
    }

    /**
     * Lists only HISTORY saves, newest first; AUTO and CLASSIC saves are excluded.
     */
    public List<SaveBean> queryHistory() {
        db = dbHelper.getWritableDatabase();
        String selection = "SAVE_TYPE = ?";
        String[] selectionArgs = {String.valueOf(SAVE_TYPE_HISTORY)};
        return querySave(db, selection, selectionArgs);
    }

    /**
     * Deletes the save's rows in all three tables whatever its SAVE_TYPE, so it also works for
     * auto or classic save ids.
     */
    public void deleteHistory(long save_id) {
        db = dbHelper.getWritableDatabase();
        deleteSave(db, save_id);
    }

    /**
     * Upserts only items whose category is 0; other categories are skipped without notice. An
     * existing mykey gets its counters and user fields updated, and a new one is inserted in full.
     */
    public void saveXqs(List<HallItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        db = dbHelper.getWritableDatabase();
        for (HallItem hi : list) {
            if (hi.getCategory() == 0) {
                boolean isSaved = queryXqByMykey(db, hi.getMykey());
                if (isSaved) {
                    updateXqByMykey(db, hi);
                } else {
                    saveXq(db, hi);
                }
            }
        }
    }

    /**
     * Inserts a full tb_dairy row. Both Exception and Error are caught, so even an Error during
     * the insert is only printed. The logged result is the new row id, or -1 when SQLite rejected
     * the row.
     */
    private void saveXq(SQLiteDatabase db, HallItem hi) {
        ContentValues cv = new ContentValues();
        cv.put("mykey", hi.getMykey());
        cv.put("uid", hi.getUid());
        cv.put("version", hi.getVersion());
        cv.put("likeNum", hi.getLikeNum());
        cv.put("viewNum", hi.getViewNum());
        cv.put("commentsNum", hi.getCommentsNum());
        cv.put("createtime", hi.getCreatetime());
        cv.put("js", hi.getJs());
        cv.put("category", hi.getCategory());
        cv.put("path", hi.getPath());
        cv.put("user_id", hi.getUserId());
        cv.put("user_nick", hi.getUserNick());
        cv.put("markup", hi.getMarkup());

        try {
            long result = db.insert("tb_dairy", null, cv);
            Log.i("demo1", "result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most public methods here, it closes the connection in finally, so the db field then
     * holds a closed database until another method reassigns it.
     */
    public void saveXq(HallItem hi) {
        if (hi == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            saveXq(db, hi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Returns true when any row has this mykey. On a query error it returns false, which makes
     * saveXqs take the insert path.
     */
    private boolean queryXqByMykey(SQLiteDatabase db, int mykey) {
        boolean exist = false;
        try {
            Cursor c = db.query("tb_dairy", null, "mykey=?", new String[]{String.valueOf(mykey)}, null,
                    null, null);
            if (c.moveToNext()) {
                exist = true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }

    /**
     * Returns the first row with this mykey, or null when there is none or the query fails.
     */
    public HallItem queryXq(int mykey) {
        db = null;
        HallItem item = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, "mykey=?", new String[]{String.valueOf(mykey)}, null,
                    null, null);
            if (c.moveToNext()) {
                item = getHallItem(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Returns the largest mykey in the cache, or 0 if the query fails.
     */
    public int queryLastXq() {
        db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", new String[]{"max(mykey)"}, null, null, null, null, null);
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Same as queryLastXq, restricted to rows whose user_id equals uid.
     */
    public int queryLastMine(String uid) {
        db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", new String[]{"max(mykey)"}, " user_id = ?", new String[]{uid}, null, null, null);
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Pages by time: up to 25 rows strictly older than createtime, newest first. Passing the
     * createtime of the oldest entry already shown fetches the next page without repeating it. An
     * empty page returns null rather than an empty list, and so does a failed query.
     */
    public List<HallItem> queryXqs(long createtime) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, "createtime<?",
                    new String[]{String.valueOf(createtime)}, null, null, "createtime desc limit 0,25");
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same paging as queryXqs, limited to rows whose user_id equals uid.
     */
    public List<HallItem> queryMyXqs(long createtime, String uid) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, "createtime<? and user_id=?",
                    new String[]{String.valueOf(createtime), uid}, null, null, "createtime desc limit 0,25");
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Orders by viewNum, highest first, and uses SQLite's "LIMIT offset,count" form. For example,
     * start=25 and len=25 gives the 26th to 50th most viewed rows. Returns null when the page is
     * empty or the query fails.
     */
    public List<HallItem> queryHotXqs(int start, int len) {
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, null, null, null, null, "viewNum desc " + "limit " + start + "," + len);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pages by key: up to len rows with mykey less than or equal to id, highest key first. For
     * example, id=100 and len=10 starts at key 100 and takes at most 10 rows. Returns null when
     * nothing matches.
     */
    public List<HallItem> queryXqsFromIdLen(int id, int len) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, "mykey<=?", new String[]{String.valueOf(id)}, null,
                    null, "mykey desc limit 0," + len);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same key paging as queryXqsFromIdLen, limited to rows whose user_id equals uid.
     */
    public List<HallItem> queryMinesFromIdLen(int id, int len, String uid) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_dairy", null, "mykey<=? and user_id = ?", new String[]{String.valueOf(id), uid}, null,
                    null, "mykey desc limit 0," + len);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row. Besides
     * copying columns, it parses the stored js text into image data with ImportUtil.json2cModel,
     * so each row read costs one parse.
     */
    private HallItem getHallItem(Cursor c) {
        HallItem hi = new HallItem();
        hi.setMykey(c.getString(c.getColumnIndex("mykey")));
        hi.setUid(c.getString(c.getColumnIndex("uid")));
        hi.setVersion(c.getString(c.getColumnIndex("version")));
        hi.setLikeNum(c.getInt(c.getColumnIndex("likeNum")));
        hi.setViewNum(c.getInt(c.getColumnIndex("viewNum")));
        hi.setCommentsNum(c.getInt(c.getColumnIndex("commentsNum")));
        hi.setCreatetime(c.getLong(c.getColumnIndex("createtime")));
        hi.setJs(c.getString(c.getColumnIndex("js")));
        hi.setCategory(c.getInt(c.getColumnIndex("category")));
        hi.setPath(c.getString(c.getColumnIndex("path")));
        hi.setUserId(c.getString(c.getColumnIndex("user_id")));
        hi.setUserNick(c.getString(c.getColumnIndex("user_nick")));
        hi.setImgData(ImportUtil.json2cModel(hi.getJs()));
        hi.setMarkup(c.getInt(c.getColumnIndex("markup")));
        return hi;
    }

    /**
     * Updates an existing cached row only; a mykey that is not in the table is not inserted.
     * Errors are printed and dropped.
     */
    public void updateXq(HallItem hi) {
        if (hi == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            updateXqByMykey(db, hi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves uid, version, createtime, js and category as first inserted. path is overwritten only
     * when non-empty, so an item without a path keeps the stored one. An error from update is not
     * caught here and reaches the caller.
     */
    private void updateXqByMykey(SQLiteDatabase db, HallItem hi) {
        ContentValues cv = new ContentValues();
        cv.put("likeNum", hi.getLikeNum());
        cv.put("viewNum", hi.getViewNum());
        cv.put("commentsNum", hi.getCommentsNum());
        cv.put("user_id", hi.getUserId());
        cv.put("user_nick", hi.getUserNick());
        cv.put("markup", hi.getMarkup());
        if (!TextUtils.isEmpty(hi.getPath())) {
            cv.put("path", hi.getPath());
        }

        db.update("tb_dairy", cv, "mykey=?", new String[]{String.valueOf(hi.getMykey())});
    }

    /**
     * Sets path unconditionally, including to null or an empty string. Errors propagate to the
     * caller.
     */
    public void updateXq(String mykey, String path) {
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        db.update("tb_dairy", cv, "mykey=?", new String[]{mykey});

    }

    /**
     * Insert-only: a reply whose id is already cached is skipped, not updated, unlike saveXqs,
     * which updates existing rows.
     */
    public void saveReplys(List<Reply> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        db = dbHelper.getWritableDatabase();
        for (Reply reply : list) {
            boolean isSaved = queryReply(db, reply.getId());
            if (!isSaved) {
                saveReply(db, reply);
            }
        }
    }

    /**
     * Returns true when any row has this reply id. On a query error it returns false, so
     * saveReplys then attempts an insert.
     */
    private boolean queryReply(SQLiteDatabase db, int id) {
        boolean exist = false;
        try {
            Cursor c = db.query("tb_reply", null, "id=?", new String[]{String.valueOf(id)}, null, null,
                    null);
            if (c.moveToNext()) {
                exist = true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }

    /**
     * The reply's user name is stored in the user_nick column, where the query methods read it
     * back with setUserName.
     */
    private void saveReply(SQLiteDatabase db, Reply reply) {
        ContentValues cv = new ContentValues();
        cv.put("id", reply.getId());
        cv.put("uid", reply.getUid());
        cv.put("content", reply.getContent());
        cv.put("mykey", reply.getMykey());
        cv.put("likeNum", reply.getLikeNum());
        cv.put("createtime", reply.getCreatetime());
        cv.put("user_id", reply.getUserId());
        cv.put("user_nick", reply.getUserName());

        try {
            long result = db.insert("tb_reply", null, cv);
            Log.i("demo1", "result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts without the existence check that saveReplys performs. Errors are printed and
     * dropped, and the connection stays open.
     */
    public void saveReply(Reply reply) {
        if (reply == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            saveReply(db, reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the largest reply id in the cache, or 0 if the query fails.
     */
    public int queryLastReply() {
        db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_reply", new String[]{"max(id)"}, null, null, null, null, null);
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Replies to one entry with id less than or equal to the given id, at most len of them,
     * highest id first. Returns null when none match or the query fails.
     */
    public List<Reply> queryReplysFromIdLen(int mykey, int id, int len) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_reply", null, "mykey=? and id<=?", new String[]{String.valueOf(mykey),
                    String.valueOf(id)}, null, null, "id desc limit 0," + len);
            List<Reply> list = new ArrayList<Reply>();
            while (c.moveToNext()) {
                Reply reply = new Reply();
                reply.setId(c.getInt(c.getColumnIndex("id")));
                reply.setUid(c.getString(c.getColumnIndex("uid")));
                reply.setContent(c.getString(c.getColumnIndex("content")));
                reply.setMykey(c.getString(c.getColumnIndex("mykey")));
                reply.setLikeNum(c.getInt(c.getColumnIndex("likeNum")));
                reply.setCreatetime(c.getLong(c.getColumnIndex("createtime")));
                reply.setUserId(c.getString(c.getColumnIndex("user_id")));
                reply.setUserName(c.getString(c.getColumnIndex("user_nick")));
                list.add(reply);
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike queryReplysFromIdLen, the id bound is strict and the page size is fixed at 25, so
     * passing the smallest id already shown fetches the next page without repeating it.
     */
    public List<Reply> queryReplys(int mykey, int id) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            Cursor c = db.query("tb_reply", null, "mykey=? and id<?", new String[]{String.valueOf(mykey),
                    String.valueOf(id)}, null, null, "id desc limit 0," + 25);
            List<Reply> list = new ArrayList<Reply>();
            while (c.moveToNext()) {
                Reply reply = new Reply();
                reply.setId(c.getInt(c.getColumnIndex("id")));
                reply.setUid(c.getString(c.getColumnIndex("uid")));
                reply.setContent(c.getString(c.getColumnIndex("content")));
                reply.setMykey(c.getString(c.getColumnIndex("mykey")));
                reply.setLikeNum(c.getInt(c.getColumnIndex("likeNum")));
                reply.setCreatetime(c.getLong(c.getColumnIndex("createtime")));
                reply.setUserId(c.getString(c.getColumnIndex("user_id")));
                reply.setUserName(c.getString(c.getColumnIndex("user_nick")));
                list.add(reply);
            }
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the cached entry only; replies in tb_reply with the same mykey are left in place.
     */
    public void deleteHall(int mykey) {
        db = dbHelper.getWritableDatabase();
        String whereClause = "mykey=?";
        String[] whereArgs = {String.valueOf(mykey)};
        try {
            db.delete("tb_dairy", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-parameter for the restore methods. photoBG is assigned only when a restored item carries
     * the user-photo prefix, and otherwise keeps whatever value the caller set.
     */
    public static class SavePhoto {
        public String photoBG;
    }

    /**
     * save_id and date both hold the creation time in milliseconds for saves made by this class.
     * save_name is null until setUploadKey stores JSON in it.
     */
    public class SaveBean {
        public long save_id;
        public long date;
        /**
         * One of the SAVE_TYPE_* constants.
         */
        public int save_type;
        public String save_name;
        /**
         * Style key that getAutoSavesByStyle filters on, and that the color-change flag is stored
         * under.
         */
        public String style;
        /**
         * Thumbnail value for the save; null for auto saves, which autoSave writes without one.
         */
        public String thumb;

        public boolean cFlag = false;

        public SaveBean(long save_id, long date, int save_type, String save_name, String style,
                        String thumb) {
            this.save_id = save_id;
            this.date = date;
            this.save_type = save_type;
            this.save_name = save_name;
            this.style = style;
            this.thumb = thumb;
        }
    }

    /**
     * One tb_ITEM_2 row: the chosen sub id for one drawing item type within a save. type holds
     * DrawItemType.getTypeName(), id may carry the user-photo prefix followed by a path, color is
     * the hue (0 when the save came from a CopyModel), and offset is the vertical offset in
     * pixels.
     */
    public class ItemBean {
        public long save_id;
        public String type;
        public int color;
        public int index;
        public int offset;
        public String id;

        /**
         * The parameter order (save_id, type, id, color, index, offset) differs from the field
         * order, so positional arguments must follow this signature. The builders here pass 0 for
         * index.
         */
        public ItemBean(long save_id, String type, String id, int color, int index, int offset) {
            this.save_id = save_id;
            this.type = type;
            this.color = color;
            this.index = index;
            this.offset = offset;
            this.id = id;

        }

    }

}
