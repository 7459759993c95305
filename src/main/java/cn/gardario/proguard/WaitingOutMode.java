/*
 * Output message of type WAITING that also carries cancel options and serializes with literal
 * keys.
 */
package cn.gardario.proguard;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingOutMode extends BaseOutMode {

	public String cancelOptions = "";

	public WaitingOutMode() {
		type = "WAITING";
		// Kept as JSON text in a String, so toString emits it as a quoted string rather than a
		// nested array.
		cancelOptions = "[{\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"cancel\",\"message\":\"取消\"}]";
	}

	/**
	 * Writes origin_code unconditionally and the cancel options as a JSON text; extra is omitted.
	 */
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("domain", domain);
			object.put("type", type);
			object.put("origin_type", originType);
			object.put("data", data);
			object.put("ttsAnswer", ttsAnswer);
			object.put("origin_code", originCode);
			object.put("cancelOptions", cancelOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

}
