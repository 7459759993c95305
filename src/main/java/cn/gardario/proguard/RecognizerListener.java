/*
 * Declares the callbacks a recognizer listener implements: recording start and stop, VAD timeout,
 * volume, cancel, init and model-loaded events, partial and final results, and errors carried in
 * an ErrorUtil.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface RecognizerListener {
	public void onRecordingStart();

	public void onRecordingStop();

	public void onVADTimeout();

	public void onUpdateVolume(int volume);

	public void onCancel();

	public void onInitDone();

	public void onModelLoaded();

	/**
	 * Both translation methods take two strings and return a string, so the listener supplies text
	 * back to its caller.
	 */
	public String onlineTrans2Protocol(String ptr, String pfr);

	public String offlineTrans2Protocol(String ptr, String pfr);

	public void onRecognitionParticalResult(String particalResult);

	public void onRecognitionResult(int resultType, String result);
	
	public void onPVRResult(int resultType,String result);

	public void onError(int resultType, ErrorUtil errorUtil);
}
