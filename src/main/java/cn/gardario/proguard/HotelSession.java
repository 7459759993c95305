/*
 * Turns a hotel-domain mode into a SESSION_SHOW / HOTEL_SHOW message. putMode copies the answer
 * (reused as tts), city, location, dates and ratings into a JSON payload, takes the mode's code as
 * the request id, and passes the string to outputProtocol. canHandle accepts only the one domain
 * in domains. putMode never calls release, so the session stays open after showing.
 */
package cn.gardario.proguard;

import org.json.JSONObject;

public class HotelSession extends BaseSession {
	private static final String[] domains = { "cn.gardario.hotel" };
	private String sessionId;

	@Override
	public void putMode(Mode inMode) {
		// sourceName is set before the domain check, so it changes even when the mode is ignored.
		sourceName = "cn.gardario.hotel";
		if ("cn.gardario.hotel".equals(inMode.domain)) {
			storeMode(inMode);
			// This cast assumes that every mode whose domain is cn.gardario.hotel is a
			// HotelMode; any other type throws ClassCastException.
			HotelMode modeParser = (HotelMode) inMode;
			requestId = inMode.code;
			JSONObject data = new JSONObject();
			putStringIfPresent(data, "answer", modeParser.answer);
			putStringIfPresent(data, "tts", modeParser.answer);
			JSONObject result = new JSONObject();
			putStringIfPresent(result, "city", modeParser.city);
			putStringIfPresent(result, "location", modeParser.location);
			putStringIfPresent(result, "checkinDate", modeParser.checkinDate);
			putStringIfPresent(result, "checkoutDate", modeParser.checkoutDate);
			putStringIfPresent(result, "ratings", modeParser.ratings);
			putJson(data, "result", result);

			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_SHOW";
			outMode.type = "HOTEL_SHOW";
			outMode.originType = sourceName;
			// originCode carries the requestId taken from the incoming mode's code.
			outMode.originCode = requestId;
			outMode.data = data;
			outputProtocol(outMode.toString(), sourceName, requestId);
		}
	}

	@Override
	public boolean canHandle(Mode inMode) {
		for (String domain : domains) {
			// A null domain throws NullPointerException here, because the call is made on
			// inMode.domain.
			if (inMode.domain.equals(domain))
				return true;
		}
		return false;
	}

}
