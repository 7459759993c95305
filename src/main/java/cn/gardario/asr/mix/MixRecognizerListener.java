package cn.gardario.asr.mix;

import cn.gardario.asrfix.FixRecognizerListener;
import cn.gardario.common.USCError;

public abstract interface MixRecognizerListener extends FixRecognizerListener {

	/**
	 * Called when cloud result partially comes back.
	 * 
	 * @param text
	 * @param isFinal
	 */
	public abstract void onNetResult(String text, boolean isFinal);

	/**
	 * Called when the local engine finishes; the error object reports how it ended.
	 */
	public abstract void onFixEnd(USCError error);

	/**
	 * Called when cloud complete processing.
	 * 
	 * @param error
	 */
	public abstract void onNetEnd(USCError error);

	/**
	 * Called when speech is first detected in the input.
	 */
	public abstract void onSpeechStart();
}
