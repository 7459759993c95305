/*
 * Recognition thread variant that is fed audio by the caller instead of reading it from a source
 * of its own. pushAudio copies each slice into a fresh array and writes it to the VAD. readChunk
 * polls the chunks queue in 50 ms steps until data arrives or the thread is stopped or detached.
 */
package cn.gardario.asr;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushRecognitionThread extends RecognitionThread {
	// TODO change to byte[]
	private BlockingQueue chunks = new LinkedBlockingQueue();
	private static final int POLL_TIMEOUT_MS = 50;

	public PushRecognitionThread(RecognizerParams params, ControlListener listener) {
		super(params, listener);
	}

	@Override
	protected boolean prepare() {
		// Clearing here drops chunks left over from an earlier run of this object.
		chunks.clear();
		return true;
	}

	@Override
	protected void finish() {
	}

	public void pushAudio(byte[] data, int offset, int length) {
		if (isStopRequested()) return;

		byte[] chunk = new byte[length];
		// The copy detaches the chunk from the caller's buffer, which may be reused once the call
		// returns.
		System.arraycopy(data, offset, chunk, 0, length);
		vad.write(chunk, 0, chunk.length);
	}

	@Override
	protected byte[] readChunk() {
		while (!isStopRequested() && !isDetached()) {
			byte[] chunk = null;
			try {
				// The bounded poll lets the loop recheck the stop and detach flags at least every
				// 50 ms. An interrupt is printed and the loop carries on, and a null return after
				// a stop ends run() without an error report.
				chunk = (byte[]) chunks.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (chunk != null) {
				return chunk;
			}
		}
		return null;
	}

}
