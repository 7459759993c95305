/*
 * Process-wide singleton that turns a throwable into one JSON log record of type "crash", holding
 * the thread name, the stack trace and the time in ms, and inserts it into LogDataTable.
 */
package cn.gardario.proguard;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Stores an uncaught exception in the log table, to be posted with the other logs.
 */
public class CrashReporter {

	private static CrashReporter instance;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	public void handleUncaughtException(Thread thread, Throwable ex) {
		LogDataTable table = LogDataTable.getInstance();
		if (table == null) {
			// With no log table, the crash is not recorded at all.
			return;
		}
		try {
			StringWriter stack = new StringWriter();
			ex.printStackTrace(new PrintWriter(stack));
			JSONObject record = new JSONObject();
			record.put("type", "crash");
			// A null thread is stored as an empty name instead of failing.
			record.put("thread", thread == null ? "" : thread.getName());
			record.put("stack", stack.toString());
			record.put("time", System.currentTimeMillis());
			table.insert(record.toString());
		} catch (Exception e) {
			// Any failure while recording is logged and not rethrown, so this handler never throws
			// out of the crash path.
			AppLog.logException(e);
		}
	}
}
