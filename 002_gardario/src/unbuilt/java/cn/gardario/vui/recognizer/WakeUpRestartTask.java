/*
 * Restarts talk after a wake-up that carries a command. It feeds the recognizer the wake-up
 * engine's buffered audio, then recorded chunks from the voice queue until isReadRecord is
 * cleared.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;

import java.util.concurrent.TimeUnit;

class WakeUpRestartTask
  implements Runnable
{
  final WakeUpListenerAdapter adapter;

  WakeUpRestartTask(WakeUpListenerAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void run()
  {
    if (this.adapter.talk.mRecognizer != null)
    {
      this.adapter.talk.mRecognizer.setRecordingStopped(false);
      // Talk is started before any audio is written, and the wake-up buffer is written before the
      // queued chunks, which keeps the audio in order.
      this.adapter.talk.start();
      if (this.adapter.talk.mWakeUpRecognizer.getBuffer() != null)
        this.adapter.talk.mRecognizer.writeBuffer(this.adapter.talk.mWakeUpRecognizer.getBuffer());
      if ((this.adapter.talk.mRecordManager != null) && (this.adapter.talk.mVoiceQueue != null))
      {
        this.adapter.talk.isReadRecord = true;
        LogUtil.d("RecognizerTalk", "read buffer :　" + this.adapter.talk.isReadRecord);
        try
        {
          while (this.adapter.talk.isReadRecord)
          {
            // A 200 ms poll timeout lets the loop see isReadRecord turn false, as
            // onRecognitionResult does, even when no audio arrives.
            byte[] buffer = (byte[])this.adapter.talk.mVoiceQueue.poll(200L, TimeUnit.MILLISECONDS);
            if (buffer != null)
            {
              LogUtil.d("RecognizerTalk", "Voice buffer :　");
              this.adapter.talk.mRecognizer.writeBuffer(buffer);
            }
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          LogUtil.e("RecognizerTalk", "USC  write Buffer error!!");
        }
      }
      else
      {
        LogUtil.e("RecognizerTalk", " Voice Buffer is Null!!  " + this.adapter.talk.mVoiceQueue);
      }
    }
  }
}
