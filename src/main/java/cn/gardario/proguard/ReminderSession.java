/*
 * Drives reminder creation in two steps. A note-domain mode stores its content and shows a
 * NOTE_SHOW prompt with onOK and onCancel actions; a DOMAIN_LOCAL mode then carries the user's
 * choice. Type 0 with "ok" sends REMINDER_OK and with "cancel" sends REMINDER_CANCEL, and either
 * way the session is released; other types show the prompt again. DOMAIN_RECOGNIZER modes echo the
 * question as SESSION_SHOW text. time and repeat are never assigned after initialization, so they
 * stay empty strings.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class ReminderSession extends BaseSession {

	/**
	 * UNKNOWN is accepted by canHandle, but putMode sends nothing for it.
	 */
	private static final String[] domains = { "cn.gardario.note", "DOMAIN_RECOGNIZER",
			"DOMAIN_LOCAL", "UNKNOWN" };

	private String time = "";

	private String content = "";

	private String repeat = "";

	@Override
	public void putMode(Mode inMode) {
		LogUtil.d("ReminderSession", "putMode----------");
		sourceName = "cn.gardario.note";
		if ("cn.gardario.note".equals(inMode.domain)) {
			storeMode(inMode);
			ReminderMode modeParser = (ReminderMode) inMode;
			requestId = inMode.code;
			content = modeParser.content;
			// The first prompt passes null time and repeat rather than the fields.
			showReminder(null, null, content);
		} else if ("DOMAIN_LOCAL".equals(inMode.domain)) {
			LocalMode modeParser = (LocalMode) inMode;
			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_END";
			outMode.originType = sourceName;
			// requestId is whatever an earlier note mode or the base class left there.
			outMode.originCode = requestId;
			switch (modeParser.getType()) {
			case 0:
				// A null confirm throws here. A confirm that is neither "ok" nor "cancel" sends
				// nothing, but the session is still released below.
				if (modeParser.getConfirm().equals("ok")) {
					outMode.type = "REMINDER_OK";
					outMode.data = buildReminder(time, repeat, content, false);
					outputProtocol(outMode.toString(), sourceName, requestId);

				} else if (modeParser.getConfirm().equals("cancel")) {
					outMode.type = "REMINDER_CANCEL";
					JSONObject data = new JSONObject();
					putStringIfPresent(data, "answer", SpeechPrefs.getString("cancel_operation_tts"));
					putStringIfPresent(data, "tts", SpeechPrefs.getString("cancel_operation_tts"));
					outMode.data = data;
					outputProtocol(outMode.toString(), sourceName, requestId);
				}
				release();
				break;
			default:
				showReminder(time, repeat, content);
				break;

			}
		} else if ("DOMAIN_RECOGNIZER".equals(inMode.domain)) {
			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_SHOW";
			outMode.type = "TALK_SHOW";
			outMode.originType = sourceName;
			JSONObject data = new JSONObject();
			putStringIfPresent(data, "question", inMode.question);
			outMode.data = data;
			LogUtil.d("ReminderSession", " ReminderSession :-----"+inMode.question);
			outputProtocol(outMode.toString(), sourceName, requestId);
		}
	}

	private void showReminder(String time, String repeat, String content) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_SHOW";
		outMode.type = "NOTE_SHOW";
		outMode.originType = sourceName;
		outMode.data = buildReminder(time, repeat, content, true);
		outputProtocol(outMode.toString(), sourceName, requestId);
	}

	/**
	 * With confirm true, the result gets onOK and onCancel action strings and the create text is
	 * used; with false, the creating text is used instead. tts always equals answer.
	 */
	private JSONObject buildReminder(String time, String repeat, String content, boolean confirm) {
		JSONObject data = new JSONObject();
		JSONObject result = new JSONObject();
		putStringIfPresent(result, "time", time);
		putStringIfPresent(result, "repeat", repeat);
		putStringIfPresent(result, "content", content);
		String answer = "";
		if (confirm) {
			// Both actions name the DOMAIN_LOCAL service with an ok or cancel confirm, which
			// putMode's DOMAIN_LOCAL branch reads. They are stored as string values, not nested
			// objects.
			String onOK = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
			String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
			putStringIfPresent(result, "onOK", onOK);
			putStringIfPresent(result, "onCancel", onCancel);
			answer = SpeechPrefs.getString("reminder_create_tts");
		}else{
			answer = SpeechPrefs.getString("reminder_creating_tts");
		}
		String tts = answer;
		putStringIfPresent(data, "answer", answer);
		putStringIfPresent(data, "tts", tts);
		putJson(data, "result", result);
		return data;
	}

	@Override
	public boolean canHandle(Mode inMode) {
		for (String domain : domains) {
			if (inMode.domain.equals(domain))
				return true;
		}
		return false;
	}

}
