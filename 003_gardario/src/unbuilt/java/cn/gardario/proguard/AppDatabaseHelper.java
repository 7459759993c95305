/*
 * Defines the SQLite schema for the contact name, phone, memo and installed-app tables, and opens
 * them through SQLiteOpenHelper. onCreate builds all four tables on a fresh install. onOpen turns
 * on foreign key checks for every connection. onUpgrade rebuilds the schema on any version change.
 * Subclasses share the database field, which stays null until they open a connection themselves.
 * Only memo rows survive an upgrade; the contact, phone and app tables come back empty and must be
 * refilled by their writers.
 */
package cn.gardario.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.modes.MemoInfo;

import java.util.ArrayList;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of any database
	 * created with a lower value.
	 */
	private static final int DATABASE_VERSION = 12;
	/**
	 * Connection cached by subclasses; SQLiteOpenHelper never assigns it, so it is null until a
	 * subclass opens one.
	 */
	protected SQLiteDatabase database;
	public AppDatabaseHelper(Context context) {
		super(context, "YunZhiShenginfo.db", null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// name_mapping holds one row per contact, keyed by contact_id together with contact_type;
		// has_phone_number is matched against 1 by ReadableDatabase.queryContactsWithPhone.
		db.execSQL("CREATE TABLE name_mapping(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER,contact_type INTEGER,display_name NTEXT,photo_id INTEGER,"
				+ "pin_yin NTEXT,has_phone_number INTEGER);");

		// phones relates to name_mapping only through equal contact_id and contact_type values; no
		// foreign key is declared.
		db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER ,contact_type INTEGER,"
				+ "raw_number NTEXT,number NTEXT,type INTEGER,"
				+ "label NTEXT,is_primary INTEGER,is_super_primary INTEGER);");

		// Column order matters, because ReadableDatabase.queryMemoById reads by position: _id 0,
		// title 1, create_time 2, due_time 3, status 4, note 5.
		db.execSQL("CREATE TABLE memo(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title NTEXT," + "create_time LONG NOT NULL," +
                "due_time LONG NOT NULL," + "status INTEGER NOT NULL," +
                "note NTEXT);");
		
		db.execSQL("CREATE TABLE app(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "package_name NTEXT NOT NULL," + "app_name NTEXT NOT NULL," +
                "app_name_pinyin NTEXT," + "class_name NTEXT NOT NULL);");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("BaseDatabaseHelper", "onUpgrade: from oldVersion " + oldVersion + " to " + newVersion);
        List<MemoInfo> memos;

        // The same steps run for every old and new version pair: these three tables are dropped
        // together with their rows and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS name_mapping;");
        db.execSQL("DROP TABLE IF EXISTS phones;");
        db.execSQL("DROP TABLE IF EXISTS app;");

        db.execSQL("CREATE TABLE name_mapping(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_id INTEGER,contact_type INTEGER,display_name NTEXT,photo_id INTEGER,"
                + "pin_yin NTEXT,has_phone_number INTEGER);");

        db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_id INTEGER ,contact_type INTEGER,"
                + "raw_number NTEXT,number NTEXT,type INTEGER,"
                + "label NTEXT,is_primary INTEGER,is_super_primary INTEGER);");

        db.execSQL("CREATE TABLE app(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "package_name NTEXT NOT NULL," + "app_name NTEXT NOT NULL," + "app_name_pinyin NTEXT,"
            + "class_name NTEXT NOT NULL);");
        LogUtil.d("BaseDatabaseHelper", "onUpgrade,create table app.");

        // keep the memo records across the upgrade
        Cursor cursor = db.query("memo", null, null, null, null, null, null);
        memos = new ArrayList<>();
        if (cursor != null) {
            // Indexes are looked up by name, so the copy works whatever column order the old memo
            // table had.
            int titleIndex = cursor.getColumnIndex("title");
            int createTimeIndex = cursor.getColumnIndex("create_time");
            int dueTimeIndex = cursor.getColumnIndex("due_time");
            int statusIndex = cursor.getColumnIndex("status");
            int noteIndex = cursor.getColumnIndex("note");
            while (cursor.moveToNext()) {
                MemoInfo info = new MemoInfo();
                info.title = cursor.getString(titleIndex);
                info.createTime = cursor.getLong(createTimeIndex);
                info.dueTime = cursor.getLong(dueTimeIndex);
                info.status = cursor.getInt(statusIndex);
                info.note = cursor.getString(noteIndex);
                memos.add(info);
            }
            cursor.close();
            cursor = null;
        }
        // Reinserted rows get new _id values from the fresh table, so an id stored elsewhere
        // before the upgrade may point at a different memo or at none.
        db.execSQL("DROP TABLE IF EXISTS memo;");
        db.execSQL("CREATE TABLE memo(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "title NTEXT,"
                + "create_time LONG NOT NULL," + "due_time LONG NOT NULL," + "status INTEGER NOT NULL,"
                + "note NTEXT);");
        try {
            // All reinserts share one transaction. If an insert throws, the finally block ends it
            // without setTransactionSuccessful, and none of the reinserted rows are kept.
            db.beginTransaction();
            if (memos != null && memos.size() > 0) {
                synchronized (memos) {
                    for (int i = 0; i < memos.size(); i++) {
                        MemoInfo memo = memos.get(i);

                        ContentValues cv = new ContentValues(5);
                        cv.put("title", memo.title);
                        cv.put("create_time", memo.createTime);
                        cv.put("due_time", memo.dueTime);
                        cv.put("status", memo.status);
                        cv.put("note", memo.note);
                        db.insert("memo", null, cv);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // The list is cleared and the transaction ended whether or not the inserts succeeded.
            memos.clear();
            db.endTransaction();
        }
    }
}
