/*
 * Adapts RecognitionCallback into message codes: results become 10 with the string, errors become
 * 12 with the boxed error type.
 */
package cn.gardario.vui.wakeup;

class WakeUpResultSender implements RecognitionCallback {
	
	final WakeUpRecognizer recognizer;
	
	WakeUpResultSender(WakeUpRecognizer recognizer) {
		this.recognizer = recognizer;
	}

	@Override
	public void onError(int errorType) {
		recognizer.sendMessage(12, Integer.valueOf(errorType));
	}

	@Override
	public void onResult(String result) {
		recognizer.sendMessage(10, result);
	}

}
