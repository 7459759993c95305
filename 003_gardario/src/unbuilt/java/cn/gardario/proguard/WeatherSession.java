/*
 * Answers weather-domain requests either at once from a result the server already returned, or by
 * querying through the injected QueryOperate. When the user asked for the current city and none is
 * cached, it first locates the device through LocationOperate. setLocator and setWeatherOperate
 * must be called before handle reaches those branches. Request data such as the city, answer and
 * extra texts, domain and session id is kept in fields, because the asynchronous locationListener
 * and weatherListener build their replies from it later. In silent mode the location name is only
 * handed to the UI as a keyword, and finish cancels a pending location and query.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.Preferences;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气Session
 */
public class WeatherSession extends BaseSession {

	/**
	 * Only this one domain is accepted, and handle checks it again before doing anything.
	 */
	private static final String[] supportedDomains = {"cn.gardario.weather"};
	private String sessionId = null;
	/**
	 * The request domain, reused as originType of each outgoing message and as the deliver target.
	 */
	private String domain11 = null;
	private String city = null;// 用户指定的城市
	private String answerText;// 返回的answer内容
	private String extraText;// 返回的extra内容
	private String locatedCity;// 定位后的城市

	/**
	 * Set only on the branch that starts a location request; finish uses it to decide whether to
	 * cancel the locator and the query.
	 */
	private boolean locating = false;

	private cn.gardario.vui.interfaces.LocationOperate locator;

	private cn.gardario.vui.interfaces.QueryOperate weatherOperate;

	/**
	 * Stays -1 until one GPS reverse lookup has been started, then 0, so a second empty-city
	 * result ends the session instead of looking up again.
	 */
	private int locationState = -1;

	public WeatherSession() {
	}

	@Override
    public void handle(Request data) {
		super.handle(data);
		if ("cn.gardario.weather".equals(data.domain)) {
			saveRequest(data);
			WeatherData d = (WeatherData) data;
			city = ((WeatherData) data).city;
			domain11 = data.domain;
			sessionId = data.sessionId;
			answerText = d.getAnswerText();
			extraText = d.getExtraText();
			// In silent mode no query runs: a location name goes to the UI as a keyword, and
			// without one the session ends with the no-city text and error code "-1".
			if(silent){
				if(d.getLocationName() != null){
					sendUiHandle(d.getLocationName());
				}else{
					BaseOutMode outMode = new BaseOutMode();
					outMode.domain = "SESSION_END";
					outMode.originType = domain11;
					outMode.originCode = sessionId;
					outMode.type = "TALK_SHOW";
					outMode.data = buildErrorAnswer(Preferences.TEXT_WEATHER_NO_CITY, null, null);
					deliver(outMode.toString(), domain11, sessionId);
					finish();
				}
				return;
			}

			if ("CURRENT_CITY".equals(d.getLocationName())) {// 查询当前城市天气：有缓存城市时直接查询，否则由终端先定位
				// A null or empty cached city means the device has to be located first.
				if (Preferences.currentCity != null
						&& !Preferences.currentCity.equals("")) {
					if (d.weatherResult != null) {// 服务器已返回天气结果时，直接发送结果。
						sendWeatherResult(d);
						finish();
					} else {// 缓存中存在city，查询对应城市的天气信息。
						WaitingMode waiting = new WaitingMode();
						waiting.domain = "SESSION_SHOW";
						waiting.answer = Preferences.TEXT_WEATHER_WAITING;
						waiting.originType = domain11;
						waiting.originCode = sessionId;
						deliver(waiting.toString(), domain11, sessionId);
						// Queries with the cached city and the user's city; the reply arrives in
						// weatherListener, which delivers it but does not call finish.
						weatherOperate.queryWithCallback(Preferences.currentCity, city,
								weatherListener);
					}
				} else {// 缓存中没有city，由终端发起定位后再查询。
					locating = true;
					WaitingMode waiting = new WaitingMode();
					waiting.domain = "SESSION_SHOW";
					waiting.answer = Preferences.TEXT_WEATHER_WAITING;
					waiting.originType = domain11;
					deliver(waiting.toString(), domain11, sessionId);
					// Without a locator only a null error is logged, after the waiting message has
					// already gone out.
					if(locator != null) {
						locator.requestLocation(locationListener);
					}else{
						OutModeFactory.logNullError("WeatherSession", "ILoactionOperate");
					}
				}
			} else { // 非当前城市的天气查询请求，有结果则直接返回，否则提示天气信息异常
				if (d.weatherResult != null) {
					sendWeatherResult(d);
					finish();
				} else {
					String text = null;
					if (d.getAnswerText() != null) {
						text = d.getAnswerText();
					} else {
						// With no answer text, the location name is joined with a fixed suffix; a
						// null name turns into the text "null" plus that suffix.
						text = d.getLocationName() + "天气信息异常";
					}
					sendTalk(text);
					finish();
				}
			}
		}
	}

	/**
	 * Sends the server's weather result as WEATHER_SHOW, with the result string parsed into a JSON
	 * object, and then ends the session.
	 */
	private void sendWeatherResult(WeatherData d) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.originType = domain11;
		outMode.type = "WEATHER_SHOW";
		outMode.data = buildAnswerResult(d.answer, d.weatherResult);
		deliver(outMode.toString(), domain11, sessionId);
		finish();
	}

	/*
	 * 在Session结束时如果正在定位则确保取消
	 */
	@Override
    public void finish() {
		// The parent finish runs first; cancelling happens only when this session started a
		// location request.
		super.finish();
		if (locating) {
			if(locator != null) {
				locator.cancelLocation();
			}
			if(weatherOperate != null) {
				weatherOperate.cancelQuery();
			}
		}
	}

	@Override
	public String getDomain() {
		return "WeatherSession";
	}

	/**
	 * Sends a TALK_SHOW end message holding only the answer; it sets no originCode and does not
	 * call finish, so its callers finish themselves.
	 */
	private void sendTalk(final String text) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.originType = domain11;
		outMode.domain = "SESSION_END";
		outMode.type = "TALK_SHOW";
		JSONObject o = new JSONObject();
		putString(o, "answer", text);
		outMode.data = o;
		deliver(outMode.toString(), domain11, sessionId);
	};

	private JSONObject buildAnswerResult(String answer, String result) {
		JSONObject object = new JSONObject();
		putString(object, "answer", answer);
		putObject(object, "result", JsonTool.parseToJSONObject(result));
		return object;
	}

	/*
	 * 构造带错误码的回答
	 */
	private JSONObject buildErrorAnswer(String answerResult, ErrorUtil e,
			String queryResult) {
		JSONObject answer = new JSONObject();
		putString(answer, "answer", answerResult);
		// Without an ErrorUtil the error code is written as "-1"; otherwise its code field is
		// written in string form.
		int errorCode = -1;
		if (e != null)
			errorCode = e.code;
		putString(answer, Preferences.KEY_ERROR_CODE, String.valueOf(errorCode));
		putString(answer, Preferences.KEY_EXTRA, queryResult);
		return answer;
	}

	private JSONObject buildTalkAnswer(String answerResult, String queryResult) {
		JSONObject answer = new JSONObject();
		putString(answer, "answer", answerResult);
		putString(answer, Preferences.KEY_EXTRA, queryResult);
		return answer;
	}

	/**
	 * Returns the answer together with the first element of the parsed result array as result. If
	 * get(0) throws JSONException, for example on an empty array, it returns null.
	 */
	private JSONObject buildWeatherAnswer(String event, String cityCode,
			String bundle, String answerText, String resultText) {
		JSONObject answer = new JSONObject();
		JSONObject result = new JSONObject();

		putString(result, "cityCode", cityCode);

		JSONArray weatherResult = JsonTool.parseToJSONOArray(resultText);

		try {
			LogUtil.d("WeatherSession", "answer..." + answerText);
			JSONObject o = (JSONObject) weatherResult.get(0);
			putString(answer, "answer", answerText);
			putObject(answer, "result", o);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return answer;
	}

	/**
	 * Passes the keyword to the UI as UI_HANDLE_SHOW, with the weather domain as service, and ends
	 * the session.
	 */
	private void sendUiHandle(String keyword) {
		BaseOutMode mode = new BaseOutMode();
		mode.domain = "SESSION_END";
		mode.type = "UI_HANDLE_SHOW";
		mode.originType = domain11;
		mode.originCode = sessionId;
		JSONObject data = new JSONObject();
		JSONObject result = new JSONObject();
		putString(result, "service", domain11);
		putString(result, "keyword", keyword);
		putObject(data, "result", result);
		mode.data = data;
		deliver(mode.toString(), domain11, sessionId);
		finish();
	}

	private ILocationListener locationListener = new ILocationListener() {

		/*
		 * 收到定位结果
		 */
		@Override
		public void onLocationResult(LocationInfo lInfo, ErrorUtil error) {
			// A null location info ends the session with the location-failed text, whatever the
			// error argument holds.
			if (lInfo != null) {
				locatedCity = lInfo.getCity();
				String addr = lInfo.getAddress();
				String provider = lInfo.getProvider();
				double latitude = lInfo.getLatitude();
				double longitude = lInfo.getLongitude();

				// An empty city with positive coordinates triggers one reverse lookup by GPS,
				// whose result comes back to this same listener. A zero or negative coordinate, or
				// a second empty result, ends the session through sendMapRequest with code
				// -120000.
				if (locatedCity == null || "".equals(locatedCity)) {
					if (latitude > 0 && longitude > 0
							&& locationState == -1) {
						locationState = 0;
						locator.searchLocationByGps(
								locationListener, latitude, longitude);
					} else {
						sendMapRequest(-120000,
								"没有帮您定位到当前位置的经纬度", domain11,
								sessionId);
						finish();
					}
					return;
				}

				LogUtil.i("WeatherSession", ".onLocationResult." + locatedCity
						+ "  " + city + " " + weatherListener);
				// The located city takes the place of the cached one as the first query argument,
				// and the result again arrives in weatherListener.
				if (null != weatherOperate) {
					weatherOperate.queryWithCallback(locatedCity, city,
							weatherListener);
				} else {
					OutModeFactory.logNullError("WeatherSession", "IWeatherOperate");
				}
			} else {
				sendTalk(Preferences.TEXT_LOCATION_FAILED);
				finish();
			}

		}
	};

	private cn.gardario.vui.interfaces.StringResultCallback weatherListener = new cn.gardario.vui.interfaces.StringResultCallback() {

		/*
		 * 天气搜索取得结果
		 */
		@Override
		public void onStringResult(String text, ErrorUtil error) {
			// Builds the final SESSION_END reply from the query result: WEATHER_SHOW when the
			// first array element has weather data, and TALK_SHOW with the stored answer text or a
			// fallback text otherwise.
			LogUtil.e("WeatherSession", ".onWeatherResult...");
			BaseOutMode mode = new BaseOutMode();
			mode.domain = "SESSION_END";
			mode.originType = domain11;
			mode.originCode = sessionId;
			if (text != null) {
				// The text is parsed as a JSON array; an empty array takes the weather-error
				// branch.
				JSONArray arr = JsonTool.parseToJSONOArray(text);
				LogUtil.e("WeatherSession", ".onWeatherResult..." + arr.toString());
				if (arr.length() > 0) {
					mode.type = "WEATHER_SHOW";
					JSONObject o = JsonTool.getJSONObject(arr, 0);
					WeatherData d = new WeatherData();
					d.loadFromJson(o);
					System.out.println(".onWeatherResult..." + d.getLocationName()
							+ " " + d.cityCode + " answer:" + d.answer);
					// 判断返回的天气数据是否为空，空的话则报天气信息异常
					if (null == d.weatherResult
							|| "[]".equals(d.weatherResult)) {
						// A null result or the literal "[]" counts as no data. A missing answer
						// text is then replaced by the location name plus a fixed suffix, and that
						// replacement stays in the answerText field.
						mode.type = "TALK_SHOW";
						if (null == answerText || "".equals(answerText)) {
							answerText = d.getLocationName()
									+ "天气信息异常";
						}
						mode.data = buildTalkAnswer(answerText, extraText);
					} else {
						mode.data = buildWeatherAnswer(d.getLocationName(), d.cityCode,
								city, d.answer, d.weatherResult);
					}
				} else {
					mode.type = "TALK_SHOW";
					if (null == answerText || "".equals(answerText)) {
						answerText = Preferences.TEXT_WEATHER_ERROR;
					}
					mode.data = buildTalkAnswer(answerText, extraText);
				}
			} else {
				mode.type = "TALK_SHOW";
				if (null == answerText || "".equals(answerText)) {
					answerText = Preferences.TEXT_WEATHER_ERROR;
				}
				// Only this null-text branch carries the callback's error code into the reply.
				mode.data = buildErrorAnswer(answerText, error, extraText);
			}
			// The reply is delivered here, but the session is not finished.
			deliver(mode.toString(), domain11, sessionId);
		}
	};

	/**
	 * Must be set before a current-city request arrives with no cached city; otherwise only a null
	 * error is logged.
	 */
	public void setLocator(cn.gardario.vui.interfaces.LocationOperate handler) {
		locator = handler;
	}

	/**
	 * Used for both cached-city and located-city queries, and finish calls its cancelQuery.
	 */
	public void setWeatherOperate(cn.gardario.vui.interfaces.QueryOperate handler) {
		weatherOperate = handler;
	}

	@Override
	public boolean accepts(Request data) {
		for (String domain : supportedDomains) {
			// Matches exact strings only, so only the listed domain is accepted.
			if (data.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}
}
