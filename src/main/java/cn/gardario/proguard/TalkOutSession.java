/*
 * Static builders for session-ending TALK_SHOW messages, each filling a BaseOutMode and a JSON
 * data object. The domain argument is only logged; the domain field is always set to SESSION_END.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkOutSession {

	private static final String TAG = "TalkOutSession";

	public static BaseOutMode showTalkMessage(String mOriginType, String domain, String... tag) {
		LogUtil.d(TAG, "showTalkMessage: originType "+mOriginType+",rc "+domain+",answer "+tag);
		
		final BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "TALK_SHOW";
		baseOutMode.originType = mOriginType;
		JSONObject data = new JSONObject();
		
		// The answer also fills tts. From two tags on, the second becomes code and originCode, so
		// BaseOutMode.toString emits it. A third adds name. Zero or more than three tags leave
		// data empty. For ("hi","42"), data is {"answer":"hi","tts":"hi","code":"42"}.
		switch(tag.length){
		case 1:
			putJsonValue(data, "answer", tag[0]);
			putJsonValue(data, "tts", tag[0]);
			break;
		case 2:
			putJsonValue(data, "answer", tag[0]);
			putJsonValue(data, "tts", tag[0]);
			putJsonValue(data, "code", tag[1]);
			baseOutMode.originCode = tag[1];
			break;
		case 3:
			putJsonValue(data, "answer", tag[0]);
			putJsonValue(data, "tts", tag[0]);
			putJsonValue(data, "code", tag[1]);
			putJsonValue(data, "name", tag[2]);
			baseOutMode.originCode = tag[1];
			break;
		}
		
		baseOutMode.setData(data);
		return baseOutMode;
	}

	/**
	 * Like showTalkMessage, but without tts or originCode, and it always adds session_error; a
	 * null session_error leaves that key absent.
	 */
	public static BaseOutMode showTalkMessageWithSessionError(String mOriginType, String domain, String session_error,
			String... tag) {
		LogUtil.d(TAG, "showTalkMessageWithSessionError: originType "+mOriginType+",rc "+domain+",sessionError "+session_error+", answer "+tag);
		final BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "TALK_SHOW";
		baseOutMode.originType = mOriginType;
		JSONObject data = new JSONObject();
		
		switch(tag.length){
		case 1:
			putJsonValue(data, "answer", tag[0]);
			break;
		case 2:
			putJsonValue(data, "answer", tag[0]);
			putJsonValue(data, "code", tag[1]);
			break;
		case 3:
			putJsonValue(data, "answer", tag[0]);
			putJsonValue(data, "code", tag[1]);
			putJsonValue(data, "name", tag[2]);
			break;
		}
		
		putJsonValue(data, "session_error", session_error);

		baseOutMode.setData(data);
		return baseOutMode;
	}

	/**
	 * Goes by position, not name: the answer argument becomes originCode, and tag becomes data's
	 * answer. errorCode is stored as its decimal string.
	 */
	public static BaseOutMode showTalkMessageAndErrorCode(String mOriginType,
			String answer, String tag, int errorCode) {
		LogUtil.d(TAG, "showTalkMessageAndErrorCode: originType "+mOriginType+",code "+answer+", answer "+tag+",errorCode "+errorCode);
		final BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "TALK_SHOW";
		baseOutMode.originType = mOriginType;
		baseOutMode.originCode = answer;
		JSONObject data = new JSONObject();

		putJsonValue(data, "answer", tag);
		putJsonValue(data, SpeechPrefs.KEY_ERROR_CODE, String.valueOf(errorCode));

		baseOutMode.setData(data);
		return baseOutMode;
	}


	/**
	 * Swallows JSONException after printing it, so callers continue with the key unset.
	 */
	public static void putJsonValue(JSONObject data ,String key, Object value){
		try {
			data.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs the given value followed by a fixed suffix under the given tag.
	 */
	public static void logNullArgument(String className, String value){
		LogUtil.d(className, value + ".is.null.PleaseCheck.set.Operate.");
	}
}
