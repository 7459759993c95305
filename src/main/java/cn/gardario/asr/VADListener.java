/*
 * Callbacks a VAD consumer implements to receive volume levels, audio chunks with an availability
 * flag, and the VAD's timeout.
 */
package cn.gardario.asr;

/**
 * What the VAD reports while audio passes through it.
 */
public interface VADListener {
	void onVolumeUpdate(int volume);

	void onAudioData(boolean available, byte[] data, int offset, int length);

	void onVadTimeout(VAD vad);
}
