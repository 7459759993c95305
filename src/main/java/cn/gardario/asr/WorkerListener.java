/*
 * onResult carries recognised text, and isLast marks the final piece; onPartialResult carries
 * interim text and onResultCode a numeric code.
 */
package cn.gardario.asr;

/**
 * Results and end states reported by the RecognitionWorker.
 */
public interface WorkerListener extends BaseCallback {
	void onResult(String result, boolean isLast);

	void onPartialResult(String result);

	void onResultCode(int code);

	void onFinish();

	void onRecognizerStop();

	void onStopTimeout();
}
