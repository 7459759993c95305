/*
 * Runs one spoken place search: it takes parsed request modes, resolves a start point and a target
 * place through the location service, runs a POI query, and emits JSON protocol messages that show
 * a list, show a route or speak a reply. putMode is the entry point; it sets searchMode, city,
 * position and awaitingLocation, then asks locationProvider for a location. Results come back
 * through locationListener into handleLocationResult, which either passes a single match to
 * searchAround or publishes a numbered list; the spoken choice returns as a DOMAIN_LOCAL mode.
 * searchAround either stores the start point and issues a second lookup, or stores the destination
 * and starts the POI search, whose listener caches pois for a later route choice.
 * setLocationProvider and setPoiSearcher must be called before putMode or release, since both
 * dereference the services.
 */
package cn.gardario.proguard;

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
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSearchSession extends BaseSession {
    private static final String MODULE = "PlaceSearchSession";
    /**
     * canHandle accepts a mode only when its domain equals one of these strings exactly; any other
     * domain counts as unsupported while the session is unfinished.
     */
    private static final String[] localDomains = {"cn.gardario.localsearch", "DOMAIN_ERROR", "DOMAIN_LOCAL", "UNKNOWN"};
    /**
     * Only the values 0 and 1 start a search in searchAround. putMode only ever assigns 1, so once
     * a keyword request arrives the session stays in keyword mode.
     */
    private int searchMode = 0; // 0：gps搜索，1：关键字搜索
    private String city;  // 搜索范围
    private String position;  //用户输入的关键字
    private double destLatitude; // 目的地纬度
    private double destLongitude; //目的地经度
    private String destAddress; //目的地地址
    /**
     * A negative value means no start point is stored yet; handleLocationResult and searchAround
     * fill the current position only while this is below zero.
     */
    private double currentLatitude = -1; // 当前位置纬度
    private double currentLongitude = -1; // 当前位置经度
    private String currentAddress; // 当前的地址
    private String category; // 搜索类别
    /**
     * True when the next location result is the user's own start point rather than the place being
     * searched; searchAround clears it once it has recorded that start point.
     */
    private boolean awaitingLocation = false;
    /**
     * Set to 2 when a location list is shown and reset to -1 when POI results arrive, so a spoken
     * number picks from pageLocations in the first case and from pois in the second.
     */
    private int listMode = -1; // select list mode -> 2: select location
    private PoiSearchService poiSearcher;
    private LocationService locationProvider;
    /**
     * Current page of location choices; a spoken number n reads entry n-1, and release clears it.
     */
    private List pageLocations;
    /**
     * Cache of the last non-empty POI result; a spoken number n after a POI list gives the route
     * to entry n-1.
     */
    private ArrayList pois;
    /**
     * Passed to both search calls and compared in buildSortItem to decide which sort action is
     * focused.
     */
    private String sortType;
    private int searchType;
    /**
     * pageIndex stays 1 in this class, so the page start offset is (1-1)*5 = 0.
     */
    private int pageSize = 5;
    private int pageIndex = 1;
    private IPoiListener poiListener;
    private ILocationListener locationListener;

    /**
     * The listeners are built here so putMode can hand locationListener to the provider; the
     * services themselves arrive later through the setters.
     */
    public PlaceSearchSession() {
        pois = new ArrayList();
        sortType = "SORT_DEFAULT";
        initListeners();
    }


    /**
     * Routes each incoming mode: in an unfinished session an unsupported one re-prompts or ends
     * the session, a place request starts a lookup, a DOMAIN_LOCAL mode handles cancel or a
     * numbered choice, and any other domain ends the session.
     */
    @Override
    public void putMode(Mode mode) {

        // After a supported mode resets the counter to 3, two unsupported modes in a row each get
        // the re-prompt (3 to 2, 2 to 1) and the third (1 to 0) ends the session.
        if (!finished) {
            if (!canHandle(mode)) {
                if (--talkUnsupportCount > 0) {
                    BaseOutMode object = buildUnsupportProtocol("MUTIPLE", "亲,请说第几个或说取消");
                    outputProtocol(object.toString(), sourceName, requestId);
                    return;
                } else {
                    BaseOutMode object = buildUnsupportProtocol(SpeechPrefs.unsupportType, "抱歉，还是没听明白");
                    outputProtocol(object.toString(), sourceName, requestId);
                    release();
                    return;
                }
            } else {
                talkUnsupportCount = 3;
            }
        }

        // Set before branching so the DOMAIN_LOCAL and fallback replies carry this source even
        // when no place request has set it yet.
        sourceName = "cn.gardario.localsearch";
        modeId = String.valueOf(mode.id);
        if("cn.gardario.localsearch".equals(mode.domain)){

            storeMode(mode);

            PlaceMode pMode = (PlaceMode) mode;

            sourceName = mode.domain;
            requestId = pMode.requestId;
            category = pMode.category;

            // When the UI flag is set, the raw poi, city and category are handed off in a
            // UI_HANDLE_SHOW message and the session ends without any lookup.
            if(uiHandleFlag){
                LogUtil.e("muihandler",uiHandleFlag+"");
                showPoiResult(sourceName,pMode.currentPoi,pMode.currentCity,pMode.category);
                return;
            }else{
                // The waiting reply goes out before any asynchronous lookup, so the user hears
                // something while the location service works.
                WaitingOutMode out = new WaitingOutMode();
                out.ttsAnswer = SpeechPrefs.waitingAnswer;
                out.domain = "SESSION_SHOW";
                out.originType = sourceName;
                out.originCode = requestId;
                outputProtocol(out.toString(), sourceName, requestId);
            }

            if(pMode.currentCity!=null){
                LogUtil.d(MODULE,"pMode.currentCity :"+pMode.currentCity);
            }else{
                LogUtil.d(MODULE,"pMode.currentCity is null");
            }

            if(pMode.currentPoi!=null){
                LogUtil.d(MODULE,"pMode.currentPoi :"+pMode.currentPoi);
            }else{
                LogUtil.e(MODULE,"pMode.currentPoi is null ");
            }


            // City left as is here; searchAround takes it from the located place when it is null
            // or empty. Without awaitingLocation the first location result is treated as the
            // search point directly.
            if("CURRENT_CITY".equals(pMode.currentCity)){
                // if pMode.currentCity is current pos
                if( !"CURRENT_LOC".equals(pMode.currentPoi)&&pMode.currentPoi!=null){
                    searchMode = 1;
                    position = pMode.currentPoi;
                }
                locationProvider.requestLocation(locationListener);
            }else{
                // With an explicit city, a named place or an empty place first fetches the device
                // position as the start point, then resolves the place in that city.
                if(pMode.currentCity!=null && !"".equals(pMode.currentCity)){
                    //  city is not empty
                    city = pMode.currentCity;
                    if("CURRENT_LOC".equals(pMode.currentPoi)){
                        //  position is current pos
                        locationProvider.requestLocation(locationListener);
                    }else if(pMode.currentPoi!=null && !"".equals(pMode.currentPoi)){
                        // position is not current pos
                        position = pMode.currentPoi;
                        LogUtil.i(MODULE, "city :" + city + " position :" + position + " mCategory:" + category + " searchType:" + searchType + "");
                        searchMode = 1; // search by ponit
                        // The device location fetched first becomes the start point; searchAround
                        // then calls searchLocation with city and position to resolve the named
                        // place.
                        awaitingLocation = true;
                        locationProvider.requestLocation(locationListener);
                    }else{
                        //  position is null or empty string
                        LogUtil.i(MODULE, "city :" + city + " mCategory:" + category + " searchType:" + searchType + "");
                        searchMode = 1;
                        // The place is cleared, so the second lookup and the keyword search run
                        // with a null keyword and rely on city and category.
                        position=null;
                        awaitingLocation = true;
                        locationProvider.requestLocation(locationListener);
                    }

                }else{
                    //   city empty or null
                    if("CURRENT_LOC".equals(pMode.currentPoi)){
                        //search poi of current pos
                        locationProvider.requestLocation(locationListener);
                    }else if(pMode.currentPoi==null){
                        // Neither a city nor a place was given, so the user hears the
                        // missing-place message and the session ends.
                        BaseOutMode outMode = TalkOutSession.showTalkMessage(sourceName, modeId, new String[]{SpeechPrefs.placeMissingMessage, requestId});
                        outputProtocol(outMode.toString(), sourceName, requestId);
                        release();
                    }else{
                        // area poi
                        position = pMode.currentPoi;
                        searchMode = 1;
                        locationProvider.requestLocation(locationListener);
                    }
                }
            }
        }else if("DOMAIN_LOCAL".equals(mode.domain)){
            // These modes come back from the onSelected and onCancel protocol strings built in
            // buildLocationChoices and the POI result.
            LocalMode localMode = (LocalMode) mode;

            switch (localMode.getType()) {


            // Only the "cancel" command produces a spoken reply, but every type 0 mode ends the
            // session.
            case 0: {
                BaseOutMode out = new BaseOutMode();
                out.domain = "SESSION_END";
                out.originCode = requestId;
                out.originType = sourceName;

                if (localMode.getCommand().equals("cancel")) {
                    out.type = "PLACE_CANCEL";

                    JSONObject json = new JSONObject();
                    putStringIfPresent(json, "answer", SpeechPrefs.getString("cancel_operation_tts"));
                    putStringIfPresent(json, "tts", SpeechPrefs.getString("cancel_operation_tts"));

                    out.data = json;

                    outputProtocol(out.toString(), sourceName, requestId);
                }

                release();
            }
                break;

            case 2: {
                int selectedNumber = Integer.valueOf(localMode.getNumber());
                LogUtil.e("selected number",selectedNumber+"");
                // A location choice feeds searchAround with awaitingLocation already cleared, so
                // it becomes the destination. For a POI choice, asking for 6 with five cached pois
                // gets the out-of-range answer.
                if (listMode == 2) {
                    searchAround((LocationInfo) pageLocations.get(selectedNumber - 1));
                } else {
                    BaseOutMode out = new BaseOutMode();
                    out.domain = "SESSION_SHOW";
                    out.originCode = requestId;
                    out.originType = sourceName;
                    if(selectedNumber<=pois.size()){
                        showRoute((PoiInfo) pois.get(selectedNumber-1));
                    }else{
                        out.type = "TALK_SHOW";
                        String answer = SpeechPrefs.selectOutOfRangeAnswer;
                        JSONObject json = new JSONObject();
                        putStringIfPresent(json, "answer", answer);

                        out.data = json;
                        outputProtocol(out.toString(), sourceName, requestId);
                    }
                }
            }
                break;

            default:
                break;
            }


        }else{
            // Unknown domain: a recognizer result is echoed back as the question, anything else
            // speaks the unknown reply; both end the session.
            BaseOutMode out = new BaseOutMode();
            out.domain = "SESSION_END";
            out.type = "TALK_SHOW";
            JSONObject json = new  JSONObject ();
            if("DOMAIN_RECOGNIZER".equals(mode.domain)){
                putStringIfPresent(json, "question", mode.query);
                out.data = json;
                outputProtocol(out.toString(), sourceName, requestId);
                release();
            }else{
                putStringIfPresent(json, "answer",SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts")));
                putStringIfPresent(json,"tts",SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts")));

                out.data = json;

                outputProtocol(out.toString(), sourceName, requestId);
                release();
            }

        }
    }

    /**
     * The message is built with the map origin type but routed under this session's sourceName and
     * requestId.
     */
    private void reportError(ErrorUtil ec) {
        BaseOutMode out = TalkOutSession.showTalkMessageAndErrorCode("cn.gardario.map", requestId, ec.message, ec.code);
        outputProtocol(out.toString(), sourceName, requestId);
    }

    /**
     * Shared sink for both listener callbacks. An error object with code 0 counts as success, and
     * a null or empty list ends the session with a no-data message.
     */
    private void handleLocationResult(List infos, ErrorUtil ec) {
        //出现错误
        if (ec != null && ec.code != 0) {
            reportError(ec);
            release();
            return;
        }

        //查询不到记录
        if(infos==null || infos.size()==0){
            reportError(new ErrorUtil(-1,"暂时没有查询到相关数据"));
            release();
            return ;
        }

        switch (infos.size()) {
            case 1:
                // A single match becomes the current position only while none is stored yet, and
                // is always the point to search around.
                if (this.currentLatitude < 0) {
                    currentLatitude = ((LocationInfo) infos.get(0)).getLatitude();
                    currentLongitude = ((LocationInfo) infos.get(0)).getLongitude();
                    currentAddress = ((LocationInfo) infos.get(0)).getAddress();
                }

                searchAround((LocationInfo)infos.get(0));
                break;

            default:

                List pageInfo = null;
                // The page is filled from the page start through the last result, so every number
                // in the spoken list maps to an entry. With pageIndex 1 it holds all results.
                if(infos.size()>(pageIndex - 1)*pageSize){

                    pageInfo = new ArrayList();
                    for (int start = (pageIndex - 1) * pageSize; start < infos.size(); start++) {
                        pageInfo.add(infos.get(start));
                    }
                }

                // listMode 2 makes the next numbered DOMAIN_LOCAL mode pick from pageLocations.
                // The message lists every entry of infos, numbered from 1, which matches the page
                // while pageIndex is 1.
                pageLocations = pageInfo;
                listMode = 2;
                BaseOutMode out = new BaseOutMode();
                out.domain = "SESSION_SHOW";
                out.type = "MUTIPLE_LOCATION";
                out.data = buildLocationChoices(infos);
                out.originType = sourceName;
                out.originCode = requestId;

                outputProtocol(out.toString(), sourceName, requestId);
                break;
        }
    }


    /**
     * Builds a route from the stored current position to the chosen POI. Both start and
     * destination city come from the POI, and the message ends the session.
     */
    private void showRoute(PoiInfo poiInfo) {
        double destLat, destLon, startLat, startLon;
        String startCity, destCity, startAddress, endName;
        destLat = poiInfo.getLatitude();
        destLon = poiInfo.getLongitude();
        startLat = currentLatitude;
        startLon = currentLongitude;
        startAddress = currentAddress;
        endName = poiInfo.getName();
        startCity = poiInfo.getCity();
        destCity = poiInfo.getCity();

        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "ROUTE_SHOW";
        out.originType = this.sourceName;
        out.originCode = this.requestId;
        out.data = buildRouteJson(startLat, startLon, destLat, destLon, startCity, destCity, startAddress, endName);
        outputProtocol(out.toString(), this.sourceName, this.requestId);
    }

    /**
     * Wraps the route in an answer line plus a result object. The key names, including the
     * Longtitude spelling, are the output protocol, so renaming them changes what is emitted.
     */
    private JSONObject buildRouteJson(double fromLatitude, double fromLongtitude,
                                      double toLatitude, double toLongtitude, String fromCity, String toCity,
                                      String fromPosition, String toPosition) {
        JSONObject json = new JSONObject();

        putString(json, "answer", "为您定位到" + toPosition);

        JSONObject content = new JSONObject();

        putObject(content, "fromLatitude", fromLatitude);
        putObject(content, "fromLongtitude", fromLongtitude);
        putObject(content, "toLatitude", toLatitude);
        putObject(content, "toLongtitude", toLongtitude);
        putString(content, "fromCity", fromCity);
        putString(content, "toCity", toCity);
        putString(content, "fromPosition", fromPosition);
        putString(content, "toPosition", toPosition);

        putObject(json, "result", content);

        return json;
    }

    private void searchAround(LocationInfo info) {
        // && binds tighter than ||, so this returns for a null info or for one whose latitude and
        // longitude are both 0. It returns without any output.
        if (info == null || info.getLatitude()==0 && info.getLongitude()==0) {
            return;
        }

        // Clearing the flag before the lookup is issued routes the next result for this listener,
        // even one given at once, into the destination branch.
        if (awaitingLocation) { //出发点
            currentLatitude = info.getLatitude();
            currentLongitude = info.getLongitude();
            currentAddress = info.getAddress();

            awaitingLocation = false;
            // The second lookup resolves the named place within city. Its result comes back
            // through the same listener into handleLocationResult and lands in the destination
            // branch below.
            locationProvider.searchLocation(locationListener, city, position);

            //搜索目的地
        } else {
            destLatitude = info.getLatitude();
            destLongitude = info.getLongitude();
            destAddress = info.getAddress();

            // Covers searches that never fetched a start point, such as the current-city case, by
            // using the destination as the start.
            if(this.currentLatitude<0){
                currentLatitude = info.getLatitude();
                currentLongitude = info.getLongitude();
                currentAddress = info.getAddress();
            }

            // A city given in the request is kept; otherwise the located place supplies the search
            // scope.
            if(city == null || "".equals(city)){
                city = info.getCity();
            }

            // Mode 0 searches around the destination coordinates, mode 1 searches by keyword
            // within city; both report to poiListener with the current sortType.
            switch (searchMode) {
                case 0: // 默认sort  gps 搜
                    LogUtil.i(MODULE, "-search by gps-");
                    poiSearcher.searchPoiNearby(destLatitude, destLongitude, city, category, null,
                            sortType, 100, 1000, poiListener);
                    break;
                case 1: // key 搜 默认sort
                    LogUtil.i(MODULE, "-search by key-");
                    poiSearcher.searchPoi(city, position, category, sortType, 100, 1000, poiListener);
                    break;
            }
        }
    }

    /**
     * Each entry gets an onSelected protocol string carrying its 1-based number, e.g. the second
     * entry carries "select":"2", which lines up with the n-1 index putMode uses for a location
     * choice.
     */
    private JSONObject buildLocationChoices(List addresses) {

        JSONArray items = new JSONArray();
        int selectIndex = 0;
        for (Object o : addresses) {
            LocationInfo address = (LocationInfo)o;
            String cancel = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (selectIndex + 1) + "\"}";
            selectIndex++;
            JSONObject locationInfo = address.parse2JSONObj();
            putStringIfPresent(locationInfo, "onSelected", cancel);
            addToArray(items, locationInfo);
        }

        JSONObject content = new JSONObject();
        putJson(content, "location", items);
        putStringIfPresent(content, "onCancel",
                "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");

        JSONObject json = new JSONObject();
        putStringIfPresent(json, "answer", SpeechPrefs.searchResultAnswer);
        putJson(json, "result", content);
        return json;
    }

    /**
     * The sourceName parameter shadows the field: the message's originType uses the field, while
     * outputProtocol gets the parameter. The session ends right after sending.
     */
    private void showPoiResult(String sourceName, String currentPoi, String currentCity, String category) {
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "UI_HANDLE_SHOW";
        out.originType = this.sourceName;
        out.originCode = this.requestId;

        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "poi", currentPoi);
        putStringIfPresent(data, "city", currentCity);
        putStringIfPresent(data, "category", category);
        putStringIfPresent(data, "sessionType", "POI_SHOW");

        putJson(json, "result", data);
        out.data = json;

        outputProtocol(out.toString(), sourceName, requestId);

        release();
    }

    /**
     * Both listeners are anonymous inner classes, so they read and change this session's fields
     * directly when results arrive.
     */
    private void initListeners() {
        poiListener = new IPoiListener() {
            @Override
            public void onPoiSearchResult(List infos, ErrorUtil ec) {
                LogUtil.d(MODULE, "onPOISearchResult:infos "+infos+",ec "+ec);

                JSONObject json = new JSONObject();
                JSONArray content = new JSONArray();
                // Three outcomes: a non-empty list is shown and cached; an empty list speaks the
                // failure message and ends the session; a null list reports the error code, or -1
                // when no error object came with it.
                if (infos != null) {
                    if (infos.size() > 0) {
                        // The cache is replaced only on a non-empty result, and listMode is reset
                        // so the next spoken number picks a POI instead of a location.
                        pois.clear();
                        listMode = -1;
                        for (int i = 0; i < infos.size(); i++)
                        {
                            content.put(((PoiInfo) infos.get(i)).parse2JSONObj());

                            pois.add(infos.get(i));  // 缓存数据
                        }

                        //buildJSON
                        JSONObject data = new JSONObject();
                        putObject(data, "shops", content);

                        JSONArray actions = new JSONArray();
                        actions.put(buildSortItem(0, "距离")); //index ---> category, 0:距离；1：星级；2：推荐
                        actions.put(buildSortItem(1, "星级"));
                        actions.put(buildSortItem(2, "推荐"));
                        putObject(data, "actions", actions);

                        // The destination and current coordinates are sent along with the list,
                        // using the values searchAround stored before starting the search.
                        putObject(data, "destination_latitude", destLatitude);
                        putObject(data, "destination_longtitude", destLongitude);
                        putString(data, "destination_address", destAddress);
                        putObject(data, "current_latitude", currentLatitude);
                        putObject(data, "current_longtitude", currentLongitude);
                        putString(data, "current_address", currentAddress);
                        putString(data, "onCancel",
                                "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
                        putObject(json, "result", data);
                        putString(json, "answer", SpeechPrefs.searchResultAnswer);

                        BaseOutMode out = new BaseOutMode();
                        out.domain = "SESSION_END";
                        out.type = "POI_SHOW";
                        out.originType = sourceName;
                        out.originCode = requestId;
                        out.data = json;
                        outputProtocol(out.toString(), sourceName, requestId);

                    } else {
                        BaseOutMode out = TalkOutSession.showTalkMessage(sourceName, modeId, new String[]{SpeechPrefs.poiSearchFailedMessage, requestId});
                        outputProtocol(out.toString(), sourceName, requestId);
                        release();
                    }
                } else {
                    int errorCode = -1;
                    if(ec!=null){
                        errorCode = ec.code;
                    }
                    BaseOutMode out = TalkOutSession.showTalkMessageAndErrorCode(sourceName, requestId, SpeechPrefs.poiSearchFailedMessage, errorCode);
                    outputProtocol(out.toString(), sourceName, requestId);
                    release();
                }
            }

        };

        locationListener = new ILocationListener() {
            @Override
            public void onLocationResult(List infos, ErrorUtil ec) {
                LogUtil.d(MODULE,"onLocationResult:infos "+infos+",ec "+ec);
                handleLocationResult(infos, ec);
            }

            @Override
            public void onLocationChanged(LocationInfo info, ErrorUtil ec) {
                LogUtil.d(MODULE,"onLocationChanged:info "+info+",ec "+ec);
                // A single position update is wrapped in a one-element list so it takes the
                // single-match path in handleLocationResult.
                List infos = new ArrayList();
                infos.add(info);
                handleLocationResult(infos,ec);
            }
        };
    }

    /**
     * Must be set before putMode or release run, since both call the provider without a null
     * check.
     */
    public void setLocationProvider(LocationService locationProvider) {
        this.locationProvider = locationProvider;
    }


    public void setPoiSearcher(PoiSearchService poiSearcher) {
        this.poiSearcher = poiSearcher;
    }

    /**
     * The match is exact and case-sensitive; a null domain matches none of the entries.
     */
    @Override
    public boolean canHandle(Mode mode) {
        boolean ret = false;
        for (String domain : localDomains) {
            if (domain.equals(mode.domain)) {
                ret = true;
                break;
            }
        }
        return ret;
    }


    /**
     * Stops location updates, cancels a pending POI search and drops the location page; both
     * services must be set, or this throws.
     */
    @Override
    public void release() {
        super.release();
        LogUtil.d(MODULE, " syncTask cancel_-----------------------------------------");
        locationProvider.stopLocation();
        poiSearcher.cancelSearch();

        if (pageLocations != null) {
            pageLocations.clear();
            pageLocations = null;
        }
    }

    @Override
    public String getType() {
        return MODULE;
    }


    /**
     * The focus flag is true only for the title that matches the current sortType: with
     * SORT_DEFAULT, 推荐 is focused and 距离 and 星级 are not.
     */
    private JSONObject buildSortItem(int category, String text) {
        JSONObject item = new JSONObject();
        putString(item, "title", text);
        putString(item, "onSelected", SpeechPrefs.buildSortProtocol(category));

        boolean isDefault = false;
        isDefault = isDefault || ("SORT_DEFAULT".equals(sortType) && "推荐".equals(text));
        isDefault = isDefault || ("SORT_DISTANCE".equals(sortType) && "距离".equals(text));
        isDefault = isDefault || ("SORT_RATING".equals(sortType) && "星级".equals(text));
        putObject(item, "focus", isDefault);
        return item;
    }

    /**
     * A failed put is printed and leaves the key out, so building the message goes on.
     */
    private void putString(JSONObject jsonObject, String name, String value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Same as putString for any value type; the boolean, double and nested JSON values in this
     * class all go through here.
     */
    private void putObject(JSONObject jsonObject, String name, Object value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }



}
