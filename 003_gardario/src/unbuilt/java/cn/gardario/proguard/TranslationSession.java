/*
 * Ends translation requests with their answer and translated result, and answers the other
 * accepted requests with the default answer. A translation request is saved and gets a
 * TRANSLATION_SHOW message holding answer and result. A DOMAIN_RECOGNIZER request gets no reply
 * and does not finish the session. DOMAIN_LOCAL and UNKNOWN get a Translate message holding
 * SessionPreference.defaultAnswer.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class TranslationSession extends BaseSession {

	private String domain;

	/**
	 * Set only by a translation request, so the default-answer reply carries the code of the last
	 * translation this instance handled, or null if it has handled none.
	 */
	private String code;

	private static final String[] DOMAINS = new String[] { "cn.gardario.translation", "DOMAIN_RECOGNIZER",
			"DOMAIN_LOCAL", "UNKNOWN" };

	@Override
	public void handle(Request request) {
		domain = "cn.gardario.translation";
		if ("cn.gardario.translation".equals(request.originType)) {
			saveRequest(request);
			TranslationRequest tranReq = (TranslationRequest) request;

			code = tranReq.originCode;

			BaseOutMode baseOutModeTranslation = new BaseOutMode();
			baseOutModeTranslation.domain = "SESSION_END";
			baseOutModeTranslation.type = "TRANSLATION_SHOW";
			baseOutModeTranslation.originType = domain;
			baseOutModeTranslation.originCode = code;

			JSONObject answer = new JSONObject();
			putString(answer, "answer", tranReq.answer);
			putString(answer, "result", tranReq.result);

			baseOutModeTranslation.data = answer;

			deliver(baseOutModeTranslation.toString(), domain, code);
			finish();
		} else if (!"DOMAIN_RECOGNIZER".equals(request.originType)) {
			BaseOutMode baseOutModeTranslation = new BaseOutMode();
			baseOutModeTranslation.domain = "SESSION_END";
			baseOutModeTranslation.type = "Translate";
			baseOutModeTranslation.originType = domain;
			baseOutModeTranslation.originCode = code;

			JSONObject answer = new JSONObject();
			putString(answer, "answer", SessionPreference.defaultAnswer);

			baseOutModeTranslation.data = answer;

			deliver(baseOutModeTranslation.toString(), domain, code);
			finish();
		}
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : DOMAINS) {
			// Comparing from the constant side makes a null origin type return false instead of
			// throwing.
			if (domain.equals(request.originType)) {
				return true;
			}
		}
		return false;
	}
}
