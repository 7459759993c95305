/*
 * Declares one callback, onLogData, which takes two int codes and an arbitrary extra object.
 */
package cn.gardario.asr.utils;

public interface USCLogDataLisenter {
	public void onLogData(int key, int type, Object ext);
}
