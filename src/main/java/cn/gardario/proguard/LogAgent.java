/*
 * init must come first. It keeps the application context, fills LogAppInfo and LogDeviceInfo,
 * reads the server URL and opens the database; before init, store drops records and logs an error.
 * Page timing pairs onPageStart and onPageEnd by page name in a shared map. Each finished page or
 * event becomes one JSON string, stamped with the current time and inserted into the table. Each
 * successful insert is reported to the UploadScheduler.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.content.SharedPreferences;

import cn.gardario.preference.PrivatePreference;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The statistics facade that UscLogPush calls: pages, events and crashes become JSON records in
 * the log table (LogDatabase), and LogPostThread posts them to the log server (setting
 * "log_server_url") when the UploadScheduler says so.
 */
public class LogAgent {

	private static final String PREFS = "usc_log";
	private static final String KEY_FIRST_RUN = "first_run";

	private static Context context;
	private static boolean autoLocation = true;
	/**
	 * Start time in milliseconds for each page name; every access locks the map.
	 */
	private static final HashMap<String, Long> pageStarts = new HashMap<String, Long>();

	/** Init with the app key and secret. */
	public static void init(Context ctx, String appKey, String secretKey) {
		if (ctx == null) {
			return;
		}
		// The application context is kept so that the static field does not hold a shorter-lived
		// context.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		LogAppInfo.init(context);
		// A null key is stored as "".
		LogAppInfo.appKey = appKey == null ? "" : appKey;
		LogAppInfo.secretKey = secretKey == null ? "" : secretKey;
		LogDeviceInfo.getInstance().init(context);
		// The stored setting, when present, replaces the built-in URL.
		LogPostThread.serverUrl = PrivatePreference.getValue("log_server_url", LogPostThread.serverUrl);
		LogDatabase.getInstance(context);
		CrashHandler.setEnabled(true);
		CrashHandler.install();
	}

	/** Debug output of the log classes. */
	public static void setDebugMode(boolean debug) {
		AppLog.traceEnabled = debug;
		AppLog.verboseEnabled = debug;
		AppLog.errorEnabled = debug;
	}

	/** Whether the first run has been recorded already. */
	public static boolean isFirstRunRecorded() {
		// Returns false before init, since with no context there are no preferences.
		return prefs() != null && prefs().getBoolean(KEY_FIRST_RUN, false);
	}

	/** Records the first run. */
	public static void recordFirstRun() {
		if (prefs() != null) {
			// commit writes synchronously, so the flag is stored when this returns.
			prefs().edit().putBoolean(KEY_FIRST_RUN, true).commit();
		}
	}

	/** Whether the location is reported. */
	public static void setAutoLocation(boolean enabled) {
		autoLocation = enabled;
	}

	/** Send policy (UploadScheduler.REALTIME or interval) and interval in seconds. */
	public static void setSendPolicy(Context ctx, int policy, int interval) {
		UploadScheduler.getInstance().setPolicy(policy, interval);
	}

	/** Page (action) start. */
	public static void onPageStart(Context ctx, String page) {
		synchronized (pageStarts) {
			pageStarts.put(page, System.currentTimeMillis());
		}
	}

	/** Page (action) end. */
	@SuppressWarnings("rawtypes")
	public static void onPageEnd(Context ctx, String page) {
		onPageEnd(ctx, page, (HashMap) null);
	}

	/** Page (action) end with data. */
	@SuppressWarnings("rawtypes")
	public static void onPageEnd(Context ctx, String page, HashMap data) {
		Long start;
		synchronized (pageStarts) {
			// remove pairs one start with one end; a second end for the same page finds no start.
			start = pageStarts.remove(page);
		}
		long end = System.currentTimeMillis();
		try {
			JSONObject record = new JSONObject();
			record.put("type", "page");
			record.put("page", page);
			// Without a matching start, the record has start equal to end and duration 0. A start
			// at 1000 ms and an end at 4500 ms give a duration of 3500.
			record.put("start", start == null ? end : start.longValue());
			record.put("duration", start == null ? 0 : end - start.longValue());
			if (data != null) {
				// The map's entries become the JSON fields of "data".
				record.put("data", new JSONObject(data));
			}
			store(record);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/** Event with its data. */
	public static void onEvent(Context ctx, String label, String data) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", "event");
			record.put("label", label);
			record.put("data", data == null ? "" : data);
			store(record);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private static void store(JSONObject record) throws Exception {
		LogDataTable table = LogDataTable.getInstance();
		if (table == null) {
			AppLog.error("LogAgent.store before init");
			return;
		}
		// Every record gets an insert time in milliseconds, in addition to its own fields.
		record.put("time", System.currentTimeMillis());
		if (table.insert(record.toString())) {
			// The scheduler is told only about records that were stored.
			UploadScheduler.getInstance().onLogAdded();
		}
	}

	private static SharedPreferences prefs() {
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
