/*
 * Callbacks a recording thread uses to report start, stop and error.
 */
package cn.gardario.proguard;

public interface RecordingListener {
	void onStart();
	void onStop();
	void onError();
}
