/*
 * Dispatches recognizer message codes to the listener, checking the listener for null before each
 * call. Codes 2, 3, 12 and 13 call stopRecognition before notifying. Error codes pass through
 * ErrorMapper: codes 3 and 13 always map -1002, while 5 and 12 map the Integer in msg.obj. Unknown
 * codes are ignored.
 */
package cn.gardario.vui.wakeup;

import android.os.Message;

import cn.gardario.common.util.LogUtil;

class WakeUpMessageHandler implements MessageListener {
	
	final WakeUpRecognizer recognizer;
	
	WakeUpMessageHandler(WakeUpRecognizer recognizer) {
		this.recognizer  = recognizer;
	}

	@Override
	public void onMessage(Message msg) {
		int what = msg.what;
		switch (what) {
		case 1:
			LogUtil.d("WakeUpRecognizer", "onWakeUpRecordingStart");
			if(recognizer.listener!=null) recognizer.listener.onWakeUpRecordingStart();
			break;
		case 2:
			LogUtil.d("WakeUpRecognizer", "onWakeUpRecordingStop");
			recognizer.stopRecognition();
			if(recognizer.listener!=null) {
				recognizer.listener.onWakeUpRecordingStop();
			}
			break;
		case 3: // Recording error
			recognizer.stopRecognition();
			LogUtil.d("WakeUpRecognizer", "onWakeUpError:error: -1002");
			if(recognizer.listener!=null) recognizer.listener.onWakeUpError(ErrorMapper.getError(-1002));
			break;
		case 4:
			LogUtil.d("WakeUpRecognizer", "onWakeUpInitDone");
			if(recognizer.listener!=null) recognizer.listener.onWakeUpInitDone();
			break;
		case 5:
			// Code 5 requires msg.obj to be an Integer, because the cast is applied
			// unconditionally.
			LogUtil.d("WakeUpRecognizer", "onWakeUpError:error: " + (Integer)msg.obj);
			if(recognizer.listener!=null) recognizer.listener.onWakeUpError(ErrorMapper.getError((Integer)msg.obj));
			break;
		case 6:
			// The recognize-stop event is withheld while isUseSelfRecording is set.
			if(recognizer.listener!=null&&!recognizer.isUseSelfRecording){
				LogUtil.d("WakeUpRecognizer", "onWakeUpRecognizeStop");
				recognizer.listener.onWakeUpRecognizeStop();
			}
			break;
		case 10:
			String result = (String)msg.obj;
			LogUtil.d("WakeUpRecognizer", "onWakeUpSuccess : " + result);
			if(recognizer.listener!=null) recognizer.listener.onWakeUpSuccess(result);
			// A success is also passed to logListener with fixed arguments 5 and 2 alongside the
			// result text.
			if(recognizer.logListener!=null) recognizer.logListener.onLogData(5, 2, result);
			break;
		case 12: // recognition error
			recognizer.stopRecognition();
			LogUtil.d("WakeUpRecognizer", "onWakeUpError:error: " + msg.obj);
			if(recognizer.listener!=null) recognizer.listener.onWakeUpError(ErrorMapper.getError((Integer)msg.obj));
			break;
		case 13:
			recognizer.stopRecognition();
			LogUtil.d("WakeUpRecognizer", "onWakeUpError:error: -1002");
			if(recognizer.listener!=null) recognizer.listener.onWakeUpError(ErrorMapper.getError(-1002));
			break;
		}
	}

}
