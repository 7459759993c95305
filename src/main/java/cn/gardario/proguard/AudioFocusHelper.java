/*
 * Wraps AudioManager focus calls for the music stream. Both methods return false when there is no
 * AudioManager or the request is not granted.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.media.AudioManager;

/**
 * Takes the transient audio focus while the recognizer records, so other players pause, and gives
 * it back afterwards.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private AudioManager audioManager;

	AudioFocusHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean requestFocus() {
		// Short-circuits to false when getSystemService gave null, and never calls the manager
		// then.
		return audioManager != null && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus() {
		return audioManager != null && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}
}
