/*
 * Turns update-check callbacks into calls on the talk's update listener. A parsed JSON result with
 * rc 0 gives version and change text and stores the download url in the talk. Any other rc becomes
 * an error carrying the server's message, and an unparseable result becomes the talk's error
 * -101007.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.JsonTool;
import cn.gardario.common.update.IUpdateListener;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

class UpdateResultListener
  implements IUpdateListener
{
  final RecognizerTalk talk;

  UpdateResultListener(RecognizerTalk talk)
  {
    this.talk = talk;
  }

  public void onError(ErrorUtil error)
  {
    LogUtil.d("RecognizerTalk", "onError:" + error.code + ";" + error.message);
    if (this.talk.mUpdateListener != null)
      this.talk.mUpdateListener.onError(error);
  }

  public void onResult(String result)
  {
    LogUtil.d("RecognizerTalk", "onResult:" + result);
    JSONObject json = JsonTool.parseToJSONObject(result);
    if (json != null)
    {
      // A missing rc defaults to -1, so it is treated as a failure, with an empty message unless
      // one is present.
      int rc = JsonTool.getJsonValue(json, "rc", -1);
      if (rc == 0)
      {
        String version = JsonTool.getJsonValue(json, "version", "");
        String change = JsonTool.getJsonValue(json, "change", "");
        // The url is stored before the listener is told, so it is already available during
        // onUpdateResult.
        this.talk.mUpdateUrl = JsonTool.getJsonValue(json, "url", "");
        if (this.talk.mUpdateListener != null)
          this.talk.mUpdateListener.onUpdateResult(version, change);
      }
      else
      {
        String message = JsonTool.getJsonValue(json, "message", "");
        if (this.talk.mUpdateListener != null)
          this.talk.mUpdateListener.onError(new ErrorUtil(rc, message));
      }
    }
    else if (this.talk.mUpdateListener != null)
    {
      this.talk.mUpdateListener.onError(this.talk.getErrorUtil(-101007));
    }
  }

  public void onUpdateStart()
  {
    LogUtil.d("RecognizerTalk", "onUpdateStart " + this.talk.mUpdateListener);
    if (this.talk.mUpdateListener != null)
      this.talk.mUpdateListener.onUpdateStart();
  }
}
