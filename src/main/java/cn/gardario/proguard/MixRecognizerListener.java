/*
 * Forwards the mix engine's listener events to the UnifiedRecognizer it was built with, one method
 * to one method. Recording-data and speech starts are dropped. A recording stop passes no buffers,
 * since the recognizer reads the mix engine's kept audio itself through option 10.
 */
package cn.gardario.proguard;

import cn.gardario.asr.mix.pro.USCRecognizerListener;
import cn.gardario.common.USCError;

import java.util.List;

class MixRecognizerListener
  implements USCRecognizerListener
{
  final UnifiedRecognizer recognizer;

  MixRecognizerListener(UnifiedRecognizer paramUnifiedRecognizer)
  {
    this.recognizer = paramUnifiedRecognizer;
  }

  public void onRecordingDataStart()
  {
  }

  public void onRecognizerStart()
  {
    this.recognizer.onRecognizerStart();
  }

  public void onRecordingStop()
  {
    this.recognizer.onRecordingStop(null);
  }

  public void onSpeechStart()
  {
  }

  public void onUpdateVolume(int paramInt)
  {
    this.recognizer.onUpdateVolume(paramInt);
  }

  public void onVADTimeout()
  {
    this.recognizer.onVadTimeout();
  }

  public void onFixEnd(USCError paramUSCError)
  {
    this.recognizer.onFixEnd(paramUSCError);
  }

  public void onNetEnd(USCError paramUSCError)
  {
    this.recognizer.onNetEnd(paramUSCError);
  }

  /**
   * The final-piece flag is passed along, though the recognizer only logs it.
   */
  public void onNetResult(String paramString, boolean paramBoolean)
  {
    this.recognizer.onNetResult(paramString, paramBoolean);
  }

  public void onUploadUserData(USCError paramUSCError)
  {
    this.recognizer.onUploadUserData(paramUSCError);
  }

  public void onCancel()
  {
    this.recognizer.onCancel();
  }

  /**
   * Hypotheses and score go straight to onFixResult, which stores them on the engine's thread
   * rather than posting to the main looper.
   */
  public void onFixResult(List paramList, float paramFloat)
  {
    this.recognizer.onFixResult(paramList, paramFloat);
  }
}
