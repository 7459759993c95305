/*
 * Runs a voice dialog that turns a route request into start and end coordinates and sends a route
 * result. putMode takes a map request, decides where the start point comes from (the device
 * location, a place near the device, or a keyword search in a named city), and starts an
 * asynchronous location or POI lookup. Both listeners feed their results into
 * handleLocationResult, which either accepts a single result or shows pages of three candidates;
 * paging and picking come back to putMode as DOMAIN_LOCAL selections. onLocationPicked moves
 * pickStage from start point to end point, and once the end point is picked it sends a SESSION_END
 * ROUTE_SHOW message and releases. The location and POI services must be set before a map request
 * arrives, because putMode calls them directly.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.PoiSearchService;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteSession extends BaseSession {
	private static final String TAG = "RouteSession";

	// stages of resolving the route's start and end points
	private static final int PARSE_FROM = 0;
	private static final int PARSE_TO = 1;
	private static final int PARSE_FROM_POI = 2;
	private static final int PRASE_FROM_FIND_CITY_NULL = 3;

	// which answer to attach to a page of locations
	private static final int MUTIPLE_LOCATION_START = 1;
	private static final int MUTIPLE_LOCATION_NEXT = 2;
	private static final int MUTIPLE_LOCATION_PRE = 3;

	/**
	 * The map request being served; onLocationPicked later reads its destination fields and fills
	 * blank ones with the CURRENT_LOC and CURRENT_CITY sentinels.
	 */
	private MapMode mapMode;
	private LocationService locationService;
	private PoiSearchService poiSearchService;
	/**
	 * Domains that canHandle accepts, matched exactly.
	 */
	private static final String[] supportedModes = new String[] {
			"cn.gardario.map", "DOMAIN_RECOGNIZER", "DOMAIN_LOCAL",
			"UNKNOWN" };

	/**
	 * Paging state over locationList, recomputed for every result set. With pageSize fixed at 3,
	 * seven results give pageCount 3 and pages of 3, 3 and 1 items; pageIndex is 0-based.
	 */
	private int resultCount = 0;
	private int pageIndex = 0;
	private int pageCount;
	private int currentItemIndex = 0;
	private int pageSize = 3;
	/**
	 * The full result list from the latest lookup; getPage slices it into pages.
	 */
	private List locationList;

	/**
	 * The resolved start and end names. fromPlace may first hold the current-location text and be
	 * replaced by a real address once one is found.
	 */
	private String fromPlace;
	private String fromCity;
	private String toPlace;
	private String toCity;

	/**
	 * Stays -1 until putMode picks a stage; it decides what onLocationPicked does with the next
	 * picked location.
	 */
	private int pickStage = -1;
	/**
	 * The page currently on screen. A numeric selection N picks item N-1 of this list, not of
	 * locationList.
	 */
	private List pagedLocations;
	private double fromLongitude;
	private double fromLatitude;
	private double toLongitude;
	private double toLatitude;

	/**
	 * Both callbacks pass MUTIPLE_LOCATION_START, so each new lookup result starts again at the
	 * first page. A changed location is wrapped in a one-item list, so handleLocationResult picks
	 * it without asking the user.
	 */
	private ILocationListener locationListener = new ILocationListener() {

		@Override
		public void onLocationResult(List infos, ErrorUtil errUtil) {
			LogUtil.d(TAG, "onLocationResult:infos " + infos + ",code "
					+ errUtil);

			handleLocationResult(infos, errUtil, MUTIPLE_LOCATION_START);
		}

		@Override
		public void onLocationChanged(LocationInfo info, ErrorUtil errUtil) {
			LogUtil.d(TAG, "onLocationChanged:info " + info + ",code "
					+ errUtil);

			List infos = new ArrayList();
			infos.add(info);
			handleLocationResult(infos, errUtil, MUTIPLE_LOCATION_START);
		}

	};

	/**
	 * Turns POI results into LocationInfo objects carrying the POI name, using an empty
	 * LocationInfo when a POI has none. A null result list stays null, so handleLocationResult
	 * reports that nothing was found.
	 */
	private IPoiListener poiListener = new IPoiListener() {

		@Override
		public void onPoiSearchResult(List infos, ErrorUtil errUtil) {
			LogUtil.d(TAG, "onPOISearchResult:infos " + infos + ",code "
					+ errUtil);

			List locationInfos = null;
			if (infos != null) {
				locationInfos = new ArrayList();
				for (PoiInfo poiInfo : (List<PoiInfo>) infos) {
					LocationInfo info = poiInfo.getLocationInfo();
					info = (info != null ? info : new LocationInfo());
					info.setName(poiInfo.getName());
					locationInfos.add(info);
				}
			}

			handleLocationResult(locationInfos, errUtil, MUTIPLE_LOCATION_START);
		}

	};

	@Override
	public void putMode(Mode mode) {
		LogUtil.d(TAG, "putMode:mode " + mode);

		// The base class sees the mode first. A domain this session cannot handle, or a mode from
		// the domain it already serves, counts as unsupported input.
		super.putMode(mode);
		if (!canHandle(mode) || sourceName.equals(mode.domain)) {
			processUnsupportInput();
			return;
		}

		if ("cn.gardario.map".equals(mode.domain) && mode instanceof MapMode) {
			sourceName = "cn.gardario.map";
			promptType = "MUTIPLE_LOCATION";
			mapMode = (MapMode) mode;

			requestId = mapMode.requestId;
			// When the UI handles routes itself, the raw places go to it and the session ends
			// without any lookup.
			if (uiHandleFlag) {
				sendRouteShow(sourceName, mapMode.fromPlace, mapMode.fromCity,
						mapMode.toPlace, mapMode.toCity);
				return;
			}
			talkUnsupportCount = SpeechPrefs.maxUnsupportCount;
			// Blank start fields become sentinels so that the four branches below cover every
			// combination.
			if (mapMode.fromPlace == null || mapMode.fromPlace.equals("")) {
				mapMode.fromPlace = "CURRENT_LOC";
			}
			if (mapMode.fromCity == null || mapMode.fromCity.equals("")) {
				mapMode.fromCity = "CURRENT_CITY";
			}

			WaitingOutMode outMode = new WaitingOutMode();
			LogUtil.d(TAG,
					"waiting mode answer: " + outMode.ttsAnswer);
			outMode.originType = sourceName;
			outMode.originCode = requestId;

			// A named place with no city: locate the device first (PARSE_FROM_POI), then search
			// for the place near it. Current location, with or without a city: use the device
			// location directly, keeping any given city. A named place in a named city: keyword
			// POI search. The two lookups that ask for the device location reach onLocationPicked
			// through locationListener.
			String currentPosition = null;
			if (!mapMode.fromPlace.equals("CURRENT_LOC")
					&& mapMode.fromCity.equals("CURRENT_CITY")) {
				fromPlace = mapMode.fromPlace;
				pickStage = PARSE_FROM_POI;
				currentPosition = fromPlace;
				locationService.requestLocation(locationListener);
			} else if (mapMode.fromPlace.equals("CURRENT_LOC")
					&& mapMode.fromCity.equals("CURRENT_CITY")) {
				fromPlace = SpeechPrefs.currentLocationText;
				pickStage = PARSE_FROM;
				currentPosition = "当前";
				locationService.requestLocation(locationListener);
			} else if (mapMode.fromPlace.equals("CURRENT_LOC")
					&& !mapMode.fromCity.equals("CURRENT_CITY")) {
				fromPlace = SpeechPrefs.currentLocationText;
				fromCity = mapMode.fromCity;
				pickStage = PARSE_FROM;
				currentPosition = "当前";
				locationService.requestLocation(locationListener);
			} else {
				pickStage = PARSE_FROM;
				fromPlace = mapMode.fromPlace;
				fromCity = mapMode.fromCity;
				currentPosition = fromPlace;
				poiSearchService.searchPoi(fromCity, fromPlace, null, null,
						100, 1000, poiListener);
			}

			// The waiting text depends only on whether the destination is one of the two
			// sentinels.
			if ("CURRENT_CITY".equals(mapMode.toPlace)
					|| "CURRENT_POI".equals(mapMode.toPlace)) {
				outMode.ttsAnswer = "正在查找当前位置";
			} else {
				outMode.ttsAnswer = "正在查找...";
			}

			// The waiting message goes out at once; the lookup results arrive later through the
			// listeners.
			outputProtocol(outMode.toString(), sourceName, requestId);
			return;
		}

		// Any DOMAIN_LOCAL mode is assumed to be a LocalMode. Action 0 carries a confirm value;
		// only cancel is accepted here, and it ends the session.
		if ("DOMAIN_LOCAL".equals(mode.domain) && ((LocalMode) mode).getAction() == 0) {
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_END";
			out.originCode = requestId;
			out.originType = sourceName;
			LocalMode localMode = (LocalMode) mode;
			if (localMode.getConfirm().equals("cancel")) {
				out.type = "TALK_SHOW";
				JSONObject obj = new JSONObject();
				putStringIfPresent(obj, "answer", SpeechPrefs.getString("cancel_operation_tts"));
				putStringIfPresent(obj, "tts", SpeechPrefs.getString("cancel_operation_tts"));
				out.data = obj;
				outputProtocol(out.toString(), sourceName, requestId);
				release();
			} else {
				processUnsupportInput();
			}
		} else if ("DOMAIN_LOCAL".equals(mode.domain) && ((LocalMode) mode).getAction() == 2) {
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_SHOW";
			out.originType = sourceName;
			out.originCode = requestId;
			LocalMode localMode = (LocalMode) mode;

			int selectNo = Integer.valueOf(localMode.getSelection());

			LogUtil.d(TAG, "LocalMode.SELECT: "
					+ selectNo);
			// 101 means next page. On the last page (for example pageIndex 2 when pageCount is 3)
			// the same page is shown again marked endPage, and pageIndex does not change.
			if (selectNo == 101) {
				if (pageIndex < pageCount - 1) {
					talkUnsupportCount = SpeechPrefs.maxUnsupportCount;
					pageIndex++;
					handleLocationResult(locationList, null, MUTIPLE_LOCATION_NEXT);
				} else {

					BaseOutMode showOut = new BaseOutMode();
					showOut.domain = "SESSION_SHOW";
					showOut.type = "MUTIPLE_LOCATION";
					JSONObject jsonObj = buildEndPageResult(getPage(pageIndex));
					showOut.data = jsonObj;
					showOut.originType = sourceName;
					showOut.originCode = requestId;
					outputProtocol(showOut.toString(), sourceName, requestId);
					LogUtil.d(TAG, "LocalMode.SELECT: last one");
				}
			} else if (selectNo == 100) {
				talkUnsupportCount = SpeechPrefs.maxUnsupportCount;
				if (pageIndex > 0) {
					LogUtil.d(TAG, "LocalMode.SELECT: " + selectNo);
					pageIndex--;
					handleLocationResult(locationList, null, MUTIPLE_LOCATION_PRE);
				} else {

					BaseOutMode showOut = new BaseOutMode();
					showOut.domain = "SESSION_SHOW";
					showOut.type = "MUTIPLE_LOCATION";
					JSONObject jsonObj = buildFirstPageResult(getPage(pageIndex));
					showOut.data = jsonObj;
					showOut.originType = sourceName;
					showOut.originCode = requestId;
					outputProtocol(showOut.toString(), sourceName, requestId);
					LogUtil.d(TAG, "LocalMode.SELECT: last one");
				}
			} else {
				// Any other value is a 1-based position on the shown page; selecting 2 while
				// pageIndex is 1 picks item 4 of locationList. A value outside the page counts as
				// unsupported input.
				if (selectNo >= 1 && selectNo <= pagedLocations.size()) {
					talkUnsupportCount = SpeechPrefs.maxUnsupportCount;
					onLocationPicked((LocationInfo) pagedLocations
							.get(selectNo - 1));
				} else {
					processUnsupportInput();
					return;
				}
			}
		}
	}

	@Override
	public boolean canHandle(Mode mode) {
		// True only when the domain exactly matches one of the supported entries.
		for (String domain : supportedModes) {
			if (mode.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	public void setLocationService(LocationService service) {
		locationService = service;
	}

	public void setPoiService(PoiSearchService service) {
		poiSearchService = service;
	}

	/**
	 * Sends the error text and code as a talk message under the map domain. Callers release the
	 * session afterwards.
	 */
	private void reportError(ErrorUtil err) {
		outputProtocol(TalkOutSession.showTalkMessageAndErrorCode(
				"cn.gardario.map", requestId, err.message, err.code).toString(),
				sourceName, requestId);
	}

	/**
	 * Each location gets an onSelected payload with its 1-based position on the page, so a tap
	 * comes back as the same DOMAIN_LOCAL select that putMode reads. page_content is pageCount and
	 * pagNum is the 0-based pageIndex.
	 */
	private JSONObject buildPageResult(List locations, int flag) {
		JSONArray locationsArray = new JSONArray();
		JSONObject resultObj = new JSONObject();
		int itemIndex = 0;

		for (LocationInfo location : (List<LocationInfo>) locations) {
			String localSelection = "{\"service\":\"DOMAIN_LOCAL\" , "
					+ "\"select\":\"" + (itemIndex + 1) + "\"}";
			itemIndex++;
			JSONObject locationObj = location.parse2JSONObj();
			putStringIfPresent(locationObj, "onSelected", localSelection);
			addToArray(locationsArray, locationObj);
		}

		JSONObject data = new JSONObject();

		putJson(data, "locations", locationsArray);
		putJson(data, "page_content", pageCount);
		putJson(data, "pagNum", pageIndex);

		switch (flag) {
		case MUTIPLE_LOCATION_START:
			// Only the first display speaks the destination name, through a template chosen by
			// whether there is more than one page. Next and previous only announce the page
			// change.
			if (pageCount > 1) {
				putStringIfPresent(
						data,
						"ttsAnswer",
						DataTool.formatString(
								SpeechPrefs
										.getString("route_more_page_select"),
								mapMode.toPlace));
			} else {
				putStringIfPresent(
						data,
						"ttsAnswer",
						DataTool.formatString(
								SpeechPrefs
										.getString("route_one_page_select"),
								mapMode.toPlace));
			}
			break;
		case MUTIPLE_LOCATION_NEXT:
			putStringIfPresent(data, "ttsAnswer", "下一页");
			break;
		case MUTIPLE_LOCATION_PRE:
			putStringIfPresent(data, "ttsAnswer", "上一页");
			break;
		}

		putStringIfPresent(data, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , "
				+ "\"message\":\"取消\" }");
		putJson(resultObj, "result", data);
		return resultObj;
	}

	/**
	 * Same payload as buildPageResult, but with no ttsAnswer and with an endPage marker telling
	 * the UI there is no next page.
	 */
	private JSONObject buildEndPageResult(List locations) {
		JSONArray locationsArray = new JSONArray();
		JSONObject resultObj = new JSONObject();
		int itemIndex = 0;

		for (LocationInfo location : (List<LocationInfo>) locations) {
			String localSelection = "{\"service\":\"DOMAIN_LOCAL\" , "
					+ "\"select\":\"" + (itemIndex + 1) + "\"}";
			itemIndex++;
			JSONObject locationObj = location.parse2JSONObj();
			putStringIfPresent(locationObj, "onSelected", localSelection);
			addToArray(locationsArray, locationObj);
		}

		JSONObject data = new JSONObject();

		putJson(data, "locations", locationsArray);
		putJson(data, "page_content", pageCount);
		putJson(data, "pagNum", pageIndex);
		putStringIfPresent(data, "endPage", "endPage");

		putStringIfPresent(data, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , "
				+ "\"message\":\"取消\" }");
		putJson(resultObj, "result", data);
		return resultObj;
	}

	/**
	 * Same payload as buildPageResult, but with no ttsAnswer and with a firstPage marker telling
	 * the UI there is no previous page.
	 */
	private JSONObject buildFirstPageResult(List locations) {
		JSONArray locationsArray = new JSONArray();
		JSONObject resultObj = new JSONObject();
		int itemIndex = 0;

		for (LocationInfo location : (List<LocationInfo>) locations) {
			String localSelection = "{\"service\":\"DOMAIN_LOCAL\" , "
					+ "\"select\":\"" + (itemIndex + 1) + "\"}";
			itemIndex++;
			JSONObject locationObj = location.parse2JSONObj();
			putStringIfPresent(locationObj, "onSelected", localSelection);
			addToArray(locationsArray, locationObj);
		}

		JSONObject data = new JSONObject();

		putJson(data, "locations", locationsArray);
		putJson(data, "page_content", pageCount);
		putJson(data, "pagNum", pageIndex);
		putStringIfPresent(data, "firstPage", "firstPage");

		putStringIfPresent(data, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , "
				+ "\"message\":\"取消\" }");
		putJson(resultObj, "result", data);
		return resultObj;
	}

	/**
	 * Single entry point for every lookup result and for paging. Errors and empty results end the
	 * session; otherwise the list replaces locationList.
	 */
	private void handleLocationResult(List infos, ErrorUtil errUtil,
			int multipleFlag) {
		LogUtil.d(TAG, "processLocationResult:infos " + infos + ",error "
				+ errUtil);

		// A null error, or one whose code is 0, counts as success.
		if (errUtil != null && errUtil.code != 0) {
			reportError(errUtil);
			release();
			return;
		}

		if (infos == null || infos.size() == 0) {
			reportError(new ErrorUtil(-1,
					SpeechPrefs.getString("route_no_result_tts")));
			release();
			return;
		}

		locationList = infos;
		resultCount = infos.size();
		// Ceiling division: 7 results give 7/3 + 1 = 3 pages, and 6 results give 2.
		if (resultCount % pageSize > 0) {
			pageCount = resultCount / pageSize + 1;
		} else {
			pageCount = resultCount / pageSize;
		}

		// Only a fresh result resets the page. For next and previous, putMode has already moved
		// pageIndex.
		if (multipleFlag == MUTIPLE_LOCATION_START) {
			pageIndex = 0;
		}

		// A single result is accepted without showing a list.
		switch (infos.size()) {
		case 1:
			onLocationPicked((LocationInfo) infos.get(0));
			break;
		default:
			LogUtil.d("-----test-----", " mMaxnum = "
					+ resultCount + "; page_content = " + pageCount
					+ "; pagNum = " + pageIndex);

			pagedLocations = getPage(pageIndex);
			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_SHOW";
			out.type = "MUTIPLE_LOCATION";
			JSONObject jsonObj = buildPageResult(pagedLocations, multipleFlag);
			out.data = jsonObj;
			out.originType = sourceName;
			out.originCode = requestId;
			outputProtocol(out.toString(), sourceName, requestId);
			break;
		}
	}

	/**
	 * Copies the items from pageSize*pageIndex up to pageSize*(pageIndex+1), stopping at
	 * resultCount; with 7 results, page 2 holds only item 6. currentItemIndex ends one past the
	 * last item copied.
	 */
	public List getPage(int pageIndex) {
		List pagedLocations = new ArrayList();

		currentItemIndex = pageSize * pageIndex;
		for (int index = pageSize * pageIndex; index < pageSize
				* (pageIndex + 1); index++) {
			if (index >= resultCount) {
				break;
			}
			currentItemIndex++;
			pagedLocations.add(locationList.get(index));
		}

		return pagedLocations;
	}

	/**
	 * Advances the pickStage state machine. Each stage except PARSE_TO stores what it needs and
	 * starts the next asynchronous lookup, whose result comes back here.
	 */
	private void onLocationPicked(LocationInfo info) {
		LogUtil.d(TAG, "onLocationPicked:info "
				+ info);

		switch (pickStage) {
		// Start point found. If it has a city, a current-location placeholder is swapped for the
		// real address, the city is filled in if still unset, and the destination lookup begins.
		case PARSE_FROM:
			LogUtil.d(TAG, "PARSE_FROM");
			fromLatitude = info.getLatitude();
			fromLongitude = info.getLongitude();
			String cityFind = info.getCity();
			if (cityFind != null && !"".equals(cityFind)) {
				if (SpeechPrefs.currentLocationText.equals(fromPlace)
						&& info.getAddress() != null
						&& !"".equals(info.getAddress())) {
					fromPlace = info.getAddress();
				}
				if (fromCity == null || "".equals(fromCity)
						|| "CURRENT_CITY".equals(fromCity)) {
					fromCity = info.getCity();
				}

				LogUtil.d(TAG, "fromLatitude:"
						+ fromLatitude + "　fromLongtitude:"
						+ fromLongitude + " city :" + cityFind);

				if (mapMode.toPlace == null || mapMode.toPlace.equals("")) {
					mapMode.toPlace = "CURRENT_LOC";
				}
				if (mapMode.toCity == null || mapMode.toCity.equals("")) {
					mapMode.toCity = "CURRENT_CITY";
				}

				// The stage must change before the next lookup starts, so that its result is
				// treated as the destination.
				pickStage = PARSE_TO;

				// With both destination fields named, search in the named city. Otherwise the city
				// comes from the mode or from the start point, and the place is either searched
				// for or taken from the device location again.
				if (!mapMode.toPlace.equals("CURRENT_LOC")
						&& !mapMode.toCity
								.equals("CURRENT_CITY")) {
					toPlace = mapMode.toPlace;
					toCity = mapMode.toCity;
					LogUtil.d(TAG, "-----searchPoiByKeyword-----"
							+ toPlace + toCity);
					poiSearchService.searchPoi(toCity, toPlace, null, null,
							100, 1000, poiListener);
				} else {
					if (!mapMode.toCity
							.equals("CURRENT_CITY")) {
						toCity = mapMode.toCity;
					} else {
						toCity = cityFind;
					}
					if (!mapMode.toPlace.equals("CURRENT_LOC")) {
						toPlace = mapMode.toPlace;
						poiSearchService.searchPoi(toCity, toPlace, null, null,
								100, 1000, poiListener);
					} else {
						toPlace = "当前位置";
						locationService.requestLocation(locationListener);
					}

				}
			} else {
				// No city came back, so a nearby search by coordinates looks one up. If either
				// coordinate is 0, no lookup starts and the session stays in PARSE_FROM.
				LogUtil.d(TAG,
						"--onLocationPicked-request location city null & start to use lat lon to get city-");
				if (fromLatitude != 0 && fromLongitude != 0) {
					pickStage = PRASE_FROM_FIND_CITY_NULL;
					locationService.searchNearby(locationListener,
							fromLatitude, fromLongitude);
				}
			}
			break;
		// Destination found, so the route is complete. toPosition uses the picked location's name
		// rather than toPlace. The key names are written as the receiver expects.
		case PARSE_TO:
			toLatitude = info.getLatitude();
			toLongitude = info.getLongitude();
			LogUtil.d(TAG, "PARSE_TO:"
					+ toPlace + "from:" + fromPlace);
			if ("当前位置".equals(toPlace)
					&& info.getAddress() != null
					&& !"".equals(info.getAddress())) {
				toPlace = info.getAddress();
			}

			LogUtil.d(TAG, "toLantitude :"
					+ toLatitude + "toLongtitude:" + toLongitude);

			BaseOutMode out = new BaseOutMode();
			out.domain = "SESSION_END";
			out.type = "ROUTE_SHOW";
			out.originType = sourceName;
			out.originCode = requestId;
			JSONObject obj = new JSONObject();
			putJson(obj, "fromLatitude", fromLatitude);
			putJson(obj, "fromLongtitude", fromLongitude);
			putStringIfPresent(obj, "fromCity", fromCity);
			putStringIfPresent(obj, "fromPosition", fromPlace);
			putJson(obj, "toLatitude", toLatitude);
			putJson(obj, "toLongtitude", toLongitude);
			putStringIfPresent(obj, "toCity", toCity);
			putStringIfPresent(obj, "toPosition", info.getName());

			JSONObject ret = new JSONObject();
			putStringIfPresent(ret, "tts",
					SpeechPrefs.getString("route_preparing_tts"));
			putStringIfPresent(ret, "answer",
					SpeechPrefs.getString("route_preparing_tts"));
			putJson(ret, "result", obj);
			out.data = ret;
			outputProtocol(out.toString(), sourceName, requestId);

			// The route message ends the dialog, so the session frees its services.
			release();
			break;
		// The device location has arrived for a named start with no city. The stage switches to
		// PARSE_FROM before searching, so that the POI results near the device become the start
		// point.
		case PARSE_FROM_POI:
			LogUtil.d(TAG, "PARSE_FROM_POI");
			pickStage = PARSE_FROM;
			fromCity = info.getCity();
			LogUtil.d(TAG, "fromcity is : "
					+ fromCity + "-----" + "from poi is: "
					+ fromPlace);
			poiSearchService.searchPoiNearby(info.getLatitude(),
					info.getLongitude(), fromCity, null, fromPlace, null, 100,
					1000, poiListener);
			break;

		// The nearby search supplied the missing city. Destination resolution then follows the
		// same rules as PARSE_FROM, taking the default city from this result.
		case PRASE_FROM_FIND_CITY_NULL:
			LogUtil.d(TAG, "PRASE_FROM_FIND_CITY_NULL");
			if (SpeechPrefs.currentLocationText.equals(fromPlace)
					&& info.getAddress() != null
					&& !"".equals(info.getAddress())) {
				fromPlace = info.getAddress();
			}
			fromCity = info.getCity();
			LogUtil.d(TAG, "--CITY_NULL-getCityFromGecodeSearch-"
					+ fromCity);
			if (mapMode.toPlace == null || mapMode.toPlace.equals("")) {
				mapMode.toPlace = "CURRENT_LOC";
			}
			if (mapMode.toCity == null || mapMode.toCity.equals("")) {
				mapMode.toCity = "CURRENT_CITY";
			}

			pickStage = PARSE_TO;

			if (!mapMode.toPlace.equals("CURRENT_LOC")
					&& !mapMode.toCity.equals("CURRENT_CITY")) {
				toPlace = mapMode.toPlace;
				toCity = mapMode.toCity;
				poiSearchService.searchPoi(toCity, toPlace, null, null, 100,
						1000, poiListener);
			} else {
				if (!mapMode.toCity.equals("CURRENT_CITY")) {
					toCity = mapMode.toCity;
				} else {
					toCity = info.getCity();
				}
				if (!mapMode.toPlace.equals("CURRENT_LOC")) {
					toPlace = mapMode.toPlace;
					poiSearchService.searchPoi(toCity, toPlace, null, null,
							100, 1000, poiListener);
				} else {
					toPlace = "当前位置";
					locationService.requestLocation(locationListener);
				}

			}
			break;
		}
	}

	@Override
	public void release() {
		// Clears the shown page and stops any pending location or POI work, then drops the
		// services and listeners. After this, a new map request needs the services set again.
		super.release();

		if (pagedLocations != null) {
			pagedLocations.clear();
			pagedLocations = null;
		}
		if (locationService != null) {
			locationService.stopLocation();
			locationService = null;
		}
		if (poiSearchService != null) {
			poiSearchService.cancelSearch();
			poiSearchService = null;
		}
		locationListener = null;
		poiListener = null;
	}

	/** Passes the raw route request on to the UI and ends the session. */
	private void sendRouteShow(String from, String fromPoi, String fromCity,
			String toPoi, String toCity) {
		// SESSION_END with the request's original fields and sessionType ROUTE_SHOW, so the UI can
		// plan the route on its own.
		BaseOutMode out = new BaseOutMode();
		out.domain = "SESSION_END";
		out.type = "UI_HANDLE_SHOW";
		out.originType = from;
		out.originCode = requestId;
		JSONObject result = new JSONObject();
		JSONObject uiHandle = new JSONObject();
		putStringIfPresent(uiHandle, "service", from);
		putStringIfPresent(uiHandle, "fromPoi", fromPoi);
		putStringIfPresent(uiHandle, "fromCity", fromCity);
		putStringIfPresent(uiHandle, "toPoi", toPoi);
		putStringIfPresent(uiHandle, "toCity", toCity);
		putStringIfPresent(uiHandle, "sessionType", "ROUTE_SHOW");
		putJson(result, "result", uiHandle);
		out.data = result;
		outputProtocol(out.toString(), sourceName, requestId);

		release();
	}
}
