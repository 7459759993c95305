/*
 * Handles one weather request in a voice session and sends the reply as a protocol message.
 * putMode stores the request's keyword, answer, raw result, source name and request id in fields.
 * It then replies at once, or asks the text service for weather, or first asks the location
 * service for the city. The two listener objects read those fields when the asynchronous answers
 * arrive, so the fields must stay in place until the session ends. The location path starts only
 * once the location service is injected through its setter; otherwise it just logs the missing
 * service. Every finished path ends with release, which stops pending location work only if a
 * lookup was started.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.interfaces.LocationService;
import cn.gardario.vui.interfaces.StringCallback;
import cn.gardario.vui.interfaces.TextService;
import cn.gardario.vui.modes.LocationInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherSession extends BaseSession {

    /**
     * canHandle accepts a mode only when its domain equals one of these exactly. Only the first
     * entry leads to work in putMode; the other three pass canHandle and then produce no output.
     */
    private static final String[] DOMAINS = new String[] {
            "cn.gardario.weather", "DOMAIN_RECOGNIZER", "DOMAIN_LOCAL", "UNKNOWN"
    };

    /**
     * Stays at -1 until onLocationChanged starts a nearby search, then becomes 0. Nothing in this
     * class sets it back, so that search runs at most once per instance.
     */
    private int currentType = -1;
    private LocationService locationOperate;
    private TextService weatherOperate;

    /**
     * The raw result copied from the request. The callback later passes it as the detail of talk
     * and error results.
     */
    private String resultJson;

    /**
     * Set only when a location lookup is started; release reads it to decide whether to stop
     * location and cancel the text request.
     */
    private boolean waitingLocation;

    /**
     * Set when a weather request arrives and used as the prompt state for unsupported retries; it
     * is still null if no weather request came first.
     */
    private String lastState;

    private String keyword;
    /**
     * Written by the location listener from the first location info, then passed to the text
     * request.
     */
    private String city;
    /**
     * The request's answer. The callback replaces it with fallback text only when it is null or
     * empty.
     */
    private String answer;

    @Override
    public void putMode(Mode mode) {
        // Runs first so the inherited state, including talkUnsupportCount, is up to date before
        // this class reads it.
        super.putMode(mode);
        LogUtil.d("WeatherSession", "Unsupport mTalkUnsupportCount: " + talkUnsupportCount);

        // Each unhandled mode uses up one retry. For example, if the count stands at 2, the first
        // bad mode leaves 1 and asks the user again with lastState; the second leaves 0, sends the
        // final cannot-understand reply and releases.
        if (!canHandle(mode)) {
            talkUnsupportCount--;
            if (talkUnsupportCount > 0) {
                outputProtocol(buildUnsupportProtocol(lastState, "可以再说一遍吗").toString(),
                        sourceName, requestId);
                return;
            } else {
                outputProtocol(buildUnsupportProtocol(SpeechPrefs.CANNOT_UNDERSTAND_TEXT, "抱歉，还是没听明白")
                                .toString(), sourceName, requestId);
                release();
            }
            return;
        }

        // The fields are filled before any output, because the reply helpers and both listeners
        // read sourceName, requestId, keyword and answer from them instead of from the mode.
        if ("cn.gardario.weather".equals(mode.domain)) {
            lastState = "MUTIPLE_LOCATION";
            storeMode(mode);
            WeatherRequest w = (WeatherRequest) mode;
            keyword = w.keyword;
            sourceName = mode.domain;
            requestId = mode.requestId;
            answer = w.getAnswer();
            resultJson = w.getResultJson();

            // In UI-handle mode the city is sent back as a keyword for the caller to act on, and
            // no weather is fetched. With no city, the session ends with a no-answer error result
            // whose code is -1, because no ErrorUtil is given.
            if (uiHandleFlag) {
                if (w.getCity() != null) {
                    replyUiHandle(w.getCity());
                } else {
                    BaseOutMode out = new BaseOutMode();
                    out.domain = "SESSION_END";
                    out.originType = sourceName;
                    out.originCode = requestId;
                    out.type = "TALK_SHOW";
                    out.data = buildErrorResult(SpeechPrefs.NO_ANSWER_TEXT, null, null);
                    outputProtocol(out.toString(), sourceName, requestId);
                    release();
                }

            } else {
                // This marker asks for the device's own city. Without a cached current city, the
                // session shows a locating prompt and stays open until locationListener answers.
                if ("CURRENT_CITY".equals(w.getCity())) {
                    if(SpeechPrefs.currentCity ==null || SpeechPrefs.currentCity.equals("")){
                        waitingLocation = true;
                        WaitingOutMode waiting = new WaitingOutMode();
                        waiting.domain = "SESSION_SHOW";
                        waiting.ttsAnswer = SpeechPrefs.LOCATING_TEXT;
                        waiting.originType = mode.domain;
                        outputProtocol(waiting.toString(), sourceName, requestId);
                        if (locationOperate != null) {
                            locationOperate.requestLocation(locationListener);
                        } else {
                            TalkOutSession.logNullArgument("WeatherSession", "ILoactionOperate");
                        }
                    }else{
                        // A cached city is known. A result carried by the request is shown at
                        // once; otherwise weather text is requested for the cached city and
                        // weatherCallback ends the session. waitingLocation stays false on this
                        // path, so release does not cancel that request.
                        if(w.resultJson !=null){
                            replyWeather(w);
                            release();
                        }else{
                            WaitingOutMode waiting = new WaitingOutMode();
                            waiting.domain = "SESSION_SHOW";
                            waiting.ttsAnswer = SpeechPrefs.LOCATING_TEXT;
                            waiting.originType = mode.domain;
                            waiting.originCode = requestId;
                            outputProtocol(waiting.toString(), sourceName, requestId);
                            weatherOperate.requestText(SpeechPrefs.currentCity, keyword, weatherCallback);
                        }
                    }
                } else {
                    // An explicit city. The session ends with the carried result, or with a talk
                    // reply that uses the request's answer, else a fallback built from the city
                    // name.
                    if(w.resultJson !=null){
                        replyWeather(w);
                        release();
                    }else{
                    	String ttsString = null;
                	    if(w.getAnswer() != null){
                        	ttsString = w.getAnswer();
                	    }else{
                    		ttsString = w.getCity()+"天气信息异常";
                	    }
                        replyTalk(ttsString);
                        release();
                    }
                }
            }

        }

    }
    
    /**
     * Uses the answer and result of the given request, not the session fields. It releases by
     * itself, and callers also call release afterwards.
     */
    private void replyWeather(WeatherRequest w){
        BaseOutMode out = new BaseOutMode();
        out.originType = sourceName;
        out.domain = "SESSION_END";
        out.type = "WEATHER_SHOW";
        out.data = buildResult(w.answer, w.resultJson);
        outputProtocol(out.toString(), sourceName, requestId);        
        release();
    }

    @Override
    public void release() {
        // The base release runs first. Location is stopped and the text request cancelled only
        // when a location lookup was started.
        super.release();

        if (waitingLocation) {
            if (locationOperate != null) {
                locationOperate.stopLocation();
            }
            if (weatherOperate != null) {
                weatherOperate.cancelRequest();
            }
        }
    }

    /**
     * Ends the session with a TALK_SHOW that holds only the answer. It does not release, so every
     * caller releases afterwards.
     */
    private void replyTalk(String answer) {
        BaseOutMode out = new BaseOutMode();
        out.originType = sourceName;
        out.domain = "SESSION_END";
        out.type = "TALK_SHOW";
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        out.data = data;
        outputProtocol(out.toString(), sourceName, requestId);
    }
    
    /**
     * The same text serves as both the display answer and the speech text. The result string is
     * parsed into a JSON object by JsonTool.
     */
    private JSONObject buildResult(String answer, String result) {
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        putStringIfPresent(data, "tts", answer);
        putJson(data, "result", JsonTool.parseToJSONObject(result));
        return data;
    }

    /**
     * The error code is -1 when errorUtil is null, otherwise its code, stored as a string. For
     * example, a missing reply with no ErrorUtil gives "-1". The detail is the raw result string.
     */
    private JSONObject buildErrorResult(String answer, ErrorUtil errorUtil, String resultJson) {
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        putStringIfPresent(data, "tts", answer);
        int code = -1;
        if (errorUtil != null) {
            code = errorUtil.code;
        }
        putStringIfPresent(data, SpeechPrefs.KEY_ERROR_CODE, String.valueOf(code));
        putStringIfPresent(data, SpeechPrefs.KEY_DETAIL, resultJson);
        return data;
    }

    /**
     * Builds the same shape as the error result, but without an error code.
     */
    private JSONObject buildTalkResult(String answer, String resultJson) {
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        putStringIfPresent(data, "tts", answer);
        putStringIfPresent(data, SpeechPrefs.KEY_DETAIL, resultJson);
        return data;
    }

    /**
     * Only the first element of the parsed array becomes the result. If reading that element
     * throws JSONException, for example on an empty array, the method returns null.
     */
    private JSONObject buildWeatherResult(String city, String city_code, String mode, String answer, String resultJson) {
        JSONObject data = new JSONObject();
        JSONObject weather = new JSONObject();

        // put city result
        putStringIfPresent(data, "cityCode", city_code);
        JSONArray array = JsonTool.parseToJSONOArray(resultJson);

        try {
            LogUtil.d("WeatherSession", "answer..." + answer);
            JSONObject jsonResult = (JSONObject) array.get(0);
            putStringIfPresent(weather, "answer", answer);
            putStringIfPresent(weather, "tts", answer);
            putJson(weather, "result", jsonResult);
            return weather;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the city as the keyword, with sourceName as the service, in a UI_HANDLE_SHOW that ends
     * the session, then releases.
     */
    private void replyUiHandle(String uiHandle) {
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "UI_HANDLE_SHOW";
        out.originType = sourceName;
        out.originCode = requestId;
        JSONObject data = new JSONObject();
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "service", sourceName);
        putStringIfPresent(result, "keyword", uiHandle);
        putJson(data, "result", result);
        out.data = data;
        outputProtocol(out.toString(), sourceName, requestId);
        release();
    }

    @Override
    public String getType() {
        return "WeatherSession";
    }

    /**
     * Injects the service used to start and stop location lookups and nearby searches.
     */
    public void setLocationOperate(LocationService operate) {
        locationOperate = operate;
    }

    /**
     * Injects the service that fetches weather text for a city and keyword.
     */
    public void setWeatherOperate(TextService operate) {
        weatherOperate = operate;
    }

    /**
     * Handles the weather text reply. Every path builds a SESSION_END output, and the callback
     * then releases the session.
     */
    private StringCallback weatherCallback = new StringCallback() {

        // There are three outcomes. A null result gives a TALK_SHOW with an error result. An empty
        // array gives a TALK_SHOW with the no-weather text. Otherwise the first element is parsed
        // into a new WeatherRequest, and the weather is shown from it.
        @Override
        public void onResult(String result, ErrorUtil errorUtil) {
            LogUtil.d("WeatherSession", ".onWeatherResult...");
            BaseOutMode out = new BaseOutMode();
            out.domain = "SESSION_END";
            out.originType = sourceName;
            out.originCode = requestId;
            if (result != null) {
                JSONArray resultArray = JsonTool.parseToJSONOArray(result);
                LogUtil.d("WeatherSession", ".onWeatherResult..." + resultArray.toString());
                if (resultArray.length() > 0) {
                    out.type = "WEATHER_SHOW";
                    JSONObject rs = JsonTool.getJSONObject(resultArray, 0);
                    WeatherRequest w = new WeatherRequest();
                    w.parse(rs);

                    System.out.println(".onWeatherResult..." + w.getCity() + " " + w.cityCode + " answer:" + w.answer);

                    // An empty JSON array string is treated the same as a missing result, so a
                    // reply with no forecast ends as talk.
                    if (w.resultJson == null || "[]".equals(w.resultJson)) {
                        out.type = "TALK_SHOW";
                        // This checks the session's answer from the original request, not the
                        // reply's, and fills it with a fallback built from the reply's city.
                        if (answer == null || "".equals(answer)) {
                            answer = w.getCity() + "天气信息异常";
                        }
                        out.data = buildTalkResult(answer, resultJson);
                    } else {
                        // A shown forecast uses the reply's own answer and result.
                        out.data = buildWeatherResult(w.getCity(), w.cityCode, keyword, w.answer, w.resultJson);
                    }

                } else {
                    out.type = "TALK_SHOW";
                    if (answer == null || "".equals(answer)) {
                        answer = SpeechPrefs.NO_WEATHER_TEXT;
                    }
                    out.data = buildTalkResult(answer, resultJson);
                }

            } else {
                out.type = "TALK_SHOW";
                if (answer == null || "".equals(answer)) {
                    answer = SpeechPrefs.NO_WEATHER_TEXT;
                }
                out.data = buildErrorResult(answer, errorUtil, resultJson);
            }
            outputProtocol(out.toString(), sourceName, requestId);
            release();
        }
    };

    private ILocationListener locationListener = new ILocationListener() {

        @Override
        public void onLocationResult(List infos, ErrorUtil arg1) {
            LogUtil.d("WeatherSession", "infos = " + infos + ";arg1 = " + arg1);
            if (infos != null && infos.size() > 0) {
                LocationInfo info = (LocationInfo) infos.get(0);
                city = info.getCity();
                if (city != null && !"".equals(city)) {                
                    if (weatherOperate != null) {
                        weatherOperate.requestText(city, keyword, weatherCallback);
                    } else {
                        TalkOutSession.logNullArgument("WeatherSession", "IWeatherOperate");
                        replyTalk(SpeechPrefs.LOCATION_FAILED_TEXT);
                        release();
                    }
                }else{
                    String tips = SpeechPrefs.getString("position_error_tts");
                    sendMapResult(-120000, tips, sourceName, requestId);
                    release();
                }
            } else {
                replyTalk(SpeechPrefs.LOCATION_FAILED_TEXT);
                release();
            }
        }

        @Override
        public void onLocationChanged(LocationInfo info, ErrorUtil errorUtil) {
            LogUtil.d("WeatherSession", "onLocationChanged:info " + info + ",code " + errorUtil);
            if (info != null) {
                city = info.getCity();
                info.getAddress();
                double latitude = info.getLatitude();
                double longitude = info.getLongitude();
                LogUtil.d("WeatherSession","---weathersession----onLocationChanged--city-- ="+ city + "; currentType = " + currentType);
                if (city != null && !"".equals(city)) {
                	LogUtil.i("WeatherSession", ".onLocationResult."+city+"  "+keyword+" "+weatherCallback);
                    if (weatherOperate != null) {
                        weatherOperate.requestText(city, keyword, weatherCallback);
                    } else {
                        TalkOutSession.logNullArgument("WeatherSession", "IWeatherOperate");
                    }
                } else {
                	if(latitude > 0 && longitude> 0 &&currentType == -1){
                		currentType = 0;
                		locationOperate.searchNearby(locationListener, latitude, longitude);
                	}else{
                        String tips = SpeechPrefs.getString("position_error_tts");
                        sendMapResult(-120000, tips, sourceName, requestId);
                        release();
                	}
                }                          
                
            } else {
                replyTalk(SpeechPrefs.LOCATION_FAILED_TEXT);
                release();
            }
        }
    };

    @Override
    public boolean canHandle(Mode mode) {
        for (String domain : DOMAINS) {
            if (mode.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }

}
