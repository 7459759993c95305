/*
 * Turns numbered messages into calls on one owning Recognizer. Depending on the code, it finishes
 * a recognition with a fixed or supplied code, stops recording or the recognizer, or forwards an
 * event to the owner's listener. Listener callbacks are skipped when that listener is null, but
 * the stop and finish steps still run.
 */
package cn.gardario.asrfix;

import android.os.Message;

import cn.gardario.asr.AsrMessageListener;
import cn.gardario.asr.RecognitionResult;
import cn.gardario.asr.util.LogUtil;

class RecognizerMessageHandler implements AsrMessageListener {
	/**
	 * Every message acts on the state and listener of this Recognizer, which is set once at
	 * construction.
	 */
	final Recognizer owner;

	RecognizerMessageHandler(Recognizer recognizer) {
		owner = recognizer;
	}

	@Override
	public void onMessage(Message message) {
		// Each case casts message.obj to the type its code expects: Boolean for 1, Integer for 13
		// and 22, RecognitionResult for 11. A payload of another type throws ClassCastException.
		switch (message.what) {
		case 12:
			owner.finishRecognition(0);

			break;

		case 1: // '\001'
			// A false payload means recording did not start, so recording is stopped before the
			// recognition finishes with -61001.
			if ((Boolean) message.obj) {
				if (owner.listener != null) {
					LogUtil.debug("msg onRecordingStart true");
					owner.listener.onRecordingStart();
				}
			} else {
				LogUtil.debug("msg onRecordingStart false");
				Recognizer recognizer = owner;
				recognizer.stopRecording();
				recognizer.finishRecognition(-61001);
			}
			break;
			
			
		case 3: // '\003'
			Recognizer recognizer1 = owner;
			recognizer1.stopRecording();
			recognizer1.finishRecognition(-61002);
			break;
	
		case 2: // '\002'
			// The owner processes the stop before its listener hears onRecordingStop.
			owner.handleRecordingStop();
			if (owner.listener != null) {
				LogUtil.debug("msg onRecordingStop");
				owner.listener.onRecordingStop();
			}
			break;	
		case 4: // '\004'
			LogUtil.debug("msg doRecordingStartData");
			owner.startRecordingData();			
			break;
	
		case 21: // '\025'
			if (owner.listener != null) {
				owner.listener.onVADTimeout();
			}
	
			break;
	
		case 22: // '\026'
			if (owner.listener != null) {
				int i = (Integer) message.obj;
	
				owner.listener.onUpdateVolume(i);
			}
	
			break;
	case 15: // '\017'
	    owner.stopRecognizer();
	Recognizer recognizer3 = owner;
	recognizer3.finishRecognition(-62001);
	break;
	
	case 13: // '\r'
	// Unlike the other cases, which finish with fixed codes, this one passes the code carried in
	// the message.
	int code = (Integer) message.obj;
	Recognizer recognizer4 = owner;
	recognizer4.finishRecognition(code);
	break;	
	
	case 11: // '\013' 
		 if (owner.listener != null) {
		RecognitionResult result = (RecognitionResult) message.obj;
		owner.listener.onResult(result.text, result.isLast);
		}
		break;
							    
		case 23: // '\027'
			// Recording is stopped first, then the recognizer, and only then does the recognition
			// finish with -6.
			owner.stopRecording();
		    owner.stopRecognizer();
			Recognizer recognizer2 = owner;
		    recognizer2.finishRecognition(-6);
			break;		
		    
		case 24: // '\030'
			   if(owner.listener != null)
			   {
			       ((Integer) message.obj).intValue();
			   }
		       break;
		   
		 case 14:
		       // The owner cancels its work before the listener is told through onCancel.
		       owner.doCancel("recognizer cancel");
		       if(owner.listener != null){
		    	   owner.listener.onCancel();
		       }
		       break;       
		       
			// Any other code is ignored.
			default:
				return;
	}
	
	}
}
