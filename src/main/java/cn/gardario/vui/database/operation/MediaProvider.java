/*
 * Serves the audio table of DatabaseHelper through content URIs in the same way as
 * ContactProvider. A static UriMatcher maps paths to codes, and each method switches on the code
 * to pick the table and an id condition. Video paths are registered but fall to the default case
 * everywhere, so they get no cursor and no type, and nothing is inserted or deleted for them.
 * Successful inserts and deletes notify observers.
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

public class MediaProvider extends ContentProvider {
	
	public static final String TAG = "MediaProvider";
	
	// URI
	public static final String AUTHORIY = "cn.gardario.vui.provider.MediaProvider";

	/**
	 * String and parsed forms of the audio collection URI; insert appends the new row id to the
	 * parsed form.
	 */
	public static final String MEDIA_AUDIO_URI = "content://" + AUTHORIY + "/audio";
	
	public static final Uri MEDIA_AUDIO_CONTENT_URI = Uri.parse("content://"
			+ AUTHORIY + "/audio");
	
	
	// TYPE
	private static final String MEDIA_AUDIO_CONTENT_TYPE_COLLECTION = "vnd.android.cursor.dir/audio";
	private static final String MEDIA_AUDIO_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/audio";
	
	// URI's match code
	private static final int MEDIA_AUDIO_COLLECTION = 1;
	/**
	 * The codes only need to be distinct; the video codes are matched, but no switch handles them.
	 */
	private static final int MEDIA_AUDIO_SINGLE = 2;
	private static final int MEDIA_VIDEO_COLLECTION = 3;
	private static final int MEDIA_VIDEO_SINGLE = 4;
	private static final UriMatcher mURIMatcher;
	
	private static HashMap MEDIA_PROJECTION_MAP;
	
	private ContentResolver mContentResolver;

	/**
	 * Set in onCreate; every data method goes through it.
	 */
	private DatabaseHelper mDBHelper;
	
	static {
		// A # matches a numeric segment, so audio/5 has the id 5 at path segment 1.
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(AUTHORIY, "audio",
				MEDIA_AUDIO_COLLECTION);
		mURIMatcher.addURI(AUTHORIY, "audio/#",
				MEDIA_AUDIO_SINGLE);
		mURIMatcher.addURI(AUTHORIY, "video",
				MEDIA_VIDEO_COLLECTION);
		mURIMatcher.addURI(AUTHORIY, "video/#",
				MEDIA_VIDEO_SINGLE);
	}
	
	@Override
	public boolean onCreate() {
		LogUtil.d(TAG, "onCreate");
		Context context = getContext();
		mContentResolver = context.getContentResolver();
		mDBHelper = DatabaseHelper.getInstance(context);
		// A null helper makes onCreate report failure to the platform.
		return mDBHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		LogUtil.d(TAG, "query:uri "+uri+",projection "+projection+",selection "+selection+
				",selectionArgs "+selectionArgs+",sortOrder "+sortOrder);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		String defaultOrder = null;

		switch (mURIMatcher.match(uri)) {
		case MEDIA_AUDIO_COLLECTION: {
			defaultOrder = "_id";
			qb.setTables("audio");
			// The collection case installs the projection map. The single case instead appends an
			// _id condition, which the builder combines with the caller's selection.
			qb.setProjectionMap(MEDIA_PROJECTION_MAP);
			break;
		}
		case MEDIA_AUDIO_SINGLE: {
			defaultOrder = "_id";
			qb.setTables("audio");
			List segments = uri.getPathSegments();
			String noteID = (String) segments.get(1);
			qb.appendWhere("_id=" + noteID);
			break;
		}
		// Video and unknown URIs are not served and yield no cursor.
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return null;
		}

		// A non-empty sortOrder from the caller wins; otherwise rows are ordered by _id.
		String orderBy;
		if (sortOrder != null && !sortOrder.equals(""))
			orderBy = sortOrder;
		else {
			orderBy = defaultOrder;
		}
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, orderBy);

		// Cursor observers hear later notifyChange calls made for this URI.
		c.setNotificationUri(mContentResolver, uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		LogUtil.d(TAG, "getType:uri "+uri);
		switch (mURIMatcher.match(uri)) {
		case MEDIA_AUDIO_COLLECTION:
			return MEDIA_AUDIO_CONTENT_TYPE_COLLECTION;
		case MEDIA_AUDIO_SINGLE:
			return MEDIA_AUDIO_CONTENT_TYPE_ITEM;
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtil.d(TAG, "insert:uri "+uri+",values "+values);
		String tableName = null;
		Uri resultURI = null;

		switch (mURIMatcher.match(uri)) {
		case MEDIA_AUDIO_COLLECTION: {
			tableName = "audio";
			resultURI = MEDIA_AUDIO_CONTENT_URI;
			break;
		}
		// The id in the path is ignored here; the row is inserted from values alone.
		case MEDIA_AUDIO_SINGLE: {
			tableName = "audio";
			resultURI = MEDIA_AUDIO_CONTENT_URI;
			break;
		}
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			// An unmatched URI, video included, is returned unchanged, and nothing is written.
			return uri;
		}

		long rowId = mDBHelper.insert2(tableName, "", values);

		// Only a positive row id counts as success. On failure null is returned.
		if (rowId > 0L) {
			// The result is the audio URI with the new row id appended, for example audio/12.
			uri = ContentUris.withAppendedId(resultURI, rowId);
			mContentResolver.notifyChange(uri, null);
			return uri;
		}
		LogUtil.e(TAG, "failed to insert record into " + uri);
		return null;
	}

	private String getSingleQuerySelection(String selection, String columnName,
			String columnValue) {
		// Puts the id condition first and wraps the caller selection in parentheses. For example,
		// ("title='x'", "_id", "5") gives "_id = 5 AND (title='x')", and an empty selection gives
		// just "_id = 5".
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtil.d(TAG, "delete:uri "+uri+",selection "+selection+",selectionArgs "+selectionArgs);
		String tableName = null;
		List segments = uri.getPathSegments();

		// Only the single-row case narrows the caller's selection; the collection case passes it
		// through unchanged.
		switch (mURIMatcher.match(uri)) {
		case MEDIA_AUDIO_COLLECTION: {
			tableName = "audio";
			break;
		}
		case MEDIA_AUDIO_SINGLE: {
			tableName = "audio";
			selection = getSingleQuerySelection(selection,
					"_id", (String) segments.get(1));
			break;
		}
		default:
			LogUtil.e(TAG, "Unknown URI" + uri);
			return 0;
		}

		int count = mDBHelper.delete2(tableName, selection, selectionArgs);

		// A notification goes out only when at least one row was deleted.
		if (count > 0) {
			mContentResolver.notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		LogUtil.d(TAG, "delete:uri "+uri+",values "+values+",selection "+selection+",selectionArgs "+selectionArgs);
		// No row is written, and 0 is returned for every URI.
		return 0;
	}

}
