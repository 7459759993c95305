/*
 * Handles a settings voice command. A setting request stores its fields and, for ACT_RESTART, asks
 * for confirmation with onOK and onCancel payloads; any other operator is shown at once and the
 * session ends. A following DOMAIN_LOCAL action 0 answers that confirmation: ok sends
 * SETTING_CONFIRM with the stored operation, cancel sends REMINDER_CANCEL, and either way the
 * session releases. Other domains, except DOMAIN_RECOGNIZER, get the unknown answer and end the
 * session.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class SettingSession extends BaseSession {

	private String operator;
	private String operands;
	private String time;
	private String timeDelta;
	private String value;
	private String valueDelta;
	private String settingOperation;
	private String operationText;

	private static final String[] supportedModes = {
			"cn.gardario.setting", "DOMAIN_LOCAL", "UNKNOWN"
	};

	@Override
	public void putMode(Mode mode) {
		// Set on every call, so every reply, including ones to DOMAIN_LOCAL or unknown modes,
		// carries the setting domain.
		sourceName = "cn.gardario.setting";
		if ("cn.gardario.setting".equals(mode.domain)) {
			storeMode(mode);
			SettingMode settingMode = (SettingMode) mode;
			requestId = settingMode.requestId;
			operator = settingMode.operator;
			operands = settingMode.operands;
			time = settingMode.time;
			timeDelta = settingMode.timeDelta;
			value = settingMode.value;
			valueDelta = settingMode.valueDelta;
			BaseOutMode out = new BaseOutMode();
			// Only a restart keeps the session open. settingOperation and operationText are saved
			// for the reply to the later confirmation.
			if ("ACT_RESTART".equals(operator)) {
				settingOperation = "ACT_RESTART";
				out = buildConfirmMessage(SpeechPrefs.restartAnswer);
				operationText = "重新启动";
				outputProtocol(out.toString(), sourceName, requestId);
			} else if ("ACT_CLOSE".equals(operator)) {
				out = buildShowMessage();
				outputProtocol(out.toString(), sourceName, requestId);
				release();
			} else {
				out = buildShowMessage();
				outputProtocol(out.toString(), sourceName, requestId);
				release();
			}
		} else {
			if ("DOMAIN_LOCAL".equals(mode.domain)) {
				LocalMode localMode;
				BaseOutMode out;
				// Only action 0 is handled here; any other DOMAIN_LOCAL action falls through to
				// the unknown answer below.
				switch (((LocalMode) mode).getAction()) {
				case 0:
					localMode = (LocalMode) mode;
					out = new BaseOutMode();
					out.domain = "SESSION_END";
					out.originType = sourceName;
					out.originCode = requestId;
					// A confirm value that is neither ok nor cancel sends nothing, but the session
					// is still released.
					if (localMode.getConfirm().equals("ok")) {
						out.type = "SETTING_CONFIRM";
						JSONObject obj = new JSONObject();
						putStringIfPresent(obj, "answer", DataTool.formatString(
								SpeechPrefs.getString("setting_doing_tts"),
								operationText));
						putStringIfPresent(obj, "tts", DataTool.formatString(
								SpeechPrefs.getString("setting_doing_tts"),
								operationText));
						putStringIfPresent(obj, "setting_operation", settingOperation);
						out.data = obj;
						outputProtocol(out.toString(), sourceName, requestId);
					} else if (localMode.getConfirm().equals("cancel")) {
						out.type = "REMINDER_CANCEL";
						JSONObject obj = new JSONObject();
						putStringIfPresent(obj, "answer",
								SpeechPrefs.getString("cancel_operation_tts"));
						putStringIfPresent(obj, "tts",
								SpeechPrefs.getString("cancel_operation_tts"));
						out.data = obj;
						outputProtocol(out.toString(), sourceName, requestId);
					}
					release();
					return;
				}
			}

			// Recognizer modes are ignored and the session stays open; any other domain ends it
			// with the unknown answer.
			if (!"DOMAIN_RECOGNIZER".equals(mode.domain)) {
				BaseOutMode out = new BaseOutMode();
				out.domain = "SESSION_END";
				out.originCode = requestId;
				out.originType = sourceName;
				out.type = "cn.gardario.setting";
				JSONObject obj = new JSONObject();
				putStringIfPresent(obj, "answer", SpeechPrefs.unknownAnswer);
				out.data = obj;
				outputProtocol(out.toString(), sourceName, requestId);
				release();
			}
		}
	}

	/**
	 * Echoes the parsed fields together with the spoken question. The onOK and onCancel payloads
	 * carry the confirm values that putMode checks for.
	 */
	private BaseOutMode buildConfirmMessage(String ttsAnswer) {

		BaseOutMode out = new BaseOutMode();
		out.domain = "SESSION_SHOW";
		out.type = "SETTING_CONFIRM";
		out.originCode = requestId;
		out.originType = sourceName;
		JSONObject obj = new JSONObject();

		putStringIfPresent(obj, "answer", ttsAnswer);
		putStringIfPresent(obj, "operator", operator);
		putStringIfPresent(obj, "operands", operands);
		putStringIfPresent(obj, "time", time);
		putStringIfPresent(obj, "timeDelta", timeDelta);
		putStringIfPresent(obj, "value", value);
		putStringIfPresent(obj, "valueDelta", valueDelta);

		out.data = obj;
		putStringIfPresent(obj, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , "
				+ "\"confirm\":\"ok\" ,"
				+ "\"message\":\"确定\"}");
		putStringIfPresent(
				obj,
				"onCancel",
				"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , "
						+ "\"message\":\"取消\" }");

		return out;
	}

	/**
	 * Ends the session with the parsed fields and no spoken answer.
	 */
	private BaseOutMode buildShowMessage() {

		BaseOutMode out = new BaseOutMode();
		out.domain = "SESSION_END";
		out.type = "SETTING_SHOW";
		out.originCode = requestId;
		out.originType = sourceName;
		JSONObject obj = new JSONObject();

		putStringIfPresent(obj, "operator", operator);
		putStringIfPresent(obj, "operands", operands);
		putStringIfPresent(obj, "time", time);
		putStringIfPresent(obj, "timeDelta", timeDelta);
		putStringIfPresent(obj, "value", value);
		putStringIfPresent(obj, "valueDelta", valueDelta);

		out.data = obj;

		return out;
	}

	@Override
	public boolean canHandle(Mode mode) {
		for (String domain : SettingSession.supportedModes) {
			if (domain.equals(mode.domain)) {
				return true;
			}
		}

		return false;
	}

}
