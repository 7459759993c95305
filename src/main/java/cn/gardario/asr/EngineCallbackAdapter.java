/*
 * Passes AsrCallback events from AsrRecognizer to RecognizerManager's protected hooks, mostly one
 * to one. Network start and end are also marked on the manager's RateSwitch. Speech end plays the
 * beep when params asks for it, and onRecordingStart is ignored.
 */
package cn.gardario.asr;

class EngineCallbackAdapter implements AsrCallback {
   final RecognizerManager owner;

   EngineCallbackAdapter(RecognizerManager manager) {
      this.owner = manager;
   }

   @Override
   public void onResult(String result, boolean islast) {
      this.owner.onResult(result, islast);
   }

   @Override
   public void onNetEnd(int result) {
      // Pairs with markStart in onVadStart and runs before the code is handed on.
      this.owner.bandwidth.markEnd();
      this.owner.onResultCode(result);
   }

   @Override
   public void onVADTimeout() {
      this.owner.onVadTimeout();
   }

   @Override
   public void onUpdateVolume(int vol) {
      this.owner.onVolumeUpdate(vol);
   }

   @Override
   public void onUploadError(int resultCode) {
      this.owner.onUploadError(resultCode);
   }

   @Override
   public void onVadStart() {
      this.owner.bandwidth.markStart();
      this.owner.onVadStart();
   }

   @Override
   public void onSpeechEnd() {
      // Controlled by the flag that setParam writes for PARAM_PLAY_BEEP.
      if(this.owner.params.isPlayStartBeep()) {
         this.owner.beepPlayer.play();
      }

      this.owner.onSpeechEnd();
   }

   @Override
   public void onRecordingStart() {
   }

   @Override
   public void onAudioData(boolean speech, byte[] buffer, int position, int length) {
      // Every packet is passed on; the manager decides what to keep.
      this.owner.onAudioData(speech, buffer, position, length);
   }

   @Override
   public void onRecognizerStart() {
      this.owner.onRecognizerStart();
   }

   @Override
   public void onVadEnd() {
      this.owner.onVadEnd();
   }

   @Override
   public void onLogData(int logType, int len, Object obj) {
       this.owner.notifyLogData(logType, len, obj);
   }
}
