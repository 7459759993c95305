/*
 * Callbacks a recording thread fires when capture starts, stops or fails.
 */
package cn.gardario.proguard;

public interface RecordingListener {
	
	void onRecordingStart();
	
	void onRecordingStop();
	
	void onRecordingError();
}
