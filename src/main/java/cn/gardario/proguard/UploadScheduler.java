/*
 * Serialises every decision on the single instance: all public methods are synchronized, so the
 * thread check, the pending flag and the time of the last post change together. onLogAdded starts
 * a post when due, onPostSuccess records the time and starts a waiting post, and post is the only
 * place a LogPostThread is created.
 */
package cn.gardario.proguard;

/**
 * Decides when the stored logs are posted: with policy REALTIME after each record, otherwise once
 * interval seconds have passed since the last successful post. One LogPostThread at a time; a
 * record stored while it runs is posted by another one when it ends.
 */
public class UploadScheduler {

	public static final int REALTIME = 0;

	private static UploadScheduler instance;

	private int policy = REALTIME;
	/**
	 * Zero until setPolicy is called; with a non-realtime policy and a zero interval, every record
	 * is posted at once, because the elapsed time is never below 0.
	 */
	private long intervalMs = 0;
	/**
	 * Only onPostSuccess moves this forward, so after a failed post the interval is still counted
	 * from the last success.
	 */
	private long lastPostTime = 0;
	private LogPostThread postThread;
	private boolean pending = false;

	public static synchronized UploadScheduler getInstance() {
		if (instance == null) {
			instance = new UploadScheduler();
		}
		return instance;
	}

	public synchronized void setPolicy(int policy, int intervalSeconds) {
		this.policy = policy;
		// Seconds become milliseconds in long arithmetic, e.g. 3600 gives 3,600,000, with no int
		// overflow for large values.
		this.intervalMs = intervalSeconds * 1000L;
	}

	/** A record was stored: starts a post when one is due. */
	public synchronized void onLogAdded() {
		if (policy != REALTIME && System.currentTimeMillis() - lastPostTime < intervalMs) {
			return;
		}
		// A post is still running: the record is marked pending and posted once that run reports
		// success.
		if (postThread != null && postThread.isAlive()) {
			pending = true;
			return;
		}
		post();
	}

	public synchronized void onPostSuccess() {
		lastPostTime = System.currentTimeMillis();
		// The waiting post starts straight away without checking the interval again.
		if (pending) {
			post();
		}
	}

	private void post() {
		// pending is cleared only here, so a record waiting on a run that never succeeds is still
		// posted by the next onLogAdded that gets past the checks.
		pending = false;
		postThread = new LogPostThread();
		postThread.start();
	}
}
