/*
 * Answers train and flight queries by resolving the two cities and replying with a UI hand-off, a
 * web page URL or a city-missing error. handle copies the request into fields and replaces an
 * empty or CURRENT_CITY side with SessionPreference.currentCity when a city is cached. With no
 * cached city it sends a waiting message and asks the LocationOperate given to setSessionListener
 * for a location, and locationListener then finishes the reply from those same fields. The silent
 * flag selects a UI_HANDLE_SHOW message, ready selects the request's own webUrl, and otherwise a
 * URL is built from the templates below.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.modes.LocationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TripSession extends BaseSession {
	private LocationOperate sessionListener;
	/**
	 * URL templates filled by String.format: the first is a round trip with a return date, the
	 * second one-way with a numeric sort order, the third a station-to-station train list.
	 */
	private static final String URL_FLIGHT_NORMAL = "http://touch.qunar.com/h5/flight/flightlist?startCity=%1$s&destCity=%2$s&startDate=%3$s&backDate=%4$s&flightType=roundWay";
	private static final String URL_FLIGHT_BACK = "http://touch.qunar.com/flightList.jsp?flightType=oneWay&startCity=%1$s&destCity=%2$s&startDate=%3$s&sort=%4$d";
	private static final String URL_TRAIN_NORMAL = "http://touch.qunar.com/trainList.jsp?searchType=twoStation&startstation=%1$s&endstation=%2$s";

	/**
	 * 定位监听
	 */
	private ILocationListener locationListener = new ILocationListener() {

		@Override
		public void onLocationResult(LocationInfo locationInfo, ErrorUtil error) {

			// Runs after handle has asked for a location and reads the type, date, message and
			// city fields that handle stored. The located city fills only a side that is still
			// null, so a city the user named is kept.
			if (locationInfo != null) {
				String city = locationInfo.getCity();
				LogUtil.d("TrainSession", "origin: " + origin
						+ " destination:" + destination);
				if (null == origin) {
					origin = city;
				}

				if (destination == null) {
					destination = city;
				}

				// For trains a default sentence is built only when the request supplied no
				// message; the flight branch passes message through as it is.
				if (type.equals("TRAIN")) {
					if (message == null) {
						message = "已经为您查询" + date + "从" + origin + "到" + destination
								+ "的火车 ";
					}
					BaseOutMode trainBaseOutMode;
					if (silent) {
						trainBaseOutMode = buildUiHandle(
								"cn.gardario.train", origin, destination,
								date, time, returnDate);
					} else {
						trainBaseOutMode = buildTrainWebResponse(
								"cn.gardario.train", origin, destination,
								message, code);
					}

					// The builders return null when either city is still null, and that case
					// becomes a SESSION_ERROR_TRIP_CITY_NULL error carrying tripCityMissingAnswer.
					if (trainBaseOutMode == null) {
						trainBaseOutMode = OutModeFactory.createSessionError(
								domain, requestCode,
								"SESSION_ERROR_TRIP_CITY_NULL",
								new String[] { SessionPreference.tripCityMissingAnswer });
					}

					deliver(trainBaseOutMode.toString(), domain, code);

					finish();
				} else if (type.equals("FLIGHT")) {
					BaseOutMode flightBaseOutMode;
					if (silent) {
						flightBaseOutMode = buildUiHandle(
								"cn.gardario.flight", origin, destination,
								date, time, returnDate);
					} else {
						flightBaseOutMode = buildFlightResponse(origin,
								destination, date, returnDate, sortType,
								message);
					}

					if (flightBaseOutMode == null) {
						flightBaseOutMode = OutModeFactory.createSessionError(
								domain, requestCode,
								"SESSION_ERROR_TRIP_CITY_NULL",
								new String[] { SessionPreference.tripCityMissingAnswer });
					}
					deliver(flightBaseOutMode.toString(), domain, code);
				}

			} else {
				// With no location at all, the session ends with locationFailedAnswer instead of a
				// trip reply.
				BaseOutMode flightBaseOutMode = OutModeFactory.createSessionEnd(
						domain, requestCode, new String[] { SessionPreference.locationFailedAnswer });

				deliver(flightBaseOutMode.toString(), domain, code);
			}

			finish();
		}
	};

	/**
	 * Origin types accepted; only the train and flight types produce a reply in handle, and the
	 * others pass through without delivering or finishing.
	 */
	private static final String[] DOMAINS = new String[] { "cn.gardario.train", "DOMAIN_RECOGNIZER",
			"DOMAIN_LOCAL", "UNKNOWN", "cn.gardario.flight" };

	/**
	 * Query state copied from the request in handle and read again by locationListener, so it has
	 * to stay unchanged between the waiting message and the callback.
	 */
	private String origin;

	private String destination;

	private String time;

	private String option;

	private String date;

	private String type;

	/**
	 * Overwritten only by a non-empty return date, so a flight request without one keeps whatever
	 * an earlier flight left on this instance (null on a fresh session); null selects the one-way
	 * URL.
	 */
	private String returnDate;

	private String message;

	private String sortType;

	private String domain;

	private String code;

	/**
	 * True when SessionPreference.currentCity is non-null and non-empty; recomputed at the start
	 * of every handle call.
	 */
	private boolean hasLocation;

	/**
	 * URL supplied by the request and used unchanged when ready is set.
	 */
	private String webUrl;

	@Override
	public void handle(Request request) {
		super.handle(request);
		hasLocation = SessionPreference.currentCity != null && !SessionPreference.currentCity.equals("");
		// Stored as text for the error replies built below and in locationListener.
		requestCode = String.valueOf(request.requestCode);
		if ("cn.gardario.train".equals(request.originType)) {
			saveRequest(request);
			TripRequest dataTrain = (TripRequest) request;
			type = "TRAIN";
			time = dataTrain.time;
			date = dataTrain.date;
			option = dataTrain.option;
			message = dataTrain.message;
			domain = "cn.gardario.train";
			code = dataTrain.originCode;
			webUrl = dataTrain.webUrl;
			// With ready set, the reply uses the request's webUrl and its original city names and
			// skips city resolution.
			if (ready) {
				message = "为您找到从" + dataTrain.origin + "到"
						+ dataTrain.destination + "的火车 ";
				BaseOutMode anwser = buildWebUrlResponse(request.originType,
						dataTrain.origin, dataTrain.destination, message, code);
				deliver(anwser.toString(), domain, code);
				finish();
			} else {
				// Null or empty cities are rewritten to the CURRENT_CITY marker so the check below
				// treats both the same way.
				if (dataTrain.origin == null || dataTrain.origin.equals("")) {
					dataTrain.origin = "CURRENT_CITY";
				}

				if (dataTrain.destination == null
						|| dataTrain.destination.equals("")) {
					dataTrain.destination = "CURRENT_CITY";
				}
				if (dataTrain.destination.equals("CURRENT_CITY")
						|| dataTrain.origin.equals("CURRENT_CITY")) {

					// If both sides are CURRENT_CITY this branch wins: origin keeps the literal
					// marker and only destination gets the cached city. Example: origin Beijing,
					// empty destination and cached city Shanghai give origin Beijing, destination
					// Shanghai.
					if (dataTrain.destination.equals("CURRENT_CITY")) {
						origin = dataTrain.origin;
						if (hasLocation) {
							destination = SessionPreference.currentCity;
						}
					} else if (dataTrain.origin.equals("CURRENT_CITY")) {
						destination = dataTrain.destination;
						if (hasLocation) {
							origin = SessionPreference.currentCity;
						}
					}
					if (hasLocation) {
						message = "为您找到" + date + "从" + origin + "到" + destination
								+ "的火车 ";
						BaseOutMode baseOutMode;
						if (silent) {
							baseOutMode = buildUiHandle(request.originType,
									origin, destination, date, time, null);
						} else {
							baseOutMode = buildTrainWebResponse(
									request.originType, origin, destination,
									message, code);
						}

						if (baseOutMode == null) {
							baseOutMode = OutModeFactory.createSessionError(
									domain, requestCode,
									"SESSION_ERROR_TRIP_CITY_NULL",
									new String[] { SessionPreference.tripCityMissingAnswer, code });
						}
						deliver(baseOutMode.toString(), domain, code);
						finish();
					} else {
						// With no cached city, a WaitingMode carrying locatingAnswer is delivered
						// and the session stays open until locationListener finishes it. The side
						// not set above keeps its earlier value, null on a fresh session, which
						// lets the listener fill it.
						WaitingMode wMode = new WaitingMode();
						wMode.answer = SessionPreference.locatingAnswer;
						wMode.originType = request.originType;
						wMode.originCode = request.originCode;
						deliver(wMode.toString(), domain, code);
						sessionListener.requestLocation(locationListener);
					}
				} else {
					origin = dataTrain.origin;
					destination = dataTrain.destination;
					// A message from the request takes precedence; the generated sentence is only
					// a fallback.
					if (message == null) {
						message = "已经为您查询" + date + "从" + origin + "到"
								+ destination + "的火车 ";
					}
					BaseOutMode trainBaseOutMode;
					if (silent) {
						trainBaseOutMode = buildUiHandle(request.originType,
								origin, destination, date, time, null);
					} else {
						trainBaseOutMode = buildTrainWebResponse(
								request.originType, origin, destination,
								message, code);
					}

					if (trainBaseOutMode == null) {
						trainBaseOutMode = OutModeFactory.createSessionError(
								domain, requestCode,
								"SESSION_ERROR_TRIP_CITY_NULL",
								new String[] { SessionPreference.tripCityMissingAnswer, code });
					}
					deliver(trainBaseOutMode.toString(), domain, code);
					finish();
				}
			}
		} else if ("cn.gardario.flight".equals(request.originType)) {
			saveRequest(request);
			TripRequest tripRequest = (TripRequest) request;
			type = "FLIGHT";
			time = tripRequest.time;
			date = tripRequest.date;
			option = tripRequest.option;
			message = tripRequest.message;
			sortType = tripRequest.sortType;
			domain = "cn.gardario.flight";
			code = tripRequest.originCode;
			webUrl = tripRequest.webUrl;
			// An ANSWER code means the request already carries its reply text, which ends the
			// session directly.
			if (code.equals("ANSWER")) {
				BaseOutMode baseOutModeText = OutModeFactory.createSessionEnd(
						domain, String.valueOf(request.requestCode),
						new String[] { tripRequest.text });
				deliver(baseOutModeText.toString(), domain, code);
				finish();

			} else {
				if (tripRequest.returnDate != null
						&& !tripRequest.returnDate.equals("")) {
					returnDate = tripRequest.returnDate;
				}
				LogUtil.d("TrainSession", "origin: " + tripRequest.origin
						+ " destination:" + tripRequest.destination);
				// When origin is missing, the destination field is taken from the request now, and
				// when destination is missing, the origin field is; the other side is resolved
				// below or by the location lookup.
				if (tripRequest.origin == null || tripRequest.origin.equals("")
						|| tripRequest.origin.equals("CURRENT_CITY")) {
					tripRequest.origin = "CURRENT_CITY";
					destination = tripRequest.destination;
				}

				if (tripRequest.destination == null
						|| tripRequest.destination.equals("")
						|| tripRequest.destination.equals("CURRENT_CITY")) {
					tripRequest.destination = "CURRENT_CITY";
					origin = tripRequest.origin;
				}
				LogUtil.d("TrainSession", "origin: " + origin + " destination:"
						+ destination);
				// Same ready shortcut as the train branch, using the request's cities and webUrl.
				if (ready) {
					message = "为您找到从" + tripRequest.origin + "到"
							+ tripRequest.destination + "的飞机";
					BaseOutMode trainBaseOutMode = buildWebUrlResponse(
							request.originType, tripRequest.origin,
							tripRequest.destination, message, code);

					deliver(trainBaseOutMode.toString(), domain, code);
					finish();
				} else if (tripRequest.origin.equals("CURRENT_CITY")
						|| tripRequest.destination.equals("CURRENT_CITY")) {
					// Resolution mirrors the train branch: a CURRENT_CITY destination puts the
					// cached city into destination, otherwise it goes into origin.
					if (tripRequest.destination.equals("CURRENT_CITY")) {
						origin = tripRequest.origin;
						if (hasLocation) {
							destination = SessionPreference.currentCity;
						}
					} else if (tripRequest.origin.equals("CURRENT_CITY")) {
						destination = tripRequest.destination;
						if (hasLocation) {
							origin = SessionPreference.currentCity;
						}
					}
					if (hasLocation) {
						message = "已经为您查询" + date + origin + "到" + destination
								+ "的航班。";
						BaseOutMode baseOutMode;
						if (silent) {
							baseOutMode = buildUiHandle(request.originType,
									origin, destination, date, time, returnDate);
						} else {
							baseOutMode = buildFlightResponse(origin,
									destination, date, returnDate, sortType,
									message);
						}
						if (baseOutMode == null) {
							baseOutMode = OutModeFactory.createSessionError(
									domain, requestCode,
									"SESSION_ERROR_TRIP_CITY_NULL",
									new String[] { SessionPreference.tripCityMissingAnswer, code });
						}
						deliver(baseOutMode.toString(), domain, code);
						finish();
					} else {
						// Only a non-silent session waits for a location; a silent one sends the
						// UI hand-off at once, with CURRENT_CITY in any empty city field.
						if (!silent) {
							WaitingMode waitingMode = new WaitingMode();
							waitingMode.answer = SessionPreference.locatingAnswer;
							waitingMode.originType = domain;
							waitingMode.originCode = code;
							deliver(waitingMode.toString(), domain, code);
							sessionListener.requestLocation(locationListener);
						} else {
							if (origin == null || "".equals(origin)) {
								origin = "CURRENT_CITY";
							}

							if (destination == null || "".equals(destination)) {
								destination = "CURRENT_CITY";
							}
							BaseOutMode baseOutMode = buildUiHandle(
									request.originType, origin, destination,
									date, time, returnDate);
							deliver(baseOutMode.toString(), domain, code);
							finish();
						}
					}
				} else {
					// Both cities named: no lookup is made, and the request's message is passed on
					// unchanged even when it is null.
					origin = tripRequest.origin;
					destination = tripRequest.destination;
					BaseOutMode trainBaseOutMode;
					if (silent) {
						trainBaseOutMode = buildUiHandle(request.originType,
								origin, destination, date, time, returnDate);
					} else {
						trainBaseOutMode = buildFlightResponse(origin,
								destination, date, returnDate, sortType,
								message);
					}
					if (trainBaseOutMode == null) {
						trainBaseOutMode = OutModeFactory.createSessionError(
								domain, requestCode,
								"SESSION_ERROR_TRIP_CITY_NULL",
								new String[] { SessionPreference.tripCityMissingAnswer, code });
					}
					deliver(trainBaseOutMode.toString(), domain, code);
					finish();
				}
			}
		}
	}

	/**
	 * Encodes both cities as UTF-8, a charset every Java platform supports, and fills the train
	 * template; the data holds answer plus result.url. Example: "New York" encodes to New+York.
	 */
	private JSONObject buildTrainListResult(String origin, String destination,
			String answer) {
		String startEncode = null;
		String endEncode = null;
		try {
			startEncode = URLEncoder.encode(origin, "utf-8");
			endEncode = URLEncoder.encode(destination, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		JSONObject data = new JSONObject();
		String url = String.format(URL_TRAIN_NORMAL, startEncode, endEncode);

		JSONObject resultObj = new JSONObject();
		put(resultObj, "url", url);
		put(data, "answer", answer);
		put(data, "result", resultObj);

		return data;
	}

	/**
	 * Builds flight data the same way as the train variant, but url stays null unless both
	 * encodings succeeded; the URL itself comes from flightListUrl, which encodes the raw city
	 * names again.
	 */
	private JSONObject buildWebResult(String origin, String destination,
			String date, String date2, String sortType, String answer) {
		String startEncode = null;
		String endEncode = null;
		try {
			startEncode = URLEncoder.encode(origin, "utf-8");
			endEncode = URLEncoder.encode(destination, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		LogUtil.d("TrainSession", "start:" + origin + "  " + startEncode
				+ "  end: " + destination + "  " + endEncode);
		JSONObject data = new JSONObject();
		String url = null;

		if (startEncode != null && endEncode != null) {
			url = flightListUrl(origin, destination, date, date2, sortType);
		}

		JSONObject resultObj = new JSONObject();
		put(resultObj, "url", url);
		put(data, "answer", answer);
		put(data, "result", resultObj);

		return data;
	}

	/**
	 * Returns null when either city is null so callers can substitute the city-missing error;
	 * otherwise data.result carries start_city, destination, start_date, start_time and
	 * return_date, with originCode taken from the session's code field.
	 */
	private BaseOutMode buildUiHandle(String originType, String startCity,
			String destination, String startDate, String startTime,
			String returnDate) {
		if (startCity != null && destination != null) {
			BaseOutMode result = new BaseOutMode();
			result.domain = "SESSION_END";
			result.type = "UI_HANDLE_SHOW";
			result.originType = originType;
			result.originCode = code;
			JSONObject data = new JSONObject();

			put(data, "start_city", startCity);
			put(data, "destination", destination);
			put(data, "start_date", startDate);
			put(data, "start_time", startTime);
			put(data, "return_date", returnDate);

			JSONObject dataObj = new JSONObject();
			put(dataObj, "result", data);

			result.data = dataObj;
			return result;
		}
		return null;
	}

	/**
	 * Web reply for trains, null under the same rule as buildUiHandle; originCode comes from the
	 * session's code field.
	 */
	private BaseOutMode buildTrainWebResponse(String originType, String origin,
			String destination, String answer, String code) {
		if (origin != null && destination != null) {
			BaseOutMode result = new BaseOutMode();
			result.domain = "SESSION_END";
			result.type = "WEB_SHOW";
			result.originType = originType;
			result.originCode = this.code;
			result.data = buildTrainListResult(origin, destination, answer);
			return result;
		}
		return null;
	}

	/**
	 * Wraps the request-supplied webUrl instead of building one; the cities serve only as the null
	 * check.
	 */
	private BaseOutMode buildWebUrlResponse(String originType, String origin,
			String destination, String answer, String code) {
		if (origin != null && destination != null) {
			BaseOutMode result = new BaseOutMode();
			result.domain = "SESSION_END";
			result.type = "WEB_SHOW";
			result.originType = originType;
			result.originCode = this.code;
			JSONObject data = new JSONObject();
			JSONObject resultObj = new JSONObject();
			put(resultObj, "url", webUrl);
			put(data, "answer", answer);
			put(data, "result", resultObj);
			result.data = data;
			return result;
		}
		return null;
	}

	/**
	 * Flight web reply; originType comes from the session's domain field, and null is returned
	 * when a city is missing.
	 */
	private BaseOutMode buildFlightResponse(String origin, String destination,
			String date, String date2, String sortType, String answer) {
		if (origin != null && destination != null) {
			BaseOutMode result = new BaseOutMode();
			result.domain = "SESSION_END";
			result.type = "WEB_SHOW";
			result.originType = domain;
			result.originCode = code;
			result.data = buildWebResult(origin, destination, date, date2,
					sortType, answer);
			return result;
		}
		return null;
	}

	/**
	 * Maps sortType to a numeric order: PRICE_ASC 1, DEPART_TIME_ASC 2, PRICE_DESC 3,
	 * DEPART_TIME_DESC 4, anything else including null 1. A null return date selects the one-way
	 * template with that order, so PRICE_DESC gives sort=3; any non-null return date selects the
	 * round-trip template, which has no sort parameter.
	 */
	public static String flightListUrl(String wStartCity, String wDestCity,
			String wStartDate, String wBackDate, String sortType) {
		String wUrl = "";
		String wStartEncode = null;
		String wDestEncode = null;
		try {
			wStartEncode = URLEncoder.encode(wStartCity, "utf-8");
			wDestEncode = URLEncoder.encode(wDestCity, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		int sort = 1;
		if ("PRICE_ASC".equals(sortType)) {
			sort = 1;
		} else if ("PRICE_DESC".equals(sortType)) {
			sort = 3;
		} else if ("DEPART_TIME_ASC".equals(sortType)) {
			sort = 2;
		} else if ("DEPART_TIME_DESC".equals(sortType)) {
			sort = 4;
		} else {
			sort = 1;
		}

		if (wBackDate == null) {
			wUrl = String.format(URL_FLIGHT_BACK, wStartEncode, wDestEncode,
					wStartDate, sort);
		} else {
			wUrl = String.format(URL_FLIGHT_NORMAL, wStartEncode, wDestEncode,
					wStartDate, wBackDate);
		}

		return wUrl;
	}

	/**
	 * Location source used when no city is cached; it has to be set before such a request reaches
	 * handle.
	 */
	public void setSessionListener(LocationOperate listener) {
		sessionListener = listener;
	}

	@Override
	public boolean accepts(Request request) {
		// Exact match against DOMAINS; a null originType throws NullPointerException.
		for (String domain : DOMAINS) {
			if (request.originType.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints and swallows a JSONException, so a failed put leaves the object without that entry;
	 * returns the same object so calls can be chained.
	 */
	private JSONObject put(JSONObject obj, String name, Object value) {
		try {
			obj.put(name, value);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return obj;
	}

}
