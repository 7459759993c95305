/*
 * Turns one TV-setting request into a single SESSION_END output and then finishes. handle copies
 * sessionId, time and value from the ChannelSwitchInput and puts operator, time and value into the
 * data. ACT_OPEN_CHANNEL adds the operand as channel with type CHANNEL_SWITCH_SHOW; any other
 * operator adds it as operands with SETTING_SHOW.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

public class ChannelSwitchSession extends BaseSession {
	private static final String[] localDomains = {"cn.gardario.setting.tv"};
	public String domain3;
	public String sessionId;
	public String time;
	public String value;

	@Override
	public void handle(Request request) {
		LogUtil.i("ChannelSwitch", "ChannelSwitchSession...putMode");
		// Recorded before the domain check, so ignored requests overwrite it too.
		this.domain3 = request.domain;
		if("cn.gardario.setting.tv".equals(request.domain)){
			this.saveRequest(request);
			ChannelSwitchInput input = (ChannelSwitchInput)request;
			this.sessionId = input.sessionId;
			this.time = input.time;
			this.value = input.value;
			BaseOutMode mode = new BaseOutMode();
			mode.domain = "SESSION_END";
			mode.originType = domain3;
			mode.originCode = sessionId;
			JSONObject data = new JSONObject();
			putString(data,"operator", input.operator);
			putString(data,"time", time);
			putString(data,"value", value);
			mode.data = data;
			if("ACT_OPEN_CHANNEL".equals(input.operator)){
				mode.type = "CHANNEL_SWITCH_SHOW";
				putString(data,"channel", input.operand);
			}
			else{
				mode.type = "SETTING_SHOW";
				putString(data,"operands", input.operand);
			}
			deliver(mode.toString(), domain3, sessionId);
			finish();
		}
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : localDomains) {
			if (domain.equals(request.domain))
				return true;
		}
		return false;
	}
}
