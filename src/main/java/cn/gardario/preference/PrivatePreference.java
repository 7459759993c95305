/*
 * Keeps every setting in one static Properties that init fills in order: the assets file first,
 * then the shared preferences on top, so a value saved by setValue wins over the shipped one for
 * the same key. init also fills the public statics with the package name, version name, device id
 * and the vui_distributors setting. The getters read only the in-memory Properties, so before init
 * each returns its default.
 */
package cn.gardario.preference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import cn.gardario.common.DeviceTool;
import cn.gardario.common.util.LogUtil;

/**
 * The SDK's key/value settings. init loads the settings file shipped in assets ("key=value"
 * lines, UTF-8), then the values set at run time, which setValue keeps in the app's shared
 * preferences; a key that is in neither gives the caller's default. Listeners are told when a
 * value changes.
 */
public class PrivatePreference {

	private static final String TAG = "PrivatePreference";
	public static final String PREFERENCE_FILE = "preference.mg";
	private static final String SHARED_PREFERENCES = "gardario_preference";

	public static String VERSION = "";
	public static String IMEI = "";
	public static String PACKAGE = "";
	public static String DISTRIBUTORS = "";

	private static final Properties values = new Properties();
	private static final ArrayList<IUpdatePreferenceListener> listeners = new ArrayList<IUpdatePreferenceListener>();
	private static Context context;

	public static synchronized void init(Context ctx) {
		// Keeps the application context when there is one, so the static field does not hold on to
		// an Activity.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Clearing first makes a repeated init reload from both sources instead of layering over
		// the old values.
		values.clear();
		InputStream in = null;
		try {
			in = context.getAssets().open(PREFERENCE_FILE);
			values.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			// A missing file is not fatal; the shared preferences and the callers' defaults still
			// apply.
			LogUtil.w(TAG, "no " + PREFERENCE_FILE + ", defaults apply");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// closed
				}
			}
		}
		// Loaded after the file, so run-time values override the shipped ones key by key.
		values.putAll(context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getAll());
		PACKAGE = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
			// A package without a versionName, or a failed lookup, leaves VERSION as "".
			VERSION = info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			VERSION = "";
		}
		IMEI = DeviceTool.getDeviceId(context);
		// Read after both sources are loaded, so a saved value overrides the shipped one.
		DISTRIBUTORS = getValue("vui_distributors", "");
	}

	/**
	 * The application context given to init, or null before init.
	 */
	public static Context getContext() {
		return context;
	}

	public static String getValue(String key, String def) {
		String value = values.getProperty(key);
		return value == null ? def : value;
	}

	public static boolean getBooleanValue(String key, boolean def) {
		String value = values.getProperty(key);
		// Boolean.parseBoolean gives true only for "true" in any case, so a present value such as
		// "1" gives false, not def.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public static int getIntegerValue(String key, int def) {
		String value = values.getProperty(key);
		try {
			// For example " 15 " gives 15 after trimming, while "abc" falls back to def.
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void setValue(String key, String value) {
		ArrayList<IUpdatePreferenceListener> copy;
		// Storing, persisting and taking the listener snapshot happen under the class lock that
		// init and addUpdateListener also hold.
		synchronized (PrivatePreference.class) {
			values.setProperty(key, value);
			if (context != null) {
				// Before init there is no context, so the value is kept in memory only and is gone
				// with the process; apply() writes to disk asynchronously.
				context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
			}
			copy = new ArrayList<IUpdatePreferenceListener>(listeners);
		}
		// Listeners run outside the lock on the caller's thread, so they may read settings while
		// being notified; each is told on every setValue, whichever key changed, and one added
		// during this loop is first told on the next change.
		for (IUpdatePreferenceListener listener : copy) {
			listener.onUpdate();
		}
	}

	public static synchronized void addUpdateListener(IUpdatePreferenceListener listener) {
		listeners.add(listener);
	}

	/**
	 * "1,2,3" (brackets and spaces allowed) to {1, 2, 3}; null when a value is not a number.
	 */
	public static int[] str2IntArray(String text) {
		if (text == null) {
			return null;
		}
		// For example "[1, 2, 3]" loses brackets and spaces, becomes "1,2,3" and gives three
		// numbers, while "1,,2" has an empty part, fails to parse and gives null.
		String[] parts = text.replaceAll("[\\[\\]{}\\s]", "").split(",");
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	/**
	 * Expands %sdcard% (external storage) and %files% (the app's files folder) in a path.
	 */
	public static String transPath(String path) {
		if (path == null) {
			return null;
		}
		if (path.contains("%sdcard%")) {
			// The external storage root is looked up on each call, not cached.
			path = path.replace("%sdcard%", Environment.getExternalStorageDirectory().getPath());
		}
		// Before init there is no context, so %files% stays in the path unexpanded.
		if (path.contains("%files%") && context != null) {
			path = path.replace("%files%", context.getFilesDir().getPath());
		}
		return path;
	}

	public static String decrypt(int[] values) {
		// Same as DeEncrypt; a null array gives "".
		return DeEncrypt(values);
	}

	// Restores the stored value: each char is the bitwise complement minus twice its index
	public static String DeEncrypt(int[] values) {
		if (values == null) {
			return "";
		}

		char[] temps = new char[values.length];

		for (int i = 0; i < values.length; i++) {
			// Each char is the bitwise complement minus twice its index; for example values[1] =
			// ~67 gives ~~67 - 2 = 65, which is 'A'.
			temps[i] = (char) (~(values[i]) - i - i);
		}

		return new String(temps);
	}
}
