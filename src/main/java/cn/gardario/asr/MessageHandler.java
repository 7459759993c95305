/*
 * Handles the messages AsrRecognizer posts, one case per message code, turning them into
 * AsrCallback or TextListener calls and recognizer actions. Cases that end a session go through
 * notifyResult, which records the result and reports the code only while the timeout timer has not
 * expired.
 */
package cn.gardario.asr;

import android.os.Message;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.common.USCSpeakerInformation;

class MessageHandler implements MessageCallback {
   final AsrRecognizer owner;

   MessageHandler(AsrRecognizer recognizer) {
      this.owner = recognizer;
   }

   /**
    * Code 0 is the only one that builds speakerInfo, while the worker's result text is read for
    * every code. onNetEnd is called only if the timer has not expired, and the timer is cancelled
    * just before it.
    */
   private void notifyResult(int result) {
      if(result == 0) {
         this.owner.speakerInfo = new USCSpeakerInformation(this.owner.params.asrRspSpeakerInfo, this.owner.speakerInfoSetting.getReqInfo());
      }

      this.owner.idle = true;
      this.owner.lastResult = "";
      if(this.owner.worker != null) {
         this.owner.lastResult = this.owner.worker.getResult();
      }

      if(!this.owner.engine.isExpired()) {
         this.owner.engine.cancel();
         if(this.owner.callback != null) {
            this.owner.callback.onNetEnd(result);
         }
      }

   }

   @Override
   public void onMessage(Message msg) {
      switch(msg.what) {
      case 1:
    	  // The payload is the Boolean posted by setFarField; a null would throw on unboxing.
    	  boolean far = (Boolean)msg.obj;
    	  if (far) {
    		  if (this.owner.callback != null) {
    			  this.owner.callback.onSpeechEnd();
    		  }
    	  } else {
    		  this.notifyResult(-61001);
    		  this.owner.abortWorker();
    	  }

    	  break;
      case 2:
         this.owner.stopWorker();
         if(this.owner.callback != null) {
            this.owner.callback.onVadStart();
         }
         break;
      case 3:
         this.owner.abortWorker();
         this.notifyResult(-61002);
         break;
      case 5:
    	  this.owner.notifyCancel();
    	  break;
      case 11:
         if(this.owner.callback != null) {
            RecognitionResult partial = (RecognitionResult)msg.obj;
            this.owner.callback.onResult(partial.text, partial.isFinal);
         }
         break;
      case 12:
         this.notifyResult(0);
         break;
      case 13:
         // Input is released before reporting, after onResultCode has already asked it to stop.
         this.owner.cancelInput();
    	 this.notifyResult(((Integer)msg.obj).intValue());
         break;
      case 14:
         LogUtil.d("RecognizerAsr", "recognizer cancel");
         if(this.owner.callback != null) {
            this.owner.callback.onRecordingStart();
         }
         break;
      case 15:
         this.owner.cancelInput();
         this.notifyResult(-62001);
         break;
      case 16:
    	  this.owner.notifyResult((String)msg.obj);
          break;
      case 21:
         if(this.owner.callback != null) {
            this.owner.callback.onVADTimeout();
         }
         break;
      case 22:
         if(this.owner.callback != null) {
             int vol = (Integer)msg.obj;
             this.owner.callback.onUpdateVolume(vol);
          }
          break;
      case 23:
         // cancel empties the handler's queue and clears the listener before -30002 is reported,
         // so messages still queued from this session are dropped.
         this.owner.cancel();
         this.notifyResult(-30002);
         break;
      case 24:
         if(this.owner.callback != null) {
            int vol = (Integer)msg.obj;
            this.owner.callback.onUploadError(vol);
         }
         break;
      }
   }
}
