/*
 * Turns train and flight requests into output protocols, which are either a web page link, a UI
 * data object or a spoken message, and then ends the session. putMode reads the request into
 * instance fields and resolves a missing origin or destination from SpeechPrefs.currentCity. If no
 * current city is known, it sends a waiting message and asks locationService for a location. The
 * locationListener then reads the same fields to finish the search, so putMode must run first and
 * setLocationService must be called before then. Every JSON field is written through putJson2.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.modes.LocationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 飞机、火车专用Session
 */
public class TrainSession extends BaseSession {
	private static final String TAG = "TrainSession";

	/**
	 * The domains canHandle accepts; each is compared to mode.domain exactly.
	 */
	private static final String[] domains = { "cn.gardario.train",
			"DOMAIN_RECOGNIZER", "DOMAIN_LOCAL", "UNKNOWN",
			"cn.gardario.flight" };
	
	private String startDate;

	private String returnDate;

	private String origin;

	private String destination;
	
	private String replyText;

	private String startTime;
	
	private String sortOrder;
	
	private String backDate;

	/**
	 * Recomputed on each putMode: false when SpeechPrefs.currentCity is null or "", otherwise
	 * true.
	 */
	private boolean hasCurrentCity;

	/**
	 * Set to "TRAIN" or "FLIGHT" by putMode; the location listener uses it to pick the result
	 * builder.
	 */
	private String tripType;

	/**
	 * Page link copied from the request; buildFlightWebResult puts it into its output.
	 */
	private String url;

	/**
	 * Used only when no current city is known; it must be set through setLocationService before
	 * such a request arrives.
	 */
	private LocationService locationService;

	@Override
	public void putMode(Mode mode) {

		super.putMode(mode);
		hasCurrentCity = SpeechPrefs.currentCity == null ? false
				: !SpeechPrefs.currentCity.equals("");
		// modeId is reused for the error and talk messages built later, including those from the
		// location listener.
		modeId = String.valueOf(mode.modeId);
		//1.火车
		if ("cn.gardario.train".equals(mode.domain)) {
			storeMode(mode);
			final TripRequest trianRequest = (TripRequest) mode;
			tripType = "TRAIN";
			
			returnDate = trianRequest.returnDate;
			startDate = trianRequest.startDate;
			startTime = trianRequest.startTime;
			replyText = trianRequest.replyText;

			sourceName = "cn.gardario.train";
			requestId = trianRequest.requestId;
			url = trianRequest.url;
			
			// With uiHandleFlag set, the train reply is a web result carrying the request's url,
			// and the session ends before any city resolution.
			if (uiHandleFlag) {
				replyText = "为您找到从" + trianRequest.origin + "到"
						+ trianRequest.destination + "的火车 ";
				String jsonProtocol = buildFlightWebResult(mode.domain,
						trianRequest.origin,
						trianRequest.destination, replyText, requestId)
						.toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
				release();
				return;
			}
			
			// An empty or null end is replaced by the CURRENT_CITY marker so that the checks below
			// only need to test for that marker.
			if (trianRequest.origin == null
					|| trianRequest.origin.equals("")) {
				trianRequest.origin = "CURRENT_CITY";
			}
			if (trianRequest.destination == null
					|| trianRequest.destination.equals("")) {
				trianRequest.destination = "CURRENT_CITY";
			}
			if (trianRequest.destination.equals("CURRENT_CITY")
					|| trianRequest.origin.equals("CURRENT_CITY")) {
				// The end that is not the marker is copied from the request, and the marker end
				// becomes the known current city. If both ends were empty, destination takes the
				// current city and origin keeps the literal marker. When no city is known, the
				// marker end's field is not set here and keeps its earlier value.
				if (trianRequest.destination.equals("CURRENT_CITY")) {
					origin = trianRequest.origin;
					if (hasCurrentCity) {
						destination = SpeechPrefs.currentCity;
					}
				} else if (trianRequest.origin.equals("CURRENT_CITY")) {
					destination = trianRequest.destination;
					if (hasCurrentCity) {
						origin = SpeechPrefs.currentCity;
					}
				}
				// With a known city the answer is built at once. Otherwise the session stays open
				// until the location listener replies.
				if (hasCurrentCity ) {	// 有当前城市，直接给结果
					replyText = "为您找到" + startDate + "从" + origin + "到"
							+ destination + "的火车 ";
					BaseOutMode outMode = null;
					if (!uiHandleFlag) {
						outMode = buildTrainWebResult(mode.domain,
								origin, destination, replyText, requestId);
					} else {
						outMode = buildTrainUiResult(mode.domain,
								origin, destination, startDate, returnDate, null);
					}
					// A null result means origin or destination is still null, so the city-null
					// session error is sent instead.
					if (outMode == null) {
						outMode = TalkOutSession
								.showTalkMessageWithSessionError(
										sourceName,
										modeId,
										"SESSION_ERROR_TRIP_CITY_NULL",
										new String[] { SpeechPrefs.cityNullPrompt,
												requestId });
					}
					String jsonProtocol = outMode.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);
					release();
				} else { // 没有当前城市，向LBS请求
					// Tells the user to wait before the asynchronous location request;
					// onLocationChanged sends the real result and releases the session.
					WaitingOutMode waitingOut = new WaitingOutMode();
					waitingOut.ttsAnswer = SpeechPrefs.waitingPrompt;
					waitingOut.originType = mode.domain;
					waitingOut.originCode = mode.requestId;
					String jsonProtocol = waitingOut.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);
					locationService.requestLocation(locationListener);
				}
			} else {
				origin = trianRequest.origin;
				destination = trianRequest.destination;
				// A reply text sent with the request is kept; a default sentence is built only
				// when none came.
				if (replyText == null) {
					replyText = "已经为您查询" + startDate + "从" + origin + "到"
							+ destination + "的火车 ";
				}
				BaseOutMode outMode = null;
				if (!uiHandleFlag) {
					outMode = buildTrainWebResult(mode.domain, origin, destination, replyText, requestId);
				} else {
					outMode = buildTrainUiResult(mode.domain, origin, destination, startDate, returnDate, null);
				}
				if (outMode == null) {
					outMode = TalkOutSession
							.showTalkMessageWithSessionError(
									sourceName,
									modeId,
									"SESSION_ERROR_TRIP_CITY_NULL",
									new String[] { SpeechPrefs.cityNullPrompt,
											requestId });
				}
				String jsonProtocol = outMode.toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
				release();
			}

		  //2.飞机处理逻辑	
		} else if ("cn.gardario.flight".equals(mode.domain)) {
			storeMode(mode);
			final TripRequest flightRequest = (TripRequest) mode;
			tripType = "FLIGHT";
			returnDate = flightRequest.returnDate;
			startDate = flightRequest.startDate;
			startTime = flightRequest.startTime;
			replyText = flightRequest.replyText;
			// backDate is passed on to buildFlightUrl, where a non-null value selects the
			// round-trip link instead of one-way.
			backDate = flightRequest.backDate;

			sourceName = "cn.gardario.flight";
			requestId = flightRequest.requestId;
			url = flightRequest.url;
			// A request id of "ANSWER" makes the session speak the request's answer text and end
			// without any search.
			if(requestId.equals("ANSWER")){
				String jsonProtocol = TalkOutSession.showTalkMessage(sourceName, String.valueOf(mode.modeId),
						new String[] { flightRequest.getAnswerText() }).toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
				release();
				return;
			}
			// An empty sort order leaves the field as it was, so a value from an earlier call on
			// this session still applies.
			if(flightRequest.sortOrder!= null&& !flightRequest.sortOrder.equals("")){
				sortOrder = flightRequest.sortOrder;
			}
			
			LogUtil.d(TAG, "origin: "+flightRequest.origin+" destination:"+flightRequest.destination);
			// A missing or marker origin is normalised to the marker, and destination is taken
			// from the request. The next check does the same for the destination, and origin is
			// copied after the first normalisation, so it can already be the marker.
			if (flightRequest.origin == null || flightRequest.origin.equals("") || flightRequest.origin.equals("CURRENT_CITY")) {
				flightRequest.origin = "CURRENT_CITY";
				destination = flightRequest.destination;
			}
			if (flightRequest.destination == null || flightRequest.destination.equals("") || flightRequest.destination.equals("CURRENT_CITY")) {
				flightRequest.destination = "CURRENT_CITY";
				origin = flightRequest.origin;
			}
			LogUtil.d(TAG, "origin: "+origin+" destination:"+destination);
			
			// Same early exit as the train path: the result links to the request's url and city
			// resolution is skipped.
			if (uiHandleFlag) {
				replyText = "为您找到从" + flightRequest.origin + "到"
						+ flightRequest.destination + "的飞机";
				String jsonProtocol = buildFlightWebResult(mode.domain,
						flightRequest.origin,
						flightRequest.destination, replyText, requestId)
						.toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
				release();
				return;
			}
			
			if (flightRequest.origin.equals("CURRENT_CITY")
					|| flightRequest.destination.equals("CURRENT_CITY")) {
				// Same resolution as the train path: the non-marker end comes from the request,
				// and the marker end becomes the current city when one is known.
				if (flightRequest.destination.equals("CURRENT_CITY")) {
					origin = flightRequest.origin;
					if (hasCurrentCity) {
						destination = SpeechPrefs.currentCity;
					}
				} else if (flightRequest.origin.equals("CURRENT_CITY")) {
					destination = flightRequest.destination;
					if (hasCurrentCity) {
						origin = SpeechPrefs.currentCity;
					}
				}
				if (hasCurrentCity ) {	// 有当前城市，直接给结果
					replyText = "已经为您查询" + startDate + origin + "到"
							+ destination + "的航班。";
					BaseOutMode outMode = null;
					if (!uiHandleFlag) {
						outMode = buildFlightShowResult(origin, destination, startDate, sortOrder, backDate, replyText);
					} else {
						outMode = buildTrainUiResult(mode.domain, origin, destination, startDate, returnDate, sortOrder);
					}
					if (outMode == null) {
						outMode = TalkOutSession
								.showTalkMessageWithSessionError(
										sourceName,
										modeId,
										"SESSION_ERROR_TRIP_CITY_NULL",
										new String[] { SpeechPrefs.cityNullPrompt,
												requestId });
					}
					String jsonProtocol = outMode.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);
					release();
				} else {
					if (uiHandleFlag) {
						if (origin ==null||"".equals(origin)) {
							origin = "CURRENT_CITY";
						}
						if (destination == null||"".equals(destination)) {
							destination = "CURRENT_CITY";
						}
						BaseOutMode outMode = buildTrainUiResult(mode.domain, origin, destination, startDate, returnDate, sortOrder);
						String jsonProtocol = outMode.toString();
						outputProtocol(jsonProtocol, sourceName, requestId);
						release();
						return;
					}
					// 没有当前城市，向LBS请求
					WaitingOutMode waitingOut = new WaitingOutMode();
					waitingOut.ttsAnswer = SpeechPrefs.waitingPrompt;
					waitingOut.originType = sourceName;
					waitingOut.originCode = requestId;
					String jsonProtocol = waitingOut.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);
					locationService.requestLocation(locationListener);
				}
			} else {
				// Both cities were given explicitly, so no location lookup is needed and the
				// request's reply text is used as is.
				origin = flightRequest.origin;
				destination = flightRequest.destination;
				
				BaseOutMode outMode = null;
				if (!uiHandleFlag) {
					outMode = buildFlightShowResult(origin, destination, startDate, sortOrder, backDate, replyText);
				} else {
					outMode = buildTrainUiResult(mode.domain, origin, destination, startDate, returnDate, sortOrder);
				}
				if (outMode == null) {
					outMode = TalkOutSession
							.showTalkMessageWithSessionError(
									sourceName,
									modeId,
									"SESSION_ERROR_TRIP_CITY_NULL",
									new String[] { SpeechPrefs.cityNullPrompt,
											requestId });
				}
				String jsonProtocol = outMode.toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
				release();
			}
		}
	}

	/**
	 * 查询结果
	 */
	private JSONObject buildTrainListResult(String origin,
			String destination, String answer) {
		// Both cities must be non-null for URLEncoder; buildTrainWebResult returns null before
		// this call otherwise. UTF-8 is a standard charset, so the catch does not normally run.
		String newStart = null, newEnd = null;
		try {
			newStart = URLEncoder.encode(origin, "utf-8");
			newEnd = URLEncoder.encode(destination, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		/**
		 * url拼装，searchType=twoStation (站站查询)
		 */
		final JSONObject jsonProtocol = new JSONObject();
		// The encoded names fill the start and end station parameters of the station-to-station
		// search link.
		String urlString = String
				.format("http://touch.qunar.com/trainList.jsp?searchType=twoStation&startstation=%1$s&endstation=%2$s",
						newStart, newEnd);
		JSONObject result = new JSONObject();
		putJson2(result, "url", urlString);
		putJson2(jsonProtocol, "answer", answer);
		putJson2(jsonProtocol, "result", result);

		return jsonProtocol;
	}

	/**
	 * 查询航班结果页
	 */
	private JSONObject buildFlightListResult(String origin,
			String destination, String startDate, String backDate, String sortOrder, String answer) {
		// The encoded values only act as a check here; if either is null, url stays null and no
		// link is built.
		String newStart = null, newEnd = null;
		try {
			newStart = URLEncoder.encode(origin, "utf-8");
			newEnd = URLEncoder.encode(destination, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.d(TAG, "start:" + origin + "  " + newStart
				+ "  end: " + destination + "  " + newEnd);
		final JSONObject jsonProtocol = new JSONObject();
		String url = null;
		// buildFlightUrl encodes the city names itself, so the plain names are passed.
		if (newStart != null && newEnd != null) {
			// The argument order here matches buildFlightUrl: backDate then sortOrder.
			url = buildFlightUrl(origin, destination, startDate, backDate, sortOrder);
		}
		JSONObject result = new JSONObject();
		putJson2(result, "url", url);
		putJson2(jsonProtocol, "answer", answer);
		putJson2(jsonProtocol, "result", result);
		return jsonProtocol;
	}

	/**
	 * UI试呼协议
	 */
	private BaseOutMode buildTrainUiResult(String domain, String origin,
			String destination, String startDate, String startTime,
			String returnDate) {
		// Returns null when a city is missing, and each caller then replaces the result with the
		// city-null error. The three date and time values are written under start_date, start_time
		// and return_date in the order they are passed.
		if (origin == null || destination == null) {
			return null;
		}
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "UI_HANDLE_SHOW";
		outMode.originType = domain;
		outMode.originCode = requestId;

		JSONObject result = new JSONObject();
		putJson2(result, "start_city", origin);
		putJson2(result, "destination", destination);
		putJson2(result, "start_date", startDate);
		putJson2(result, "start_time", startTime);
		putJson2(result, "return_date", returnDate);

		final JSONObject jsonProtocol = new JSONObject();
		putJson2(jsonProtocol, "result", result);

		outMode.data = jsonProtocol;
		return outMode;
	}
	
	/**
	 * @param answer 回答文本
	 */
	private BaseOutMode buildTrainWebResult(String domain, String origin,
			String destination, String answer, String requestId) {
		// Null cities give a null result so the caller can fall back to the city-null error;
		// originCode is taken from the session's requestId field.
		if (origin == null || destination == null) {
			return null;
		}
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "WEB_SHOW";
		outMode.originType = domain;
		outMode.originCode = this.requestId;

		final JSONObject jsonProtocol = buildTrainListResult(origin,
				destination, answer);

		outMode.data = jsonProtocol;
		return outMode;
	}
	
	/**
	 * @param answer 回答文本
	 */
	private BaseOutMode buildFlightWebResult(String domain, String origin,
			String destination, String answer, String requestId) {
		// The cities only decide whether null is returned; the link written is the url field
		// copied from the request.
		if (origin == null || destination == null) {
			return null;
		}
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "WEB_SHOW";
		outMode.originType = domain;
		outMode.originCode = this.requestId;

		final JSONObject jsonProtocol = new JSONObject();
		final JSONObject result = new JSONObject();
		putJson2(result, "url", url);
		putJson2(jsonProtocol, "answer", answer);
		putJson2(jsonProtocol, "result", result);

		outMode.data = jsonProtocol;
		return outMode;
	}

	/**
	 * 机票协议拼装
	 */
	private BaseOutMode buildFlightShowResult(String origin,
			String destination, String startDate, String sortOrder, String backDate, String answer) {
		// Wraps the flight list JSON in a web-show result that ends the session, tagged with the
		// session's sourceName and requestId.
		if (origin == null || destination == null) {
			return null;
		}
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "WEB_SHOW";
		outMode.originType = sourceName;
		outMode.originCode = requestId;

		final JSONObject jsonProtocol = buildFlightListResult(origin,
				destination, startDate, backDate, sortOrder, answer);

		outMode.data = jsonProtocol;
		return outMode;
	}

	/**
	 * 机票结果页URL
	 */
	public static String buildFlightUrl(String encodedStart, String encodedEnd,
			String startDate, String backDate, String sortOrder) {

		String newStart = null, newEnd = null;
		try {
			// The two city arguments are URL-encoded here in UTF-8, so callers pass plain city
			// names.
			newStart = URLEncoder.encode(encodedStart, "utf-8");
			newEnd = URLEncoder.encode(encodedEnd, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Sort codes: PRICE_ASC gives 1, DEPART_TIME_ASC 2, PRICE_DESC 3 and DEPART_TIME_DESC 4. A
		// null or unknown order keeps 1. For example, "PRICE_DESC" with no backDate gives a
		// one-way link with sort=3.
		int sortIndex = 1;
		if("PRICE_ASC".equals(sortOrder)){
			sortIndex = 1;
		}else if ("PRICE_DESC".equals(sortOrder)){
			sortIndex = 3;
		}else if ("DEPART_TIME_ASC".equals(sortOrder)){
			sortIndex = 2;
		}else if ("DEPART_TIME_DESC".equals(sortOrder)){
			sortIndex = 4;
		}
		String urlString = null;
		// A null backDate gives the one-way list with a sort index. Any backDate gives the
		// round-trip page, which carries no sort parameter.
		if(backDate == null){
			urlString = String
					.format("http://touch.qunar.com/flightList.jsp?flightType=oneWay&startCity=%1$s&destCity=%2$s&startDate=%3$s&sort=%4$d",
							newStart, newEnd, startDate, sortIndex);
		}else{
			urlString = String
					.format("http://touch.qunar.com/h5/flight/flightlist?startCity=%1$s&destCity=%2$s&startDate=%3$s&backDate=%4$s&flightType=roundWay",
							newStart,newEnd,startDate,backDate);
		}
		return urlString;
	}
	
	/**
	 * Completes a search that putMode left waiting on a location; it reads and fills the same
	 * instance fields.
	 */
	private ILocationListener locationListener = new ILocationListener() {

		// List results are not acted on; only onLocationChanged finishes the session.
		@Override
		public void onLocationResult(List locationInfos,
				ErrorUtil errorCode) {
		}

		@Override
		public void onLocationChanged(LocationInfo locationInfo,
				ErrorUtil errorCode) {
			LogUtil
					.d(TAG, "onLocationChanged:info " + locationInfo + ","
							+ "code " + errorCode);
			String currentCity = null;
			if (locationInfo != null) {
				currentCity = locationInfo.getCity();
				LogUtil.d(TAG, "origin: "+origin+ " destination:"+destination);
				// Only ends that are still null take the located city, so an end set by putMode is
				// kept. For example, destination "B" with an empty origin and no known city leaves
				// origin null; if location "C" then arrives, the search runs from C to B.
				if (origin == null) {
					origin = currentCity;
				}
				if (destination == null) {
					destination = currentCity;
				}
				// The trip type stored by putMode picks the train or flight builder.
				if (tripType.equals("TRAIN")) {
					if (replyText == null) {
						replyText = "已经为您查询" + startDate + "从" + origin + "到" + destination + "的火车 "; 
					}
					BaseOutMode outMode = null;
					if (!uiHandleFlag) {
						outMode = buildTrainWebResult("cn.gardario.train", origin,
								destination, replyText, requestId);
					} else {
						outMode = buildTrainUiResult("cn.gardario.train", origin, destination, startDate, returnDate, sortOrder);
					}
					if (outMode == null) {
						outMode = TalkOutSession
								.showTalkMessageWithSessionError(
										sourceName,
										modeId,
										"SESSION_ERROR_TRIP_CITY_NULL",
										new String[] { SpeechPrefs.cityNullPrompt });
					}
					String jsonProtocol = outMode.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);
					release();
				}else if(tripType.equals("FLIGHT")){
					BaseOutMode outMode = null;
					if (!uiHandleFlag) {
						outMode = buildFlightShowResult(origin, destination, startDate, sortOrder, backDate, replyText);
					} else {
						outMode = buildTrainUiResult("cn.gardario.flight", origin, destination, startDate, returnDate, sortOrder);
					}
					// If a city is still null after location, the city-null error is sent instead
					// of a result.
					if (outMode == null) {
						outMode = TalkOutSession.showTalkMessageWithSessionError(sourceName, modeId,
										"SESSION_ERROR_TRIP_CITY_NULL", new String[] { SpeechPrefs.cityNullPrompt });
					}
					String jsonProtocol = outMode.toString();
					outputProtocol(jsonProtocol, sourceName, requestId);						
				}
			} else {
				// A null location gives the location-failed prompt rather than a search.
				BaseOutMode outMode = TalkOutSession.showTalkMessage(sourceName, modeId, new String[] { SpeechPrefs.locationFailedPrompt });
				String jsonProtocol = outMode.toString();
				outputProtocol(jsonProtocol, sourceName, requestId);
			}
			// Ends the session after either outcome, success or location failure.
			release();
		}
	};

	public void setLocationService(LocationService locationService) {
		this.locationService = locationService;
	}

	@Override
	public boolean canHandle(Mode mode) {
		// Exact, case-sensitive match against the five entries in domains; any other domain is
		// refused.
		for (String domain : domains) {
			if (mode.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps JSONObject.put so that callers need no try block: a JSONException is printed and
	 * skipped, and the same object is returned.
	 */
	private JSONObject putJson2(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
