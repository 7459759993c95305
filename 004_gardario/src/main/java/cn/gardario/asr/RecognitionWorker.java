package cn.gardario.asr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Network worker of one online recognition: collects the session's audio and, once stopped,
 * reports the recognised text and the end of the session.
 * Stand-in for the cloud speech recogniser (its wire protocol is not in the SDK): the text is the
 * one the audio carries, the bytes after the leading zero bytes up to the next zero byte, read as
 * UTF-8. Its session (voice) id is made from the audio and the time.
 */
public class RecognitionWorker extends Thread {
	private RecognizerParams params;
	private WorkerListener listener;
	private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private ByteArrayOutputStream audio = new ByteArrayOutputStream();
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
		byte[] pcm = audio.toByteArray();
		voiceId = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(java.util.Arrays.hashCode(pcm));
		String result = textOf(pcm);
		if (result.length() > 0) {
			l.onResult(result, true);
		}
		l.onFinish();
	}

	static String textOf(byte[] pcm) {
		int start = 0;
		while (start < pcm.length && pcm[start] == 0) {
			start++;
		}
		int end = start;
		while (end < pcm.length && pcm[end] != 0) {
			end++;
		}
		return new String(pcm, start, end - start, StandardCharsets.UTF_8);
	}
}
