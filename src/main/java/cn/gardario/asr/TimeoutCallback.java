/*
 * Runs when the timer started by stopWorker fires: logs the timeout in milliseconds, aborts the
 * worker and reports -62002 through onNetEnd if a callback is set.
 */
package cn.gardario.asr;

import cn.gardario.asr.utils.LogUtil;

class TimeoutCallback implements TimeoutListener {
   final AsrRecognizer owner;

   TimeoutCallback(AsrRecognizer recognizer) {
      this.owner = recognizer;
   }

   @Override
   public void onTimeout() {
      LogUtil.e("Recognizer timeout(" + this.owner.engine.getTimeoutMs() + ")");
      this.owner.abortWorker();
      if(this.owner.callback != null) {
         this.owner.callback.onNetEnd(-62002);
      }

   }
}
