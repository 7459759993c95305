/*
 * Builds the signed query URL for an iss.getTalk request from credentials, device details,
 * location and text.
 */
package cn.gardario.proguard;

import java.util.HashMap;

public class TalkUrlFactory {
	public static String buildTalkUrl(String server, String appKey,
			String appSecret, String udid, String version, String gps,
			String webapi_version, String txt, String history) {

		// Empty or null text yields an empty string, which OnlinePvrThread treats as nothing to
		// send.
		if (txt == null || txt.equals("")) {
			return "";
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appKey", appKey);
		params.put("method", "iss.getTalk");
		params.put("v", webapi_version);
		params.put("udid", udid);
		params.put("gps", gps);
		params.put("version", version);
		params.put("text", txt);
		params.put("history", history);

		// appSig is computed over the eight entries above before it is added to the map.
		params.put("appSig", SignUtils.sign(params, appSecret));

		return SignUtils.buildUrl(server, params);
	}
}
