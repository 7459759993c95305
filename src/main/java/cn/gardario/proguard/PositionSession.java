/*
 * Locates a place for a map-domain request and reports its coordinates, city and address, a
 * numbered list of matches to pick from, or an error. putMode stores the requested city and
 * position and turns empty values into the CURRENT_CITY / CURRENT_LOC markers. It then sends a
 * waiting reply, sets searchState and asks the LocationService either for the current location or
 * for a city-plus-place search. Every service callback goes through onLocationsResult. A single
 * result goes to handleLocation, whose branch depends on searchState; that branch may start a
 * nearby or second search, whose callback re-enters the same path. A later DOMAIN_LOCAL mode picks
 * an entry from the stored list or cancels, and release ends the session.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.modes.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionSession
  extends BaseSession
{
  /**
   * Domains accepted by canHandle: map requests and local confirm or select commands.
   */
  private static final String[] domains;
  private String city;
  private double latitude;
  /**
   * Both callbacks funnel into onLocationsResult; a single changed location is wrapped in a
   * one-element list so it takes the single-result path.
   */
  private ILocationListener locationListener = new ILocationListener()
  {
    @Override
    public void onLocationChanged(LocationInfo info, ErrorUtil error)
    {
      LogUtil.d("PositionSession", "onLocationChanged: info " + info + ", code " + error);
      ArrayList infos = new ArrayList();
      infos.add(info);
      PositionSession.this.onLocationsResult(infos, error);
    }
    
    @Override
    public void onLocationResult(List infos, ErrorUtil error)
    {
      LogUtil.d("PositionSession", "onLocationChanged: infos " + infos + ", code " + error);
      PositionSession.this.onLocationsResult(infos, error);
    }
  };
  private LocationService locationOperate;
  /**
   * Last multi-result list, kept so a later numbered selection in putMode can index into it;
   * emptied and dropped by release.
   */
  private List locationInfos;
  private double longitude;
  private String position;
  /**
   * Tells handleLocation what the next single result is for: OUTPUT_DATA reports it,
   * SEARCH_WITH_CITY_POI reports a direct search hit, SEARCH_AGAIN uses it to find the city,
   * GET_CITY_NULL takes the city from a nearby lookup.
   */
  private String searchState = "OUTPUT_DATA";
  
  static
  {
    String[] domainList = new String[3];
    domainList[0] = "cn.gardario.map";
    domainList[1] = "DOMAIN_LOCAL";
    domainList[2] = "UNKNOWN";
    domains = domainList;
  }
  
  /**
   * Replaces the CURRENT_LOC marker with display text and turns a null or CURRENT_CITY city into
   * an empty string before formatting, so the spoken answer never carries the marker names; answer
   * and tts get the same formatted text.
   */
  private JSONObject buildLocateResult(double lat, double lng, int resultCode, String poi, String cityName, String address)
  {
    JSONObject response = new JSONObject();
    if ("CURRENT_LOC".equals(poi)) {
      poi = "当前位置";
    }
    if ((cityName == null) || ("CURRENT_CITY".equals(cityName))) {
      cityName = "";
    }
    putJsonQuietly(response, "answer", (Object)DataTool.formatString(SpeechPrefs.getString("position_locate_city_poi"), cityName, poi));
    putJsonQuietly(response, "tts", (Object)DataTool.formatString(SpeechPrefs.getString("position_locate_city_poi"), cityName, poi));
    JSONObject result = new JSONObject();
    putJsonQuietly(result, "latitude", (Object)String.valueOf(lat));
    putJsonQuietly(result, "longtitude", (Object)String.valueOf(lng));
    putJsonQuietly(result, "position", (Object)poi);
    putJsonQuietly(result, "city", (Object)cityName);
    putJsonQuietly(result, "address", (Object)address);
    putJsonQuietly(response, "result", result);
    return response;
  }
  
  /**
   * On JSONException the stack trace is printed and the key is left unset; building the rest of
   * the response continues.
   */
  private void putJsonQuietly(JSONObject json, String key, Object value)
  {
    try
    {
      json.put(key, value);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Each entry's onSelected command carries a 1-based index; for example, the third entry sends
   * select "3", and putMode maps that back to locationInfos.get(2).
   */
  private JSONObject buildMultipleLocationResponse(List infos)
  {
    JSONArray locations = new JSONArray();
    JSONObject response = new JSONObject();
    int index = 0;
    for (LocationInfo info : (List<LocationInfo>)infos)
    {
      // each entry carries the 1-based command sent back when the user picks it
      String onSelected = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\"" + (index + 1) + "\"}";
      index++;
      JSONObject item = info.parse2JSONObj();
      putStringIfPresent(item, "onSelected", onSelected);
      addToArray(locations, item);
    }
    JSONObject result = new JSONObject();
    putJson(result, "locations", locations);
    // Cancel sends confirm "cancel", which the putMode local branch answers with ROUTE_CANCEL.
    putStringIfPresent(result, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
    putStringIfPresent(response, "answer", SpeechPrefs.getString("place_search_location_item_tts"));
    putStringIfPresent(response, "tts", SpeechPrefs.getString("place_search_location_item_tts"));
    putJson(response, "result", result);
    return response;
  }
  
  /**
   * Reads the latitude, longitude and position fields, so handleLocation must store the
   * coordinates before calling this; the SESSION_END domain ends the dialogue with this reply.
   */
  private BaseOutMode buildPositionResponse(String cityName, String address)
  {
    BaseOutMode outMode = new BaseOutMode();
    outMode.domain = "SESSION_END";
    outMode.originType = "cn.gardario.map";
    outMode.originCode = this.requestId;
    outMode.type = "POSITION_SHOW";
    outMode.data = buildLocateResult(this.latitude, this.longitude, 0, this.position, cityName, address);
    return outMode;
  }
  
  /**
   * Coordinates are stored first because every branch below either builds a response or starts
   * searchNearby from them.
   */
  private void handleLocation(LocationInfo info)
  {
    this.latitude = info.getLatitude();
    this.longitude = info.getLongitude();
    if ("SEARCH_WITH_CITY_POI".equals(this.searchState))
    {
      outputProtocol(buildPositionResponse(info.getCity(), info.getAddress()).toString(), this.sourceName, this.requestId);
    }
    else if ("OUTPUT_DATA".equals(this.searchState))
    {
      // promptType records why a city lookup was started, so the GET_CITY_NULL branch can later
      // either output the result or search again.
      this.promptType = "OUTPUT_DATA";
      String cityName = info.getCity();
      String address = info.getAddress();
      if ((cityName == null) || ("".equals(cityName)))
      {
        // no city known yet: resolve it from the coordinates first
        if ((this.latitude > 0.0D) && (this.longitude > 0.0D))
        {
          this.searchState = "GET_CITY_NULL";
          this.locationOperate.searchNearby(this.locationListener, this.latitude, this.longitude);
        }
        else
        {
          sendError(-120000, SpeechPrefs.getString("position_error_tts"));
          release();
        }
        return;
      }
      outputProtocol(buildPositionResponse(cityName, address).toString(), this.sourceName, this.requestId);
    }
    else if ("SEARCH_AGAIN".equals(this.searchState))
    {
      // Reached when only the city was left as CURRENT_CITY; the current location supplies the
      // city, and the named position is then searched in it.
      this.promptType = "SEARCH_AGAIN";
      String searchCity;
      if ("CURRENT_CITY".equals(this.city)) {
        searchCity = info.getCity();
      } else {
        searchCity = this.city;
      }
      if ((searchCity == null) || ("".equals(searchCity)))
      {
        if ((this.latitude > 0.0D) && (this.longitude > 0.0D))
        {
          this.searchState = "GET_CITY_NULL";
          this.locationOperate.searchNearby(this.locationListener, this.latitude, this.longitude);
        }
        else
        {
          sendError(-120000, SpeechPrefs.getString("position_error_tts"));
          release();
        }
        return;
      }
      // Switching to OUTPUT_DATA before the search makes its single result be reported directly
      // instead of starting this branch again.
      this.searchState = "OUTPUT_DATA";
      if (this.locationOperate != null) {
        this.locationOperate.searchLocation(this.locationListener, searchCity, this.position);
      } else {
        TalkOutSession.logNullArgument("PositionSession", "ILocationOperate");
      }
    }
    else if ("GET_CITY_NULL".equals(this.searchState))
    {
      // The result here comes from searchNearby; without a city there is nothing left to try, so
      // the session ends with an error.
      String foundCity = info.getCity();
      if ((foundCity == null) || ("".equals(foundCity)))
      {
        sendError(-120000, SpeechPrefs.getString("position_city_error_tts"));
        release();
        return;
      }
      String address = info.getAddress();
      if (this.promptType == "OUTPUT_DATA")
      {
        outputProtocol(buildPositionResponse(foundCity, address).toString(), this.sourceName, this.requestId);
      }
      else if (this.promptType == "SEARCH_AGAIN")
      {
        this.searchState = "OUTPUT_DATA";
        LogUtil.i("PositionSession", "LocationSearch search again City " + foundCity + " mPos:" + this.position);
        if (this.locationOperate != null) {
          this.locationOperate.searchLocation(this.locationListener, foundCity, this.position);
        } else {
          TalkOutSession.logNullArgument("PositionSession", "ILocationOperate");
        }
      }
    }
  }
  
  /**
   * A nonzero error code is reported and the session released; one result goes to handleLocation;
   * two or more are stored and shown for selection; a null or empty list reports a no-result error
   * with code -1.
   */
  private void onLocationsResult(List infos, ErrorUtil error)
  {
    if ((error != null) && (error.code != 0))
    {
      sendErrorResult(error);
      release();
    }
    else if ((infos != null) && (infos.size() != 0))
    {
      switch (infos.size())
      {
      case 1: 
        handleLocation((LocationInfo)infos.get(0));
        break;
      default: 
        // Kept for the numbered selection; searchState stays unchanged, so the picked entry is
        // later handled under the same state.
        this.locationInfos = infos;
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_SHOW";
        outMode.type = "MUTIPLE_LOCATION";
        outMode.data = buildMultipleLocationResponse(infos);
        outMode.originType = this.sourceName;
        outMode.originCode = this.requestId;
        outputProtocol(outMode.toString(), this.sourceName, this.requestId);
        break;
      }
    }
    else
    {
      sendErrorResult(new ErrorUtil(-1, SpeechPrefs.getString("position_no_result_tts")));
      release();
    }
  }
  
  private void sendError(int code, String message)
  {
    outputProtocol(TalkOutSession.showTalkMessageAndErrorCode("cn.gardario.map", this.requestId, message, code).toString(), this.sourceName, this.requestId);
  }
  
  private void sendErrorResult(ErrorUtil error)
  {
    outputProtocol(TalkOutSession.showTalkMessageAndErrorCode("cn.gardario.map", this.requestId, error.message, error.code).toString(), this.sourceName, this.requestId);
  }
  
  @Override
  public boolean canHandle(Mode mode)
  {
    for (String domain : domains) {
      if (mode.domain.equals(domain)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public String getType()
  {
    return "PositionSession";
  }
  
  @Override
  public void putMode(Mode mode)
  {
    LogUtil.d("PositionSession", "putMode:mode " + mode);
    LogUtil.d("PositionSession", "Unsupport mTalkUnsupportCount: " + this.talkUnsupportCount);
    // A mode outside the domain list, or one from the current source, counts as misunderstood: the
    // counter drops by one, and while it stays above zero the user is asked to repeat. For
    // example, a count of 2 leaves 1 and asks again, and the next miss leaves 0 and ends the
    // session.
    if ((!canHandle(mode)) || (this.sourceName.equals(mode.domain)))
    {
      this.talkUnsupportCount = (-1 + this.talkUnsupportCount);
      if (this.talkUnsupportCount > 0)
      {
        outputProtocol(buildUnsupportProtocol(String.valueOf(this.promptType), "可以再说一遍吗").toString(), this.sourceName, this.requestId);
        return;
      }
      outputProtocol(buildUnsupportProtocol(SpeechPrefs.unsupportEndType, "抱歉，还是没听明白").toString(), this.sourceName, this.requestId);
      release();
      return;
    }
    if ("cn.gardario.map".equals(mode.domain))
    {
      this.sourceName = "cn.gardario.map";
      storeMode(mode);
      MapSessionRequest request = (MapSessionRequest)mode;
      this.city = request.city;
      this.position = request.position;
      this.requestId = request.requestId;
      // Empty or missing values become markers that the checks below and buildLocateResult
      // recognise.
      if ((this.city == null) || (this.city.equals(""))) {
        this.city = "CURRENT_CITY";
      }
      if ((this.position == null) || (this.position.equals(""))) {
        this.position = "CURRENT_LOC";
      }
      WaitingOutMode waitingMode = new WaitingOutMode();
      waitingMode.ttsAnswer = SpeechPrefs.waitingAnswer;
      waitingMode.originType = mode.domain;
      waitingMode.originCode = this.requestId;
      waitingMode.originType = this.sourceName;
      outputProtocol(waitingMode.toString(), this.sourceName, this.requestId);
      // A current-location position reports the device location itself (OUTPUT_DATA); a named
      // place in the current city first needs that city (SEARCH_AGAIN).
      if (("CURRENT_CITY".equals(this.city)) || ("CURRENT_LOC".equals(this.position)))
      {
        LogUtil.d("PositionSession", "getCurrentLocation " + this.city + " " + this.position);
        this.searchState = "SEARCH_AGAIN";
        if ("CURRENT_LOC".equals(this.position)) {
          this.searchState = "OUTPUT_DATA";
        }
        if (this.locationOperate != null)
        {
          this.locationOperate.requestLocation(this.locationListener);
          return;
        }
        // Without a location service the request is only logged; apart from the waiting reply
        // nothing is sent and the session stays open.
        TalkOutSession.logNullArgument("PositionSession", "ILocationOperate");
        return;
      }
      LogUtil.d("PositionSession", "search location :" + this.city + " " + this.position);
      if (this.locationOperate != null)
      {
        // City and place are both known, so they are searched directly and the hit is reported as
        // is.
        this.searchState = "SEARCH_WITH_CITY_POI";
        this.locationOperate.searchLocation(this.locationListener, this.city, this.position);
        return;
      }
      TalkOutSession.logNullArgument("PositionSession", "ILocationOperate");
      return;
    }
    if ("DOMAIN_LOCAL".equals(mode.domain))
    {
      LocalMode localMode = (LocalMode)mode;
      switch (localMode.getLocalType())
      {
      case 0: 
      {
        // confirm / cancel command
        BaseOutMode endMode = new BaseOutMode();
        endMode.domain = "SESSION_END";
        endMode.originCode = this.requestId;
        endMode.originType = this.sourceName;
        // Only "cancel" gets a reply; any other confirm value ends the session silently, and both
        // cases release it.
        if (localMode.getConfirm().equals("cancel"))
        {
          endMode.type = "ROUTE_CANCEL";
          JSONObject data = new JSONObject();
          putStringIfPresent(data, "answer", SpeechPrefs.getString("cancel_operation_tts"));
          putStringIfPresent(data, "tts", SpeechPrefs.getString("cancel_operation_tts"));
          endMode.data = data;
          outputProtocol(endMode.toString(), this.sourceName, this.requestId);
        }
        release();
        break;
      }
      case 2: 
      {
        // 1-based pick from the location list
        BaseOutMode showMode = new BaseOutMode();
        showMode.domain = "SESSION_SHOW";
        showMode.originType = this.sourceName;
        showMode.originCode = this.requestId;
        // The value is 1-based. Zero, a negative number or a missing list gets the out-of-range
        // answer.
        int selected = Integer.valueOf(localMode.getSelect()).intValue();
        // locationInfos is null if no multi-result reply happened or the session was released.
        if ((this.locationInfos != null) && (selected > 0) && (selected <= this.locationInfos.size()))
        {
          handleLocation((LocationInfo)this.locationInfos.get(selected - 1));
          break;
        }
        showMode.type = "TALK_SHOW";
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", SpeechPrefs.getString("choose_item_out_range_tts"));
        showMode.data = data;
        outputProtocol(showMode.toString(), this.sourceName, this.requestId);
        break;
      }
      default: 
        break;
      }
    }
  }
  
  @Override
  public void release()
  {
    super.release();
    if (this.locationOperate != null) {
      this.locationOperate.stopLocation();
    }
    if (this.locationInfos != null) {
      this.locationInfos.clear();
    }
    this.locationInfos = null;
  }
  
  /**
   * Must be called before putMode; otherwise location requests are only logged.
   */
  public void setLocationOperate(LocationService locationService)
  {
    this.locationOperate = locationService;
  }
}
