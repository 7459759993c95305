package cn.gardario.vui.wakeup;

/**
 * Recording lifecycle events, raised from the recording thread.
 */
public interface RecordingCallback {
	
	/**
	 * Called when recording is started.
	 */
	void onRecordingStart();
	
	/**
	 * Called when recording is stopped. 
	 */
	void onRecordingStop();
	
	/**
	 * Called when some errors occurred on recording  which will cause recording
	 * can not continue.
	 */
	void onRecordingError();
	
}
