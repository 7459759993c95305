/*
 * Adds idle, busy-state and log-data events to the VAD listener's events.
 */
package cn.gardario.asr;

/**
 * Events every part of a recognition session hears: the VAD's, idle state and log data.
 */
public interface BaseCallback extends VADListener {
	void onIdle();

	boolean isBusy();

	void onLogData(int logType, int len, Object obj);
}
