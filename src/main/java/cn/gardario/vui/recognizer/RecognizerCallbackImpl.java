/*
 * Handles recognizer engine callbacks, turning raw online and offline recognition text into
 * protocol strings and recording state on the shared RecognizerTalk. The trans methods run first:
 * they stamp timings, clean the text, pick a protocol, and set mRecognizerOutput and
 * mUseOfflineProtocal from the recognizer mode. onPVRResult then stores each source's protocol
 * and, once output is enabled, emits the offline or online one as those flags decide. onError
 * stores errors per source and reports them only when mShowTalkError is set, which onPVRResult may
 * set earlier when the online protocol is empty and no error has arrived. While vuiStatus is
 * "VUI_STATUS_FAKE", the trans methods return fixed no-result protocols and the PVR and error
 * callbacks do nothing.
 */
package cn.gardario.vui.recognizer;

import android.text.TextUtils;

import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.GrammarStruct;
import cn.gardario.proguard.RecognizerListener;

/**
* <p> RecognizerCallbackImpl </p>
* <p> 语音识别回调 </p>
*/
class RecognizerCallbackImpl implements RecognizerListener {

    RecognizerTalk talk;

    RecognizerCallbackImpl(RecognizerTalk talk) {
        this.talk = talk;
    }
    @Override
	public String onlineTrans2Protocol(String grammarName, String usc) {
		LogUtil.d("RecognizerTalk", "onlineTrans2Protocol: type " + grammarName + ", result "
				+ usc);
		talk.mOnlineTime = System.currentTimeMillis();
		// Elapsed time is measured from mRecordingStart, which onRecordingStart sets.
		UscLogPush.addVoiceLog("onlineTime", (talk.mOnlineTime - talk.mRecordingStart) + "");
		if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
			return VuiSettings.onlineNoResultProtocol;
		}
		String json = "";
		talk.mOnlineResult = talk.cleanMessage(usc);
		if (talk.mOnlineResult == null || talk.mOnlineResult.equals("")) {
			talk.mOnlineResult = "NO_RESULT";
			json = VuiSettings.onlineNoResultProtocol;
		} else {
			// Contact results always go to free text; app results do so only when they match the
			// "Apps" grammar item. Any other type, or an empty free-text conversion, falls back to
			// the tag-less grammar translation below.
			if ("TYPE_CONTACT".equals(grammarName)
					|| ("TYPE_APP".equals(grammarName) && talk.mGrammarStruct
							.matchesGrammarItem("Apps", talk.mOnlineResult))) {
				json = talk.transOnlineResultToFreeText(talk.mOnlineResult);
			}
			if (json == null || json.equals("")) {
				json = talk.mGrammarStruct
						.transToProtocolNoTag(talk.mOnlineResult);
				// For free-text grammar, a translation without a "confirm" key is replaced by the
				// free-text form.
				if ("TYPE_FREETEXT".equals(grammarName)
						&& (json == null || json.equals("") || json
								.indexOf("\"confirm\"") < 0)) {
					json = talk.transOnlineResultToFreeText(talk.mOnlineResult);
				}
			}
		}
		// Only online mode enables output here; in mixed and offline modes the offline callback
		// sets mRecognizerOutput.
		if ("MODE_ONLINE".equals(talk.mRecognizerMode)) {
			talk.mRecognizerOutput = true;
			talk.mUseOfflineProtocal = false;
		} else if ("MODE_MIX".equals(talk.mRecognizerMode)
				|| "MODE_OFFLINE".equals(talk.mRecognizerMode)) {
		}
		LogUtil.d("RecognizerTalk", "onlineTrans2Protocol: " + json);
		talk.onTalkResult();
		return json;
	}

    @Override
	public String offlineTrans2Protocol(String grammarName, String nbest) {
		LogUtil.d("RecognizerTalk", "offlineTrans2Protocol: type " + grammarName + ", result "
				+ nbest);
		talk.mOfflineTime = System.currentTimeMillis();
		UscLogPush.addVoiceLog("offlineTime", (talk.mOfflineTime - talk.mRecordingStart) + "");
		if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
			return VuiSettings.offlineNoResultProtocol;
		}
		String usc = "";
		String json = nbest;
		// Keeps the first line of nbest, then for each middle line only the part from its first
		// "</" on, and drops the last line. For "head\n<a>x</a>\ntail" this gives "head\n</a>".
		// With fewer than two lines the text is used whole.
		String[] strs = nbest.split("\\n");
		if (strs != null && strs.length >= 2) {
			json = strs[0];
			String result = "";
			for (int i = 1; i < strs.length - 1; i++) {
				json += "\n";
				result = strs[i];
				if (result != null && result.length() > 0) {
					int beginIndex = result.indexOf("</");
					if (beginIndex >= 0 && beginIndex < result.length()) {
						result = result.substring(beginIndex, result.length());
						json += result;
					}
				}
			}
		}
		usc = talk.cleanMessage(json);
		talk.mOfflineResult = usc;
		// Set for every offline result, so any offline result lets onPVRResult emit output.
		talk.mRecognizerOutput = true;

		// The cleaned text is kept for getFormatProtocal at the end, because mOfflineResult may be
		// overwritten with a status word below.
		String resultText = talk.mOfflineResult;
		json = "";
		if (talk.mOfflineResult == null || talk.mOfflineResult.equals("")) {
			talk.mOfflineResult = "NO_RESULT";
			json = VuiSettings.offlineNoResultProtocol;
		} else {
			if (("TYPE_CONTACT".equals(grammarName) && talk.mGrammarStruct
					.matchesGrammarItem("Contact", talk.mOfflineResult))
					|| ("TYPE_APP".equals(grammarName) && talk.mGrammarStruct
							.matchesGrammarItem("Apps", talk.mOfflineResult))) {
				json = talk.transOnlineResultToFreeText(talk.mOfflineResult);
			}
			if (json == null || json.equals("")) {
				// Grammar translation uses the raw nbest, not the cleaned text; its NO_RESULT,
				// UNRELIABLE_RESULT and ERROR_RESULT markers map to the matching configured
				// protocols.
				json = talk.mGrammarStruct.transToProtocol(nbest);
				if (json == null || json.equals("")
						|| GrammarStruct.NO_RESULT.equals(json)) {
					talk.mOfflineResult = "NO_RESULT";
					json = VuiSettings.offlineNoResultProtocol;
				} else if (GrammarStruct.UNRELIABLE_RESULT
						.equals(json)) {
					talk.mOfflineResult = "UNRELIABLE_RESULT";
					json = VuiSettings.offlineUnreliableResult;
				} else if (GrammarStruct.ERROR_RESULT.equals(json)) {
					talk.mOfflineResult = "ERROR_RESULT";
					json = VuiSettings.offlineErrorResultProtocol;
				} else if ("TYPE_FREETEXT".equals(grammarName)
						&& json.indexOf("\"confirm\"") < 0) {
					talk.mOfflineResult = "NO_RESULT";
					json = VuiSettings.offlineNoResultProtocol;
				}
			}
		}

		if ("MODE_ONLINE".equals(talk.mRecognizerMode)) {
			talk.mUseOfflineProtocal = false;
		} else if ("MODE_MIX".equals(talk.mRecognizerMode)) {
                // In mixed mode the offline protocol is used only when it is none of the three
                // fallback protocols; otherwise the online one wins.
                if (VuiSettings.offlineNoResultProtocol.equals(json)
                        || VuiSettings.offlineUnreliableResult.equals(json)
                        || VuiSettings.offlineErrorResultProtocol.equals(json)) {
                    talk.mUseOfflineProtocal = false;
                } else {
                    talk.mUseOfflineProtocal = true;
                }
		} else if ("MODE_OFFLINE".equals(talk.mRecognizerMode)) {
			talk.mUseOfflineProtocal = true;
		}
		json = talk.getFormatProtocal(json, resultText);

		// Copies the quoted value after the "text" key, or else after "message", into
		// mOfflineResult. For {"text":"hello"} the key is at 1, the next quote at 8 and the
		// closing quote at 14, so the value is substring(9, 14), "hello".
		if (json != null && !json.equals(""))
			if (!talk.mOfflineResult.equals("NO_RESULT")) {
				String key = "\"text\"";
				String tag = "\"";
				int beginIndex = json.indexOf(key);
				if (beginIndex < 0) {
					key = "\"message\"";
					beginIndex = json.indexOf(key);
				}
				if (beginIndex >= 0) {
					beginIndex = json.indexOf(tag, beginIndex + key.length());
					int endIndex = json.indexOf(tag, beginIndex + tag.length());
					if (endIndex > beginIndex + tag.length()) {
						talk.mOfflineResult = json.substring(beginIndex
								+ tag.length(), endIndex);
					}
				}
			}
		LogUtil.d("RecognizerTalk", "offlineTrans2Protocol: " + json);
		talk.onTalkResult();
		return json;
	}

    @Override
	public void onRecognitionParticalResult(String partialResult) {
		LogUtil.d("RecognizerTalk", "onRecognitionParticalResult");
		if (talk.mTalkListener != null) {
			talk.mTalkListener.onTalkParticalResult(partialResult);
		}
	}

    @Override
	public void onRecognitionResult(int type, String message) {
		LogUtil.d("RecognizerTalk", "onRecognitionResult: recognizer " + type + ", result "
				+ message);
		talk.isReadRecord = false;
	}

    @Override
	public void onPVRResult(int type, String protocol) {
		LogUtil.d("RecognizerTalk", "onPVRResult recognizer: " + type + ", result: " + protocol);
		if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
			return;
		}
		LogUtil.d("RecognizerTalk",
				"onPVRResult mUseOfflineProtocal=" + talk.mUseOfflineProtocal
						+ "; mRecognizerOutput=" + talk.mRecognizerOutput);
		// Null and empty protocols are both stored as "NO_RESULT".
		if (protocol == null)
			protocol = "";
		if (protocol.equals(""))
			protocol = "NO_RESULT";
		// Type 1 stores the online protocol and type 2 the offline one; other types store nothing
		// but can still trigger output below.
		switch (type) {
		case 1:
			talk.mOnlineProtocal = protocol;
			break;
		case 2:
			talk.mOfflineProtocal = protocol;
			break;
		}
		if (talk.mRecognizerOutput) {	
			if (talk.mUseOfflineProtocal) {
				if (!TextUtils.isEmpty(talk.mOfflineProtocal)) {
					talk.onTalkProtocal(talk.mOfflineProtocal);
				} else {
					if (!"#ORIGIN_OFFLINE_PROTOCOL#".equals(talk.mOfflineProtocal)) {
						talk.onTalkError(new ErrorUtil(
								Integer.MIN_VALUE, "离线识别协议结果为空！"));
					}
				}
			} else {
				if (!TextUtils.isEmpty(talk.mOnlineProtocal)) {
					talk.onTalkProtocal(talk.mOnlineProtocal);
				} else {
					// With no online protocol and no online error yet, reporting is deferred by
					// setting mShowTalkError, so a later onError reports the error.
					if (talk.mUSCError != null) {
						talk.onTalkError(talk.mUSCError);
					} else {
						talk.mShowTalkError = true;
					}
				}
			}
		}
	}

    @Override
	public void onUpdateVolume(int volume) {
		if (talk.mVolumeEnabled) {
			talk.onVolumeUpdate(volume);
		}
	}

    @Override
	public void onRecordingStart() {
		LogUtil.d("RecognizerTalk", "onRecordingStart");
		UscLogPush.pushEventLog(talk.mContext);
		talk.mRecordingStart = System.currentTimeMillis();
		talk.onTalkRecordingStart();
	}

    @Override
	public void onRecordingStop() {
		LogUtil.d("RecognizerTalk", "onRecordingStop");
		talk.onTalkRecordingStop();
	}

    @Override
	public void onVADTimeout() {
		LogUtil.d("RecognizerTalk", "onVADTimeout");
		// Drops pending handler message 3 before deciding whether to stop, even when VAD is
		// disabled.
		if (talk.mHandler.hasMessages(3)) {
			talk.mHandler.removeMessages(3);
		}
		if (talk.mVADEnabled) {
			talk.stop();
		}
	}

    @Override
	public void onError(int type, ErrorUtil errorInfo) {
		LogUtil.e("RecognizerTalk", "onError recognizer:" + type + "; " + errorInfo);
		if (VuiSettings.vuiStatus.equals("VUI_STATUS_FAKE")) {
			return;
		}
		switch (type) {
		// Online errors (type 1) are shown only once output is enabled; offline errors (type 2)
		// only in mixed or offline mode before output; any other type is always shown.
		case 1:
			talk.mUSCError = errorInfo;
			if (talk.mRecognizerOutput) {
				talk.mShowTalkError = true;
			}
			break;
		case 2:
			talk.mUSCFixError = errorInfo;
			if (("MODE_MIX".equals(talk.mRecognizerMode) || "MODE_OFFLINE"
					.equals(talk.mRecognizerMode))
					&& !talk.mRecognizerOutput) {
				talk.mShowTalkError = true;
			}

			break;
		default:
			talk.mShowTalkError = true;
			break;
		}
		if (talk.mShowTalkError && errorInfo != null) {
			talk.onTalkError(errorInfo);
		}
	}

    @Override
	public void onModelLoaded() {
		LogUtil.d("RecognizerTalk", "onModelLoaded");
	}

    @Override
	public void onInitDone() {
		LogUtil.d("RecognizerTalk", "onInitDone");
		if (talk.mTalkListener != null) {
			talk.mTalkListener.onInitDone();
		}
		// Grammar data is read and the model initialized before onDataDone, and isInitMode is
		// checked only after initModel has run.
		talk.readGrammerData();
		talk.initModel();
		LogUtil.d("RecognizerTalk", "isInitMode: " + talk.isInitMode);
		if (talk.isInitMode && talk.mTalkListener != null) {
			talk.mTalkListener.onDataDone();
		}
		talk.compileFixData5();
	}

    @Override
	public void onCancel() {
		LogUtil.d("RecognizerTalk", "onCancel: isCancel=" + talk.isCanceling);
		// Cancel is reported only when isCanceling was set, and the flag is cleared first so a
		// repeated onCancel does not report again.
		if (talk.isCanceling) {
			talk.isCanceling = false;
			talk.onTalkCancel();
		}

	}

}
