/*
 * Callbacks for a recognition session's start and end, partial and final text results, and errors.
 */
package cn.gardario.asr;

public interface RecognitionCallback {
	void onStart();

	void onError(int errorCode);

	void onEnd();

	void onStopRecording();

	void onPartialResult(String text);

	void onResult(String result, boolean lastResult);
}
