/*
 * Base for a table managed by LogDatabase. Subclasses create and upgrade their own schema and set
 * up their state in initialize, while the read and write database handles are fetched from the
 * helper once and then cached.
 */
package cn.gardario.proguard;

import android.database.sqlite.SQLiteDatabase;

public abstract class LogTable {
	protected LogDatabase helper;
	protected SQLiteDatabase readableDb;
	protected SQLiteDatabase writableDb;
	
	public abstract void onCreate(SQLiteDatabase db);
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	public SQLiteDatabase getReadableDatabase() {
		if (readableDb == null) {
			readableDb = helper.getReadableDatabase();
		}
		
		return readableDb;
	}
	
	public SQLiteDatabase getWritableDatabase() {
		if (writableDb == null) {
			writableDb = helper.getWritableDatabase();
		}
		
		return writableDb;
	}
	
	public abstract void initialize();
	
	public LogTable(final LogDatabase helper) {
		this.helper = helper;
	}

}
