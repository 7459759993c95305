/*
 * Extends BasicRecognizerListener with delivery of result text and a last-result flag.
 */
package cn.gardario.asr;

public interface RecognitionResultListener extends BasicRecognizerListener {
	void onRecognitionResult(final String result, final boolean lastResult);
}
