/*
 * Captures microphone audio on its own thread. It feeds the shared queue with 16 kHz mono 16-bit
 * PCM chunks until a stop is requested, and reports start, error and stop to its listener.
 */
package cn.gardario.proguard;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;

public class RecordingThread extends Thread {
	private volatile boolean stopRequested = false;
	
	private RecordingListener listener = null;
	private AudioRecord audioRecord = null;

	private int bufferSize;
	
	private BlockingQueue queue = null;

	public RecordingThread(BlockingQueue queue) {
		this.queue = queue;
		// 32000 bytes is one second of audio at 16000 samples of 2 bytes each; the platform
		// minimum is used instead if it is larger.
		bufferSize = 32000;
		int minSize = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < minSize) {
			bufferSize = minSize;
		}
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);
	}
	
	public void setListener(RecordingListener listener) {
		this.listener = listener;
	}

	public void requestStop() {
		LogUtil.d("BaseRecordingThread", "recording is asked to stop");
		stopRequested = true;
	}

	public void stopAndDetach() {
		requestStop();
		this.listener = null;
	}

	@Override
	public void run() {
		LogUtil.d("BaseRecordingThread", "RecordingThread -> run");
		// Even after this failure, the thread goes on to release the recorder and call onStop.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			if (listener != null) {
				LogUtil.w("BaseRecordingThread", "AudioRecord not be STATE_INITIALIZED.");
				listener.onError();
			}
		} else {
			audioRecord.startRecording();

			if (listener != null)
				listener.onStart();
			try {
				while (!stopRequested) {
					if (queue == null) {
						break;
					}
					// Each read gets a fresh array, because the queued array is handed to the
					// consumer and reusing it would overwrite data not yet read. 3200 bytes hold
					// 1600 samples, which is 100 ms of audio.
					byte[] buffer = new byte[3200];
					int n = audioRecord.read(buffer, 0, 3200);
					if (n > 0) {
						queue.put(buffer);
						LogUtil.d("BaseRecordingThread", "getRecordQueue size " + queue.size());
					}
				}
			} catch (InterruptedException e) {
				LogUtil.e("BaseRecordingThread", e.getMessage());
				if (listener != null) {
					listener.onError();
				}
			} finally {
				audioRecord.stop();
			}
		}

		LogUtil.d("BaseRecordingThread", "Break out of recording loop.");
		
		// The recorder is released and dropped, so a RecordingThread records only once and a new
		// one is needed for the next recording.
		audioRecord.release();
		audioRecord = null;

		if (listener != null) {
			listener.onStop();
		}
        
	}
}
