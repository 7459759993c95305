/*
 * Captures 16 kHz mono 16-bit PCM from the microphone or the voice-recognition source and pushes
 * it into a shared queue in fixed-size chunks. The constructor creates the AudioRecord for the
 * given source, run dispatches to recordLoop, and recordLoop starts capture and fills the queue
 * until stopRequested is set, then stops and releases the recorder. Listener callbacks mark start,
 * error and stop. stopAndRelease clears the listener, so a thread stopped that way ends without
 * reporting.
 */
package cn.gardario.proguard;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;

public class RecordingThread extends Thread {
	
	/**
	 * Volatile so that a stop requested from another thread is seen by the loop on its next pass.
	 */
	private volatile boolean stopRequested = false;
	private RecordingListener listener = null;
	private AudioRecord audioRecord6 = null;
	private int bufferSize;
	private BlockingQueue audioQueue = null;
	private AudioRecord audioRecord1 = null;
	private volatile int audioType = MediaRecorder.AudioSource.MIC; 
	
	public RecordingThread(BlockingQueue pcmQueue, int audioType) {
		this.audioQueue = pcmQueue;
		// 500 * 16000 * 2 / 500 = 32000 bytes, one second of audio at 16000 samples of 2 bytes
		// each; it is raised to the device minimum when that is larger.
		bufferSize = 500 * 16000 * 2 / 500;
		int minBufferSize = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < minBufferSize) {
			bufferSize = minBufferSize;
		}
		
		this.audioType = audioType;
		
		// Only these two sources get a recorder; for any other type both records stay null and run
		// does nothing.
		if (this.audioType == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
			audioRecord6 = new AudioRecord(this.audioType,
					16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			
			LogUtil.d("BaseRecordingThread", "..BaseRecordingThread. "+audioRecord6.getState() +"currentAudioType :"+this.audioType);
		}else if (this.audioType == MediaRecorder.AudioSource.MIC) {
			audioRecord1 = new AudioRecord(this.audioType,
					16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			
			LogUtil.d("BaseRecordingThread", "..BaseRecordingThread. "+audioRecord1.getState() +"currentAudioType :"+this.audioType);
		}
		
	}

	public void setListener(RecordingListener listener) {
		this.listener = listener;
	}

	public void requestStop() {
		LogUtil.d("BaseRecordingThread", "recording is asked to stop");
		stopRequested = true;
	}

	public void stopAndRelease() {
		requestStop();
		listener = null;
	}
	
	@Override
	public void run() {
		switch (audioType) {
		case MediaRecorder.AudioSource.MIC:
			recordLoop(audioRecord1);
			break;
		case MediaRecorder.AudioSource.VOICE_RECOGNITION:
			recordLoop(audioRecord6);
			break;
		default:
			break;
		}
	}
	
	public void recordLoop(AudioRecord audioRecord){
		
		Log.d("BaseRecordingThread", ".....run.."+audioType);
		LogUtil.d("BaseRecordingThread", "RecordingThread -> run : "
				+ audioRecord.getState());
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.startRecording();
			// Each callback reads the listener into a local once, so a concurrent stopAndRelease
			// between the check and the call cannot lead to a call on null.
			RecordingListener startListener = listener;
			if (startListener != null) {
				startListener.onRecordingStart();
			}

			try {
				while ((stopRequested == false) && (audioQueue != null)) {
					// A fresh 3200-byte array (100 ms at 32000 bytes per second) is made each
					// pass, because the queue keeps a reference to every buffer put into it.
					byte[] buffer = new byte[3200];
					int bytesRead = audioRecord.read(buffer, 0, buffer.length);
					if (bytesRead > 0) {
						audioQueue.put(buffer);
					}
				}
			} catch (InterruptedException e) {
				Log.e("BaseRecordingThread", e.getMessage());
				RecordingListener errorListener = listener;
				if (errorListener != null) {
					errorListener.onRecordingError();
				}
			} finally {
				audioRecord.stop();
			}
		} else {
			RecordingListener errorListener = listener;
			if (errorListener != null) {
				LogUtil.w("BaseRecordingThread", "AudioRecord not be STATE_INITIALIZED.");
				errorListener.onRecordingError();
			}
		}
		Log.d("BaseRecordingThread", "Break out of recording loop.");
		// Reached after both the capture path and the uninitialized path, so the recorder is
		// released in either case.
		audioRecord.release();
		audioRecord = null;
		RecordingListener currentListener = listener;
		if (currentListener != null) {
			currentListener.onRecordingStop();
		}
	}
}
