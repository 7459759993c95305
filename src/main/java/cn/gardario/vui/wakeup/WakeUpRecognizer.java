/*
 * Drives wake-up for a client. initModel prepares the models and engine on a background thread.
 * start launches a RecognitionThread that reads a shared audio queue and, in self-recording mode,
 * a RecordingThread that fills it. stop and release wind both down. Worker threads report through
 * sendMessage, whose handler delivers the message ids below on the Looper thread that built this
 * object. Commands, benchmark and recording directory sit in static WakeUpConfig fields shared
 * process-wide.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.asr.utils.USCLogDataLisenter;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.WakeUpConfig;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Description: 离线识别整个实例
 */
public class WakeUpRecognizer {
	private static final String TAG = "WakeUpRecognizer";
	/**
	 * One queue links producer and consumer; start clears it, and setRecordingQueue can swap it
	 * for an external one.
	 */
	private BlockingQueue recordQueue = new LinkedBlockingQueue();

	// ==============================================================//
	// ////离线识别常量/////
	// ==============================================================//
	private static final int MSG_RECORDING_START = 1;
	private static final int MSG_RECORDING_STOP = 2;
	private static final int MSG_RECORDING_ERROR = 3;
	/**
	 * RecognizerInitTask posts 4 and 5 as literal numbers, so these two values must stay in step
	 * with it.
	 */
	private static final int MSG_INIT_DONE = 4;
	private static final int MSG_INIT_ERROR = 5;
	private static final int MSG_RECOGNIZE_STOP = 6;
	private static final int MSG_RECOGNITION_RESULT = 10;
	private static final int MSG_RECOGNITION_ERROR = 12;
	private static final int MSG_RECOGNITION_EXCEPTION = 13;
	private RecognitionThread recognitionThread = null;
	private RecordingThread recordingThread = null;
	private MessageHandler msgHandler;
	WakeUpRecognizerListener listener = null;
	USCLogDataLisenter logListener = null;
	WakeUpEngine juc = null;
	Context mContext = null;
	private boolean mStarted = false;

	/**
	 * 是否使用自己录音，不使用时需要{@link #setRecordingQueue(BlockingQueue)}传入录音
	 */
	boolean isUseSelfRecording = true;
	/**
	 * 远场
	 */
	boolean mFarFeild = false;

	private MessageListener handlerMessageListener = new WakeUpMessageHandler(
			this);
	private RecordingCallback recordingListener = new RecordingCallbackHandler(
			this);
	private RecognitionCallback recognitionListener = new WakeUpResultSender(
			this);
	FileOutputStream fosTxt = null;

	public WakeUpRecognizer(Context c) {
		mContext = c;
		PrivatePreference.init(mContext);
		WakeUpConfig.init(mContext);
		// MessageHandler uses the implicit no-argument Handler constructor, so it binds to this
		// thread's Looper, which must exist.
		msgHandler = new MessageHandler(handlerMessageListener);
	}

	/**
	 * 设置是否使用自己录音
	 * 
	 * @param isUse
	 */
	public void setWakeupRecordingModel(boolean isUse) {
		LogUtil.d(TAG, "setWakeupRecordingModel " + isUse);
		isUseSelfRecording = isUse;
	}

	/**
	 * 设置录音队列，仅在不使用自己录音时生效
	 */
	public void setRecordingQueue(BlockingQueue recordingQueue) {
		LogUtil.d(TAG, "setWakeupRecordingModel " + isUseSelfRecording);
		// Ignored in self-recording mode, so call setWakeupRecordingModel(false) first.
		if (!isUseSelfRecording) {
			recordQueue = recordingQueue;
		}
	}

	/**
	 * 
	 * @param commandData
	 *            设置语音唤醒语命令
	 */
	public void setCommandData(List commandData) {
		// A null or empty list is ignored, and the previous commands stay in effect.
		if (commandData != null && commandData.size() > 0) {
			WakeUpConfig.setCommandData(commandData);
		}
	}

	/**
	 * 获取语音唤醒语命令
	 */
	public List getCommandData() {
		List list = new ArrayList();
		return WakeUpConfig.getCommandData();
	}

	/**
	 * 设置录音保存路径
	 */
	public void setRecordingDataDir(String recordingDataDir) {
		// Applies at the next start, since RecognitionThread reads it in its constructor; an empty
		// value is ignored.
		if (!TextUtils.isEmpty(recordingDataDir)) {
			WakeUpConfig.recordingDataDir = recordingDataDir;
		}
	}

	public void setFarFeild(boolean mFarFeild) {
		this.mFarFeild = mFarFeild;
		// Stops any running session, then reloads, on another thread, the model set that matches
		// the new flag.
		stop();
		initModel();
	}

	/**
	 * 初始化model
	 */
	public void initModel() {
		// Each call starts a new thread; success comes back as message 4 and failure as message 5.
		new Thread(new RecognizerInitTask(this)).start();
	}

	// ==============================================================//
	// ////离线识别/////
	// ==============================================================//

	/**
	 * 启动录音
	 */
	public void start() {
		LogUtil.d(TAG, "start");
		if (mStarted) {
			LogUtil.w(TAG, "Recording has already been started.");
			return;
		}

		mStarted = true;
		// 开启识别，穿回结果
		if (recognitionThread != null) {
			recognitionThread.setListener(null);
			// The old thread's listener is cleared first, so it reports nothing into the new
			// session.
			recognitionThread.stopAndClear();
			// The old thread stops the shared engine when it leaves its loop, so it must be done
			// before the new session starts the engine.
			try {
				recognitionThread.join();
			} catch (InterruptedException e) {
			}
		}

		// 录音开启
		if (recordingThread != null && isUseSelfRecording) {
			recordingThread.setCallback(null);

			recordingThread.release();
		}

		// Dropping leftover chunks keeps the new session from recognizing audio queued before this
		// start.
		recordQueue.clear();
		// juc is whatever the last init produced; if no init has finished, the thread reports
		// -1005 instead of running.
		recognitionThread = new RecognitionThread(mContext, juc,
				recordQueue);
		recognitionThread.setListener(recognitionListener);
		recognitionThread.start();

		if (isUseSelfRecording) {
			recordingThread = new RecordingThread(recordQueue);
			recordingThread.setCallback(recordingListener);
			recordingThread.start();
		}
	}

	/**
	 * 录音停止
	 */
	private void stopRecording() {
		LogUtil.d(TAG, "stopRecording " + isUseSelfRecording);
		if (recordingThread != null && isUseSelfRecording) {
			recordingThread.stopRecording();
		}
	}

	final void stopRecognition() {
		LogUtil.d(TAG, "stopRecognition");
		if (recognitionThread != null) {
			recognitionThread.requestStop();
			// Posted at once, so the stop callback can arrive before the thread has actually left
			// its loop.
			sendMessage(MSG_RECOGNIZE_STOP);
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		LogUtil.d(TAG, "stop");
		if (!mStarted) {
			LogUtil.w(TAG, "Recording has already been stopped.");
			return;
		}

		mStarted = false;
		stopRecording();
		stopRecognition();
	}

	private void releaseJni() {
		LogUtil.d(TAG, "releaseJni");
		stop();
		// The recognition thread still uses the engine until it leaves its loop, so it must be
		// done before the engine is freed.
		if (recognitionThread != null) {
			recognitionThread.stopAndClear();
			try {
				recognitionThread.join();
			} catch (InterruptedException e) {
			}
		}
		// Freed only after an init has succeeded and the thread using it has exited.
		if (juc != null && true == WakeUpConfig.modelInitialized) {
			juc.release();
		}
	}

	/**
	 * 开发者需要使用完语音唤醒后一定要调用{@link #release()}
	 */
	public void release() {
		LogUtil.d(TAG, "release");
		mContext = null;
		releaseJni();
		recordQueue.clear();
		recordQueue = null;
		recordingListener = null;
		// After this, sendMessage finds no handler and drops messages from worker threads that are
		// still finishing.
		msgHandler.setMessageListener(null);
		msgHandler = null;
	}

	/**
	 * 离线识别 回调接口
	 */
	public void setListener(WakeUpRecognizerListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取pcm
	 */
	public byte[] getBuffer() {
		if (recognitionThread != null) {
			// Returns the PCM saved at the current thread's last reported wake-up, or null before
			// any.
			return recognitionThread.getBuffer();
		} else {
			return null;
		}
	}

	/**
	 * 310: log listener, told each wake-up result with log key 5; other options are not used here.
	 */
	public void setOption(int key, Object value) {
		if (key == 310) {
			// A value of another type makes this cast throw ClassCastException.
			logListener = (USCLogDataLisenter) value;
		}
	}

	/**
	 * 设置阀值
	 * 
	 * @param benchmark
	 */
	public void setBenchmark(double benchmark) {
		// A score must be strictly greater than this to count as a wake-up.
		WakeUpConfig.benchmark = benchmark;
	}

	final void sendMessage(int messageId, Object obj) {
		// Copied to a local, so a release that nulls msgHandler cannot cause a
		// NullPointerException between the check and the use.
		MessageHandler handler = msgHandler;
		if (handler != null) {
			handler.obtainMessage(messageId, obj).sendToTarget();
		}
	}

	final void sendMessage(int messageId) {
		MessageHandler handler = msgHandler;
		if (handler != null) {
			handler.sendEmptyMessage(messageId);
		}
	}

	// ==============================================================//
	// ////测试代码/////
	// ==============================================================//
	public void TestStart() {
		new AsyncTestTask(this).execute();
	}

	public void TestStop() {
		if (juc != null) {
			juc.stop();
			juc.release();
		}
	}

}
