/*
 * Runs one speech recognition session on a background thread. It checks readiness, then starts a
 * session on the shared engine and feeds it audio chunks polled from the record queue. For each
 * chunk it acts on the engine's return code: partial results, silence timeout, overall timeout or
 * error. When the loop ends, it stops the session and fetches the final text. It empties that text
 * if too little audio was fed, then posts messages, calls back and releases the engine.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.utils.LogUtil;

import java.util.concurrent.TimeUnit;

public class AsrRecognitionThread extends RecognitionThreadBase {
	private static final String LOG_TAG = "RecognitionThread";

	public AsrRecognitionThread(JniAsrFix jac, String modelPath, AsrParams constraint) {
		super(jac, modelPath, constraint);
	}

	@Override
	public void run() {
		LogUtil.d(LOG_TAG, "RecognitionThreadAsrFix run");
		if (isCancelled() || jniAsrFix == null) {
			// 没有初始化或者已经结束，直接返回
			return;
		}
		// 启动前检查
		int errorCode = checkReady();
		if (errorCode != 0) {
			// 返回错误
			notifyError(errorCode);
			return;
		}
		int totalBytes = 0;
		// Holding the engine's monitor from session start to release keeps other threads that lock
		// the same object from interleaving calls with this session.
		synchronized (jniAsrFix) {
			LogUtil.d(LOG_TAG, "RecognitionThreadAsrFix jac:start model="
					+ model + ",modelIndex=" + params.getMode());
			int rc = jniAsrFix.startSession(model, params.getMode());
			if (rc < 0) {
				logError("RecognitionThreadAsrFix jac.start() error=" + rc);
				notifyError(JniAsrFix.normalizeErrorCode(rc));
				return;
			}
			// 周期性打录音buffer堆积情况
			int bufferQuantityDetector = 0;
			byte[] voice = null;
			sendMessage(0, 0, voice);// onRecognitionStart
			while (!isCancelled()) {
				// The counter hits 5 on every sixth pass, so passes 0–4 skip and pass 5 logs the
				// queue size and resets.
				if (bufferQuantityDetector++ % 6 == 5) {
					// 打录音buffer堆积情况
					bufferQuantityDetector = 0;
					LogUtil.d(LOG_TAG,
							"RecognitionThreadAsrFix recognize recordQueue size="
									+ recordQueue.size());
				}
				try {
					// The timed poll returns null when no audio arrives, so the loop still
					// rechecks cancellation and the stop flag.
					voice = (byte[]) recordQueue.poll(AsrRecognitionThread.pollTimeout, TimeUnit.MILLISECONDS);
					if (voice != null) {
						sendMessage(1, 3, voice);
						rc = jniAsrFix.recognizeAudio(voice, voice.length);
						totalBytes += voice.length;
						// Code 2 fetches a partial result only when params are enabled; codes 3
						// and -6 just notify and keep looping; other negatives stop the session
						// with an error.
						if (rc == 2) {
							if (true == params.isEnabled()) {
								String midResult = jniAsrFix.fetchResult();
								if (midResult != null && midResult.length() > 0) {
									// 临时结果
									onResult(midResult, false);
									sendMessage(3, 2, midResult);
								}
							}
						} else if (rc == 3) {
							// VAD 超时，Silence Timeout
							onVadTimeout();
							LogUtil.d(LOG_TAG,
									"RecognitionThreadAsrFix onRecognitionVADTimeout");
						} else if (rc == -6) {
							// 总体识别超时Timeout
							onMaxTimeout();
							LogUtil.d(LOG_TAG, "RecognitionThreadAsrFix max timeout");
						} else if (rc == 1) {
							// 正常，继续循环
						} else if (rc < 0) {
							// VAD Error and ASR Error
							jniAsrFix.stopSession();
							notifyError(JniAsrFix.normalizeErrorCode(rc));
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				// A requested stop ends the loop only once the queue is drained and the local
				// timeout has passed.
				if (stopRequested == true && recordQueue.size() == 0) {
					/* 如果已经主动停，并且队列已经取空了，退出 */
					if (isLocalTimeout()) {
						// 本地时间超时，退出
						logDebug("RecognitionThreadAsrFix recog break");
						break;
					}
				}
			}
			jniAsrFix.stopSession();
			LogUtil.d(LOG_TAG, "RecognitionThreadAsrFix recog stopped");
			String result = jniAsrFix.fetchResult();
			LogUtil.d(LOG_TAG, "RecognitionThreadAsrFix partial: " + result);
			// Example: a minimum of 500 gives a threshold of 16000 bytes, and a smaller total
			// discards the result.
			if (totalBytes < params.getGiveUpResultMinMillisecond()
					* 32) {
				// 音频长度<GiveUpResultMinMillisecond，丢弃结果
				logError("RecognitionThreadAsrFix Give Up Result:");
				result = "";
			}
			sendMessage(4, 2, result);
			sendMessage(2, 0, null);// onRecognitionStop
			// 转到回调
			onResult(result, true);
			releaseEngine();// 释放识别引擎
		}
	}
}
