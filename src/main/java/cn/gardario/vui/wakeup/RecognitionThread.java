/*
 * Runs one wake-up recognition session on its own thread. It starts the engine with the current
 * command list, then polls audio chunks from a shared queue, feeds each one to the engine and
 * reports a command whose score beats WakeUpConfig.benchmark. When saving is on, each chunk and
 * each engine verdict also go to files through WakeUpConfig. After requestStop or an interrupt,
 * the thread stops the engine itself.
 */
package cn.gardario.vui.wakeup;

import android.content.Context;
import android.text.TextUtils;

import cn.gardario.common.FileTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.WakeUpConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Description: 离线识别线程
 */
public class RecognitionThread extends Thread {
	private RecognitionCallback listener = null;
	/**
	 * Volatile because another thread sets it while run polls it; the 200 ms poll timeout bounds
	 * how long a stop takes to be seen.
	 */
	private volatile boolean stopRequested = false;
	private WakeUpEngine jucEngine = null;
	boolean saveRecordings = false;
	private BlockingQueue recordQueue = null;
	private byte[] resultsBuffer;

	public RecognitionThread(Context context, WakeUpEngine ai,
			BlockingQueue queue) {
		jucEngine = ai;
		recordQueue = queue;
		RecognitionFlags.enabled = true;
		// Read once here, so a change to the recording directory only applies to the next thread.
		saveRecordings = !TextUtils.isEmpty(WakeUpConfig.recordingDataDir);
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void stopAndClear() {
		requestStop();
		listener = null;
	}

	private boolean startJucRecognition() {
		String key = "";
		// Commands are joined with a trailing # each, so ["a", "b"] becomes "a#b#"; with no
		// commands the key stays empty.
		if (null != WakeUpConfig.commandData && 0 < WakeUpConfig.commandData.size()) {
			for (int i = 0; i < WakeUpConfig.commandData.size(); i++) {
				key += (String) WakeUpConfig.commandData.get(i) + "#";
			}
		}
        String resFile = FileTool.getSDCardPath() + "/wakeup/pcm_log/jni_log";
		int level = jucEngine.start("", key, "");
		LogUtil.i("WakeUpRecognitionThread", "Wakeup Command:"+key);
		boolean isInitOk = false;
		// Only ASR_RECOGNIZER_OK counts as success; any other result makes run report -1005.
		if (level == WakeUpJni.ASR_RECOGNIZER_OK) {
			LogUtil.d("WakeUpRecognitionThread", "init RECOGNIZER_OK");
			isInitOk = true;
		} else {
			LogUtil.e("WakeUpRecognitionThread", "recogniton -> start error=" + level);
		}
		return isInitOk;

	}

	private void writePcm(byte[] buffer, int offset, int data) {
		LogUtil.i("WakeUpRecognitionThread", "writePCM ");
		FileOutputStream outputStream = WakeUpConfig
				.openOutputStream(WakeUpConfig.getPcmFileName(), ".pcm", true);
		;
		try {
			outputStream.write(buffer, offset, data);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
	}

	private void writeResult(byte[] buffer, int offset, int data) {
		LogUtil.d("WakeUpRecognitionThread", "writeResult");
		FileOutputStream outputStream = WakeUpConfig.openOutputStream(
				"Recognition_result", ".txt", true);
		;
		try {
			outputStream.write(buffer, offset, data);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				outputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
	}

	@Override
	public void run() {
		if (WakeUpConfig.modelInitialized && startJucRecognition()) {
			try {
				while (!stopRequested) {
					// The timeout lets the loop recheck stopRequested at least every 200 ms even
					// when no audio arrives.
					byte[] audio = (byte[]) recordQueue.poll(200,
							TimeUnit.MILLISECONDS);
					
					if (null != audio) {
						if (saveRecordings) {
							writePcm(audio, 0, audio.length);
						}
						if (null != jucEngine) {
							int recognizeCode = jucEngine.recognize(audio,
									audio.length);
							String mCommResult = jucEngine.getResult();
							String info = WakeUpConfig.getTimeStamp() + ":Juc recognize recognizeCode : "
									+ recognizeCode + " ;mCommResult : "
									+ mCommResult + "\n";
							if (saveRecordings) {
								try {
									writeResult(info.getBytes("UTF-8"), 0,
											info.getBytes("UTF-8").length);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							if (recognizeCode >= 0) {
								if (!TextUtils.isEmpty(mCommResult)) {
									String results[] = mCommResult.split(",");
									if (null != results && results.length == 2
											&& !TextUtils.isEmpty(results[1])) {
										// Example: the result "open,3.5" with benchmark 2.0 splits
										// into two parts, and 3.5 > 2.0, so open is reported;
										// "open,2.0" is not, and a result without exactly one
										// comma is ignored.
										if (Float.parseFloat(results[1]) > WakeUpConfig.benchmark) {
											if (listener != null) {
												// The engine PCM is stored before the callback, so
												// getBuffer already returns it inside onResult.
												resultsBuffer = jucEngine.getPcm();
												listener.onResult(results[0]);
											}
										}
									}
								}
							} else {
								LogUtil.d("WakeUpRecognitionThread", info);
							}
						} else {
							// With no engine and a listener set, the session reports -1006 and
							// leaves the loop.
							if (listener != null) {
								LogUtil.e("WakeUpRecognitionThread", "Juc null!");
								listener.onError(-1006);
								break;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				LogUtil.e("WakeUpRecognitionThread",	e.getMessage());
				if (listener != null) {
					listener.onError(-1006);
				}
			}
			LogUtil.i("WakeUpRecognitionThread",	"Break out of recognition loop.");
			// The engine is stopped here, on this thread, which is why WakeUpRecognizer joins the
			// old thread before starting or releasing the engine.
			if (null != jucEngine) {
				jucEngine.stop();
				jucEngine = null;
			}
			recordQueue = null;
		} else if (listener != null) {
			listener.onError(-1005);
		}
	}

	public void setListener(RecognitionCallback l) {
		listener = l;
	}

	public byte[] getBuffer() {
		return resultsBuffer;
	}
}
