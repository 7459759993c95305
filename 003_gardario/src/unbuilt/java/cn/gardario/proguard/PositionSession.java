/*
 * Answers a where-is request with a position. handle() normalises the city and place, shows a
 * waiting message and starts either a device fix or a keyword lookup; the single locationListener
 * then moves through searchState until one result is delivered as a POSITION_SHOW end message. A
 * named place in the current city can take three callbacks: a fix, a reverse lookup by coordinates
 * if the fix lacks a city, and a keyword lookup whose result lands in the SEARCH_WITH_GPS branch.
 * lastSearchMode remembers which state started a reverse lookup, and errors send an answer code
 * and call finish().
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceTexts;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.modes.LocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionSession extends BaseSession {

	private final static String[] HANDLED_DOMAINS = { 
		"cn.gardario.map",
		"DOMAIN_LOCAL",
		"UNKNOWN"
	};
	
	/**
	 * These are the states of locationListener. SEARCH_WITH_GPS answers from the fix's own city,
	 * GET_CURRENT_CITY resolves the city before a keyword lookup, GET_CITY_BY_GPS handles a
	 * reverse lookup, and SEARCH_WITH_CITY_POI answers a lookup of an explicit city and place.
	 */
	private static final int SEARCH_WITH_GPS = 0;

	private static final int GET_CURRENT_CITY = 1;

	private static final int SEARCH_WITH_CITY_POI = 3;

	private static final int GET_CITY_BY_GPS = 2;

	private LocationOperate locationOperate;

	private ILocationListener locationListener;

	private String domain;

	private int searchState = SEARCH_WITH_GPS;
	private String city;
	private String position;

	private String sessionId;
	/**
	 * These hold the coordinates of the latest non-null callback. buildEndMessage reports them, so
	 * the answer carries the coordinates of whichever lookup came last.
	 */
	double latitude;
	double longitude;
	/**
	 * Set only by the SEARCH_WITH_GPS and GET_CURRENT_CITY branches, before any reverse lookup
	 * they start; GET_CITY_BY_GPS reads it to choose its follow-up.
	 */
	private int lastSearchMode;

	public PositionSession() {
		locationListener = new ILocationListener() {

			@Override
			public void onLocationResult(LocationInfo location, ErrorUtil error) {
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();

					switch (searchState) {
					case SEARCH_WITH_GPS:
						lastSearchMode=SEARCH_WITH_GPS;
						String cityByGPS = location.getCity();
						String addrByGPS = location.getAddress();
						location.getProvider();
						if (cityByGPS == null || "".equals(cityByGPS)) {
							// A reverse lookup is tried only when both coordinates are above zero.
							// Example: a fix at latitude 0.0 sends error -120000 and ends the
							// session.
							if (latitude > 0 && longitude > 0) {
								searchState = GET_CITY_BY_GPS;
								locationOperate.searchLocationByGps(
										locationListener, latitude, longitude);
							} else {
								sendError(-120000, "没有帮您定位到当前位置的经纬度");
								finish();
							}
						} else {
							BaseOutMode m = buildEndMessage(cityByGPS,
									addrByGPS);
							deliver(m.toString(), domain, sessionId);
						}
						break;
					case GET_CURRENT_CITY:
						lastSearchMode=GET_CURRENT_CITY;
						String queryCity = city;
						if ("CURRENT_CITY".equals(city)) {
							queryCity = location.getCity();
						}
						// queryCity comes from the fix when city is CURRENT_CITY. If it is empty,
						// the coordinates are reverse-looked-up first and GET_CITY_BY_GPS
						// continues the search.
						if (queryCity == null || "".equals(queryCity)) {
							if (latitude > 0 && longitude > 0) {
								searchState = GET_CITY_BY_GPS;
								locationOperate.searchLocationByGps(
										locationListener, latitude, longitude);
							} else {
								sendError(-120000, "没有帮您定位到当前位置的经纬度");
								finish();
							}
						} else {
							// the key search result is delivered by the SEARCH_WITH_GPS branch
							searchState = SEARCH_WITH_GPS;
							LogUtil.i("PositionSession",
									"LocationSearch search again City "
											+ queryCity + " mPos:" + position);
							if (locationOperate != null) {
								locationOperate.searchLocationByKey(
										locationListener, queryCity, position);
							} else {
								OutModeFactory.logNullError("PositionSession",
										"ILocationOperate");
							}

						}
						break;
					case GET_CITY_BY_GPS:
						String cityAferGPS = location.getCity();
						String addrAfterGPS = location.getAddress();
						if (cityAferGPS == null || "".equals(cityAferGPS)) {
							sendError(-120000, "没有帮您定位到当前位置的所在城市");
							finish();
						} else {
							// A plain position request is answered here, while a place search in
							// the current city goes on with the city just found.
							if (lastSearchMode==SEARCH_WITH_GPS) {
								BaseOutMode m = buildEndMessage(cityAferGPS,
									addrAfterGPS);
								deliver(m.toString(), domain, sessionId);
							}else if (lastSearchMode==GET_CURRENT_CITY ) {
								searchState = SEARCH_WITH_GPS;
								LogUtil.i("PositionSession",
										"LocationSearch search again City "
												+ cityAferGPS + " mPos:" + position);
								if (locationOperate != null) {
									locationOperate.searchLocationByKey(
											locationListener, cityAferGPS, position);
								} else {
									OutModeFactory.logNullError("PositionSession",
											"ILocationOperate");
								}
							}

						}
						break;
					case SEARCH_WITH_CITY_POI:
						String cityByPOI = location.getCity();
						String addrByPOI = location.getAddress();
						String providerByPOI = location.getProvider();
						LogUtil.i("PositionSession", "------SEARCH_WITH_CITY_POI------" + cityByPOI + " "
							+ addrByPOI + " " + providerByPOI);
						// The keyword result is delivered as is, without a further city lookup.
						BaseOutMode m = buildEndMessage(cityByPOI, addrByPOI);
						deliver(m.toString(), domain, sessionId);
						break;
					}
				} else {
					// A null location in any state ends the session with the location-failed text
					// and the error code, or -1 when error is null.
					int eCode = -1;
					if (error != null) {
						eCode = error.code;
					}
					BaseOutMode m = OutModeFactory.createAnswerCode(
							"cn.gardario.map", sessionId, PreferenceTexts.LOCATION_FAILED_TIP, eCode);
					deliver(m.toString(), domain, sessionId);
					finish();
				}
			}
		};
	}

	@Override
	public void handle(Request request) {
		domain = "cn.gardario.map";
		if ("cn.gardario.map".equals(request.domain)) {
			saveRequest(request);
			MapSearchRequest mapRequest = (MapSearchRequest) request;
			city = mapRequest.city;
			position = mapRequest.position;
			sessionId = mapRequest.sessionId;
			// Empty values fall back to CURRENT_CITY and CURRENT_LOC, so a bare request becomes a
			// device-position query.
			if (city == null || city.equals("")) {
				city = "CURRENT_CITY";
			}
			if (position == null || position.equals("")) {
				position = "CURRENT_LOC";
			}

			WaitingMode m = new WaitingMode();
			m.message =PreferenceTexts.WAITING_TIP;
			m.domain = request.domain;
			m.sessionId = sessionId;
			m.domain = domain;
			deliver(m.toString(), domain, sessionId);

			// Example: an empty position leads to SEARCH_WITH_GPS; CURRENT_CITY with a named place
			// leads to GET_CURRENT_CITY; a named city and place lead to SEARCH_WITH_CITY_POI.
			if ("CURRENT_CITY".equals(city) || "CURRENT_LOC".equals(position)) {
				LogUtil.d("PositionSession", "getCurrentLocation " + city + " " + position);
				searchState = GET_CURRENT_CITY;
				if ("CURRENT_LOC".equals(position)) {
					searchState = SEARCH_WITH_GPS;
				}
				if (locationOperate != null) {
					locationOperate.requestLocation(locationListener);
				} else {
					OutModeFactory.logNullError("PositionSession",
							"ILocationOperate");
				}
			} else {
				LogUtil.d("PositionSession", "search location :" + city + " " + position);

				if (locationOperate != null) {
					searchState = SEARCH_WITH_CITY_POI;
					locationOperate.searchLocationByKey(locationListener, city,
							position);
				} else {
					OutModeFactory.logNullError("PositionSession",
							"ILocationOperate");
				}
			}
		} else {
			// A local command or unknown input ends the session with the default answer.
			BaseOutMode m = new BaseOutMode();
			m.type = "SESSION_END";
			m.showType = "TALK_SHOW";
			JSONObject content = new JSONObject();
			putString(content, "answer", PreferenceTexts.DEFAULT_ANSWER);
			m.content = content;
			deliver(m.toString(), domain, sessionId);
			finish();
		}
	}

	/**
	 * The answer joins the city text and the place text with no separator. CURRENT_LOC is shown as
	 * 当前位置, and a null or CURRENT_CITY city as an empty string.
	 */
	private JSONObject buildPositionResult(double latitude, double longtitude,
			int accuracy, String position, String city, String address) {
		JSONObject content = new JSONObject();
		String temPos = position;
		if ("CURRENT_LOC".equals(position)) {
			temPos = "当前位置";
		}
		String temCity = city;
		if (city == null || "CURRENT_CITY".equals(city)) {
			temCity = "";
		}
		putValue(content, "answer", "为您定位到" + temCity + temPos);
		JSONObject pVauleJ = new JSONObject();
		putValue(pVauleJ, "latitude", String.valueOf(latitude));
		putValue(pVauleJ, "longtitude", String.valueOf(longtitude));
		putValue(pVauleJ, "position", temPos);
		putValue(pVauleJ, "city", temCity);
		putValue(pVauleJ, "address", address);
		putValue(content, "result", pVauleJ);
		return content;
	}

	public void setLocationOperate(LocationOperate operate) {
		this.locationOperate = operate;
	}

	@Override
	public boolean accepts(Request request) {
		// request.domain is dereferenced, so it must not be null here.
		for (String domain : HANDLED_DOMAINS) {
			if (request.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		if (locationOperate != null) {
			locationOperate.cancelLocation();
		}
	}

	@Override
	public String getDomain() {
		return "PositionSession";
	}

	private void putValue(JSONObject json, String attrName, Object value) {
		try {
			json.put(attrName, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only delivers the error answer; callers call finish() themselves.
	 */
	private void sendError(int eCode, String errorMsg) {
		BaseOutMode m = OutModeFactory.createAnswerCode("cn.gardario.map", sessionId,
				errorMsg, eCode);

		deliver(m.toString(), domain, sessionId);
	}

	/**
	 * City and address come from the callback, but the coordinates and position come from the
	 * fields, so the position text is the request's place rather than the lookup's.
	 */
	private BaseOutMode buildEndMessage(String cityByGPS, String addrByGPS) {
		BaseOutMode m = new BaseOutMode();
		m.type = "SESSION_END";
		m.domain = "cn.gardario.map";
		m.sessionId = sessionId;
		m.showType = "POSITION_SHOW";
		m.content = buildPositionResult(latitude, longitude, 0, position, cityByGPS,
				addrByGPS);
		return m;
    }

}
