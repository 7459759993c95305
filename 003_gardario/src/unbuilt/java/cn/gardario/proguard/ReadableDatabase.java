/*
 * Adds lazy opening, closing and read queries on the memo, contact and app tables to
 * AppDatabaseHelper. openReadableDatabase fills the inherited database field once, and the memo
 * and contact queries reuse it. queryApps instead asks SQLiteOpenHelper for a connection on every
 * call. Returned cursors belong to the caller, who must close them.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.gardario.vui.modes.MemoInfo;

public class ReadableDatabase extends AppDatabaseHelper {

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public ReadableDatabase(Context context) {
		super(context);
	}

	public synchronized boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	public synchronized void openReadableDatabase() {
		// Reopens only when the field is null or closed, so repeated calls cost a single check.
		if (!isDatabaseOpen()) {
			database = getReadableDatabase();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#close()
	 */
	@Override
	public synchronized void close() {
		// super.close closes the helper's own connection. The field is then closed and cleared
		// only if it still reports open; isDatabaseOpen treats a closed connection as absent
		// either way.
		super.close();
		if (isDatabaseOpen()) {
			database.close();
			database = null;
		}
	}

	/**
	 * get memo records.
	 * 
	 * @param selection
	 *            selection.
	 * @param orderBy
	 *            order by
	 * @return cursor;
	 */
	public Cursor queryMemo(String selection, String orderBy) {
		openReadableDatabase();
		return database.query("memo", null, selection, null, null, null,
				orderBy);
	}

	/**
	 * get memo info by id.
	 * 
	 * @param id
	 *            memo record id.
	 * @return MemoInfo, left empty if no record has this id.
	 */
	public MemoInfo queryMemoById(int id) {
		Cursor cursor = null;
		MemoInfo memo = new MemoInfo();
		// The id is appended to the where clause, so 7 gives _id=7. With no match, the MemoInfo
		// comes back with its default field values.
		cursor = queryMemo("_id=" + id, null);
		if (cursor.moveToNext()) {
			// Columns are read by position, which relies on the memo table's declared column order
			// in AppDatabaseHelper.
			memo.id = cursor.getInt(0);
			memo.createTime = cursor.getLong(2);
			memo.dueTime = cursor.getLong(3);
			memo.status = cursor.getInt(4);
			memo.title = cursor.getString(1);
			memo.note = cursor.getString(5);
		}
		cursor.close();
		cursor = null;
		return memo;
	}

	public Cursor queryContacts(String[] columns, String selection,
			String orderBy) {
		openReadableDatabase();
		return database
				.query("name_mapping", columns, selection, null, null, null, orderBy);
	}

	public Cursor queryContactsWithPhone(boolean queryWithPhone) {
		// Passing false applies no filter and returns every contact.
		String selection = queryWithPhone ? "has_phone_number=1" : null;
		return queryContacts(null, selection, null);
	}

	public synchronized Cursor queryApps(String[] columns, String selection,
			String orderBy) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query("app", columns, selection, null, null, null, orderBy);
	}

}
