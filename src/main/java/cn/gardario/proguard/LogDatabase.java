/*
 * Opens the "debug_log" SQLite database at version 1 and forwards create and upgrade events to
 * every registered LogTable. getInstance builds one helper on the first call that has a non-null
 * context, registers the log data table and then runs initTables. A null context before that first
 * build returns null.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogDatabase extends SQLiteOpenHelper {
	
	private static LogDatabase instance = null;
	public static LogDatabase getInstance(final Context context) {
	    if ((context != null) && (instance == null)) {
	      instance = new LogDatabase(context, "debug_log", null, 1);
	      // Tables must be registered before the first database open, because initialize opens the
	      // database and onCreate only creates tables that are already registered.
	      instance.addTable(new LogDataTable(instance));
	      instance.initTables();
	    }
	    
	    return instance;
	}
	
	private List tables = new ArrayList();
	
	public LogDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		instance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Iterator localIterator = tables.iterator(); localIterator.hasNext();) {
			LogTable localLogTable = (LogTable)localIterator.next();
			localLogTable.onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Iterator localIterator = tables.iterator(); localIterator
				.hasNext();) {
			LogTable localLogTable = (LogTable) localIterator.next();
			localLogTable.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	public void initTables() {
		for (Iterator localIterator = tables.iterator(); localIterator.hasNext();) {
			LogTable localLogTable = (LogTable)localIterator.next();
			localLogTable.initialize();
		}
	}
	
	public void addTable(LogTable table) {
		// Duplicates, judged by equals, are skipped.
		if (false == tables.contains(table)) {
			tables.add(table);
		}
	}

}
