/*
 * Callbacks for a recognition session's start, stop, speech end, cancel, result and error.
 */
package cn.gardario.proguard;

import cn.gardario.common.USCError;

public interface RecognizerListener2 {

	public void onStart();

	public void onStop();
	
	public void onSpeechEnd();

	public void onCancel();

	public void onResult(String result);

	public void onError(USCError error);

}
