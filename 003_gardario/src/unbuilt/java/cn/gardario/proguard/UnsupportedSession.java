/*
 * Answers requests that no other session handled with a SESSION_END / ERROR_SHOW message carrying
 * the return code given at construction. handle ignores recognizer-domain requests and sends a
 * fixed unsupported text for the TV open-channel action. In every other case it builds the payload
 * from the request text, and adds protocol fields through buildResponse when a ProtocolSessionData
 * carries any. Each reply is delivered and then followed by finish.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.Preferences;

import org.json.JSONObject;

/**
 * 处理不支持类型，返回错误信息
 */
public class UnsupportedSession extends BaseSession {
	/**
	 * Sent as the rc field in string form, so a code of 1 is written as "1".
	 */
	private int returnCode;

	public UnsupportedSession(int returnCode) {
		this.returnCode = returnCode;
	}

	@Override
    public void handle(Request data) {
		LogUtil.e("UnsupportSession", ".UnsupportSession.." + data.getClass());
		// Recognizer-domain requests get no reply, are not saved, and do not finish the session.
		if("DOMAIN_RECOGNIZER".equals(data.domain)){
			return;
		}
		saveRequest(data);
		BaseOutMode mode = new BaseOutMode();
		mode.domain = "SESSION_END";
		mode.type = "ERROR_SHOW";
		mode.originType = data.domain;
		mode.originCode = data.sessionId;

		JSONObject d = null;
		String code = null;
		String service = null;
		// 语音打开电视频道时，直接返回不支持的提示
		if ("cn.gardario.setting.tv".equals(data.domain)) {
			// The cast requires every request in the TV domain to be a TvSessionData.
			service = ((TvSessionData) data).action;
			if ("ACT_OPEN_CHANNEL".equals(service)) {
				// Unlike the general reply below, this one passes the action name as code and
				// leaves rc null.
				mode.data = buildSimpleResponse(null, Preferences.TEXT_UNSUPPORTED,
						service, null);
				deliver(mode.toString(), data.domain, data.sessionId);
				finish();
				return;
			}
		}

		String text =  data.text;
		// An absent or empty request text falls back to the shared unsupported text.
		if (text == null || "".equals(text)) {
			text = Preferences.TEXT_UNSUPPORTED;
		}

		if (data instanceof ProtocolSessionData) {
			ProtocolSessionData pData = (ProtocolSessionData) data;
			// The simple reply is used only when all three protocol fields are null; a single
			// non-null field is enough to take the buildResponse path.
			if (pData.protocolCode == null && pData.protocolService == null
					&& pData.protocolText == null) {
				d = buildSimpleResponse(null, text,
						code, returnCode + "");
			} else {
				d = buildResponse(
						pData.protocolService, pData.protocolCode, pData.protocolText, text,
						returnCode + "", code);
			}
		} else {
			d = buildSimpleResponse(null, text, code,
					returnCode + "");
		}
		mode.data = d;
		deliver(mode.toString(), data.domain, data.sessionId);
		finish();
	}

	private JSONObject buildResponse(String protocodeDomain,
			String protocolCode, String protocolText, String answer, String rc,
			String code) {
		JSONObject response = new JSONObject();
		putString(response, "answer", answer);
		putString(response, "rc", rc);
		putString(response, "code", code);

		JSONObject result = new JSONObject();
		// Empty strings are skipped like nulls, so result only gets fields that have content.
		if (protocodeDomain != null && !"".equals(protocodeDomain)) {
			putString(result, "protocol_service", protocodeDomain);
		}
		if (protocolCode != null && !"".equals(protocolCode)) {
			putString(result, "protocol_code", protocolCode);
		}
		if (protocolText != null && !"".equals(protocolText)) {
			putString(result, "protocol_text", protocolText);
		}

		// The result key is added only when at least one protocol field was written into it.
		if (result != null && result.length() > 0) {
			putObject(response, "result", result);
		}
		return response;
	}

	/**
	 * content is not read, so the reply holds only answer, rc and code.
	 */
	private JSONObject buildSimpleResponse(String content, String answer,
			String code, String rc) {
		JSONObject response = new JSONObject();
		putString(response, "answer", answer);
		putString(response, "rc", rc);
		putString(response, "code", code);
		return response;
	}

	/**
	 * Accepts any request, so this session can act as the catch-all.
	 */
	@Override
	public boolean accepts(Request data) {
		return true;
	}
}
