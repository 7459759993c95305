/*
 * Answers an imax-domain mode with one final SESSION_END / IMAX_SHOW message, then calls release.
 * buildResult puts the answer, the same text as tts, and the mode's result into the payload.
 * canHandle calls equals on the constant, so a null domain gives false instead of throwing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class ImaxSession extends BaseSession {
	private static final String[] domains = { "cn.gardario.imax" };

	@Override
	public void putMode(Mode inMode) {
		if ("cn.gardario.imax".equals(inMode.domain)) {
			storeMode(inMode);
			// Unlike HotelSession, sourceName is only assigned once the domain has matched.
			sourceName = "cn.gardario.imax";
			ImaxMode imaxMode = (ImaxMode) inMode;
			requestId = imaxMode.code;

			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_END";
			outMode.type = "IMAX_SHOW";
			outMode.originType = sourceName;
			outMode.originCode = requestId;
			outMode.data = buildResult(imaxMode);
			outputProtocol(outMode.toString(), sourceName, requestId);
			release();
		}
	}

	private JSONObject buildResult(ImaxMode inMode) {
		JSONObject json = new JSONObject();
		putStringIfPresent(json, "answer", inMode.answer);
		putStringIfPresent(json, "tts", inMode.answer);
		putStringIfPresent(json, "result", inMode.result);
		return json;
	}

	@Override
	public boolean canHandle(Mode inMode) {
		for (String domain : domains) {
			if (domain.equals(inMode.domain))
				return true;
		}
		return false;
	}

}
