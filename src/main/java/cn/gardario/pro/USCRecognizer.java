/*
 * Wraps RecognizerManager in an API with its own method names: each public method forwards to one
 * base method. The stored listener receives three base callbacks: the result code through onEnd,
 * VAD start through onRecordingStop, and upload errors through onUploadUserData. Result codes
 * become USCError through ErrorCodes.
 */
package cn.gardario.pro;

import android.content.Context;

import cn.gardario.asr.ErrorCodes;
import cn.gardario.asr.RecognizerManager;

import java.util.Map;

/**
 * Online (cloud) recognizer: the public face of RecognizerManager.
 */
public class USCRecognizer extends RecognizerManager {
	private USCRecognizerListener listener;
	private ErrorCodes errorCodes = new ErrorCodes();

	public USCRecognizer(Context context, String appKey) {
		super(context, appKey);
	}

	/**
	 * Kept here for the callbacks below, and also handed to the base class for its own events.
	 */
	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
		setRecognizerListener(listener);
	}

	public boolean setEngine(String engine) {
		return setModelType(engine);
	}

	public void setVADTimeout(int head, int tail) {
		setVadTimeout(head, tail);
	}

	public boolean setSampleRate(int rate) {
		return setBandwidth(rate);
	}

	public boolean setOption(int key, Object value) {
		return setParam(key, value);
	}

	public Object getOptionValue(int key) {
		return getParam(key);
	}

	public void setUserData(Map userData) {
		setMapParams(userData);
	}

	public void setRecordingDataEnable(boolean enable) {
		setRecordAudioEnabled(enable);
	}

	public void writePcmData(byte[] data, int offset, int length) {
		feedAudio(data, offset, length);
	}

	/**
	 * start only calls prepare; it does no other setup here.
	 */
	public void start() {
		prepare();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	protected void onResultCode(int code) {
		// A listener set after a result code arrives misses that onEnd.
		if (listener != null) {
			// Result codes go through toMappedError, while upload codes below use toError.
			listener.onEnd(errorCodes.toMappedError(code));
		}
	}

	@Override
	protected void onVadStart() {
		// The base handling runs first, so the listener sees audioBuffer as the base left it.
		super.onVadStart();
		if (listener != null) {
			listener.onRecordingStop(audioBuffer);
		}
	}

	@Override
	protected void onUploadError(int code) {
		if (listener != null) {
			listener.onUploadUserData(errorCodes.toError(code));
		}
	}
}
