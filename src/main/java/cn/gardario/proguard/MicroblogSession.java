/*
 * putMode answers a microblog mode at once and then releases the session, so one mode produces
 * exactly one output. canHandle accepts only the microblog domain.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

/**
 * Posts a microblog in one step: the vendor and the content go to the app in a MICROBLOG_SHOW
 * output, and the session ends; other domains are ignored.
 */
public class MicroblogSession extends BaseSession {
	/**
	 * The only domain that canHandle accepts.
	 */
	private static final String[] supportedModes = {
		"cn.gardario.microblog"
	};

	@Override
	public void putMode(Mode mode) {
		if ("cn.gardario.microblog".equals(mode.domain)) {
			storeMode(mode);
			sourceName = "cn.gardario.microblog";
			// putMode expects a VendorIntentMode for this domain; any other Mode subclass here
			// throws ClassCastException.
			VendorIntentMode inMode = (VendorIntentMode) mode;
			requestId = inMode.requestId;
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_END";
			out.type = "MICROBLOG_SHOW";
			out.originType = sourceName;
			out.originCode = requestId;

			JSONObject obj = new JSONObject();
			// The same stored phrase serves as both the shown answer and the spoken text.
			putStringIfPresent(obj, "answer", SpeechPrefs.getString("microblog_send_tts"));
			putStringIfPresent(obj, "tts", SpeechPrefs.getString("microblog_send_tts"));
			JSONObject result = new JSONObject();
			putStringIfPresent(result, "vendor", inMode.vendor);
			putStringIfPresent(result, "content", inMode.content);
			putJson(obj, "result", result);
			out.data = obj;

			outputProtocol(out.toString(), sourceName, requestId);
			// The session ends right after its one output.
			release();
		}
	}

	@Override
	public boolean canHandle(Mode mode) {
		for (String domain : supportedModes) {
			if (domain.equals(mode.domain)) {
				return true;
			}
		}
		return false;
	}

}
