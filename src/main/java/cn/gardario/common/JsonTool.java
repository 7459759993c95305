/*
 * Static helpers that parse text into org.json values and read typed fields, answering null or a
 * given default instead of throwing JSONException.
 */
package cn.gardario.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe org.json helpers: a missing key or bad text gives null or the default.
 */
public class JsonTool {

	public static JSONObject parseToJSONObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Parses an array; a single object is wrapped into an array of one.
	 */
	public static JSONArray parseToJSONOArray(String json) {
		if (json == null) {
			return null;
		}
		try {
			// nextValue reads one JSON value; a top-level string, number or literal falls through
			// to null.
			Object value = new org.json.JSONTokener(json).nextValue();
			if (value instanceof JSONArray) {
				return (JSONArray) value;
			}
			if (value instanceof JSONObject) {
				// For example, {"a":1} gives [{"a":1}].
				return new JSONArray().put(value);
			}
		} catch (JSONException e) {
			// not JSON
		}
		return null;
	}

	public static String getJsonValue(JSONObject obj, String key) {
		return getJsonValue(obj, key, null);
	}

	public static String getJsonValue(JSONObject obj, String key, String def) {
		// A key holding JSON null also gives def; other values, numbers included, come back as
		// their text.
		if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
			return def;
		}
		return obj.optString(key, def);
	}

	public static int getJsonValue(JSONObject obj, String key, int def) {
		// Unlike the string form, JSON null is left to optInt, which answers def for any value
		// that is not a number.
		if (obj == null || key == null || !obj.has(key)) {
			return def;
		}
		return obj.optInt(key, def);
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		// The opt getters return null when the value is missing or of another type.
		return obj == null || key == null ? null : obj.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		return obj == null || key == null ? null : obj.optJSONArray(key);
	}
}
