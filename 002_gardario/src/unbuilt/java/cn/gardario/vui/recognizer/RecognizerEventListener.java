/*
 * Receives recognizer engine events and turns them into RecognizerTalk state changes and talk
 * callbacks. The online and offline recognizers report separately: the two trans2Protocol methods
 * convert raw text into protocol strings and decide, by recognizer mode, whether the offline
 * protocol is used. onPVRResult then stores each recognizer's protocol and emits the chosen one or
 * an error, while onError records per-recognizer errors and flags when an error should be shown.
 * All of this state lives in fields of the shared talk, so the order in which the engine fires
 * these callbacks decides what gets reported. In the fake VUI status, errors and protocols are
 * suppressed or replaced by preset no-result protocols.
 */
package cn.gardario.vui.recognizer;

import android.text.TextUtils;

import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiPreference;
import cn.gardario.proguard.OfflineResultFlag;
import cn.gardario.proguard.RecognizerListener;

class RecognizerEventListener
  implements RecognizerListener
{
  final RecognizerTalk talk;

  RecognizerEventListener(RecognizerTalk talk)
  {
    this.talk = talk;
  }

  public void onCancel()
  {
    LogUtil.d("RecognizerTalk", "Recognizer onCancel isCancel:" + this.talk.isCanceling);
    // Only a cancel the talk itself started is reported; clearing the flag first makes a repeated
    // onCancel a no-op.
    if (this.talk.isCanceling)
    {
      this.talk.isCanceling = false;
      this.talk.onTalkCancel();
    }
  }

  public void onError(int recognizer, ErrorUtil error)
  {
    LogUtil.e("RecognizerTalk", "onError recognizer:" + recognizer + "; " + error);
    // In fake status no error reaches the talk or its listener.
    if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE"))
      return;
    switch (recognizer)
    {
    // 1: online recognizer, 2: offline recognizer
    case 1:
      this.talk.mUSCError = error;
      // An online error is flagged for display only once output has already been marked.
      if (this.talk.mRecognizerOutput)
        this.talk.mShowTalkError = true;
      break;
    case 2:
      this.talk.mUSCFixError = error;
      if (("MODE_MIX".equals(this.talk.mRecognizerMode)) || ("MODE_OFFLINE".equals(this.talk.mRecognizerMode)))
        if (!this.talk.mRecognizerOutput)
          this.talk.mShowTalkError = true;
      break;
    default:
      // An unknown recognizer id always flags the error for display.
      this.talk.mShowTalkError = true;
      break;
    }
    // This method never clears mShowTalkError, so a flag set by an earlier call lets any later
    // non-null error through too.
    if ((this.talk.mShowTalkError) && (error != null))
      this.talk.onTalkError(error);
  }

  public void onInitDone()
  {
    LogUtil.d("RecognizerTalk", "onInitDone");
    // The model is initialised before the listener hears of init done, and fixed-data compilation
    // runs after it.
    this.talk.initModel();
    if (this.talk.mTalkListener != null)
      this.talk.mTalkListener.onInitDone();
    this.talk.compileFixData5();
  }

  public void onModelLoaded()
  {
    LogUtil.d("RecognizerTalk", "onModelLoaded");
  }

  public void onPVRResult(int recognizer, String result)
  {
    LogUtil.d("RecognizerTalk", "onPVRResult recognizer:" + recognizer + "; result:" + result);
    if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE"))
      return;
    LogUtil.d("RecognizerTalk", "onPVRResult recognizer=" + recognizer + "; mUseOfflineProtocal=" + this.talk.mUseOfflineProtocal + "; result=" + result);
    // A null or empty result is stored as "NO_RESULT", so this method never stores an empty
    // protocol; for example, an empty result from the offline recognizer sets mOfflineProtocal to
    // "NO_RESULT".
    String protocol = result == null ? "" : result;
    if (protocol.equals(""))
      protocol = "NO_RESULT";
    switch (recognizer)
    {
    case 1:
      this.talk.mOnlineProtocal = protocol;
      break;
    case 2:
      this.talk.mOfflineProtocal = protocol;
      break;
    default:
      break;
    }
    // Nothing is emitted until output is marked: offlineTrans2Protocol always marks it, while
    // onlineTrans2Protocol marks it only in online mode.
    if (this.talk.mRecognizerOutput)
    {
      if (this.talk.mUseOfflineProtocal)
      {
        // An empty offline protocol means none has been stored by this method yet, and it is
        // reported as an error with code Integer.MIN_VALUE.
        if (!TextUtils.isEmpty(this.talk.mOfflineProtocal))
        {
          this.talk.onTalkProtocal(this.talk.mOfflineProtocal);
        }
        else
        {
          LogUtil.d("RecognizerTalk", "mOfflineProtocal:" + this.talk.mOfflineProtocal);
          this.talk.onTalkError(new ErrorUtil(-2147483648, "离线识别协议结果为空！"));
        }
      }
      else if (!TextUtils.isEmpty(this.talk.mOnlineProtocal))
        this.talk.onTalkProtocal(this.talk.mOnlineProtocal);
      else if (this.talk.mUSCError != null)
        this.talk.onTalkError(this.talk.mUSCError);
      else
        this.talk.mShowTalkError = true;
    }
  }

  public void onRecognitionPartialResult(String result)
  {
    LogUtil.d("RecognizerTalk", "onRecognitionParticalResult");
    if (this.talk.mTalkListener != null)
      this.talk.mTalkListener.onTalkParticalResult(result);
  }

  public void onRecognitionResult(int recognizer, String result)
  {
    LogUtil.d("RecognizerTalk", "onRecognitionResult");
    // Stops feeding recorded audio: clearing isReadRecord ends the buffer loop in
    // WakeUpRestartTask.
    if (this.talk.mRecordManager != null)
      this.talk.mRecordManager.stopRecord();
    this.talk.isReadRecord = false;
  }

  public void onRecordingStart()
  {
    LogUtil.d("RecognizerTalk", "onRecordingStart");
    UscLogPush.pushEventLog(this.talk.mContext);
    // The recording start time is the baseline for the online and offline latency logs.
    this.talk.mRecordingStart = System.currentTimeMillis();
    this.talk.onTalkRecordingStart();
  }

  public void onRecordingStop()
  {
    LogUtil.d("RecognizerTalk", "onRecordingStop ");
    this.talk.mRecognizer.setRecordingStopped(true);
    this.talk.onTalkRecordingStop();
  }

  public void onVadEnd()
  {
    // End of speech stops the talk only when VAD is enabled.
    if (this.talk.vadEnable)
      this.talk.stop();
  }

  public void onVolumeUpdate(int volume)
  {
    if (this.talk.volumeEnable)
      this.talk.onVolumeUpdate(volume);
  }

  public String onlineTrans2Protocol(String type, String result)
  {
    LogUtil.d("RecognizerTalk", "onlineTrans2Protocol type:" + type + "; result:" + result);
    // The latency is logged before the fake-status check, so it is recorded even in fake status.
    this.talk.mOnlineTime = System.currentTimeMillis();
    UscLogPush.addVoiceLog("onlineTime", this.talk.mOnlineTime - this.talk.mRecordingStart + "");
    if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE"))
      return VuiPreference.onlineNoResultProtocol;
    this.talk.mOnlineResult = RecognizerTalk.cleanMessage(result);
    String protocol = "";
    if ((this.talk.mOnlineResult != null) && (!this.talk.mOnlineResult.equals("")))
    {
      // A contact or app result that the grammar already lists is passed through as free text.
      if ((("TYPE_CONTACT".equals(type)) && (this.talk.mGrammarStruct.containsValue("Contact", this.talk.mOnlineResult)))
          || (("TYPE_APP".equals(type)) && (this.talk.mGrammarStruct.containsValue("Apps", this.talk.mOnlineResult))))
        protocol = RecognizerTalk.transOnlineResultToFreeText(this.talk.mOnlineResult);
      if ((protocol == null) || (protocol.equals("")))
      {
        // Otherwise the grammar maps the text to a protocol. For TYPE_FREETEXT, a mapping that is
        // null or lacks a "confirm" key is replaced by the plain free-text form of the result.
        protocol = this.talk.mGrammarStruct.getOnlineProtocol(this.talk.mOnlineResult);
        if (("TYPE_FREETEXT".equals(type)) && ((protocol == null) || (protocol.indexOf("\"confirm\"") < 0)))
          protocol = RecognizerTalk.transOnlineResultToFreeText(this.talk.mOnlineResult);
      }
    }
    else
    {
      // An empty cleaned result is recorded as NO_RESULT and gets the preset online no-result
      // protocol.
      this.talk.mOnlineResult = "NO_RESULT";
      protocol = VuiPreference.onlineNoResultProtocol;
    }
    // Only online mode commits the online protocol for output; mix and offline modes leave both
    // output flags to offlineTrans2Protocol.
    if ("MODE_ONLINE".equals(this.talk.mRecognizerMode))
    {
      this.talk.mRecognizerOutput = true;
      this.talk.mUseOfflineProtocal = false;
    }
    else if (("MODE_MIX".equals(this.talk.mRecognizerMode)) || ("MODE_OFFLINE".equals(this.talk.mRecognizerMode)))
    {
    }
    LogUtil.d("RecognizerTalk", "onlineTrans2Protocol protocal:" + protocol);
    this.talk.onTalkResult();
    return protocol;
  }

  public String offlineTrans2Protocol(String type, String result)
  {
    LogUtil.d("RecognizerTalk", "offlineTrans2Protocol type:" + type + "; result:" + result);
    this.talk.mOfflineTime = System.currentTimeMillis();
    UscLogPush.addVoiceLog("offlineTime", this.talk.mOfflineTime - this.talk.mRecordingStart + "");
    if (VuiPreference.vuiStatus.equals("VUI_STATUS_FAKE"))
      return VuiPreference.offlineNoResultProtocol;
    // keep the first line and, of each following line but the last, only the part from its closing tag on
    String[] lines = result.split("\\n");
    String text = result;
    // A single-line result is used as is. With two or more lines, the last line is dropped and a
    // middle line without "</" adds only its newline. For example, "a\nx</b>c\nz" becomes
    // "a\n</b>c".
    if ((lines != null) && (lines.length >= 2))
    {
      text = lines[0];
      for (int i = 1; i < lines.length - 1; i++)
      {
        text = text + "\n";
        String line = lines[i];
        if ((line != null) && (line.length() > 0))
        {
          int index = line.indexOf("</");
          if ((index >= 0) && (index < line.length()))
            text = text + line.substring(index, line.length());
        }
      }
    }
    this.talk.mOfflineResult = RecognizerTalk.cleanMessage(text);
    // Offline output is always marked, even when the result turns out to be no-result.
    this.talk.mRecognizerOutput = true;
    // The cleaned text is kept because mOfflineResult may be replaced below by a status word
    // before getOfflineErrorProtocal needs it.
    String cleanedResult = this.talk.mOfflineResult;
    String protocol = "";
    if ((this.talk.mOfflineResult != null) && (!this.talk.mOfflineResult.equals("")))
    {
      if ((("TYPE_CONTACT".equals(type)) && (this.talk.mGrammarStruct.containsValue("Contact", this.talk.mOfflineResult)))
          || (("TYPE_APP".equals(type)) && (this.talk.mGrammarStruct.containsValue("Apps", this.talk.mOfflineResult))))
        protocol = RecognizerTalk.transOnlineResultToFreeText(this.talk.mOfflineResult);
      if ((protocol == null) || (protocol.equals("")))
      {
        // The grammar lookup takes the raw engine result rather than the cleaned text.
        protocol = this.talk.mGrammarStruct.getOfflineProtocol(result);
        // The grammar's flags map to preset protocols: unreliable and error get their own. Free
        // text without "confirm", NO_RESULT, null and empty all fall back to the offline no-result
        // protocol.
        if ((protocol != null) && (!protocol.equals("")) && (!OfflineResultFlag.NO_RESULT.equals(protocol)))
        {
          if (OfflineResultFlag.UNRELIABLE_RESULT.equals(protocol))
          {
            this.talk.mOfflineResult = "UNRELIABLE_RESULT";
            protocol = VuiPreference.offlineUnreliableResultProtocol;
          }
          else if (OfflineResultFlag.ERROR_RESULT.equals(protocol))
          {
            this.talk.mOfflineResult = "ERROR_RESULT";
            protocol = VuiPreference.offlineErrorResultProtocol;
          }
          else if (("TYPE_FREETEXT".equals(type)) && (protocol.indexOf("\"confirm\"") < 0))
          {
            this.talk.mOfflineResult = "NO_RESULT";
            protocol = VuiPreference.offlineNoResultProtocol;
          }
        }
        else
        {
          this.talk.mOfflineResult = "NO_RESULT";
          protocol = VuiPreference.offlineNoResultProtocol;
        }
      }
    }
    else
    {
      this.talk.mOfflineResult = "NO_RESULT";
      protocol = VuiPreference.offlineNoResultProtocol;
    }
    // Online mode never uses the offline protocol and offline mode always does. Mix mode uses it
    // only when it is none of the three preset fallbacks.
    if ("MODE_ONLINE".equals(this.talk.mRecognizerMode))
    {
      this.talk.mUseOfflineProtocal = false;
    }
    else if ("MODE_MIX".equals(this.talk.mRecognizerMode))
    {
      if ((!VuiPreference.offlineNoResultProtocol.equals(protocol)) && (!VuiPreference.offlineUnreliableResultProtocol.equals(protocol))
          && (!VuiPreference.offlineErrorResultProtocol.equals(protocol)))
        this.talk.mUseOfflineProtocal = true;
      else
        this.talk.mUseOfflineProtocal = false;
    }
    else if ("MODE_OFFLINE".equals(this.talk.mRecognizerMode))
    {
      this.talk.mUseOfflineProtocal = true;
    }
    // The method returns what getOfflineErrorProtocal makes of the chosen protocol, not the chosen
    // protocol itself.
    String errorProtocol = this.talk.getOfflineErrorProtocal(protocol, cleanedResult);
    if ((errorProtocol != null) && (!errorProtocol.equals("")) && (!this.talk.mOfflineResult.equals("NO_RESULT")))
    {
      // use the quoted value after "text", or else after "message", as the result
      String key = "\"text\"";
      String quote = "\"";
      int keyIndex = errorProtocol.indexOf(key);
      if (keyIndex < 0)
      {
        key = "\"message\"";
        keyIndex = errorProtocol.indexOf(key);
      }
      if (keyIndex >= 0)
      {
        int valueStart = errorProtocol.indexOf(quote, keyIndex + key.length());
        int valueEnd = errorProtocol.indexOf(quote, valueStart + quote.length());
        // The value must have at least one character. For example, "text":"ok" gives valueStart 7
        // and valueEnd 10, so mOfflineResult becomes ok; "text":"" gives 7 and 8 and leaves it
        // unchanged.
        if (valueEnd > valueStart + quote.length())
          this.talk.mOfflineResult = errorProtocol.substring(valueStart + quote.length(), valueEnd);
      }
    }
    LogUtil.d("RecognizerTalk", "offlineTrans2Protocol protocal:" + errorProtocol);
    // As in onlineTrans2Protocol, onTalkResult runs before the protocol is returned to the engine.
    this.talk.onTalkResult();
    return errorProtocol;
  }
}
