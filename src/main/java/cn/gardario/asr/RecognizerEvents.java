/*
 * Result, VAD timeout, volume and start events that the online recognizer passes to the app.
 */
package cn.gardario.asr;

/**
 * Events of the online recognizer that reach the app's listener.
 */
public interface RecognizerEvents {
	void onResult(String result, boolean isLast);

	void onVADTimeout();

	void onUpdateVolume(int volume);

	void onRecognizerStart();
}
