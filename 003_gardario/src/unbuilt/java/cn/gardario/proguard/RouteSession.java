/*
 * Plans a route by resolving a start point and a destination to coordinates through the injected
 * locator, then sends one ROUTE_SHOW result or an error answer and ends the session. handle
 * normalizes the request, announces waiting and starts the first lookup. Every later step happens
 * in one listener that all locator calls share. The state field records which lookup is
 * outstanding, and each branch sets the next state before it issues the next lookup. setLocator
 * must be called before handle, because handle calls the locator directly.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.modes.LocationInfo;

import org.json.JSONObject;

public class RouteSession extends BaseSession {

    private String sessionDomain;

    /**
     * Kept after handle because the listener reads toPoi and toCity later and rewrites empty
     * values in place.
     */
    private RouteRequest routeRequest;

    private LocationOperate locator;

    private String sessionId;

    private String fromCity;
    private String toCity;

    /**
     * fromPoi and toPoi start as request names or placeholders and are replaced by resolved street
     * addresses when the locator supplies one.
     */
    private String fromPoi;
    private String toPoi;

    private double fromLatitude;
    private double fromLongitude;
    private double toLatitude;
    private double toLongitude;

    /**
     * Starts at -1. The listener's switch has no case for it, so a result that arrives before
     * handle runs is ignored.
     */
    private int state = -1;
    /**
     * Start point (device fix or keyword search) is being resolved.
     */
    private static final int STATE_FROM_POI = 0;
    /**
     * Destination is being resolved; its result finishes the session.
     */
    private static final int STATE_TO_POI = 1;
    /**
     * Device location is being fetched only to learn the city in which a named start point is then
     * searched.
     */
    private static final int PARSE_FROM_POI = 2;
    /**
     * Reverse lookup from start coordinates, used when the start fix came back without a city.
     */
    private static final int HANDLE_FROM_POI_CITY_NULL = 3;

    private static final String[] domains = new String[] {"cn.gardario.map",
            "DOMAIN_RECOGNIZER", "DOMAIN_LOCAL", "UNKNOWN"};

    public RouteSession() {
    }

    @Override
    public void handle(Request request) {
        sessionDomain = "cn.gardario.map";
        if ("cn.gardario.map".equals(request.domain)) {
            saveRequest(request);

            routeRequest = (RouteRequest) request;
            sessionId = routeRequest.sessionId;

            // An empty start defaults to the placeholders, so the four-way branch below always
            // sees non-null values.
            if (routeRequest.fromPoi == null || routeRequest.fromPoi.equals("")) {
                routeRequest.fromPoi = "CURRENT_LOC";
            }
            if (routeRequest.fromCity == null || routeRequest.fromCity.equals("")) {
                routeRequest.fromCity = "CURRENT_CITY";
            }

            // The waiting message goes out before any lookup starts, so it precedes every result
            // message.
            WaitingMode waitingMode = new WaitingMode();
            waitingMode.text = SessionPreference.ROUTE_WAITING_ANSWER;
            waitingMode.sid = sessionDomain;
            waitingMode._sid = sessionId;
            deliver(waitingMode.toString(), sessionDomain, sessionId);

            // Named start with no city: fetch the device location first to get a city
            // (PARSE_FROM_POI), then search the name there.
            if (!routeRequest.fromPoi.equals("CURRENT_LOC")
                    && routeRequest.fromCity.equals("CURRENT_CITY")) {
                fromPoi = routeRequest.fromPoi;
                state = PARSE_FROM_POI;
                locator.requestLocation(locationListener);
            } else if ((routeRequest.fromPoi.equals("CURRENT_LOC"))
                    && (routeRequest.fromCity.equals("CURRENT_CITY"))) {
                // Both placeholders: use the device fix as the start. fromCity is left untouched
                // and is filled from the fix when it is null, empty or CURRENT_CITY.
                fromPoi = SessionPreference.CURRENT_POSITION;
                state = STATE_FROM_POI;
                locator.requestLocation(locationListener);
            } else if (routeRequest.fromPoi.equals("CURRENT_LOC")
                    && !routeRequest.fromCity.equals("CURRENT_CITY")) {
                // Current location with a named city: the named city is kept, because the fix's
                // city only replaces a null, empty or CURRENT_CITY value.
                fromPoi = SessionPreference.CURRENT_POSITION;
                fromCity = routeRequest.fromCity;
                state = STATE_FROM_POI;
                locator.requestLocation(locationListener);
            } else {
                // Both named: search the name directly within the given city.
                state = STATE_FROM_POI;
                fromPoi = routeRequest.fromPoi;
                fromCity = routeRequest.fromCity;
                locator.searchLocationByKey(locationListener, fromCity, fromPoi);
            }
        }
    }

    private ILocationListener locationListener = new ILocationListener() {

        @Override
        public void onLocationResult(LocationInfo locationInfo, ErrorUtil error) {
            switch (state) {
                case STATE_FROM_POI:// 解析当前位置
                    // Start coordinates are recorded before the city check, so the reverse-lookup
                    // branch can reuse them.
                    if (locationInfo != null) {
                        fromLatitude = locationInfo.getLatitude();
                        fromLongitude = locationInfo.getLongitude();

                        String city = locationInfo.getCity();
                        String provider = locationInfo.getProvider();
                        LogUtil.i("RouteSession", "--Amap location provider--" + provider);

                        if (city == null || "".equals(city)) {
                            LogUtil.i("RouteSession",
                                    "--onLocationResult-request location city null & start to use lat lon to get city-");
                            // A zero in either coordinate counts as no fix. For example, latitude
                            // 0 with longitude 116 gives the error answer instead of a reverse
                            // lookup.
                            if (fromLatitude != 0 && fromLongitude != 0) {
                                state = HANDLE_FROM_POI_CITY_NULL;
                                locator.searchLocationByGps(locationListener, fromLatitude,
                                        fromLongitude);
                            } else {
                                sendError(null, "没有帮您定位到当前位置的经纬度");
                                finish();
                            }
                            // Returns here and in every other branch, so no case falls through
                            // into the next one.
                            return;
                        } else {
                            // Replaces the current-position placeholder with the fix's readable
                            // address when one exists.
                            if (SessionPreference.CURRENT_POSITION.equals(fromPoi) && (locationInfo.getAddress() != null)
                                    && !"".equals(locationInfo.getAddress())) {
                                fromPoi = locationInfo.getAddress();
                            }
                            if ((fromCity == null) || ("".equals(fromCity))
                                    || ("CURRENT_CITY".equals(fromCity))) {
                                fromCity = locationInfo.getCity();
                            }

                            LogUtil.i("RouteSession", "fromLatitude:" + fromLatitude + "　fromLongtitude:"
                                    + fromLongitude + " city :" + city);

                            // Destination defaults mirror the start defaults, so the checks below
                            // never see null.
                            if (routeRequest.toPoi == null
                                    || routeRequest.toPoi.equals("")) {
                                routeRequest.toPoi = "CURRENT_LOC";
                            }
                            if (routeRequest.toCity == null
                                    || routeRequest.toCity.equals("")) {
                                routeRequest.toCity = "CURRENT_CITY";
                            }

                            // Set before the next lookup is issued, because its result arrives in
                            // this same listener.
                            state = STATE_TO_POI;
                            // If either destination value is a placeholder, the city comes from
                            // the request or from the start fix, and the name is searched or the
                            // device located again. Example: toPoi "X" with an empty toCity
                            // searches "X" in the start point's city.
                            if (routeRequest.toPoi.equals("CURRENT_LOC")
                                    || routeRequest.toCity.equals("CURRENT_CITY")) {
                                if (!routeRequest.toCity.equals("CURRENT_CITY")) {
                                    toCity = routeRequest.toCity;
                                } else {
                                    toCity = city;
                                }
                                if (!routeRequest.toPoi.equals("CURRENT_LOC")) {
                                    toPoi = routeRequest.toPoi;
                                    locator.searchLocationByKey(locationListener, toCity, toPoi);
                                } else {
                                    // Literal label that the destination branch compares against
                                    // before swapping in the fix's address.
                                    toPoi = "当前位置";
                                    locator.requestLocation(locationListener);
                                }
                            } else {
                                toPoi = routeRequest.toPoi;
                                toCity = routeRequest.toCity;
                                locator.searchLocationByKey(locationListener, toCity, toPoi);
                            }
                            return;
                        }
                    } else {
                        LogUtil.i("RouteSession", " fromPoi : " + fromPoi);
                        // A failed start lookup reports the start name and ends the session.
                        String answer = "没有帮您定位到" + fromPoi;
                        sendError(error, answer);
                        finish();
                        return;
                    }
                case STATE_TO_POI:// 解析终点
                    if (locationInfo != null) {
                        // Last step: builds the result from start values saved earlier and this
                        // fix.
                        toLatitude = locationInfo.getLatitude();
                        toLongitude = locationInfo.getLongitude();
                        LogUtil.i("RouteSession", "to:" + toPoi + "from:" + fromPoi);

                        if ("当前位置".equals(toPoi)
                                && locationInfo.getAddress() != null
                                && !"".equals(locationInfo.getAddress())) {
                            toPoi = locationInfo.getAddress();
                        }
                        LogUtil.e("RouteSession", "toLantitude :" + toLatitude + "toLongtitude:" + toLongitude);


                        BaseOutMode baseOutMode = new BaseOutMode();
                        baseOutMode._act = "SESSION_END";
                        baseOutMode._op = "ROUTE_SHOW";
                        baseOutMode.sid = sessionDomain;
                        baseOutMode._sid = sessionId;

                        JSONObject resultJson = new JSONObject();
                        // Consumers read these exact key names, including the spelling of the
                        // longitude keys.
                        putObject(resultJson,"fromLatitude", fromLatitude);
                        putObject(resultJson,"fromLongtitude", fromLongitude);
                        putString(resultJson,"fromCity", fromCity);
                        putString(resultJson,"fromPosition", fromPoi);
                        putObject(resultJson,"toLatitude", toLatitude);
                        putObject(resultJson,"toLongtitude", toLongitude);
                        putString(resultJson,"toCity", toCity);
                        putString(resultJson,"toPosition", toPoi);

                        JSONObject dataJson =  new JSONObject();
                        putString(dataJson,"answer", "为您找到从" + fromPoi + "到" + toPoi + "的路线 ");
                        putObject(dataJson,"result", resultJson);

                        baseOutMode.data = dataJson;
                        deliver(baseOutMode.toString(), sessionDomain, sessionId);
                    } else {
                        String answer = "没有帮您定位到" + toPoi;
                        sendError(error, answer);
                    }
                    // Ends the session after both success and failure of the destination lookup.
                    finish();
                    return;
                case PARSE_FROM_POI:// 解析起点
                    // State is reset before the keyword search, so its result is handled as the
                    // start point.
                    state = STATE_FROM_POI;
                    if (locationInfo != null) {
                        String city = locationInfo.getCity();
                        // The device's city becomes fromCity, so a named start with no city is
                        // searched in the city where the device is.
                        fromCity = city;
                        LogUtil.i("RouteSession", "PARSE_FROM_POI-----" + city);
                        locator.searchLocationByKey(locationListener, fromCity, fromPoi);
                    } else {
                        String answer = "没有帮您定位到" + toPoi + "的所在城市";
                        sendError(error, answer);
                        finish();
                        return;
                    }
                    return;
                // Continues like the start-point branch after the reverse lookup. Coordinates are
                // not updated here; they stay from the first fix, and only address and city are
                // taken from this result.
                case HANDLE_FROM_POI_CITY_NULL:// 解析当前位置geogcode信息
                    if (locationInfo != null) {
                        String city = locationInfo.getCity();
                        if (SessionPreference.CURRENT_POSITION.equals(fromPoi)
                                && (locationInfo.getAddress() != null)
                                && !"".equals(locationInfo.getAddress())) {
                            fromPoi = locationInfo.getAddress();
                        }
                        fromCity = city;
                        LogUtil.i("RouteSession", "--CITY_NULL-getCityFromGecodSearch-" + fromCity);
                        // With a city, the destination is resolved exactly as in the start-point
                        // branch. Without one, the session ends with the fixed code -120000.
                        if (city != null && !"".equals(city)) {

                            LogUtil.i("RouteSession", "fromLatitude:" + fromLatitude + "　fromLongtitude:"
                                    + fromLongitude + " city :" + city);

                            if (routeRequest.toPoi == null
                                    || routeRequest.toPoi.equals("")) {
                                routeRequest.toPoi = "CURRENT_LOC";
                            }
                            if (routeRequest.toCity == null
                                    || routeRequest.toCity.equals("")) {
                                routeRequest.toCity = "CURRENT_CITY";
                            }

                            state = STATE_TO_POI;
                            if (routeRequest.toPoi.equals("CURRENT_LOC")
                                    || routeRequest.toCity.equals("CURRENT_CITY")) {
                                if (!routeRequest.toCity.equals("CURRENT_CITY")) {
                                    toCity = routeRequest.toCity;
                                } else {
                                    toCity = city;
                                }
                                if (!routeRequest.toPoi.equals("CURRENT_LOC")) {
                                    toPoi = routeRequest.toPoi;
                                    locator.searchLocationByKey(locationListener, toCity, toPoi);
                                } else {
                                    toPoi = "当前位置";
                                    locator.requestLocation(locationListener);
                                }

                            }

                            else {
                                toPoi = routeRequest.toPoi;
                                toCity = routeRequest.toCity;
                                locator.searchLocationByKey(locationListener, toCity, toPoi);
                            }
                            return;
                        } else {
                            sendErrorCode(-120000, "没有帮您定位到当前位置的所在城市");
                            finish();
                            return;
                        }
                    } else {
                        sendError(error, "没有帮您定位到当前位置的所在城市");
                        finish();
                        return;
                    }
            }
        }
    };

    @Override
    public boolean accepts(Request request) {
        for (String domain : domains) {
            if (request.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    public void setLocator(LocationOperate locator) {
        this.locator = locator;
    }

    /**
     * Uses the locator's error code when one is given and -1 otherwise.
     */
    private void sendError(ErrorUtil error, String answer) {
        int code = -1;
        if (error != null) {
            code = error.code;
        }
        deliver(OutModeFactory.createAnswerCode("cn.gardario.map",
                sessionId, answer, code).toString(), sessionDomain, sessionId);
    }

    /**
     * Same answer message as sendError but with a caller-chosen code.
     */
    private void sendErrorCode(int code, String answer) {
        deliver(OutModeFactory.createAnswerCode("cn.gardario.map",
                sessionId, answer, code).toString(), sessionDomain, sessionId);
    }
}
