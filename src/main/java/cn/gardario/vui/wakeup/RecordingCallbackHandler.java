/*
 * Turns each recording event into message codes 1, 2 or 3 via recognizer.sendMessage, matching
 * WakeUpMessageHandler's start, stop and error cases.
 */
package cn.gardario.vui.wakeup;

class RecordingCallbackHandler implements RecordingCallback {
	final WakeUpRecognizer recognizer;
	
	RecordingCallbackHandler(WakeUpRecognizer recognizer) {
		this.recognizer = recognizer;
	}

	@Override
	public void onRecordingStart() {
		recognizer.sendMessage(1);
	}

	@Override
	public void onRecordingStop() {
		recognizer.sendMessage(2);
	}

	@Override
	public void onRecordingError() {
		recognizer.sendMessage(3);
	}

}
