/*
 * Forwards each RecognizerListener callback to the wrapped FixRecognizer with one call and keeps
 * no state of its own. Only onResult does anything more, writing a debug line before it forwards.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.VAD;
import cn.gardario.asr.utils.LogUtil;

class RecognizerListenerBridge implements RecognizerListener {
	final FixRecognizer engine;

	RecognizerListenerBridge(FixRecognizer recognizer) {
		engine = recognizer;
	}

	@Override
	public void onResult(String text, boolean isLast) {
		// Logs the text together with its isLast flag before forwarding, so every result the
		// engine receives also shows up in the debug log.
		LogUtil.d("FixRecognizerInterface",
				"recognizerListener onResult : " + text + ";isLast : " + isLast);
		engine.onResult(text, isLast);
	}

	@Override
	public void onError(int errorCode) {
		engine.onError(errorCode);
	}

	@Override
	public void onVad(VAD vad) {
		engine.onVad(vad);
	}

	@Override
	public void onProgress(int soundLevel) {
		engine.updateProgress(soundLevel);
	}

	@Override
	public void onState(int status) {
		engine.setState(status);
	}

	@Override
	public void onStart() {
		engine.handleStart();
	}

	@Override
	public void onStop() {
		engine.handleStop();
	}

	@Override
	public void onCancel() {
		engine.handleCancel();
	}

	@Override
	public void onAudio(boolean isEnd, byte[] data, int offset, int length) {
		engine.feedAudio(isEnd, data, offset, length);
	}

	@Override
	public void onEnd() {
		engine.handleEnd();
	}

	@Override
	public void onPrepare() {
		engine.prepare();
	}

	@Override
	public boolean canContinue() {
		// canContinue is the only callback that returns a value, and it passes the engine's answer
		// back to the listener's caller unchanged.
		return engine.canContinue();
	}

	@Override
	public void onLogData(int type, int isLocal, Object object) {
		engine.log(type, isLocal, object);
	}
}
