/*
 * Stores log text rows in SQLite and exports them as one JSON array. insert tracks an in-memory
 * rowCount, seeded by initialize from count(*), and trims the table once the count passes maxRows.
 * writeJsonData writes rows oldest first and leaves the last written id in resumeOffset.
 */
package cn.gardario.proguard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LogDataTable extends LogTable {
	
	/**
	 * Holds the most recently constructed table.
	 */
	public static LogDataTable instance;
	
	public int rowCount = 0;
	
	static int maxRows = 3000;
	
	public LogDataTable(LogDatabase helper) {
		super(helper);
		instance = this;
	}
	
	public static LogDataTable getInstance() {
		return instance;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists log_data(_id integer primary key autoincrement,content varchar)");
	}
	
	public boolean deleteRowsUpTo(long number) {
		rowCount = 0;
		getWritableDatabase().delete("log_data", "_id <="+number, null);
		return true;
	}
	
	/**
	 * Rows are written unchanged between commas: ids 5, 6, 7 holding a, b, c give "[a,b,c]",
	 * resumeOffset 7 and a result of 3. An empty table leaves resumeOffset at 0.
	 */
	public int writeJsonData(LogData gzip) {
		SQLiteDatabase db = getReadableDatabase();
		gzip.resumeOffset = 0;
		gzip.startEntry();
		Cursor cursor = db.rawQuery("SELECT _id , content FROM log_data order by _id asc ", null);
		int count = 0;
		gzip.writeString("[");
		while (cursor.moveToNext()) {
			gzip.resumeOffset = cursor.getLong(0);
			if (!(cursor.isFirst()))
				gzip.writeString(",");
			gzip.writeString(cursor.getString(1));
			++count;
			// A row that fills the output is written and counted before the loop stops.
			if (gzip.isFull())
				break;
		}
		gzip.writeString("]");
		cursor.close();
		gzip.closeZip();
		AppLog.verbose("LogDataTable::getJsonData count= "+count);
		return count;
	}
	
	public boolean insert(String data) {
		if (data == null) {
			return false;
		}
		
		if (data.length() > 16384) {
			AppLog.error("LDT::insert Data larger than 16KB");
			return false;
		}
		
		// Trimming runs on the insert after rowCount exceeds 3000; trimRows keeps only rows with
		// ids up to 100.
		if (rowCount> maxRows) {
			trimRows();
		}
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("content", data);
		db.insert("log_data", null, values);
		rowCount++;
		
		return true;
	}
	
	private void trimRows() {
		getWritableDatabase().execSQL("delete from  log_data WHERE _id > 100");
		rowCount = 0;
	}
	
	public boolean countRows() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT count(*) FROM log_data", new String[]{});
		while (cursor.moveToNext()) {
			rowCount = cursor.getInt(0);
		}
		cursor.close();
		return true;
	}
	
	@Override
	public void initialize() {
		countRows();
	}

}
