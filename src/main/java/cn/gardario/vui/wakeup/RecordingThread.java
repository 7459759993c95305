/*
 * Captures 16 kHz audio on its own thread and puts it on a shared BlockingQueue, one 3200-byte
 * chunk at a time, for a consumer to drain. The constructor builds the AudioRecord. run() uses it
 * for a single lifetime and releases it at the end, so each instance records only once.
 * stopRecording() sets a flag that the loop checks. release() also clears the callback, which ends
 * the loop as well and suppresses onRecordingStop.
 */
package cn.gardario.vui.wakeup;

import android.media.AudioRecord;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;

public class RecordingThread extends Thread {

	/**
	 * Written by the caller's thread and read by the recording loop, hence volatile.
	 */
	private volatile boolean stopRequested = false;

	private RecordingCallback callback = null;

	private AudioRecord audioRecord = null;

	private int bufferSize = 0;

	private BlockingQueue queue = null;

	public RecordingThread(BlockingQueue queue) {
		this.queue = queue;
		// 32000 bytes is one second of 16 kHz 16-bit mono audio (16000 × 2); the platform minimum
		// is used if it is larger.
		bufferSize = 32000;

		// 16 kHz, mono, 16-bit PCM
		final int minBufferSize = AudioRecord.getMinBufferSize(
				16000,
				2, 2);
		if (bufferSize < minBufferSize) {
			bufferSize = minBufferSize;
		}

		// audio source 6: voice recognition
		audioRecord = new AudioRecord(
				6,
				16000,
				2, 2,
				bufferSize);
	}
	
	public void setCallback(RecordingCallback callback) {
		this.callback = callback;
	}

	public void stopRecording() {
		LogUtil.d("WakeUpRecordingThread", "recording is asked to stop");
		stopRequested = true;
	}
	
	public void release() {
		stopRecording();
		callback = null;
	}

	@Override
	public void run() {
		LogUtil.d("WakeUpRecordingThread", "RecordingThread -> run");
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.startRecording();
			// The callback is copied to a local first because release() may null the field from
			// another thread between the check and the call.
			RecordingCallback startCallback = callback;
			if (startCallback != null) {
				startCallback.onRecordingStart();
			}
			try {
				while (!stopRequested && callback != null) {
					// A new array is allocated on every pass because the queue keeps the
					// reference; 3200 bytes is 1600 samples, or 100 ms.
					byte[] buffer = new byte[1600 * 2];
					int bufferRead = audioRecord.read(buffer, 0, buffer.length);
					if (bufferRead > 0) {
						// put() blocks while the queue is full; an interrupt during that wait
						// leads to onRecordingError.
						queue.put(buffer);
					}
				}
			} catch (InterruptedException e) {
				LogUtil.e("WakeUpRecordingThread", e.getMessage());
				RecordingCallback errorCallback = callback;
				if (errorCallback != null) {
					errorCallback.onRecordingError();
				}
			} finally {
				audioRecord.stop();
			}
		} else {
			RecordingCallback errorCallback = callback;
			if (errorCallback != null) {
				LogUtil.w("WakeUpRecordingThread",
						"AudioRecord not be STATE_INITIALIZED.");
				errorCallback.onRecordingError();
			}
		}

		LogUtil.d("WakeUpRecordingThread", "Break out of recording loop.");
		audioRecord.release();
		audioRecord = null;

		// onRecordingStop also runs after an error, so a consumer sees error then stop unless the
		// callback was cleared.
		RecordingCallback stopCallback = callback;
		if (stopCallback != null) {
			stopCallback.onRecordingStop();
		}
	}

}
