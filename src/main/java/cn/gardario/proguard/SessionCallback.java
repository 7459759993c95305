/*
 * Receives each session output string with its type and origin code, plus a finish signal.
 */
package cn.gardario.proguard;

public interface SessionCallback {
	void onResult(String outMode, String type, String originCode);

	void onFinish();
}
