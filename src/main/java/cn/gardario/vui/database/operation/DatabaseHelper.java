/*
 * Stores contacts, phone numbers, memos, launchable apps and audio entries in one SQLite database,
 * reached through the single helper that getInstance creates. Callers either use typed methods
 * that turn model objects into ContentValues, or the table-dispatching insert2, update2 and
 * delete2. For contact and phone rows, both routes pass through fillDefaultValues before
 * insertRaw, updateRaw or deleteRaw. The data methods reach the database through the static
 * instance rather than through this, so getInstance must have run before any of them is called.
 * The transaction methods wrap the writable database, and ending a transaction through them always
 * marks it successful first.
 */
package cn.gardario.vui.database.operation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.gardario.common.PinyinConverter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.modes.AppInfo;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.MediaInfo;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The one shared helper. Only getInstance sets it and nothing here clears it, so the Context
	 * passed to later getInstance calls is ignored.
	 */
	public static DatabaseHelper instance = null;

	SQLiteDatabase database = null;

	/**
	 * Static but written by every constructor call, so it holds the Context of the most recently
	 * built helper.
	 */
	static Context context = null;
	/**
	 * Guards the lazy creation of instance inside getInstance.
	 */
	protected static Object lock = new Object();

	public DatabaseHelper(Context context) {
		// Database file name and schema version 16. Opening a file stored under a lower version
		// runs onUpgrade.
		super(context, "YunZhiShenginfo.db", null, 16);
		this.context = context;
	}

	/**
	 * Called by DatabaseOperateCenter.release when the center shuts down.
	 */
	public void closeDatabases() {
		if (getWritableDb() != null && getWritableDb().isOpen()) {
			getWritableDb().close();
		}
		if (getReadableDb() != null && getReadableDb().isOpen()) {
			getReadableDb().close();
		}
	}

	private SQLiteDatabase getWritableDb() {
		return this.getWritableDatabase();
	}

	private SQLiteDatabase getReadableDb() {
		return this.getReadableDatabase();
	}

	/**
	 * Creates the helper on the first call and returns that same object afterwards. Both the class
	 * monitor and lock are held while instance is checked and set.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new DatabaseHelper(context);
			}
		}
		return instance;
	}

	/**
	 * Runs only when the database file does not exist yet, building all five tables and the
	 * contact trigger in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建联系人表
		String CREATE_CONTACT_TABLE = "CREATE TABLE contact(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_type INTEGER,"
				+ "display_name NTEXT NOT NULL,"
				+ "photo_id INTEGER,"
				+ "pin_yin NTEXT,"
				+ "has_phone_number INTEGER);";
		db.execSQL(CREATE_CONTACT_TABLE);
		// 创建电话表
		String CREATE_PHONE_TABLE = "CREATE TABLE phone(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER,"
				+ "raw_number NTEXT NOT NULL,"
				+ "number NTEXT NOT NULL,"
				+ "type INTEGER,"
				+ "label NTEXT,"
				+ "is_primary INTEGER,"
				+ "is_super_primary INTEGER,"
				+ "FOREIGN KEY(contact_id) REFERENCES contact (_id));";
		db.execSQL(CREATE_PHONE_TABLE);
		// 创建备忘录表
		String CREATE_MEMO_TABLE = "CREATE TABLE memo(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title NTEXT,"
				+ "create_time LONG NOT NULL,"
				+ "due_time LONG NOT NULL,"
				+ "status INTEGER NOT NULL,"
				+ "note NTEXT);";
		db.execSQL(CREATE_MEMO_TABLE);
		// 创建应用程序表
		String CREATE_APP_TABLE = "CREATE TABLE app(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "package_name NTEXT NOT NULL,"
				+ "app_name NTEXT NOT NULL,"
				+ "app_name_pinyin NTEXT,"
				+ "class_name NTEXT NOT NULL,"
				+ "UNIQUE(package_name,class_name) ON CONFLICT REPLACE);";
		// Because of ON CONFLICT REPLACE, inserting an app with an existing package_name and
		// class_name pair deletes the old row and inserts a new one with a new _id, instead of
		// failing.
		db.execSQL(CREATE_APP_TABLE);
		// 创建音频表
		String CREATE_AUDIO_TABLE = "CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "media_id INTEGER, "
				+ "media_title VARCHAR(100), "
				+ "media_artist VARCHAR(100), "
				+ "media_album VARCHAR(100), "
				+ "media_duration VARCHAR(60), "
				+ "media_path VARCHAR(200));";
		db.execSQL(CREATE_AUDIO_TABLE);
		// 添加触发器，联系人删除连带删除其所有电话
		String CREATE_DELETE_CONTACT_CASCADE_TRIGGER = "CREATE TRIGGER delete_contact_cascade "
				+ "BEFORE DELETE ON contact "
				+ "FOR EACH ROW "
				+ "BEGIN "
				+ "DELETE FROM phone WHERE contact_id= OLD._id;"
				+ " END;";
		// The FOREIGN KEY on phone declares no ON DELETE action, so this trigger is what removes a
		// contact's phone rows. It matches them on contact_id before the contact row itself goes.
		db.execSQL(CREATE_DELETE_CONTACT_CASCADE_TRIGGER);
	}

	/**
	 * Every version change is handled the same way, by dropping and recreating tables. The
	 * contact, phone, app and audio data is lost; the memo table and its memos are kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d("DBHelper", "onUpgrade: from oldVersion " + oldVersion + " to " + newVersion);
		// 版本升级时删除以前版本的表，建立新的表。
		// 删除老的联系人表
		db.execSQL("DROP TABLE IF EXISTS contact;");
		// 删除老的电话表
		db.execSQL("DROP TABLE IF EXISTS phone;");
		// 删除老的应用程序表
		db.execSQL("DROP TABLE IF EXISTS app;");
		// 删除老的音频表
		db.execSQL("DROP TABLE IF EXISTS audio;");
		// 删除老的触发器
		db.execSQL("DROP TRIGGER IF EXISTS delete_contact_cascade;");
		// 创建新的联系人表
		String CREATE_CONTACT_TABLE = "CREATE TABLE contact(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_type INTEGER,"
				+ "display_name NTEXT NOT NULL,"
				+ "photo_id INTEGER,"
				+ "pin_yin NTEXT,"
				+ "has_phone_number INTEGER);";
		db.execSQL(CREATE_CONTACT_TABLE);
		// 创建新的电话表
		String CREATE_PHONE_TABLE = "CREATE TABLE phone(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER,"
				+ "raw_number NTEXT NOT NULL,"
				+ "number NTEXT NOT NULL,"
				+ "type INTEGER,"
				+ "label NTEXT,"
				+ "is_primary INTEGER,"
				+ "is_super_primary INTEGER,"
				+ "FOREIGN KEY(contact_id) REFERENCES contact (_id));";
		db.execSQL(CREATE_PHONE_TABLE);
		// 创建新的应用程序表
		String CREATE_APP_TABLE = "CREATE TABLE app(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "package_name NTEXT NOT NULL,"
				+ "app_name NTEXT NOT NULL,"
				+ "app_name_pinyin NTEXT,"
				+ "class_name NTEXT NOT NULL,"
				+ "UNIQUE(package_name,class_name) ON CONFLICT REPLACE);";
		db.execSQL(CREATE_APP_TABLE);
		// 创建新的音频表
		String CREATE_AUDIO_TABLE = "CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "media_id INTEGER, "
				+ "media_title VARCHAR(100), "
				+ "media_artist VARCHAR(100), "
				+ "media_album VARCHAR(100), "
				+ "media_duration VARCHAR(60), "
				+ "media_path VARCHAR(200));";
		db.execSQL(CREATE_AUDIO_TABLE);
		// 创建新的触发器
		String CREATE_DELETE_CONTACT_CASCADE_TRIGGER = "CREATE TRIGGER delete_contact_cascade "
				+ "BEFORE DELETE ON contact "
				+ "FOR EACH ROW "
				+ "BEGIN "
				+ "DELETE FROM phone WHERE contact_id= OLD._id;"
				+ " END;";
		db.execSQL(CREATE_DELETE_CONTACT_CASCADE_TRIGGER);
		/************备忘录业务逻辑*************/
		// 创建新的备忘录表
		String CREATE_MEMO_TABLE = "CREATE TABLE IF NOT EXISTS memo(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title NTEXT,"
				+ "create_time LONG NOT NULL,"
				+ "due_time LONG NOT NULL,"
				+ "status INTEGER NOT NULL,"
				+ "note NTEXT);";
		// IF NOT EXISTS is what keeps existing memos. If the old database had no memo table, one
		// is created here.
		db.execSQL(CREATE_MEMO_TABLE);
	}

	/* ============= 事务控制接口 ============= */
	/**
	 * Begins a transaction on the writable database. A transaction that is
	 * still open is ended first.
	 */
	public void beginTransaction2() {
		// If a transaction is already open, it is ended as successful first, so a repeated begin
		// commits that level instead of nesting a new transaction inside it.
		if (inTransaction2()) {
			endTransaction2();
		}
		if (instance.getWritableDatabase() != null) {
			instance.getWritableDatabase().beginTransaction();
		}
	}

	/**
	 * Marks the current transaction as successful and ends it.
	 */
	public void endTransaction2() {
		// Marking success before endTransaction means every call to this method commits the work
		// done since beginTransaction2.
		setTransactionSuccessful2();
		if (instance.getWritableDatabase() != null) {
			instance.getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Sets the successful result for the transaction.
	 */
	public void setTransactionSuccessful2() {
		if (instance.getWritableDatabase() != null) {
			instance.getWritableDatabase().setTransactionSuccessful();
		}
	}

	/**
	 * Returns true if the caller is in a transaction. Otherwise false.
	 */
	public boolean inTransaction2() {
		if (instance.getWritableDatabase() != null) {
			return instance.getWritableDatabase().inTransaction();
		}
		return false;
	}
	
	/**
	 * Deletes every contact row, and the delete trigger removes each one's phone rows with it.
	 * Returns true when at least one contact was removed.
	 */
	public boolean deleteContact2() {
		LogUtil.d("DBHelper", "deleteContact()");
		return deleteRaw("contact", null, null) > 0;
	}

	/* ================备忘录操作接口============== */
	public long insertMemo(MemoInfo memo) {
		// memo.id is not written, so the database assigns _id by autoincrement. The result is the
		// new row id, or -1 if SQLiteDatabase.insert fails.
		ContentValues values = new ContentValues(6);
		values.put("title", memo.title);
		values.put("create_time", memo.createTime);
		values.put("due_time", memo.dueTime);
		values.put("status", memo.status);
		values.put("note", memo.note);
		return instance.getWritableDatabase().insert("memo", null, values);
	}

	/**
	 * Sets the status of the memo with the given id to 0.
	 * @param id
	 * @return true if a row was updated
	 */
	public boolean completeMemo(int id) {
		ContentValues values = new ContentValues(1);
		values.put("status", 0);
		// The int id is concatenated into the where clause, so id 7 produces "_id=7".
		return instance.getWritableDatabase().update("memo", values, "_id=" + id, null) > 0;
	}

	/**
	 * delete the memo by given id.
	 * @param id
	 * @return true if a row was deleted
	 */
	public boolean deleteMemo(int id) {
		return instance.getWritableDatabase().delete("memo", "_id=" + id, null) > 0;
	}

	/**
	 * Updates the stored memo that has the id of the given memo.
	 * @param memo
	 * @return true if a row was updated
	 */
	public boolean updateMemo(MemoInfo memo) {
		ContentValues values = new ContentValues(6);
		values.put("title", memo.title);
		values.put("create_time", memo.createTime);
		values.put("due_time", memo.dueTime);
		values.put("status", memo.status);
		values.put("note", memo.note);
		// The row is found by memo.id, and all five columns are overwritten. A null title or note
		// in memo therefore clears the stored value.
		return instance.getWritableDatabase().update("memo", values, "_id=" + memo.id, null) > 0;
	}
	
	/* ==========联系人增删改接口========== */
	/**
	 * insertContact：插入一个联系人
	 * @param contact
	 * @return 插入失败，返回false，反之成功
	 */
	public boolean insertContact(ContactInfo contact) {
		LogUtil.d("DBHelper", "insertContact:contact " + contact);
		if (contact == null) {
			LogUtil.e("DBHelper", "insert contact failed with null contact param.");
			return false;
		}
		ContentValues values = new ContentValues(7);
		// _id comes from the contact rather than from autoincrement. If a row with that id already
		// exists, the insert fails, insertContactRaw returns -1 and this method returns false.
		values.put("_id", contact.getContactId());
		values.put("contact_type", contact.getContactType());
		values.put("display_name", contact.getDisplayName());
		// The pin_yin key is always present here, so fillDefaultValues never computes pinyin for
		// this path, even when getQuanpin returns null.
		values.put("pin_yin", contact.getQuanpin());
		values.put("has_phone_number", contact.hasPhoneNumber());
		values.put("photo_id", contact.getPhotoId());
		// 执行插入
		long newId = insertContactRaw(null, values);
		return newId != -1;
	}
	
	/**
	 * Adds default column values in place, changing the caller's ContentValues. Only an insert
	 * gets the defaults of contact_type, photo_id and has_phone_number, so a partial contact update
	 * leaves those columns as they are.
	 */
	private void fillDefaultValues(String table, ContentValues values, boolean insert) {
		// 给联系人表中字段成员设置默认值
		if ("contact".equals(table)) {
			// Only an insert gets the default contact_type of 1, and only when none is given.
			if (insert && !values.containsKey("contact_type"))
				values.put("contact_type", 1);
			// pin_yin is derived from display_name only when the caller did not supply it and the
			// name is non-empty. An update that changes only display_name therefore refreshes
			// pin_yin along with it.
			if (!values.containsKey("pin_yin")) {
				String displayName = values.getAsString("display_name");
				if (!TextUtils.isEmpty(displayName)) {
					String pinYin = PinyinConverter.getNameSpell(displayName);
					values.put("pin_yin", pinYin);
				}
			}
			if (insert && !values.containsKey("photo_id"))
				values.put("photo_id", 0);
			// Any non-zero value is stored as 1, so 5 becomes 1 and 0 stays 0.
			if (values.containsKey("has_phone_number")) {
				int hasPhoneNumber = values.getAsInteger("has_phone_number");
				if (hasPhoneNumber != 0)
					values.put("has_phone_number", 1);
			} else if (insert) {
				LogUtil.w("DBHelper", "insert contact doesn't contain column 'has_phone_number',default 0!");
				values.put("has_phone_number", 0);
			}
		} else if ("phone".equals(table)) {
			// Phone rows without raw_number copy number. raw_number is NOT NULL, so both missing
			// still fails the insert; an update without number keeps the stored raw_number.
			if (!values.containsKey("raw_number") && (insert || values.containsKey("number")))
				values.put("raw_number", values.getAsString("number"));
		}
	}
	/**
	 * Shared by insertContact and insert2. It returns -1 for null values, otherwise the new row id
	 * from insertRaw, or -1 when the insert fails.
	 */
	public long insertContactRaw(String nullColumnHack, ContentValues values) {
		LogUtil.d("DBHelper", "insertContact:nullColumnHack " + nullColumnHack + ",values " + values);
		if (values == null) {
			LogUtil.e("DBHelper", "failed insert contact with param values null!");
			return -1;
		}
		fillDefaultValues("contact", values, true);
		// 直接插入联系人记录
		return insertRaw("contact", nullColumnHack, values);
	}
	
	/**
	 * updateContact:更新联系人记录
	 */
	public int updateContact(ContentValues values, String whereClause, String[] whereArgs) {
		LogUtil.d("DBHelper", "updateContact:values " + values + ",whereClause " + whereClause + ",whereArgs " + whereArgs);
		if (values == null) {
			LogUtil.e("DBHelper", "failed update contact with param values null!");
			return -1;
		}
		// Passing false keeps the insert-only defaults out, but a changed display_name still
		// brings a recomputed pin_yin.
		fillDefaultValues("contact", values, false);
		// 直接更新联系人记录
		return updateRaw("contact", values, whereClause, whereArgs);
	}
	
	/**
	 * insertPhone:插入一条电话记录
	 * @param numberInfo
	 * @return 插入失败，返回false，反之插入成功
	 */
	public boolean insertPhone(PhoneNumberInfo numberInfo) {
		LogUtil.d("DBHelper", "insertPhone:numberInfo " + numberInfo);
		if (numberInfo == null) {
			LogUtil.e("DBHelper", "insert phone number failed with null numberInfo param.");
			return false;
		}
		ContentValues values = new ContentValues(8);
		// 不设id字段，由数据库底层自动分配
		values.put("contact_id", numberInfo.getContactId());
		// Putting a null raw_number still counts as containing the key, so fillDefaultValues will
		// not copy number into it. The NOT NULL column then rejects the row and the method returns
		// false.
		values.put("raw_number", numberInfo.getRawNumber());
		values.put("number", numberInfo.getNumber());
		values.put("type", numberInfo.getType());
		values.put("label", numberInfo.getLabel());
		values.put("is_primary", numberInfo.getPrimaryValue());
		values.put("is_super_primary", numberInfo.getSuperPrimaryValue());
		// Returns false when the insert fails, for example when number is null and so violates NOT
		// NULL.
		long newId = insertPhoneRaw(null, values);
		return newId != -1;
	}
	
	private long insertPhoneRaw(String nullColumnHack, ContentValues values) {
		LogUtil.d("DBHelper", "insertPhone:nullColumnHack " + nullColumnHack + ",values " + values);
		if (values == null) {
			LogUtil.e("DBHelper", "failed insert phone with param values null!");
			return -1;
		}
		fillDefaultValues("phone", values, true);
		// 直接插入电话记录
		return insertRaw("phone", nullColumnHack, values);
	}
	/**
	 * Reached only from insert2 when the table is audio.
	 */
	private long insertMediaRaw(String nullColumnHack, ContentValues values) {
		LogUtil.d("DBHelper", "insertMedia:nullColumnHack " + nullColumnHack + ",values " + values);
		if (values == null) {
			LogUtil.e("DBHelper", "failed insert media with param values null!");
			return -1;
		}
		if (values.containsKey("media_title")) {
			String title = values.getAsString("media_title");
			if (!TextUtils.isEmpty(title)) {
				values.put("media_title", title);
			}
		}
		if (values.containsKey("media_artist")) {
			String artist = values.getAsString("media_artist");
			if (!TextUtils.isEmpty(artist)) {
				values.put("media_artist", artist);
			}
		}
		if (values.containsKey("media_album")) {
			String album = values.getAsString("media_album");
			if (!TextUtils.isEmpty(album)) {
				values.put("media_album", album);
			}
		}
		if (values.containsKey("media_duration")) {
			String art = values.getAsString("media_duration");
			if (!TextUtils.isEmpty(art)) {
				values.put("media_duration", art);
			}
		}
		if (values.containsKey("media_path")) {
			String art = values.getAsString("media_path");
			if (!TextUtils.isEmpty(art)) {
				values.put("media_path", art);
			}
		}
		// 直接插入音频记录
		return insertRaw("audio", nullColumnHack, values);
	}
	
	/**
	 * updatePhone:更新电话(对应的table名是phone)
	 */
	private int updatePhone(ContentValues values, String whereClause, String[] whereArgs) {
		LogUtil.d("DBHelper", "updateContact:values " + values + ",whereClause " + whereClause + ",whereArgs " + whereArgs);
		if (values == null) {
			LogUtil.e("DBHelper", "failed update phone with param values null!");
			return -1;
		}
		// With insert set to false, raw_number is filled from number only when the update changes
		// number and gives no raw_number of its own.
		fillDefaultValues("phone", values, false);
		// 直接更新电话记录
		return updateRaw("phone", values, whereClause, whereArgs);
	}
	
	/* ==========应用程序增删改接口========== */
	public long insertApp(AppInfo app) {
		// A null app returns 0 rather than the -1 the other insert methods use. An autoincrement
		// _id is never 0, so callers can still tell this case from a real row id.
		if (app == null) {
			return 0;
		}
		ContentValues values = new ContentValues(4);
		values.put("package_name", app.mPackageName);
		values.put("app_name", app.mAppLabel);
		values.put("app_name_pinyin", app.mAppLabelPinyin);
		values.put("class_name", app.mClassName);
		return insertAppRaw(null, values);
	}
	public long insertAppRaw(String nullColumnHack, ContentValues values) {
		return insertRaw("app", nullColumnHack, values);
	}
	
	/**
	 * 删除全部应用程序
	 * @return 删除的行数
	 */
	public int deleteAllApps() {
		return deleteRaw("app", null, null);
	}
	/**
	 * Goes straight to insertRaw, skipping insertMediaRaw, and media_id is not set, so it stays
	 * NULL. A null media returns -1.
	 */
	public long insertAudio(MediaInfo media) {
		LogUtil.d("DBHelper", "insertAudioInfo:mediaInfo " + media);
		if (media == null) {
			return -1;
		}
		ContentValues values = new ContentValues(5);
		values.put("media_title", media.getTitle());
		values.put("media_artist", media.getArtist());
		values.put("media_album", media.getAlbum());
		values.put("media_duration", media.getDuration());
		values.put("media_path", media.getPath());
		return insertRaw("audio", null, values);
	}
	public int clearAudio() {
		LogUtil.d("DBHelper", "clearAudioInfo");
		return deleteRaw("audio", null, null);
	}
	/**
	 *  根据包名删除应用程序
	 * @param pkgName
	 * @return 删除的行数
	 */
	public int deleteAppsByPackage(String pkgName) {
		// A null or empty package name returns 0 without touching the database, so it can never
		// turn into a delete of every app.
		if (TextUtils.isEmpty(pkgName)) {
			return 0;
		}
		// The package name is passed as a bound argument, not joined into the clause text.
		return deleteApps("package_name=?", new String[] { pkgName });
	}
	/**
	 * 根据特定条件删除应用程序
	 * @param whereClause
	 * @param whereArgs
	 * @return 删除的行数
	 */
	public int deleteApps(String whereClause, String[] whereArgs) {
		return deleteRaw("app", whereClause, whereArgs);
	}
	
	
	/** ======底层insert封装接口（不做任何数据检查，直接插入）====== */
	private long insertRaw(String table, String nullColumnHack, ContentValues values) {
		LogUtil.d("DBHelper", "insertRaw:table " + table + ",nullColumnHack " + nullColumnHack + ",values " + values);
		return instance.getWritableDatabase().insert(table, nullColumnHack, values);
	}
	/**
	 * updateRaw：底层更新封装接口
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return 更新的行数
	 */
	private int updateRaw(String table, ContentValues values, String whereClause, String[] whereArgs) {
		LogUtil.d("DBHelper", "updateRaw:table " + table + ",values " + values + ",whereClause " + whereClause + ",whereArgs " + whereArgs);
		return instance.getWritableDatabase().update(table, values, whereClause, whereArgs);
	}
	/**
	 * deleteRaw：底层删除封装接口
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return 删除的行数
	 */
	private int deleteRaw(String table, String whereClause, String[] whereArgs) {
		// A null whereClause removes every row of the table. On the contact table, the trigger
		// also clears the matching phones.
		LogUtil.d("DBHelper", "deleteRaw:table " + table + ",whereClause " + whereClause + ",whereArgs " + whereArgs + ";mDb : " + database);
		return instance.getWritableDatabase().delete(table, whereClause, whereArgs);
	}
	

	/* ============ 按table分派的增删改接口 ============ */
	/** insert：联系人、电话、音频表先做各自的处理 */
	public long insert2(String table, String nullColumnHack, ContentValues values) {
		LogUtil.d("DBHelper", "insert:table " + table + ",nullColumnHack " + nullColumnHack + ",values " + values);
		if ("contact".equals(table))
			return insertContactRaw(nullColumnHack, values);
		if ("phone".equals(table)) {
			return insertPhoneRaw(nullColumnHack, values);
		}
		if ("audio".equals(table)) {
			return insertMediaRaw(nullColumnHack, values);
		}
		return insertRaw(table, nullColumnHack, values);
	}
	/** update：联系人、电话表先做各自的处理 */
	public int update2(String table, ContentValues values, String whereClause, String[] whereArgs) {
		LogUtil.d("DBHelper", "update:table " + table + ",values " + values + ",whereClause " + whereClause + ",whereArgs " + whereArgs);
		if ("contact".equals(table)) {
			return updateContact(values, whereClause, whereArgs);
		}
		if ("phone".equals(table)) {
			return updatePhone(values, whereClause, whereArgs);
		}
		return updateRaw(table, values, whereClause, whereArgs);
	}
	/** delete：直接删除 */
	public int delete2(String table, String whereClause, String[] whereArgs) {
		// No per-table handling, though deleting contacts still triggers the cascade to phone.
		LogUtil.d("DBHelper", "delete:table " + table + ",whereClause " + whereClause + ",whereArgs " + whereArgs);
		return deleteRaw(table, whereClause, whereArgs);
	}
	
	
	/* =========query接口========== */
	public MemoInfo getMemo(int id) {
		// Columns are read by position, which works because queryMemo asks for all columns in
		// table order: 0 _id, 1 title, 2 create_time, 3 due_time, 4 status, 5 note. Reordering the
		// memo table breaks these indexes.
		Cursor cursor;
		MemoInfo memo = new MemoInfo();
		cursor = queryMemo("_id=" + id, null);
		// With no matching row, the newly built MemoInfo is returned with none of its fields set
		// from the database, not null.
		if (cursor.moveToNext()) {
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
	/**
	 * 获取备忘录
	 * @param whereClause
	 * @param orderBy
	 * @return
	 */
	public Cursor queryMemo(String whereClause, String orderBy) {
		// The whereClause is used as given, with no bound arguments. The caller owns the returned
		// cursor and must close it.
		return instance.getReadableDatabase().query("memo", null, whereClause, null, null, null, orderBy);
	}
	
	/**
	 * 获取联系人
	 * @param columns
	 * @param whereClause
	 * @param orderBy
	 * @return
	 */
	public Cursor queryContacts(String[] columns, String whereClause, String orderBy) {
		return queryTable("contact", columns, whereClause, null, null, null, orderBy);
	}
	
	/**
	 * General query on any table through the readable database. Closing the returned cursor is the
	 * caller's job.
	 */
	public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy) {
		LogUtil.d("DBHelper", "queryContact:table " + table + ",columns " + columns + ",selection " + selection + ",selectionArgs "
				+ selectionArgs + ",groupBy " + groupBy + ",having " + having + ",orderBy " + orderBy);
		return instance.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * 按条件获取电话号码
	 * @param whereClause
	 * @param orderBy
	 * @return
	 */
	public Cursor queryPhones(String whereClause, String orderBy) {
		return instance.getReadableDatabase().query("phone", null, whereClause, null, null, null, orderBy);
	}
	
	/**
	 * 按条件查询应用程序
	 * @return
	 */
	public synchronized Cursor queryApps(String[] columns, String whereClause, String orderBy) {
		// Unlike the other query methods, this one is synchronized on the helper.
		return instance.getReadableDatabase().query("app", columns, whereClause, null, null, null, orderBy);
	}
	public Cursor queryAudio(String[] columns, String selection, String[] selectionArgs, String orderBy) {
		LogUtil.d("DBHelper", "getMediaAudio:columns " + columns + ",selection " + selection + ",selectionArgs " + selectionArgs
				+ ",orderBy " + orderBy);
		return instance.getReadableDatabase().query("audio", columns, selection, selectionArgs, null, null, orderBy);
	}
}
