/*
 * Drives a two-step alarm confirmation session. An alarm-domain mode is cached and shown with OK
 * and cancel choices, and a later DOMAIN_LOCAL mode carries the user's answer. Both steps send
 * BaseOutMode messages through outputProtocol, and buildAlarmPayload supplies the JSON body of
 * answer text, speech text and alarm details. The time, repeat and label fields and requestId
 * carry state between the two calls, so the alarm mode must arrive before the local answer for the
 * final message to hold real values.
 */
package cn.gardario.proguard;

import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class AlarmHandler extends BaseSession {
	/**
	 * Domains accepted by canHandle; putMode branches on the same two strings.
	 */
	private static final String[] domains = { "cn.gardario.alarm",
		"DOMAIN_LOCAL" };		

	private String alarmTime = null;
	private String alarmLabel = null;
	private String alarmRepeat= null;
	

	@Override
	public void putMode(Mode mode) {
		
		this.sourceName = "cn.gardario.alarm";
		
		if ("cn.gardario.alarm".equals(mode.domain)) {
			storeMode(mode);
			
			// The cast assumes every alarm-domain mode is an AlarmMode.
			AlarmMode alarmResult = (AlarmMode) mode;
			this.requestId = mode.requestId;
			this.alarmTime = alarmResult.getTime();
			this.alarmRepeat = alarmResult.getRepeatDate();
			this.alarmLabel = alarmResult.getLabel();
			// needConfirm true attaches onOK and onCancel actions, so the user's choice comes back
			// as a DOMAIN_LOCAL mode.
			showAlarm(alarmTime, alarmRepeat, alarmLabel, true);
		}else if("DOMAIN_LOCAL".equals(mode.domain))
		{
			LocalMode localMode = (LocalMode) mode;
			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_END";
			outMode.originType = "cn.gardario.reminder";
			// originCode reuses the requestId saved by the earlier alarm-domain call, which ties
			// the end message to that request.
			outMode.originCode = this.requestId;
			
			switch(localMode.getCode()){
				case 0:
					// These confirm values match the confirm fields that buildAlarmPayload writes
					// into onOK and onCancel.
					if(localMode.getConfirm().equals("ok")){
						outMode.type  = "ALARM_OK";
						// needConfirm false switches to the creating speech text and leaves out
						// the action buttons.
						outMode.setData(buildAlarmPayload(alarmTime, alarmRepeat, alarmLabel, false));
						outputProtocol(outMode.toString(), sourceName, requestId);
					}else if(localMode.getConfirm().equals("cancel")){
						outMode.type = "REMINDER_CANCEL";
						JSONObject res = new JSONObject();
						putStringIfPresent(res, "answer", SpeechPrefs.getString("alarm_cancel_tts"));
						putStringIfPresent(res, "tts", SpeechPrefs.getString("alarm_cancel_tts"));
						outMode.setData(res);
						outputProtocol(outMode.toString(), sourceName, requestId);
					}
					 // Runs for any answer with code 0, so the session ends even when confirm is
					 // neither ok nor cancel.
					 release();
					break;
				default:
					// Any non-zero code shows the cached alarm again with its choices and keeps
					// the session open.
					showAlarm(alarmTime, alarmRepeat, alarmLabel, true);
					break;
			}
		}
		
	}
	
	private void showAlarm(String time, String repeat,String label, boolean needConfirm) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_SHOW";
		outMode.type = "ALARM_SHOW";
		outMode.originType = "cn.gardario.alarm";
		outMode.originCode = this.requestId;
		outMode.setData(buildAlarmPayload(time,repeat,label,needConfirm));
		outputProtocol(outMode.toString(), sourceName, requestId);
	}
	
	 private JSONObject buildAlarmPayload(String time,String repeat,String label, boolean needConfirm) {
	        JSONObject payload = new JSONObject();
	        JSONObject alarm = new JSONObject();
	        putStringIfPresent(alarm, "time", time);
	        putStringIfPresent(alarm, "repeat", repeat);
	        putStringIfPresent(alarm, "label", label);
	        String tts;
	        if (needConfirm) {
	        	putStringIfPresent(alarm, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
	            putStringIfPresent(alarm, "onCancel",
	                    "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
	            tts = SpeechPrefs.getString("alarm_choose_create_tts");
	        } else {
	            tts = SpeechPrefs.getString("alarm_creating_tts");
	        }

	        putStringIfPresent(payload, "answer", tts);
	        putStringIfPresent(payload, "tts", tts);
	        putJson(payload, "result", alarm);
	        
	        return payload;
	    }
	

	@Override
	public boolean canHandle(Mode mode) {
		
		for (String domain : domains) {
			if (mode.domain.equals(domain)) {
				return true;
			}
		}
		
		return false;
	}

}
