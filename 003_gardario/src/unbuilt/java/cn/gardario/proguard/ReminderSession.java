/*
 * Runs a confirm-before-save reminder dialog. A note request stores its content and shows a
 * NOTE_SHOW whose onOK and onCancel actions send DOMAIN_LOCAL requests back. The local request
 * that comes back then saves the reminder, cancels it, or shows the note again. Recognizer input
 * is echoed as a question. The fields keep the note between calls, so a note request must come
 * first for the confirm step to have content.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConstants;

import org.json.JSONObject;

public class ReminderSession extends BaseSession {
	private static final String[] domains = { "cn.gardario.note", "DOMAIN_RECOGNIZER",
			"DOMAIN_LOCAL", "UNKNOWN" };

	private String time = "";
	private String content = "";
	private String repeat = "";
	private String noteDomain = "";
	/**
	 * Taken from the note request's code and used as the origin code and delivery id for later
	 * messages; it stays null until a note request arrives.
	 */
	private String sourceName;

	@Override
	public void handle(Request request) {
		LogUtil.e("ReminderSession", "putMode----------");
		noteDomain =  "cn.gardario.note";
		if ("cn.gardario.note".equals(request.service)) {
			saveRequest(request);

			NoteRequest noteReq = (NoteRequest) request;
			sourceName = noteReq.code;

			content = noteReq.content;

			// The first display passes null time and repeat, so only the content is filled in.
			showNoteReminder(null, null, content);
		} else if ("DOMAIN_LOCAL".equals(request.service)) {
		 	LocalRequest localReq = (LocalRequest) request;
			BaseOutMode baseOutMode = new BaseOutMode();
			baseOutMode.domain = "SESSION_END";
			baseOutMode.originType = noteDomain;
			baseOutMode.originCode = sourceName;
			// State 0 reads the confirm text: "ok" sends REMINDER_OK with the saved answer and
			// "cancel" sends the cancel answer, and the session ends for any text. Any other state
			// shows the note dialog again.
			switch (localReq.getConfirmState()) {
			case 0:
				if (localReq.getConfirm().equals("ok")) {
					baseOutMode.type = "REMINDER_OK";
					JSONObject data = buildReminderJson(time, repeat, content,
							false);
					baseOutMode.data = data;
					deliver(baseOutMode.toString(), noteDomain, sourceName);
				} else if (localReq.getConfirm().equals("cancel")) {
					baseOutMode.type = "REMINDER_CANCEL";
					JSONObject data = new JSONObject();
					putString(data, "answer",
							PreferenceConstants.REMINDER_CANCEL_ANSWER);
					baseOutMode.data = data;
					deliver(baseOutMode.toString(), noteDomain, sourceName);
				}
				finish();
				break;
			default:
				showNoteReminder(time, repeat, content);
				break;
			}
		} else if ("DOMAIN_RECOGNIZER".equals(request.service)) {
			BaseOutMode baseOutMode = new BaseOutMode();
			// A SESSION_SHOW keeps the session open while the recognized text is shown as a
			// question.
			baseOutMode.domain = "SESSION_SHOW";
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.originType = noteDomain;
			JSONObject data = new JSONObject();
			putString(data, "question", request.text);
			baseOutMode.data = data;
			LogUtil.e("ReminderSession", " ReminderSession :-----" + request.text);
			deliver(baseOutMode.toString(), noteDomain, sourceName);
		}
	}

	private void showNoteReminder(String time, String repeat, String content) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_SHOW";
		baseOutMode.type = "NOTE_SHOW";
		baseOutMode.originType = noteDomain;
		JSONObject data = buildReminderJson(time, repeat, content, true);
		baseOutMode.data = data;
		deliver(baseOutMode.toString(), noteDomain, sourceName);
	}

	/**
	 * When showDialog is true, onOK and onCancel JSON strings that answer with confirm ok or
	 * cancel are added and the confirm answer is used; when false, the saved answer is used and no
	 * actions are added.
	 */
	private JSONObject buildReminderJson(String time, String repeat,
			String content, boolean showDialog) {
		JSONObject data = new JSONObject();
		JSONObject result = new JSONObject();
		putString(result, "time", time);
		putString(result, "repeat", repeat);
		putString(result, "content", content);

		String answer;
		if (showDialog) {
			putString(result, "onOK",
					"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
			putString(result, "onCancel",
					"{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
			answer = PreferenceConstants.NOTE_CONFIRM_ANSWER;
		} else {
			answer = PreferenceConstants.NOTE_SAVED_ANSWER;
		}
		putString(data, "answer", answer);

		putObject(data, "result", result);

		return data;
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : domains) {
			if (request.service.equals(domain)) {
				return true;
			}
		}
		return false;
	}
}
