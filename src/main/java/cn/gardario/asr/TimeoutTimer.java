/*
 * Android Handler that posts itself as a delayed Runnable to signal a timeout, defaulting to 30000
 * ms. start clears any pending post and reschedules, and cancel removes it. When run fires, it
 * marks the timer expired and notifies the listener only while the timer is still marked
 * scheduled.
 */
package cn.gardario.asr;

import android.os.Handler;

import cn.gardario.asr.log.Logger;

public class TimeoutTimer extends Handler implements Runnable {
	private TimeoutListener listener;
	public static boolean useNarrowband = false;
	private boolean expired = false;
	private boolean scheduled = false;

	private int timeoutMs = 30000;

	public TimeoutTimer(TimeoutListener listener) {
		this.listener = listener;
	}

	public void setTimeoutMs(int ms) {
		timeoutMs = ms;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	public boolean isExpired() {
		return expired;
	}

	@Override
	public void run() {
		expired = true;
		// scheduled is not cleared here, so isExpired stays true until the next start or
		// clearTimer.
		if (scheduled) {
			listener.onTimeout();
		}
	}

	public void start() {
		clearTimer();
		// The Runnable runs on the Handler's looper thread, so onTimeout is called there.
		postDelayed(this, timeoutMs);
		expired = false;
		scheduled = true;
		Logger.verbose("OnTimer:start");
	}

	public void cancel() {
		clearTimer();
	}

	public void clearTimer() {
		if (scheduled) {
			Logger.verbose("OnTimer:cancel");
			removeCallbacks(this);
			scheduled = false;
		}
		// expired is reset even when nothing was scheduled, so cancel also clears a past expiry.
		expired = false;
	}
}
