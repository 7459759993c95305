/*
 * Start, volume and VAD timeout events shared by recognizer listeners.
 */
package cn.gardario.asr;

/**
 * Events common to every recognizer's listener.
 */
public interface BasicRecognizerListener {
	void onRecognizerStart();

	void onUpdateVolume(int volume);

	void onVADTimeout();
}
