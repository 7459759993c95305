/*
 * Collects optional query fields in insertion order and appends them, URL-encoded, to a signed
 * talk url. TalkUrlFactory builds that url for the host and port set here or taken from
 * ServerConfig.
 */
package cn.gardario.proguard;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.gardario.preference.ServerConfig;

/**
 * Builds the signed GET url of a semantic (NLU) query: the talk url of TalkUrlFactory on the
 * configured semantic server, followed by the query's optional fields.
 */
public class SemanticQuery {

	private String appKey;
	private String secret;
	private String udid;
	private String host = ServerConfig.pvrHost;
	private int port = ServerConfig.pvrPort;
	/**
	 * LinkedHashMap keeps the parameters in the order they were first set; setting a key again
	 * replaces its value without moving it.
	 */
	private Map<String, String> extras = new LinkedHashMap<String, String>();

	public SemanticQuery(String appKey, String secret, String udid) {
		this.appKey = appKey;
		this.secret = secret;
		this.udid = udid;
	}

	/** The query's city, under the name 001 WeatherDataModel sets it by (003 PvrRequest.setCity). */
	public void setAppKey(String city) {
		setCity(city);
	}

	public void setServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setUserId(String userId) {
		extras.put("userId", userId);
	}

	public void setAddress(String address) {
		extras.put("address", address);
	}

	public void setSlot(String slot) {
		extras.put("slot", slot);
	}

	public void setContext(String context) {
		extras.put("context", context);
	}

	public void setLocation(String latitude, String longitude) {
		extras.put("lat", latitude);
		extras.put("lng", longitude);
	}

	public void setCity(String city) {
		extras.put("city", city);
	}

	public void setPlatform(String platform) {
		extras.put("platform", platform);
	}

	public void setScene(String scene) {
		extras.put("scene", scene);
	}

	public void setExtra(String extra) {
		extras.put("extra", extra);
	}

	/**
	 * Returns "" when the text is empty or no server is configured, so nothing is sent.
	 */
	public String buildUrl(String webapiVersion, String text, String history, String version, String gps) {
		if (host == null || host.length() == 0) {
			return "";
		}
		String server = "http://" + host + (port > 0 ? ":" + port : "") + "/semantic";
		StringBuilder url = new StringBuilder(TalkUrlFactory.buildTalkUrl(server, appKey, secret, udid,
				version, gps, webapiVersion, text, history));
		// An empty talk url is passed on as "", without the extras.
		if (url.length() == 0) {
			return "";
		}
		for (Map.Entry<String, String> e : extras.entrySet()) {
			// Null and empty values are skipped, so setting "" drops a field. Keys are written as
			// they are, values are UTF-8 encoded, and a value whose encoding fails is left out.
			if (e.getValue() != null && e.getValue().length() > 0) {
				try {
					url.append("&").append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
				} catch (Exception ex) {
				}
			}
		}
		return url.toString();
	}
}
