/*
 * Runs a nearby-place search dialogue. handle() reads a local-search request, shows a waiting
 * message and asks LocationOperate for a fix; the shared locationListener then starts a POI
 * search, and poiListener turns the results into a POI_SHOW message with sort actions. When the
 * request names both a city and a place, locationListener is called twice: first for the device
 * position, then for the named place. A later DOMAIN_LOCAL request of type 2 changes sortType and
 * repeats the search from the coordinates, city and position kept in the fields. Failures and
 * other domains end the session through finish(), which cancels pending location and POI work;
 * both setters must run before handle(), since the operate objects are used without null checks.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceTexts;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.IPoiListener;
import cn.gardario.vui.interfaces.LocationOperate;
import cn.gardario.vui.interfaces.PoiSearchExtOperate;
import cn.gardario.vui.modes.LocationInfo;
import cn.gardario.vui.modes.PoiInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSearchSession extends BaseSession {

    /**
     * accepts() matches a request domain against these entries exactly; handle() treats the first
     * as a new search, DOMAIN_LOCAL as a sort choice and anything else as an end with a fixed
     * answer.
     */
    private final static String[] HANDLED_DOMAINS = { "cn.gardario.localsearch",  "DOMAIN_ERROR", "DOMAIN_LOCAL", "UNKNOWN" };

    private PoiSearchExtOperate poiOperate;
    private IPoiListener poiListener;
    private LocationOperate locationOperate;
    private ILocationListener locationListener;
    private String domain; 

    /**
     * 0 searches around latitude/longitude with searchPoiExtended, and 1 searches by city and
     * position text with searchPoiDetailed. handle() only ever sets it to 1; 0 is the initial
     * value.
     */
    private int searchMode = 0;
    private String position;
    private String city;
    private String sessionId;
    /**
     * Coordinates of the last fix taken outside the waiting step, with destinationAddress below.
     * They are sent as the destination and reused by the DOMAIN_LOCAL re-search in mode 0.
     */
    private double latitude;
    private double longitude;
    /**
     * -1.0 marks the device position as not yet known. locationListener fills these from the fix
     * taken while waitingForCurrentLocation is set, or else from the first fix; poiListener
     * reports them as current_*.
     */
    private double currentLatitude = -1.0;
    private double currentLongitude = -1.0;
    private String currentAddress;
    private String destinationAddress;
    private String sourceTag;
    private String category; 
    private String searchType ;
    // set while the current location is fetched before searching the given city/position
    private boolean waitingForCurrentLocation = false;
    /**
     * Holds SORT_DEFAULT, SORT_DISTANCE or SORT_RATING. It is passed to every search and lets
     * buildActionItem mark the focused sort button.
     */
    private String sortType = "SORT_DEFAULT"; 
    
    /**
     * The listeners are created once here, so the same instances are handed to every location and
     * POI call, including the second location callback.
     */
    public PlaceSearchSession() {
        initListeners();
    }

    @Override
    public void handle(Request request) {
        requestCode = String.valueOf(request.code);
        if ("cn.gardario.localsearch".equals(request.domain)) {
            saveRequest(request);
            LocalSearchRequest pMode = (LocalSearchRequest) request;
            domain=request.domain;
            sessionId = pMode.sessionId;
            category = pMode.category;
            sourceTag = pMode.text;
            searchType = pMode.searchType;

            // The waiting message goes out before any location call, so the user sees it even when
            // the request ends at once below.
            WaitingMode m = new WaitingMode();
            m.message = PreferenceTexts.WAITING_TIP;
            m.type = "SESSION_SHOW";
            m.domain = domain;
            m.sessionId = sessionId;
            deliver(m.toString(), domain, sessionId);
            if(pMode.city!=null){
            	LogUtil.e("PlaceSearchSession", "pMode.currentCity :"+pMode.city);
            }else{
            	LogUtil.e("PlaceSearchSession", "pMode.currentCity is null");
            }
            if(pMode.poi!=null){
            	LogUtil.e("PlaceSearchSession", "pMode.currentPoi :"+pMode.poi);
            }else{
            	LogUtil.e("PlaceSearchSession", "pMode.currentPoi is null ");
            }
            
            // city is not assigned in this branch, so on a fresh session it is null and
            // locationListener takes it from the fix. Example: poi CURRENT_LOC gives one fix and
            // searchPoiExtended around it in mode 0, while a named poi switches to mode 1 and
            // searchPoiDetailed by that name.
            if ("CURRENT_CITY".equals(pMode.city)) {
                if ("CURRENT_LOC".equals(pMode.poi) || pMode.poi == null) {
                    locationOperate.requestLocation(locationListener);
                } else {
                    searchMode = 1;
                    position = pMode.poi;
                    locationOperate.requestLocation(locationListener);
                }
            } else { 
                // Without a city, a named place still needs a fix to supply the city. With neither
                // a city nor a place there is nothing to search, so the session ends with the
                // location-failed text.
                if (pMode.city == null || "".equals(pMode.city)) {
                    if ("CURRENT_LOC".equals(pMode.poi)) {
                        locationOperate.requestLocation(locationListener);
                    } else if (pMode.poi == null) {
                        BaseOutMode outMode = OutModeFactory.createSessionEnd(domain, requestCode, 
                                new String[]{ PreferenceTexts.LOCATION_FAILED_TIP, sessionId});
                        deliver(outMode.toString(), domain, sessionId);
                        finish();
                    }else{
                    	position = pMode.poi;
                        searchMode = 1;
                        locationOperate.requestLocation(locationListener);
                    }
                } else {
                    // With an explicit city and a named or empty place, waitingForCurrentLocation
                    // makes the first fix record the device position and call
                    // searchLocationByKey(city, position). The second callback then holds the
                    // place's coordinates and runs the detailed search.
                    city = pMode.city;
                    if ("CURRENT_LOC".equals(pMode.poi)) {
                        locationOperate.requestLocation(locationListener);
                    } else {
                        if (pMode.poi == null || "".equals(pMode.poi)) {
                            LogUtil.i("PlaceSearchSession", "city :" + city + 
                                     " mCategory:" + category + " searchType:" + searchType);
                            searchMode = 1;
                            position = null;
                            waitingForCurrentLocation = true;
                            locationOperate.requestLocation(locationListener);
                        }else{
                            position = pMode.poi;
                            LogUtil.i("PlaceSearchSession", "city :" + city +
                                    " position :" + position + " mCategory:" + category + " searchType:" + searchType);
                            searchMode = 1;
                            waitingForCurrentLocation = true;
                            locationOperate.requestLocation(locationListener);
                        }
                    }
                }
            }
        } else if (!"DOMAIN_LOCAL".equals(request.domain)) {
            // domain and sessionId still hold the last search request's values, or null on a fresh
            // session, and the end message is routed with them.
            BaseOutMode m = new BaseOutMode();
            m.type = "SESSION_END";
            m.showType = "TALK_SHOW";
            JSONObject content = new JSONObject();

            if ("DOMAIN_RECOGNIZER".equals(request.domain)) {
                putString(content, "question", request.text);

                m.content = content;
                deliver(m.toString(), domain, sessionId);
                finish();
            } else {
                putString(content, "answer", PreferenceTexts.DEFAULT_ANSWER);
                m.content = content;

                deliver(m.toString(), domain, sessionId);
                finish();
            }
        } else { 
            LocalRequest localRequest = (LocalRequest)request;
            // Type 2 carries a sort choice as text: 1 distance, 2 rating, 3 default. Any other
            // number keeps the current sortType, and text that is not a number makes
            // Integer.valueOf throw NumberFormatException.
            if (localRequest.getType() == 2) {  
                int selected = Integer.valueOf(localRequest.getValue());
                switch (selected) {
                case 1:
                    sortType = "SORT_DISTANCE";
                    break;
                case 2:
                    sortType = "SORT_RATING";
                    break;
                case 3:
                    sortType = "SORT_DEFAULT";
                    break;
                }
                
                // The search is repeated with the state left by the last location fix, so it only
                // has real coordinates, city or position after locationListener has run. The new
                // results arrive again in poiListener.
                switch (searchMode) {
                    case 0:
                        LogUtil.i("PlaceSearchSession", ".onSelect. mLatitude:" + latitude 
                                + " mLongtitude:" + longitude + " searchTypeString:" + sortType
                                + " selected :" + selected);
                        poiOperate.searchPoiExtended(String.valueOf(latitude), 
                                String.valueOf(longitude), city, category, sortType,   
                                20, 1000, searchType, this.poiListener);
                        break;
                    case 1:
                        LogUtil.i("PlaceSearchSession", ".onSelect. position:" + position 
                                + " city:" + city + " searchTypeString:" + sortType
                                + " selected :" + selected);
                        poiOperate.searchPoiDetailed(city, position, category, sortType, 
                                20, 0, searchType, this.poiListener);
                        break;
                 }   
            }
        }
    }
    
    private void initListeners() {
        // Results are handled in three ways. A non-empty list becomes a POI_SHOW end message; an
        // empty list ends the session with the not-found text; a null list ends it with the error
        // code, or -1 when error is null.
        poiListener = new IPoiListener() {

            @Override
            public void onPoiSearchResult(List pois, ErrorUtil error) {
                System.out.println(".onPoiSearchResult.");
                JSONObject content = new JSONObject();

                JSONArray shops = new JSONArray();
                if(pois!=null){
                	if (pois.size() > 0) {
                		for (int i=0; i < pois.size(); i++) {
                			PoiInfo poi = (PoiInfo)pois.get(i);
                			String id = poi.mId;
                			String name = poi.mName;
                			String branch = poi.mBranchName;
                			String address = poi.mAddr;
                			String tel = poi.mTel;
                			String city = poi.mCity;
                			int distance = poi.mDistance;
                			float rating = poi.mRating;
                			String url = poi.mUrl;
                			String[] regions = poi.mRegions;
                			String[] categories = poi.mCategories;
                			LocationInfo location = poi.mLocationInfo;
                			// These locals shadow the session's coordinate fields inside the loop.
                			// They stay null when the POI has no location, and org.json drops a
                			// key whose value is null, so such a shop carries no latitude keys.
                			String latitude = null;
                			String longtitude = null;
                			if (location != null) {
                				latitude = String.valueOf(location.getLatitude());
                				longtitude = String.valueOf(location.getLongitude());
                			}
                			
                			JSONObject shop = new JSONObject();
                			putValue(shop, "id", id);
                			putValue(shop, "name", name);
                			putValue(shop, "branch_name", branch);
                			putValue(shop, "address", address);
                			putValue(shop, "telephone", tel);
                			putValue(shop, "city", city);
                			putValue(shop, "distance", String.valueOf(distance));
                			putValue(shop, "rate", String.valueOf(rating));
                			putValue(shop, "url", url);
                			putValue(shop, "latitude", latitude);
                			putValue(shop, "longtitude", longtitude);
                			JSONArray regionArray = toJsonArray(shop, regions);
                			putValue(shop, "regions", regionArray);
                			JSONArray categoryArray = toJsonArray(shop, categories);
                			putValue(shop, "categories", categoryArray);

                			shops.put(shop);
                		}
                		JSONObject pVauleJ = new JSONObject();
                		putValue(pVauleJ, "shops", shops);
                		// The three sort actions are rebuilt on every result so that
                		// buildActionItem marks the one matching the current sortType.
                		JSONArray actions = new JSONArray();
                		actions.put(buildActionItem(0, "距离"));
                		actions.put(buildActionItem(1, "星级"));
                		actions.put(buildActionItem(2, "推荐"));
                		putValue(pVauleJ, "actions", actions);

                		// Outside the loop latitude and longitude are the session fields again,
                		// that is, the destination of the last fix.
                		putValue(pVauleJ, "destination_latitude", latitude);
                		putValue(pVauleJ, "destination_longtitude", longitude);
                		putValue(pVauleJ, "destination_address", destinationAddress);
                		// The current_* doubles go through the Object overload of putValue. They
                		// read -1.0 only if no fix ever set them.
                		putValue(pVauleJ, "current_latitude", currentLatitude);
                		putValue(pVauleJ, "current_longtitude", currentLongitude);
                		putValue(pVauleJ, "current_address", currentAddress);

                		putValue(content, "result", pVauleJ);
                		putValue(content, "answer", "为您找到" + category);
                		BaseOutMode m = new BaseOutMode();
                		m.type = "SESSION_END";
                		m.showType = "POI_SHOW";
                		m.domain = domain;
                		m.sessionId = sessionId;
                		m.content = content;
                		// Unlike the empty and null cases, this path does not call finish(), so
                		// the location and POI operations are not cancelled after a successful
                		// result.
                		deliver(m.toString(), domain, sessionId);
                	} else { 
                		BaseOutMode m = OutModeFactory.createSessionEnd(domain, requestCode,
                				new String[] {PreferenceTexts.POI_NOT_FOUND_TIP, sessionId});
                		deliver(m.toString(), domain, sessionId);
                		finish();
                	}
            	}else {
	                    int eCode = -1;
	                    if (error != null) {
	                        eCode = error.code;
	                    }
	                    BaseOutMode m = OutModeFactory.createAnswerCode(domain, sessionId, 
	                            PreferenceTexts.POI_NOT_FOUND_TIP, eCode);
	                    deliver(m.toString(), domain, sessionId);
	                    finish();
                }
            }
        };
        
        locationListener = new ILocationListener() {

            @Override
            public void onLocationResult(LocationInfo location, ErrorUtil error) {
                // A fix counts only when it exists and is not 0 in both coordinates. Otherwise the
                // session ends with the location-failed text and the error code, or -1.
                if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                    // In the two-step case the device position is stored and the named place is
                    // looked up through this same listener. The flag is cleared so the next
                    // callback takes the destination path instead of repeating the lookup.
                    if (waitingForCurrentLocation) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        currentAddress = location.getAddress();
                        locationOperate.searchLocationByKey(locationListener, city, position);
                        waitingForCurrentLocation = false;
                        return;
                    } 
                    
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    destinationAddress = location.getAddress();
                    // When no two-step lookup ran, the device position and the destination are the
                    // same fix. The -1.0 start value is what marks current as still unset.
                    if (currentLatitude < 0) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        currentAddress = location.getAddress();
                    }   
                    // A city from the request is kept; otherwise the fix supplies it, as for
                    // CURRENT_CITY requests.
                    if(city==null||"".equals(city)){
                    	city= location.getCity();	
                    }
                    
                    switch (searchMode) {
                    case 0:
                        LogUtil.i("PlaceSearchSession", "-search by gps-");
                        poiOperate.searchPoiExtended(String.valueOf(latitude), 
                                String.valueOf(longitude), city, category, sortType,   
                                20, 1000, searchType, poiListener);
                        break;
                    case 1:
                        LogUtil.i("PlaceSearchSession", "-search by key-");
                        poiOperate.searchPoiDetailed(city, position, category, sortType, 
                                20, 0, searchType, poiListener);
                        break;
                    }   
                    LogUtil.i("PlaceSearchSession", ".onLocationResult. mLatitude:" + latitude 
                              + " mLongtitude:" + longitude + " searchType:" + searchType+"mCategory :"+category);
                } else {
                    int resultCode = -1;
                    if (error != null) {
                        resultCode = error.code;
                    }
                    LogUtil.i("PlaceSearchSession", ".onLocationResult. no result" + resultCode);
                    BaseOutMode m = OutModeFactory.createAnswerCode(domain, sessionId, 
                           PreferenceTexts.LOCATION_FAILED_TIP, resultCode);
                    deliver(m.toString(), domain, sessionId);
                    finish();
                }
            }
        };
    }
    
    public void setLocationOperate(LocationOperate operate) {
        this.locationOperate = operate;
    }
    
    public void setPoiOperate(PoiSearchExtOperate operate) {
        this.poiOperate = operate;
    }

	@Override
	public boolean accepts(Request request) {
        // The constant is on the left of equals, so a request with a null domain simply does not
        // match.
        for (String domain : HANDLED_DOMAINS) {
            if (domain.equals(request.domain)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Cancels the location request and POI search that may still be running. Both operate objects
     * must have been set, since there is no null check.
     */
    @Override
    public void finish() {
        super.finish();
        LogUtil.e("PlaceSearchSession", " syncTask cancel_-----------------------------------------");
        locationOperate.cancelLocation();
        poiOperate.cancelPoiSearch();
    }

    @Override
    public String getDomain() {
        return "PlaceSearchSession";
    }
    
    /**
     * Builds one sort button with its title and the select action from PreferenceTexts for its
     * index. focus is true only for the button that pairs with sortType: SORT_DEFAULT with 推荐,
     * SORT_DISTANCE with 距离, SORT_RATING with 星级. Example: after a type 2 request with value 2,
     * only the 星级 button is focused.
     */
    private JSONObject buildActionItem(int index, String name) {
        JSONObject action = new JSONObject();
        putValue(action, "title", name);
        putValue(action, "onSelected", PreferenceTexts.selectAction(index));
        boolean focus = false;
        if ("SORT_DEFAULT".equals(sortType) && "推荐".equals(name)) {
            focus = true;
        }
        if ("SORT_DISTANCE".equals(sortType) && "距离".equals(name)) {
            focus = true;
        }
        if ("SORT_RATING".equals(sortType) && "星级".equals(name)) {
            focus = true;
        }
        
        putValue(action, "focus", focus);
        return action;
    }
    
    /**
     * Both overloads print and swallow JSONException, so a failed put leaves the key out and
     * building the message goes on.
     */
    private void putValue(JSONObject json, String attrName, String value) {
        try {
            json.put(attrName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void putValue(JSONObject json, String attrName, Object value) {
        try {
            json.put(attrName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A null array becomes an empty JSON array, so regions and categories are always present in
     * each shop.
     */
    private JSONArray toJsonArray(JSONObject json, String[] values) {
        JSONArray ja = new JSONArray();
        if (values != null) {
            for (String value : values) {
                ja.put(value);
            }
        }
        
        return ja;
    }
}
