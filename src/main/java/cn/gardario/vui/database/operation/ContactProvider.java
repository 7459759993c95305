/*
 * Serves the contact and phone tables of DatabaseHelper to other components through content URIs.
 * A static UriMatcher turns six URI shapes into codes, and query, insert, delete and update switch
 * on that code to pick the table and to narrow rows by ids taken from the path. Reads register the
 * cursor for change notification on the request URI, and successful writes call notifyChange, so
 * observers refresh after each change. onCreate sets the resolver and helper that every other
 * method relies on.
 */
package cn.gardario.vui.database.operation;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;

import java.util.HashMap;
import java.util.List;

public class ContactProvider extends ContentProvider {
	/**
	 * Tag for every log line this provider writes.
	 */
	public static final String TAG = "ContactProvider";

	// URI
	public static final String AUTHORIY = "cn.gardario.vui.provider.ContactProvider";

	public static final String CONTACT_URI = "content://" + AUTHORIY + "/contact";

	public static final String PHONE_URI = "content://" + AUTHORIY + "/phone";

	/**
	 * Parsed forms of the URIs above; insert appends the new row id to one of them to build its
	 * result.
	 */
	public static final Uri CONTACT_CONTENT_URI = Uri.parse("content://"
			+ AUTHORIY + "/contact");

	public static final Uri PHONE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORIY + "/phone");

	// TYPE
	private static final String CONTACT_CONTENT_TYPE_COLLECTION = "vnd.android.cursor.dir/contact";
	/**
	 * MIME types returned by getType: dir marks a collection and item marks a single row.
	 */
	private static final String CONTACT_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/contact";

	private static final String PHONE_CONTENT_TYPE_COLLECTION = "vnd.android.cursor.dir/phone";
	private static final String PHONE_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/phone";

	private static final String CONTACT_PHONE_CONTENT_TYPE_COLLECTION = "vnd.android.cursor.dir/contact/phone";
	private static final String CONTACT_PHONE_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/contact/phone";

	// URI's match code
	private static final int CONTACT_COLLECTION = 1;
	/**
	 * The codes only need to be distinct; mURIMatcher maps each URI pattern to one of them.
	 */
	private static final int CONTACT_SINGLE = 2;
	private static final int PHONE_COLLECTION = 3;
	private static final int PHONE_SINGLE = 4;
	private static final int CONTACT_PHONE_COLLECTION = 5;
	private static final int CONTACT_PHONE_SINGLE = 6;
	private static final UriMatcher mURIMatcher;

	private static HashMap CONTACTS_PROJECTION_MAP;

	private ContentResolver mContentResolver;

	/**
	 * Both fields are set in onCreate and used by every data method.
	 */
	private DatabaseHelper mDBHelper;

	static {
		// A # segment matches a number. Path segments count from 0 starting at the table name, so
		// in contact/4/phone/9 segment 1 is 4 and segment 3 is 9; every method reads ids by these
		// positions.
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(AUTHORIY, "contact",
				CONTACT_COLLECTION);
		mURIMatcher.addURI(AUTHORIY, "contact/#",
				CONTACT_SINGLE);
		mURIMatcher.addURI(AUTHORIY, "phone",
				PHONE_COLLECTION);
		mURIMatcher.addURI(AUTHORIY, "phone/#",
				PHONE_SINGLE);
		mURIMatcher.addURI(AUTHORIY, "contact/#/phone",
				CONTACT_PHONE_COLLECTION);
		mURIMatcher.addURI(AUTHORIY, "contact/#/phone/#",
				CONTACT_PHONE_SINGLE);
	}

	/**
	 * Returning false when no helper is obtained tells the platform that the provider failed to
	 * start.
	 */
	@Override
	public boolean onCreate() {
		LogUtil.d(TAG, "onCreate");
		Context context = getContext();
		mContentResolver = context.getContentResolver();
		mDBHelper = DatabaseHelper.getInstance(context);
		return mDBHelper != null;
	}

	@Override
	public String getType(Uri uri) {
		LogUtil.d(TAG, "getType:uri "+uri);
		switch (mURIMatcher.match(uri)) {
		case CONTACT_COLLECTION:
			return CONTACT_CONTENT_TYPE_COLLECTION;
		case CONTACT_SINGLE:
			return CONTACT_CONTENT_TYPE_ITEM;
		case PHONE_COLLECTION:
			return PHONE_CONTENT_TYPE_COLLECTION;
		case PHONE_SINGLE:
			return PHONE_CONTENT_TYPE_ITEM;
		case CONTACT_PHONE_COLLECTION:
			return CONTACT_PHONE_CONTENT_TYPE_COLLECTION;
		case CONTACT_PHONE_SINGLE:
			return CONTACT_PHONE_CONTENT_TYPE_ITEM;
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return null;
		}
	}

	/**
	 * Puts the id restriction first and wraps any caller selection in parentheses, so an OR inside
	 * it cannot widen the match. For example, ("name='a'", "_id", "5") gives "_id = 5 AND
	 * (name='a')", and an empty selection gives just "_id = 5".
	 */
	private String getSingleQuerySelection(String selection, String columnName,
			String columnValue) {
		StringBuilder newSelection = new StringBuilder().append(columnName)
				.append(" = ").append(columnValue);

		if (!TextUtils.isEmpty(selection)) {
			String selectionClause = new StringBuilder().append(" AND (")
					.append(selection).append(')').toString();
			newSelection.append(selectionClause);
		}

		return newSelection.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		LogUtil.d(TAG, "query:uri "+uri+",projection "+projection+",selection "+selection+
				",selectionArgs "+selectionArgs+",sortOrder "+sortOrder);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		List segments;
		String defaultOrder = null;

		// Collection URIs install the projection map. Single-row URIs instead add an id condition,
		// which the builder combines with the caller's selection.
		switch (mURIMatcher.match(uri)) {
		case CONTACT_COLLECTION: {
			defaultOrder = "_id";
			qb.setTables("contact");
			qb.setProjectionMap(CONTACTS_PROJECTION_MAP);
			break;
		}
		case CONTACT_SINGLE: {
			defaultOrder = "_id";
			qb.setTables("contact");
			segments = uri.getPathSegments();
			// The number after contact/ in the path picks the row.
			String noteID = (String) segments.get(1);
			qb.appendWhere("_id=" + noteID);
			break;
		}
		case PHONE_COLLECTION: {
			defaultOrder = "_id";
			qb.setTables("phone");
			qb.setProjectionMap(CONTACTS_PROJECTION_MAP);
			break;
		}
		case PHONE_SINGLE: {
			defaultOrder = "_id";
			qb.setTables("phone");
			segments = uri.getPathSegments();
			String noteID = (String) segments.get(1);
			qb.appendWhere("_id=" + noteID);
			break;
		}
		case CONTACT_PHONE_COLLECTION: {
			defaultOrder = "_id";
			qb.setTables("phone");
			segments = uri.getPathSegments();
			String noteID = (String) segments.get(1);
			// Lists every phone whose contact_id is the contact id in segment 1.
			qb.appendWhere("contact_id=" + noteID);
			break;
		}
		case CONTACT_PHONE_SINGLE: {
			defaultOrder = "_id";
			qb.setTables("phone");
			segments = uri.getPathSegments();
			// Only the phone id in segment 3 restricts the query; the contact id in segment 1 is
			// not checked.
			String noteID = (String) segments.get(3);
			qb.appendWhere("_id=" + noteID);
			break;
		}
		// An unmatched URI is not served and yields no cursor.
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return null;
		}

		// A non-empty sortOrder from the caller wins; otherwise rows come back ordered by _id.
		String orderBy;
		if (sortOrder != null && !sortOrder.equals(""))
			orderBy = sortOrder;
		else {
			orderBy = defaultOrder;
		}
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, orderBy);

		// Lets the cursor's observers hear notifyChange calls made for this URI by later writes.
		c.setNotificationUri(mContentResolver, uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtil.d(TAG, "insert:uri "+uri+",values "+values);
		// A null values map returns null and writes nothing.
		if (values == null) {
			LogUtil.e(TAG, "failed to insert record with  param values null!");
			return null;
		}

		String tableName = null;
		Uri resultURI = null;
		// Ids in the path fill columns only when the caller left them out, so an explicit value in
		// values wins. Inserting into contact/7 with no _id puts "7" into _id.
		List segments = uri.getPathSegments();
		switch (mURIMatcher.match(uri)) {
		case CONTACT_COLLECTION: {
			tableName = "contact";
			resultURI = CONTACT_CONTENT_URI;
			break;
		}
		case CONTACT_SINGLE: {
			tableName = "contact";
			resultURI = CONTACT_CONTENT_URI;
			if (!values.containsKey("_id")) {
				values.put("_id",
						(String) segments.get(1));
			}
			break;
		}
		case PHONE_COLLECTION: {
			tableName = "phone";
			resultURI = PHONE_CONTENT_URI;
			break;
		}
		case PHONE_SINGLE: {
			tableName = "phone";
			resultURI = PHONE_CONTENT_URI;
			if (!values.containsKey("_id")) {
				values.put("_id",
						(String) segments.get(1));
			}
			break;
		}
		// The owning contact comes from segment 1, but the result still uses the phone URI, for
		// example phone/12 for row 12.
		case CONTACT_PHONE_COLLECTION: {
			tableName = "phone";
			resultURI = PHONE_CONTENT_URI;
			if (!values.containsKey("contact_id")) {
				values.put("contact_id",
						(String) segments.get(1));
			}
			break;
		}
		case CONTACT_PHONE_SINGLE: {
			tableName = "phone";
			resultURI = PHONE_CONTENT_URI;
			if (!values.containsKey("contact_id")) {
				values.put("contact_id",
						(String) segments.get(1));
			}
			if (!values.containsKey("_id")) {
				values.put("_id",
						(String) segments.get(3));
			}
			break;
		}
		// An unmatched URI is returned unchanged rather than null, and nothing is written.
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return uri;
		}

		long rowId = mDBHelper.insert2(tableName, "", values);
		// Only a positive row id counts as success. On failure null is returned.
		if (rowId > 0L) {
			uri = ContentUris.withAppendedId(resultURI, rowId);
			// Observers of the new row's URI are told about the insert.
			mContentResolver.notifyChange(uri, null);
			return uri;
		}
		LogUtil.e(TAG, "failed to insert record into " + uri);
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtil.d(TAG, "delete:uri "+uri+",selection "+selection+",selectionArgs "+selectionArgs);
		String tableName = null;
		// The switch only adds id conditions; collection URIs pass the caller's selection through
		// unchanged.
		List segments = uri.getPathSegments();

		switch (mURIMatcher.match(uri)) {
		case CONTACT_COLLECTION: {
			tableName = "contact";
			break;
		}
		case CONTACT_SINGLE: {
			tableName = "contact";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(1));
			break;
		}
		case PHONE_COLLECTION: {
			tableName = "phone";
			break;
		}
		case PHONE_SINGLE: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(1));

			break;
		}
		case CONTACT_PHONE_COLLECTION: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"contact_id", (String) segments.get(1));
			break;
		}
		// As in query, only the phone id in segment 3 narrows the rows.
		case CONTACT_PHONE_SINGLE: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(3));
			break;
		}
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return 0;
		}

		int count = mDBHelper.delete2(tableName, selection, selectionArgs);

		// Observers are notified on the request URI only when at least one row was removed.
		if (count > 0) {
			mContentResolver.notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Mirrors delete: the same table choice and id narrowing, followed by update2 with the given
	 * values.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		LogUtil.d(TAG, "delete:uri "+uri+",values "+values+",selection "+selection+",selectionArgs "+selectionArgs);
		String tableName = null;
		List segments = uri.getPathSegments();

		switch (mURIMatcher.match(uri)) {
		case CONTACT_COLLECTION: {
			tableName = "contact";
			break;
		}
		case CONTACT_SINGLE: {
			tableName = "contact";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(1));
			break;
		}
		case PHONE_COLLECTION: {
			tableName = "phone";
			break;
		}
		case PHONE_SINGLE: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(1));
			break;
		}
		case CONTACT_PHONE_COLLECTION: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"contact_id", (String) segments.get(1));

			break;
		}
		case CONTACT_PHONE_SINGLE: {
			tableName = "phone";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(3));
			break;
		}
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return 0;
		}

		int count = mDBHelper.update2(tableName, values, selection, selectionArgs);

		// No notification is sent when nothing changed.
		if (count > 0) {
			mContentResolver.notifyChange(uri, null);
		}
		return count;
	}

}
