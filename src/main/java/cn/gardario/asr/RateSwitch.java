/*
 * Chooses an audio sample rate: a fixed 8000 or 16000, or in auto mode a rate derived from the
 * time between markStart and markEnd. Callers record both timestamps, then call selectRate with
 * the recognizer state. The chosen rate is also kept in currentRate.
 */
package cn.gardario.asr;

import cn.gardario.asr.log.Logger;

public class RateSwitch {
	/**
	 * Static and mutable, so changing a threshold affects every instance.
	 */
	public static long SLOW_THRESHOLD_MS = 5000;
	public static long FAST_THRESHOLD_MS = 2000;
	private int configuredRate = 16000;
	public int currentRate = 16000;

	public static final int RATE_AUTO = 100;
	public static final int STATE_IDLE = 1;
	public static final int STATE_RECORDING = 2;
	public static final int STATE_RECOGNIZING = 3;

	private long startTime;
	private long endTime;

	/**
	 * In auto mode a duration above 5000 ms drops to 8000 and one below 2000 ms returns to 16000.
	 * In between, for example 3000 ms, the previous currentRate is kept. The idle state and
	 * unrecognized states reset to 16000.
	 */
	public int selectRate(int recognizerState) {
		if (configuredRate == RATE_AUTO) {
			switch (recognizerState) {
			case STATE_RECORDING:
			case STATE_RECOGNIZING:
				long interval = getDuration();
				if (interval > SLOW_THRESHOLD_MS) {
					currentRate = 8000;
				} else if (interval < FAST_THRESHOLD_MS) {
					currentRate = 16000;
				}
				break;
			case STATE_IDLE:
			default:
				currentRate = 16000;
			}
		} else {
			currentRate = configuredRate;
		}
		return currentRate;
	}

	public void markStart() {
		this.startTime = System.currentTimeMillis();
	}

	public void markEnd() {
		this.endTime = System.currentTimeMillis();
	}

	/**
	 * Before markEnd is ever called endTime is 0, so the difference is negative and auto mode
	 * treats it as fast.
	 */
	public long getDuration() {
		Logger.debug("RateSwitch:  recognizerEnd-recognizerStart= " + (endTime - startTime));
		return endTime - startTime;
	}

	/**
	 * Only 100 (RATE_AUTO), 8000 and 16000 are accepted; anything else returns false and leaves
	 * the configured rate unchanged.
	 */
	public boolean setConfiguredRate(int rate) {
		switch (rate) {
		case RATE_AUTO:
		case 8000:
		case 16000:
			this.configuredRate = rate;
			return true;
		default:
			return false;
		}
	}
}
