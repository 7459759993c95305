/*
 * Ignores incoming modes. A caller ends the session through finishMultiple, which sends its result
 * as SESSION_END and releases.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class MultipleSession extends BaseSession {

	@Override
	public void putMode(Mode inMode) {
	}

	public void finishMultiple(JSONObject result) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "MULTIPLE_SHOW";
		outMode.originType = "MULTIPLE";
		outMode.data = result;
		outputProtocol(outMode.toString(), null, null);
		release();
	}

}
