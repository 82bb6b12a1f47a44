/*
 * Defines the table and column names for the app's SQLite schema and creates or migrates that
 * schema through SQLiteOpenHelper. A fresh install runs onCreate, which builds the save, item and
 * pao tables through createDB and then the diary, reply and draft tables. An existing file with a
 * lower stored version runs onUpgrade, which applies every numbered step above its old version in
 * ascending order. Both paths end with the same column sets for the diary and reply tables, though
 * in a different column order. isTableExist and checkColumnExist inspect the schema through
 * queries.
 */
package me.welvilix.newgirl.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens welvilix.db. onCreate builds the schema for a new install, and onUpgrade walks an older
 * database forward step by step.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The save, item and pao table names end in _2; dropDB removes the older tb_SAVE, tb_ITEM and
     * tb_PAO names and leaves these alone.
     */
    public final static String TABNAME_SAVE = "tb_SAVE_2";
    public final static String TABNAME_ITEM = "tb_ITEM_2";
    public final static String TABNAME_PAO = "tb_PAO_2";
    public final static String TABNAME_DAIRY = "tb_dairy";
    public final static String TABNAME_MYPIC = "tb_mypic";
    public final static String TABNAME_REPLY = "tb_reply";
    public final static String TABNAME_DRAFT = "tb_draft";

    //		  表名:tb_SAVE_2
    public final static String COLUMN_SAVEID = "SAVE_ID"; //图片id
    public final static String COLUMN_SAVETYPE = "SAVE_TYPE";
    public final static String COLUMN_DATE = "DATE";//时间戳

    /**
     * Type为0时
     * SAVE_NAME 为背景
     * STYLE为颜色
     * THUMB为缩略图
     */
    public final static String COLUMN_SAVENAME = "SAVE_NAME";
    public final static String COLUMN_STYLE = "STYLE";
    public final static String COLUMN_THUMB = "THUMB";


    //		  表名:tb_ITEM_2
    //	SAVE_ID
    public final static String COLUMN_TYPE = "TYPE";
    public final static String COLUMN_INDEX = "SUBINDEX";
    public final static String COLUMN_COLOR = "COLOR";
    public final static String COLUMN_OFFSET = "OFFSET";
    public final static String COLUMN_ID = "ID";


    //		  表名:tb_PAO_2
    //	SAVE_ID
    public final static String COLUMN_TEXT = "text";
    public final static String COLUMN_TEXT2 = "text2";
    public final static String COLUMN_TOP = "top";
    public final static String COLUMN_LEFT = "left";
    public final static String COLUMN_BOTTOM = "bottom";
    public final static String COLUMN_RIGHT = "right";
    public final static String COLUMN_CONVERT = "convert";
    public final static String COLUMN_WIDTH = "width";
    public final static String COLUMN_HEIGTH = "heigth";


    private static final String DB_NAME = "welvilix.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. Each new step needs its own oldVersion check in onUpgrade and the matching
     * change in onCreate, or new and upgraded installs drift apart. The last step checks
     * oldVersion < 13, which matches this value.
     */
    private static final int VERSION = 13;
    public final static String COLUMN_mykey = "mykey";
    public final static String COLUMN_id = "id";
    public final static String COLUMN_uid = "uid";
    public final static String COLUMN_version = "version";
    public final static String COLUMN_likeNum = "likeNum";
    public final static String COLUMN_viewNum = "viewNum";
    public final static String COLUMN_commentsNum = "commentsNum";
    public final static String COLUMN_createtime = "createtime";
    public final static String COLUMN_js = "js";
    public final static String COLUMN_category = "category";
    public final static String COLUMN_path = "path";
    public final static String COLUMN_ifcontent = "ifcontent";
    public final static String COLUMN_content = "content";
    public final static String COLUMN_user_id = "user_id";
    public final static String COLUMN_user_nick = "user_nick";
    public final static String COLUMN_markup = "markup";

    public final static String COLUMN_PIC_ID = "pic_id";
    public final static String COLUMN_PIC_MYKEY = "pic_mykey";
    public final static String COLUMN_PIC_PATH = "pic_path";
    public final static String COLUMN_PIC_TEXT ="pic_text";
    public final static String COLUMN_FLAG = "flag";

    public DatabaseHelper(Context context) {
        // Passing a null CursorFactory uses the default cursor. The file is not opened here but
        // when the framework first hands out a database.
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the save, item and pao tables first. SQLiteOpenHelper runs onCreate and onUpgrade
        // inside one transaction, so any statement that throws rolls back the whole schema change
        // and leaves the stored version unchanged.
        createDB(db);
        // 创建我的日记表
        String sql_dairy = "create table tb_dairy"
                + "("
                + COLUMN_mykey+" INTEGER not null,"
                + COLUMN_uid+" TEXT,"
                + COLUMN_version+" TEXT,"
                + COLUMN_likeNum+" INTEGER,"
                + COLUMN_viewNum+" INTEGER,"
                + COLUMN_commentsNum+" INTEGER,"
                + COLUMN_createtime+" INTEGER,"
                + COLUMN_js+" TEXT,"
                + COLUMN_category+" INTEGER,"
                + COLUMN_markup+" INTEGER,"
                + COLUMN_ifcontent+" INTEGER,"
                + COLUMN_content+" TEXT,"
                + COLUMN_user_id+" TEXT,"
                + COLUMN_user_nick+" TEXT,"
                + COLUMN_path+" TEXT" + ");";
        // This diary statement already holds every column that the upgrade steps add one by one
        // (commentsNum, viewNum, user_id, user_nick, markup, ifcontent, content), though in a
        // different order, so rows should be read by column name rather than by position.
        db.execSQL(sql_dairy);

        String sql_reply = "create table tb_reply"
                + "("
                + COLUMN_id+" INTEGER not null,"
                + COLUMN_uid+" TEXT,"
                + COLUMN_content+" TEXT,"
                + COLUMN_likeNum+" INTEGER,"
                + COLUMN_createtime+" INTEGER,"
                + COLUMN_user_id+" TEXT,"
                + COLUMN_user_nick+" TEXT,"
                + COLUMN_mykey+" INTEGER" + ");";
        // The reply table likewise matches the upgraded one: uid arrives there at step 8, and
        // user_id and user_nick arrive at step 11.
        db.execSQL(sql_reply);
        createDraft(db);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than 6 lose the unsuffixed tables and their rows, which are not copied.
        // They get empty _2 tables plus an eight-column diary table that later steps widen.
        if (oldVersion<6){
            dropDB(db);
            createDB(db);
            String sql_dairy = "create table tb_dairy"
                    + "("
                    + COLUMN_mykey+" INTEGER not null,"
                    + COLUMN_uid+" TEXT,"
                    + COLUMN_version+" TEXT,"
                    + COLUMN_likeNum+" INTEGER,"
                    + COLUMN_createtime+" INTEGER,"
                    + COLUMN_js+" TEXT,"
                    + COLUMN_category+" INTEGER,"
                    + COLUMN_path+" TEXT" + ");";
            db.execSQL(sql_dairy);
        }
        // Each step is a separate if, not an else-if, so an old database falls through every later
        // step: oldVersion 10 runs the <11, <12 and <13 blocks in that order.
        if (oldVersion<7){
            String sql_dairy = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_commentsNum +" INTEGER";
            db.execSQL(sql_dairy);

            // First reply table, with five columns; steps 8 and 11 add the rest.
            String sql_reply = "create table tb_reply"
                    + "("
                    + COLUMN_id+" INTEGER not null,"
                    + COLUMN_content+" TEXT,"
                    + COLUMN_likeNum+" INTEGER,"
                    + COLUMN_createtime+" INTEGER,"
                    + COLUMN_mykey+" INTEGER" + ");";
            db.execSQL(sql_reply);
        }
        if (oldVersion < 8){
            String sql_reply = "ALTER TABLE tb_reply" +" ADD COLUMN "+COLUMN_uid +" TEXT";
            db.execSQL(sql_reply);
        }
        if (oldVersion <9){
            String sql_dairy = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_viewNum +" INTEGER";
            db.execSQL(sql_dairy);
        }
        if (oldVersion<10){
            String sql_pao_convert = "ALTER TABLE "+TABNAME_PAO+" ADD COLUMN "+COLUMN_CONVERT+" TEXT";
            // If the <6 block ran, createDB already gave the pao table a convert column, so this
            // ALTER fails as a duplicate column, and the empty catch lets the upgrade continue.
            try {
                db.execSQL(sql_pao_convert);
            }catch (Exception e){
            }
        }
        if ( oldVersion <11){
            String sql = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_user_id +" TEXT";
            // alterTable logs and skips a failing ALTER, such as one that adds a column already
            // present, so one failed step does not abort the rest of the upgrade.
            alterTable(db,sql);
            sql = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_user_nick +" TEXT";
            alterTable(db,sql);
            sql = "ALTER TABLE tb_reply" +" ADD COLUMN "+COLUMN_user_id +" TEXT";
            alterTable(db,sql);
            sql = "ALTER TABLE tb_reply" +" ADD COLUMN "+COLUMN_user_nick +" TEXT";
            alterTable(db,sql);
        }
        if ( oldVersion < 12 ){
            String sql_dairy = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_markup +" INTEGER";
            alterTable(db,sql_dairy);
        }
        // Upgrades get the draft table and the diary's ifcontent and content columns here, and new
        // installs get them from onCreate. The create statement has no IF NOT EXISTS, so running
        // it twice would throw.
        if (oldVersion<13){
            createDraft(db);
            String sql = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_ifcontent +" INTEGER";
            alterTable(db,sql);
            sql = "ALTER TABLE tb_dairy" +" ADD COLUMN "+COLUMN_content +" TEXT";
            alterTable(db,sql);
        }
    }

    /**
     * flag defaults to 0, so draft rows inserted without it read back as 0.
     */
    private void createDraft(SQLiteDatabase db) {
        // 创建草稿表
        String sql = "create table "+TABNAME_DRAFT
                +"("
                +COLUMN_SAVEID+" INTEGER not null,"
                +COLUMN_THUMB+" TEXT,"
                +COLUMN_FLAG+" INTEGER DEFAULT 0"
                +");";
        db.execSQL(sql);
    }

    /**
     * Catches and prints any SQL error, so callers cannot tell whether the statement took effect.
     */
    private void alterTable(SQLiteDatabase db,String sql){
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The pao table here already has the convert column that the <10 step adds to databases stored
     * at versions 6 to 9.
     */
    private void createDB(SQLiteDatabase db) {
        String sql_save = "create table " + TABNAME_SAVE
                + "("
                + COLUMN_SAVEID+" INTEGER not null,"
                + COLUMN_SAVETYPE+" INTEGER not null,"
                + COLUMN_DATE+" INTEGER,"
                + COLUMN_SAVENAME+" TEXT,"
                + COLUMN_STYLE+" TEXT,"
                + COLUMN_THUMB+" TEXT" + ");";


        String sql_items = "create table " + TABNAME_ITEM
                + "("
                + COLUMN_SAVEID+" INTEGER not null,"
                + COLUMN_TYPE+" TEXT not null,"
                + COLUMN_INDEX+" INTEGER not null,"
                + COLUMN_COLOR+" INTEGER,"
                + COLUMN_OFFSET+" INTEGER, "
                + COLUMN_ID +" TEXT "+");";

        String sql_pao = "create table " + TABNAME_PAO
                + "("
                + COLUMN_SAVEID+" INTEGER not null,"
                + COLUMN_INDEX+" INTEGER not null,"
                + COLUMN_TEXT+" TEXT,"
                + COLUMN_TEXT2+" TEXT,"
                + COLUMN_TOP+" TEXT,"
                + COLUMN_LEFT+" TEXT,"
                + COLUMN_BOTTOM+" TEXT,"
                + COLUMN_RIGHT+" TEXT,"
                + COLUMN_CONVERT+" TEXT,"
                + COLUMN_WIDTH+" TEXT,"
                + COLUMN_ID +" TEXT,"
                + COLUMN_HEIGTH+" TEXT" + ");";

        db.execSQL(sql_save);
        db.execSQL(sql_items);
        db.execSQL(sql_pao);
    }

    private void dropDB(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database that never had some of these tables.
        String[] OLD_TB_NAME = { "tb_SAVE", "tb_ITEM", "tb_PAO"};
        for (String name : OLD_TB_NAME) {
            String sql = "drop table if exists " + name + " ;";
            db.execSQL(sql);
        }
    }

    /**
     * Adds the ID column to the item and pao tables only when checkColumnExist reports it missing,
     * so a second run changes nothing.
     */
    private void changeForDB5(SQLiteDatabase db) {
        // tb_ITEM加入字段 ID
        if (!checkColumnExist(db, TABNAME_ITEM, COLUMN_ID)) {
            String sql = " ALTER TABLE " + TABNAME_ITEM
                    + " ADD "
                    + COLUMN_ID
                    + " TEXT ;";
            db.execSQL(sql);
        }

        // tb_PAO加入字段 ID
        if (!checkColumnExist(db, TABNAME_PAO, COLUMN_ID)) {
            String sql = " ALTER TABLE " + TABNAME_PAO
                    + " ADD "
                    + COLUMN_ID
                    + " TEXT ;";
            db.execSQL(sql);
        }
    }

    private void createPaoDb(SQLiteDatabase db) {
        // Creates the pao table only when sqlite_master lists no table of that name, so an
        // existing table and its rows are left alone. The check result is logged under the tag
        // "test".
        boolean isTableExist = isTableExist(db,TABNAME_PAO);
        Log.i("test","isTableExist:"+isTableExist);
        if (!isTableExist){
            String sql_pao = "create table " + TABNAME_PAO
                    + "("
                    + COLUMN_SAVEID+" INTEGER not null,"
                    + COLUMN_INDEX+" INTEGER not null,"
                    + COLUMN_TEXT+" TEXT,"
                    + COLUMN_TEXT2+" TEXT,"
                    + COLUMN_TOP+" TEXT,"
                    + COLUMN_LEFT+" TEXT,"
                    + COLUMN_BOTTOM+" TEXT,"
                    + COLUMN_RIGHT+" TEXT,"
                    + COLUMN_WIDTH+" TEXT,"
                    + COLUMN_ID +" TEXT,"
                    + COLUMN_HEIGTH+" TEXT" + ");";

            db.execSQL(sql_pao);
        }
    }

    /**
     * Counts the sqlite_master entries of type table whose name equals the argument, which is
     * bound as a query parameter; a count above 0 means the table exists. A null name returns
     * false before any query, and any exception also yields false.
     */
    public boolean isTableExist(SQLiteDatabase db,String table){
        boolean result = false;
        if(table==null){
            return false;
        }
        try {

            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            Cursor cursor = db.rawQuery(sql, new String[]{table});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // 判断某张表中是否存在某字段
    private boolean checkColumnExist(SQLiteDatabase db, String tableName,
                                     String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // 不取数据，只读取列信息
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0",
                    null);
            // getColumnIndex gives -1 exactly when the column is absent. A missing table makes
            // rawQuery throw; the catch handles it and the result stays false.
            result = (cursor != null && cursor.getColumnIndex(columnName) != -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
