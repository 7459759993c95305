/*
 * Call init_ before each session to clear the speech, silence and timeout state. write then runs
 * once per chunk, and destory stops further callbacks.
 */
package cn.gardario.asr;

/**
 * Energy VAD over 16-bit mono PCM: every chunk passes on to the listener with its volume; a chunk
 * whose RMS exceeds the threshold is speech. Silence longer than the head timeout before speech,
 * or the tail timeout after it, is reported once as a VAD timeout.
 */
public class VAD {
	private static final double SPEECH_RMS = 8.0;

	private RecognizerParams params;
	private VADListener listener;
	private boolean speech = false;
	private boolean timedOut = false;
	private long silenceBytes = 0;

	public VAD(RecognizerParams params, VADListener listener) {
		this.params = params;
		this.listener = listener;
	}

	public void init_() {
		speech = false;
		timedOut = false;
		silenceBytes = 0;
	}

	public synchronized void write(byte[] data, int offset, int length) {
		VADListener l = listener;
		if (l == null || length <= 0) {
			return;
		}
		double sum = 0;
		int samples = length / 2;
		for (int i = 0; i < samples; i++) {
			// Little-endian samples: the low byte is masked and the high byte keeps its sign.
			int s = (short) ((data[offset + 2 * i] & 0xff) | (data[offset + 2 * i + 1] << 8));
			sum += (double) s * s;
		}
		double rms = samples > 0 ? Math.sqrt(sum / samples) : 0;
		// Volume is 20·log10 of the RMS, capped at 100: an RMS of 1000 gives 60, and anything
		// below 1 gives 0.
		l.onVolumeUpdate(rms < 1 ? 0 : Math.min(100, (int) (20 * Math.log10(rms))));
		l.onAudioData(true, data, offset, length);
		if (rms > SPEECH_RMS) {
			speech = true;
			silenceBytes = 0;
			return;
		}
		// An odd last byte is left out of the RMS but still counted as silence.
		silenceBytes += length;
		int bytesPerMs = params.getSampleRateInHz() * 2 / 1000;
		long limit = (long) (speech ? params.getVADTailTimeout() : params.getVADHeadTimeout()) * bytesPerMs;
		// timedOut is cleared only by init_, so a session reports at most one timeout.
		if (!timedOut && params.isVADEnabled() && limit > 0 && silenceBytes >= limit) {
			timedOut = true;
			l.onVadTimeout(this);
		}
	}

	public void flush() {
	}

	public void destory() {
		listener = null;
	}
}
