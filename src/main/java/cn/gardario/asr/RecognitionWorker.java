/*
 * The caller starts the thread, feeds chunks with addData or setDataList, then calls
 * stopRecognition. run drains the queue into one buffer and, once stopped with the queue empty,
 * makes a single request. The listener then hears onResultCode on failure, or onResult and
 * onFinish on success. A cancel at any point ends the thread with no callback.
 */
package cn.gardario.asr;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.common.net.DefaultHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Network worker of one online recognition: collects the session's audio and, once stopped, sends
 * it to the recognition server of the params (one POST of the PCM to /asr, the session's settings
 * in the query) and reports the server's answer, {"code":0,"text":"...","sid":"..."}: the
 * recognised text and the end of the session, or the code of a refused or failed request.
 */
public class RecognitionWorker extends Thread {
	private RecognizerParams params;
	private WorkerListener listener;
	private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private ByteArrayOutputStream audio = new ByteArrayOutputStream();
	/**
	 * Volatile because the caller's thread sets these flags while run reads them.
	 */
	private volatile boolean stopped = false;
	private volatile boolean cancelled = false;
	private String voiceId = "";

	public RecognitionWorker(RecognizerParams params) {
		this.params = params;
	}

	public void setListener(WorkerListener listener) {
		this.listener = listener;
	}

	public void addData(byte[] data) {
		// Chunks added after stopRecognition are dropped and never sent.
		if (!stopped && data != null) {
			queue.add(data);
		}
	}

	public void setDataList(List list) {
		for (Object o : list) {
			addData((byte[]) o);
		}
	}

	public void stopRecognition() {
		stopped = true;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The session (voice) id of the finished recognition.
	 */
	public String getResult() {
		return voiceId;
	}

	@Override
	public void run() {
		while (!cancelled) {
			try {
				// The 20 ms wait lets the loop notice a cancel or stop even when no new data
				// arrives.
				byte[] data = queue.poll(20, TimeUnit.MILLISECONDS);
				if (data != null) {
					audio.write(data, 0, data.length);
				} else if (stopped) {
					break;
				}
			} catch (InterruptedException e) {
				return;
			}
		}
		WorkerListener l = listener;
		if (cancelled || l == null) {
			return;
		}
		// Stays ERROR_RECOGNIZE if the request fails or the answer lacks an integer code.
		int code = ErrorCodes.ERROR_RECOGNIZE;
		String result = "";
		try {
			JSONObject answer = new JSONObject(DefaultHttpRequest.post(url(), audio.toByteArray(),
					"application/octet-stream", AsrRecognizer.maxTimeout, AsrRecognizer.maxTimeout));
			code = answer.getInt("code");
			result = answer.optString("text");
			voiceId = answer.optString("sid");
		} catch (IOException | JSONException e) {
			LogUtil.e("recognition request failed: " + e);
		}
		// A cancel during the request discards the answer.
		if (cancelled) {
			return;
		}
		if (code != ErrorCodes.ERROR_NONE) {
			l.onResultCode(code);
			return;
		}
		// An empty text skips onResult but still finishes.
		if (result.length() > 0) {
			l.onResult(result, true);
		}
		l.onFinish();
	}

	private String url() throws IOException {
		// With the defaults, the query reads model=general&rate=16000&lang=chinese&punct=true
		// after the encoded app id.
		return "http://" + params.getServer() + ":" + params.getPort() + "/asr?appkey=" + URLEncoder.encode(params.appId, "UTF-8")
				+ "&model=" + URLEncoder.encode(params.modelType, "UTF-8") + "&rate=" + params.getSampleRateInHz()
				+ "&lang=" + URLEncoder.encode(params.getLanguage(), "UTF-8") + "&punct=" + params.isPunctuation();
	}
}
