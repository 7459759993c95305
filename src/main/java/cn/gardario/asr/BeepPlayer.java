/*
 * Creates a tone generator on the music stream at volume 80 and plays a 150 ms beep on request; if
 * creating it throws, play does nothing.
 */
package cn.gardario.asr;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short beep that tells the user to start speaking.
 */
public class BeepPlayer {
	private ToneGenerator tone = null;

	public void init(Context context) {
		try {
			tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		} catch (RuntimeException e) {
			tone = null;
		}
	}

	public void play() {
		if (tone != null) {
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
	}
}
