/*
 * Base thread that pumps audio chunks into a VAD until stopped. Subclasses supply prepare,
 * readChunk and finish. run calls prepare once, loops on readChunk until a stop or release,
 * flushes the VAD, and always calls finish and destroys the VAD. The volatile stopped flag and the
 * listener reference are shared with other threads. release sets the flag and nulls the listener,
 * which the loop treats as detachment.
 */
package cn.gardario.asr;

import cn.gardario.asr.log.Logger;

public abstract class RecognitionThread extends Thread {

	public static final int SAMPLE_RATE = 16000;
	protected static int SAMPLE_BITS = 16;
	protected static int CHANNELS = 2;

	/**
	 * 单位:byte = 75ms
	 */
	protected static final int BUFFER_SIZE = 2400;

	// 录音过程
	protected volatile boolean stopped = false;

	protected ControlListener listener = null;
	protected RecognizerParams params = null;
	protected VAD vad = null;

	public RecognitionThread(RecognizerParams params, ControlListener listener) {
		this.params = params;
		this.listener = listener;
		this.vad = new VAD(params, listener);
		vad.init_();
	}

	public void requestStop() {
		Logger.info("recording is asked to stop");

		stopped = true;
	}

	public boolean isStopRequested() {
		return this.stopped;
	}

	public boolean isDetached() {
		return this.listener == null;
	}

	public void release() {
		requestStop();

		listener = null;
	}

	protected void notifyStarted(boolean success) {
		// Reading the listener into a local keeps a concurrent release from nulling it between the
		// check and the call, as in the other notify methods.
		ControlListener l = this.listener;
		if (l != null) {
			l.setFarField(success);
		}
	}

	protected abstract boolean prepare();

	protected abstract void finish();

	protected abstract byte[] readChunk();

	@Override
	public void run() {
		// An error is reported only when readChunk returns null while still running or when an
		// exception escapes. A null after a stop or release is a normal end.
		boolean shouldNotify = false;
		try {

			if (prepare()) {
				notifyStarted(true);

				while (!isStopRequested() && !isDetached()) {
					byte[] chunk = readChunk();
					if (chunk == null) {
						if (!isStopRequested() && !isDetached()) {
							shouldNotify = true;
						}
						break;
					}
					vad.write(chunk, 0, chunk.length);
				}

				// The flush only happens while a listener is still attached.
				if (this.listener != null) {
					vad.flush();
				}

				notifyFinished();

				Logger.info("recording stopped");
			} else {
				notifyStarted(false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			shouldNotify = true;
		} finally {
			// finish and VAD teardown run even after an exception, so subclasses can release their
			// source on every path.
			finish();
			vad.destory();
		}

		// Placed outside the try so the error report comes after finish and VAD teardown.
		if (shouldNotify) {
			notifyError();
		}
	}

	protected void notifyFinished() {
		ControlListener l = this.listener;
		if (l != null) {
			l.onStart();
		}
	}

	protected void notifyError() {
		ControlListener l = this.listener;
		if (l != null) {
			l.onStop();
		}
	}

	public boolean isStopping() {
		return this.stopped;
	}

	/**
	 * Detaches first so the loop exits, then waits up to 39 seconds for the thread to end. An
	 * interrupt during the wait is printed and ignored.
	 */
	public void stopAndWait() {
		release();

		if (this.isAlive()) {
			try {
				this.join(39000);
				Logger.info("RecognitionThread::waitEnd()");
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
