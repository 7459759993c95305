package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordingManager {
	
	private BlockingQueue audioQueue = new LinkedBlockingQueue();
	private RecordingListener listener;
	private RecordingThread recordingThread = null;
	private static RecordingManager instance = new RecordingManager();
	
	private RecordingManager() {
	}
	
	public static RecordingManager getInstance() {
		return instance;
	}
	
	public BlockingQueue getAudioQueue() {
		if (audioQueue == null) {
			audioQueue = new LinkedBlockingQueue();
		}
		return audioQueue;
	}
	
	public void startRecording(int audioType) {
		LogUtil.d("RecordingManager", "startRecording.......... " );
		// The old thread's listener is detached first, so its late stop callback cannot reach the
		// new session. It has released its recorder before the new one is made.
		if (recordingThread != null) {
			recordingThread.setListener(null);
			recordingThread.stopAndRelease();
			// A thread that starts the next recording from its own callback cannot wait for itself.
			if (recordingThread != Thread.currentThread()) {
				try {
					recordingThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			recordingThread = null;
		}
		// getAudioQueue recreates the queue after release(), so the manager can be restarted.
		recordingThread = new RecordingThread(getAudioQueue(), audioType);
		recordingThread.setListener(listener);
		recordingThread.start();
		LogUtil.d("RecordingManager", "startRecording end");
	}
	
	/**
	 * True while a recording thread started by startRecording is still running.
	 */
	public boolean getRecordingState() {
		return recordingThread != null && recordingThread.isAlive();
	}
	
	public void setListener(RecordingListener listener) {
		this.listener = listener;
	}
	
	public void stopRecording() {
		LogUtil.d("RecordingManager", "RecordingManager...stopRecording :" + (recordingThread != null));
		if (recordingThread != null) {
			recordingThread.stopAndRelease();
			recordingThread = null;
		}
	}
	
	/**
	 * Unlike stopRecording, this keeps the thread reference and drops the queue, so an old thread
	 * that is still running will stop queuing audio.
	 */
	public void release() {
		LogUtil.d("RecordingManager", "release");
		if (recordingThread != null) {
			recordingThread.setListener(null);
			recordingThread.stopAndRelease();
		}
		if (audioQueue != null) {
			audioQueue.clear();
		}
		audioQueue = null;
	}
}
