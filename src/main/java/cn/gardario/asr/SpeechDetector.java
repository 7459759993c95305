/*
 * Latches once a buffer with more than one nonzero byte is seen, and reset rearms it. While the
 * static enabled flag is off, detectSpeech always returns false and hasDetectedSpeech reports
 * true.
 */
package cn.gardario.asr;

public class SpeechDetector {
	public static boolean enabled = true;

	private boolean waitingForSpeech = true;

	public void reset() {
		this.waitingForSpeech = true;
	}

	public boolean detectSpeech(byte[] data, int offset, int length) {
		if (!waitingForSpeech || enabled == false) {
			return false;
		}

		// At least two nonzero bytes are needed, so a buffer with a single nonzero byte still
		// counts as silence.
		int count = 0;
		for (int i = offset; i < length; i++) {
			if (data[i] != 0) {
				count++;
			}
		}

		if (count > 1) {
			waitingForSpeech = false;
			return true;
		}

		return false;
	}

	public boolean hasDetectedSpeech() {
		return (!waitingForSpeech) || (enabled == false);
	}
}
