/*
 * Relays wake-up engine events to the talk's wake-up listener and keeps the talk's wake-up flags
 * in step. When a wake-up succeeds and a command is expected with it, wake-up is stopped; once
 * wake-up recognition stops, a WakeUpRestartTask starts talk on a new thread. When wake-up
 * recording stops with an auto start pending, talk starts with the stored parameters.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.wakeup.WakeUpRecognizerListener;

class WakeUpListenerAdapter
  implements WakeUpRecognizerListener
{
  final RecognizerTalk talk;

  WakeUpListenerAdapter(RecognizerTalk talk)
  {
    this.talk = talk;
  }

  public void onWakeUpError(ErrorUtil error)
  {
    LogUtil.d("RecognizerTalk", "onWakeUpError");
    if (this.talk.mWakeupListener != null)
      this.talk.mWakeupListener.onError(error);
    // After an error, wake-up is neither started nor successful, so onWakeUpRecognizeStop will not
    // restart talk.
    this.talk.mWakeUpIsStart = false;
    this.talk.isWakeUpSuccess = false;
  }

  public void onWakeUpInitDone()
  {
    LogUtil.d("RecognizerTalk", "onWakeUpInitDone");
    this.talk.mWakeupInitDone = true;
    if (this.talk.mWakeupListener != null)
      this.talk.mWakeupListener.onInitDone();
  }

  public void onWakeUpRecognizeStop()
  {
    LogUtil.d("RecognizerTalk", "onWakeUpRecognizeStop :　" + this.talk.isWakeUpContainCommand + "  " + this.talk.isWakeUpSuccess);
    // The restart runs on its own thread because WakeUpRestartTask blocks while reading audio.
    if ((this.talk.isWakeUpContainCommand) && (this.talk.isWakeUpSuccess))
      new Thread(new WakeUpRestartTask(this)).start();
  }

  public void onWakeUpRecordingStart()
  {
    LogUtil.d("RecognizerTalk", "onWakeUpRecordingStart");
    if (this.talk.mWakeupListener != null)
      this.talk.mWakeupListener.onStart();
    this.talk.mWakeUpIsStart = true;
  }

  public void onWakeUpRecordingStop()
  {
    LogUtil.d("RecognizerTalk", "onWakeUpRecordingStop");
    this.talk.mWakeUpIsStopping = false;
    if (this.talk.mWakeupListener != null)
      this.talk.mWakeupListener.onStop();
    this.talk.mWakeUpIsStart = false;
    if (this.talk.nendAutoStart)
    {
      LogUtil.d("RecognizerTalk", "Wakeup Stoped, Auto Start Talk");
      this.talk.start(this.talk.autoStart_type, this.talk.autoStart_lat, this.talk.autoStart_lng, this.talk.autoStart_city);
      // The stored parameters are reset to empty strings after use; nendAutoStart itself is not
      // cleared here.
      this.talk.autoStart_type = (this.talk.autoStart_lat = this.talk.autoStart_lng = this.talk.autoStart_city = "");
    }
  }

  public void onWakeUpSuccess(String result)
  {
    LogUtil.d("RecognizerTalk", "onWakeUpSuccess");
    if (this.talk.mWakeupListener != null)
    {
      this.talk.mWakeupListener.onSuccess(result);
      // The success flags are set only when a listener exists, so without one, success changes no
      // talk state.
      if ((this.talk.isWakeUpContainCommand) && (this.talk.mWakeupOperate != null))
      {
        this.talk.isWakeUpSuccess = true;
        this.talk.mWakeUpIsStart = false;
        this.talk.mWakeupOperate.stopWakeup();
      }
    }
  }
}
