package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide singleton that owns the shared audio queue and at most one active recording thread.
 */
public class RecordingManager {
	private BlockingQueue queue = new LinkedBlockingQueue();
	private RecordingThread recordingThread = null;
	private static RecordingManager instance = new RecordingManager();
    private RecordingListener listener;
	private RecordingManager() {
		
	}
	
	public static RecordingManager getInstance() {
		return instance;
	}
	
	public BlockingQueue getQueue() {
		// The queue is recreated after release, so recording can restart later.
		if (queue == null)
			queue = new LinkedBlockingQueue();
		return queue;
	}
	
	public void startRecording() {
	    LogUtil.d("RecordingManager", "startRecording ");
        if (recordingThread != null) {
            recordingThread.setListener(null);
            // The old thread is detached before the new one starts, so only the new thread reports
            // to the listener. It has released its recorder before the new one is made.
            recordingThread.stopAndDetach();
            // A thread that starts the next recording from its own callback cannot wait for itself.
            if (recordingThread != Thread.currentThread()) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
		}
		recordingThread = new RecordingThread(getQueue());
		recordingThread.setListener(listener);
		recordingThread.start();
	}

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }
	
	public void stopRecording() {
		LogUtil.d("RecordingManager", "stopRecording");
		if (recordingThread != null) {
		    recordingThread.requestStop();
		}
	}
	
	public void release() {
	    LogUtil.d("RecordingManager", "release");
        if (recordingThread != null) {
            recordingThread.setListener(null);
            recordingThread.stopAndDetach();
        }
        if(queue != null) {
            queue.clear();
        }
        // Once released, the running thread keeps its old queue reference while new callers get a
        // fresh queue.
        queue = null;
	}
	
	
}
