/*
 * Process-wide singleton that writes contacts, phone numbers, memos and installed apps into the
 * tables from AppDatabaseHelper, and exposes explicit transaction control. The contact, phone and
 * memo methods serialize on the lock object and open the shared connection on demand through
 * openReadableDatabase. The app methods instead synchronize on the instance and call
 * getWritableDatabase directly. DatabaseOperationCenter's worker drives this class from a
 * background thread, opening it before a batch of tasks and closing it afterwards.
 */
package cn.gardario.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

public class ContactDatabase extends ReadableDatabase {
	/**
	 * Created once by getInstance and kept for the life of the process; only the first Context
	 * passed is retained.
	 */
	private static ContactDatabase instance;
	/**
	 * Monitor for every method that reads or replaces the inherited database field. It is a
	 * different monitor from the instance one used by ReadableDatabase's synchronized methods and
	 * by insertApp and clearApps.
	 */
	protected Object lock = new Object();
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	private ContactDatabase(Context context) {
		super(context);
	}

	/**
	 * Synchronized on the class, so two threads calling at once cannot build two helpers over the
	 * same file.
	 */
	public static synchronized ContactDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ContactDatabase(context);
		}
		return instance;
	}

	@Override
	public boolean isDatabaseOpen() {
		synchronized (lock) {
			return database != null && database.isOpen();
		}
	}

	@Override
	public void openReadableDatabase() {
		synchronized (lock) {
			if (!isDatabaseOpen()) {
				// Opens a writable connection, because the insert, update and delete methods below
				// all go through this field.
				database = getWritableDatabase();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#close()
	 */
	@Override
	public void close() {
		synchronized (lock) {
			// Reaches ReadableDatabase.close, which also closes and clears the cached field, so
			// the next write reopens it through openReadableDatabase.
			super.close();
		}
	}

	public void beginTransaction() {
		synchronized (lock) {
			// An open transaction is first ended through endTransaction, which marks it
			// successful, so earlier work is committed before the new transaction begins.
			if (inTransaction()) {
				endTransaction();
			}
			if (database != null) {
				database.beginTransaction();
			}
		}
	}

	public void endTransaction() {
		synchronized (lock) {
			// Every transaction ended here is marked successful and therefore commits. The caller
			// must first have begun one with beginTransaction.
			setTransactionSuccessful();
			if (database != null) {
				database.endTransaction();
			}
		}
	}

	public void setTransactionSuccessful() {
		synchronized (lock) {
			if (database != null) {
				database.setTransactionSuccessful();
			}
		}
	}

	public boolean inTransaction() {
		synchronized (lock) {
			// Reports false while no connection has been opened.
			return database != null ? database.inTransaction() : false;
		}
	}

	public void clearContacts() {
		synchronized (lock) {
			openReadableDatabase();
			// Empties both contact tables completely, for every contact type.
			database.delete("name_mapping", null, null);
			database.delete("phones", null, null);
		}
	}

	public void clearContactsByType(int contactType) {
		synchronized (lock) {
			openReadableDatabase();
			// The int type is appended to the where clause, so 2 gives contact_type=2. The same
			// filter runs on both tables, so names and numbers of one type are removed together.
			database.delete("name_mapping", "contact_type=" + contactType,
					null);
			database.delete("phones", "contact_type=" + contactType, null);
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert. memoInfo.id is not written, so
	 * the table assigns a fresh id.
	 */
	public long insertMemo(MemoInfo memoInfo) {
		synchronized (lock) {
			long id = -1;
			openReadableDatabase();
			ContentValues cv = new ContentValues(6);
			cv.put("title", memoInfo.title);
			cv.put("create_time", memoInfo.createTime);
			cv.put("due_time", memoInfo.dueTime);
			cv.put("status", memoInfo.status);
			cv.put("note", memoInfo.note);
			id = database.insert("memo", null, cv);
			return id;
		}
	}

	/**
	 * Sets status to 0 for the row with this _id. Returns true only when a row changed, and false
	 * for an unknown id.
	 */
	public boolean markMemoDone(int id) {
		synchronized (lock) {
			openReadableDatabase();
			ContentValues cv = new ContentValues(1);
			cv.put("status", 0);
			return database.update("memo", cv, "_id=" + id, null) > 0;
		}
	}

	/**
	 * Returns true only if a row with this _id existed and was removed.
	 */
	public boolean deleteMemo(int id) {
		synchronized (lock) {
			openReadableDatabase();
			return database.delete("memo", "_id=" + id, null) > 0;
		}
	}

	/**
	 * Rewrites all five data columns of the row whose _id equals memoInfo.id; returns false when
	 * no row has that id.
	 */
	public boolean updateMemo(MemoInfo memoInfo) {
		synchronized (lock) {
			openReadableDatabase();
			ContentValues cv = new ContentValues(6);
			cv.put("title", memoInfo.title);
			cv.put("create_time", memoInfo.createTime);
			cv.put("due_time", memoInfo.dueTime);
			cv.put("status", memoInfo.status);
			cv.put("note", memoInfo.note);
			return database.update("memo", cv, "_id=" + memoInfo.id, null) > 0;
		}
	}

	/**
	 * Returns false for a null contact or when insert reports -1; the new row id itself is not
	 * returned.
	 */
	public boolean insertContact(ContactInfo contact) {
		synchronized (lock) {
			long id = -1;
			if (contact == null) {
				return false;
			}
			openReadableDatabase();
			ContentValues cv = new ContentValues(7);
			cv.put("contact_id", contact.getContactId());
			cv.put("contact_type", contact.getContactType());
			cv.put("display_name", contact.getDisplayName());
			cv.put("pin_yin", contact.getQuanpin());
			cv.put("has_phone_number", contact.hasPhoneNumber());
			cv.put("photo_id", contact.getPhotoId());
			id = database.insert("name_mapping", null, cv);
			if ((int) id == -1) {
				return false;
			} else {
				return true;
			}
		}
	}

	public boolean insertPhoneNumber(PhoneNumberInfo phoneNumber) {
		// The null check runs before taking the lock, since it touches no shared state.
		if (phoneNumber == null) {
			return false;
		}
		long id = -1;
		synchronized (lock) {
			openReadableDatabase();
			ContentValues cv = new ContentValues(8);
			cv.put("contact_id", phoneNumber.getContactId());
			cv.put("contact_type", phoneNumber.getContactType());
			cv.put("raw_number", phoneNumber.getRawNumber());
			cv.put("number", phoneNumber.getNumber());
			cv.put("type", phoneNumber.getType());
			cv.put("label", phoneNumber.getLabel());
			cv.put("is_primary", phoneNumber.getPrimaryValue());
			cv.put("is_super_primary", phoneNumber.getSuperPrimaryValue());
			id = database.insert("phones", null, cv);
			if (id == -1) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Uses the instance monitor and a fresh getWritableDatabase call rather than the lock and the
	 * cached field, so it works whether or not openReadableDatabase has run.
	 */
	public synchronized boolean insertApp(AppInfo appInfo) {
		if (appInfo == null) {
			return false;
		}
		ContentValues cv = new ContentValues(4);
		cv.put("package_name", appInfo.mPackageName);
		cv.put("app_name", appInfo.mAppLabel);
		cv.put("app_name_pinyin", appInfo.mAppLabelPinyin);
		cv.put("class_name", appInfo.mClassName);
		return getWritableDatabase().insert("app", null, cv) != -1;
	}

	/**
	 * Deletes every row of app; the table is refilled through insertApp.
	 */
	public synchronized void clearApps() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("app", null, null);
	}
}
