/*
 * Reports the end of offline recognition on the main looper. On success the listener gets the
 * stored offline result and, when pvrEnabled is set, its protocol form. On error it gets the
 * error.
 */
package cn.gardario.proguard;

import android.text.TextUtils;

import cn.gardario.common.USCError;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

class FixEndTask
  implements Runnable
{
  final USCError error;
  final UnifiedRecognizer recognizer;

  FixEndTask(UnifiedRecognizer paramUnifiedRecognizer, USCError paramUSCError)
  {
    this.recognizer = paramUnifiedRecognizer;
    this.error = paramUSCError;
  }

  public void run()
  {
    if (this.error != null)
      LogUtil.e("Recognizer", "onFixEnd: " + this.error);
    else
      LogUtil.d("Recognizer", "onFixEnd: " + this.error);
    if (this.error == null)
    {
      String str1 = "";
      if (this.recognizer.callback != null)
      {
        // offlineTrans2Protocol runs even when pvrEnabled is false; only the onPVRResult call is
        // skipped.
        this.recognizer.callback.onRecognitionResult(2, this.recognizer.fixResult);
        String str2 = this.recognizer.callback.offlineTrans2Protocol(this.recognizer.type, this.recognizer.fixResult);
        if (!this.recognizer.pvrEnabled)
          return;
        this.recognizer.callback.onPVRResult(2, str2);
      }
    }
    else
    {
      // An empty message is replaced by a default text. The code is shifted down by 1000000 before
      // reporting, so code 5 is reported as -999995.
      if (TextUtils.isEmpty(this.error.msg))
        this.error.msg = "离线引擎识别错误";
      if (this.recognizer.callback != null)
        this.recognizer.callback.onError(2, new ErrorUtil(this.error.code - 1000000, this.error.msg));
    }
  }
}
