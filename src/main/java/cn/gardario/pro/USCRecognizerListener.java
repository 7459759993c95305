/*
 * Callbacks of the online recognizer on top of RecognizerEvents. USCRecognizer calls onEnd,
 * onRecordingStop and onUploadUserData from its result, VAD start and upload error hooks.
 */
package cn.gardario.pro;

import cn.gardario.asr.RecognizerEvents;
import cn.gardario.common.USCError;

import java.util.List;

/**
 * Listener of the online recognizer.
 */
public interface USCRecognizerListener extends RecognizerEvents {
	void onSpeechStart();

	/**
	 * Recording ended; the list holds the recorded audio when recording data is enabled.
	 */
	void onRecordingStop(List list);

	/**
	 * End of the recognition: null on success.
	 */
	void onEnd(USCError error);

	/**
	 * Receives the error that ErrorCodes.toError built from the upload error code.
	 */
	void onUploadUserData(USCError error);
}
