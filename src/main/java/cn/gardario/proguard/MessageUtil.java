/*
 * Builds and reads the JSON header exchanged by the LAN scan and test classes; parseHeader
 * reverses generateHeader, except for the sign.
 */
package cn.gardario.proguard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header of the LAN messages: a JSON object with the sender's sign (vendor) and its parameters
 * (UUID, NAME).
 */
public class MessageUtil {

	public static String generateHeader(String sign, HashMap params) {
		JSONObject header = new JSONObject();
		try {
			if (params != null) {
				Iterator it = params.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					header.put(String.valueOf(entry.getKey()), entry.getValue());
				}
			}
			// Written after the parameters, so a "sign" entry in params is replaced by the sign
			// argument.
			header.put("sign", sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return header.toString();
	}

	public static HashMap parseHeader(JSONObject header) {
		HashMap params = new HashMap();
		Iterator keys = header.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!"sign".equals(key)) {
				// Values come back as strings: a number 5 reads as "5".
				params.put(key, header.optString(key));
			}
		}
		return params;
	}
}
