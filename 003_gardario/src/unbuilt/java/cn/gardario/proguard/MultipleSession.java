/*
 * Wraps a given JSON payload in a session-ending MULTIPLE_SHOW message and delivers it, while
 * incoming requests are ignored because handle does nothing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class MultipleSession extends BaseSession{
	
	@Override
	public void handle(Request request) {
	}

	public void showMultiple(JSONObject data) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "MULTIPLE_SHOW";
		baseOutMode.originType = "MULTIPLE";
		baseOutMode.data = data;

		deliver(baseOutMode.toString(), null, null);
	}
	
}
