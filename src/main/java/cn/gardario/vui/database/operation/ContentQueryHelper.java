/*
 * Wraps ContentResolver.query in one static method that logs and swallows any exception. Callers
 * must treat null both as a failed query and as the resolver's own null, and close any Cursor they
 * get.
 */
package cn.gardario.vui.database.operation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.gardario.common.util.LogUtil;

public class ContentQueryHelper {

	/**
	 * A resolver query that gives null instead of throwing, e.g. when the provider is missing or
	 * the permission is not granted.
	 */
	public static Cursor query(Context context, ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			// Logs only the URI and the exception's text; no stack trace is kept.
			LogUtil.e("ContentQueryHelper", "query " + uri + ": " + e);
			return null;
		}
	}
}
