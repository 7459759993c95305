/*
 * Single-method callback invoked when a timeout elapses.
 */
package cn.gardario.asr;

public interface TimeoutListener {
	void onTimeout();
}
