/*
 * Captures 16 kHz mono 16-bit PCM on its own thread and hands each chunk it reads to a
 * BlockingQueue as a new byte array, telling a RecordingListener of start, error and end.
 * stopRecording sets a volatile flag that the loop checks between reads; detach also drops the
 * listener, which both ends the loop and suppresses later callbacks. The AudioRecord is built in
 * the constructor and released when run finishes, so each instance records once.
 */
package cn.gardario.vui.wakeup;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeupManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class WakeUpRecordingThread extends Thread{
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Shared by all instances; 19200 bytes is 9600 samples, 0.6 s at 16 kHz, and it is raised to
     * the platform minimum if that is larger.
     */
    private static int bufferSize = 19200;
    /**
     * Each read of 1200 bytes is 600 samples, 37.5 ms of audio.
     */
    private byte buffer[] = new byte[1200];
    private volatile boolean stopRequested = false;
    private RecordingListener listener = null;
    private AudioRecord audioRecord = null;
    private BlockingQueue<byte[]> queue = null;
    
    static {
        int minBufferSize = AudioRecord.getMinBufferSize(16000, channelConfig, audioFormat);
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
        }
    }

    public WakeUpRecordingThread(BlockingQueue<byte[]> queue) {
        this.queue = queue;
        int minBufferSize = AudioRecord.getMinBufferSize(16000, channelConfig, audioFormat);
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, 
                channelConfig, audioFormat, bufferSize);
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void stopRecording() {
        LogUtil.d("WakeUpRecordingThread", "recording is asked to stop");
        stopRequested = true;
    }

    public void detach() {
        stopRecording();
        listener = null;
    }

    @Override
    public void run() {
        LogUtil.d("WakeUpRecordingThread", "RecordingThread -> run");
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
            if (listener != null) {
                listener.onRecordingStart();
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                while (!stopRequested && listener != null) {
                    int len = audioRecord.read(buffer, 0, buffer.length);
                    if(WakeupManager.superDebugEnabled){
                    	LogUtil.d("WakeUpRecordingThread", "AudioReocord read:bufferSize="+buffer.length+",len="+len);
                    }
                    if (len > 0) {
                    	// Copying through the stream gives each queued chunk its own array, so the
                    	// next read into buffer can't overwrite data a consumer still holds.
                    	bos.reset();
                    	bos.write(buffer,0,len);
                        // put blocks while the queue is full; an interrupt there ends the loop and
                        // is reported as a recording error.
                        queue.put(bos.toByteArray());
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.e("WakeUpRecordingThread", e.getMessage());
                if (listener != null) {
                    listener.onRecordingError();
                }
            } finally {
            	try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	bos = null;
                buffer = null;
                audioRecord.stop();
            }
        } else {
            if (listener != null) {
                LogUtil.w("WakeUpRecordingThread", "AudioRecord not be STATE_INITIALIZED.");
                listener.onRecordingError();
            }
        }
        LogUtil.d("WakeUpRecordingThread", "Break out of recording loop.");
        // Release happens on both the started and the uninitialized path, so the object must not
        // be reused after run returns.
        audioRecord.release();
        audioRecord = null;
        if (listener != null) {
            listener.onRecordingEnd();
        }
    }
}
