/*
 * Posted on the main looper by onVadTimeout; tells the listener that voice activity timed out, if
 * a listener is set.
 */
package cn.gardario.proguard;

class VadTimeoutTask
  implements Runnable
{
  final UnifiedRecognizer recognizer;

  VadTimeoutTask(UnifiedRecognizer paramUnifiedRecognizer)
  {
    this.recognizer = paramUnifiedRecognizer;
  }

  public void run()
  {
    if (this.recognizer.callback != null)
      this.recognizer.callback.onVADTimeout();
  }
}
