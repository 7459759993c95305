/*
 * Builds one closing reply for a request, with the reply's shape chosen by the mode number fixed
 * at construction. handle records the request's origin type and code, saves the request, and fills
 * a BaseOutMode whose domain is always SESSION_END. The switch then sets type and data, the reply
 * is delivered under the recorded origin type and code, and the session finishes. accepts is
 * checked beforehand and passes a request only when its origin type is one of the listed domains.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class ModeSession extends BaseSession {
	/**
	 * Origin types this session accepts, matched exactly and case-sensitively by accepts.
	 */
	private static final String[] DOMAINS = { "DOMAIN_ERROR", "UNKNOWN",
			"cn.gardario.calculator", "cn.gardario.chat",
			"cn.gardario.calendar", "cn.gardario.error",
			"DOMAIN_LOCAL",
			"DOMAIN_HAND_INPUT_CONTENT",
			"DOMAIN_KEY", "DOMAIN_FULLVOICE"};

	/**
	 * Selects the switch branch in handle; the constructor always replaces the -1 default.
	 */
	private int mode = -1;

	/**
	 * Origin type and code are captured at the start of handle and used as the delivery key, so
	 * the originType overrides inside the switch change only the message body, not the key it is
	 * delivered under.
	 */
	private String domain;

	private String code;

	public ModeSession(int mode) {
		this.mode = mode;
	}

	@Override
	public void handle(Request request) {
		domain = request.originType;
		code = request.originCode;
		saveRequest(request);
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.originType = request.originType;
		baseOutMode.originCode = request.originCode;

		switch (mode) {
		case 0:
			// Each case casts the request to the class its mode expects (ProtocolSessionData,
			// LocalRequest or CalculatorRequest), so a request of another class makes the cast
			// throw ClassCastException.
			ProtocolSessionData dataMode0 = (ProtocolSessionData) request;
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(dataMode0.getQuestion(),
					SessionPreference.defaultAnswer, null, null);
			break;
		case 1:
			ProtocolSessionData dataMode1 = (ProtocolSessionData) request;
			baseOutMode.type = "ERROR_SHOW";
			baseOutMode.originType = "DOMAIN_ERROR";
			// A null answer from the request falls back to the configured error answer, and the
			// numeric request code goes into rc as text, for example 42 becomes "42".
			String answer = dataMode1.getAnswer();

			baseOutMode.data = buildResult(dataMode1.getQuestion(),
					answer == null ? SessionPreference.errorAnswer : answer,
					String.valueOf(request.requestCode), null);
			break;
		case 3:
			LocalRequest dataMode3 = (LocalRequest) request;
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(dataMode3.getQuestion(),
					SessionPreference.cancelAnswer, null, "CANCEL_TYPE");
			break;
		case 4:
			LocalRequest dataMode4 = (LocalRequest) request;
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(dataMode4.getQuestion(),
					SessionPreference.sendAnswer, null, "SEND_TYPE");
			break;
		// Modes 5, 6 and 7 read nothing from the request, so they work with any Request subclass.
		case 5:
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(null,
					SessionPreference.cancelAnswer, null, "BACK_KEY");
			break;
		case 6:
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(null, SessionPreference.inputSendAnswer, null,
					"SEND_TYPE");
			break;
		case 7:
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(null, SessionPreference.defaultAnswer,
					null, null);
			break;
		// Modes 8 and 10 share this branch and substitute the default answer when the request
		// carries none.
		case 8:
		case 10:
			ProtocolSessionData dataMode8 = (ProtocolSessionData) request;
			baseOutMode.type = "TALK_SHOW";
			answer = dataMode8.getAnswer();
			if (answer == null) {
				answer = SessionPreference.defaultAnswer;
			}
			baseOutMode.data = buildResult(null, answer, null, null);
			break;
		case 9:
			CalculatorRequest dataMode9 = (CalculatorRequest) request;
			baseOutMode.domain = "SESSION_END";
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(null, dataMode9.text, null,
					null);
			baseOutMode.originType = "cn.gardario.calculator";
			break;
		case 11:
			CalculatorRequest dataMode10 = (CalculatorRequest) request;
			baseOutMode.domain = "SESSION_END";
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.data = buildResult(null, dataMode10.text, null,
					null);
			baseOutMode.originType = "cn.gardario.calculator";
			break;
		case 13:
			ProtocolSessionData dataMode13 = (ProtocolSessionData) request;
			baseOutMode.type = "ERROR_SHOW";
			baseOutMode.originType = "cn.gardario.error";
			answer = dataMode13.getAnswer();
			baseOutMode.data = buildResult(dataMode13.getQuestion(),
					answer == null ? SessionPreference.errorAnswer : answer,
					String.valueOf(request.requestCode), null);
			break;
		case 14:
			ProtocolSessionData protocolData = (ProtocolSessionData) request;
			baseOutMode.domain = "SESSION_END";
			baseOutMode.type = protocolData.type;
			baseOutMode.data = buildResult(null, protocolData.text, null, null);
			// Mode 14 copies the request's own type into the reply instead of using a fixed show
			// type.
			baseOutMode.originType = "DOMAIN_FULLVOICE";
		}

		// Modes without a case, such as 2 or 12, arrive here with only domain, originType and
		// originCode set by the code above the switch.
		deliver(baseOutMode.toString(), domain, code);
		finish();
	}

	/**
	 * Packs answer, rc and code into a new JSON object through the inherited putString.
	 */
	private JSONObject buildResult(String question, String answer, String rc,
			String code) {
		JSONObject data = new JSONObject();
		putString(data, "answer", answer);
		putString(data, "rc", rc);
		putString(data, "code", code);
		return data;
	}

	@Override
	public boolean accepts(Request request) {
		// Calls equals on the request's origin type, so a request whose originType is null throws
		// NullPointerException rather than being rejected.
		for (String domain : DOMAINS) {
			if (request.originType.equals(domain)) {
				return true;
			}
		}
		return false;
	}

}
