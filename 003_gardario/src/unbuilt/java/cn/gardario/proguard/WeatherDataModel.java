/*
 * Answers weather queries by turning a city and date into a question and sending it as an HTTP
 * request. weatherApi's query call goes to queryWeather. queryWeather builds the question, builds
 * a PvrRequest URL with the NLU app key and secret, and runs an HttpRequestTask that reports to
 * the caller's StringResultCallback, blocking up to TimeoutConfig.timeout milliseconds. init loads
 * NluConfig and TimeoutConfig, whose values queryWeather reads. weatherTask keeps the latest task
 * for cancelWeatherTask, which pause, stop and cancelQuery use.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.NluConfig;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.ExtendedService;
import cn.gardario.vui.interfaces.QueryOperate;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.interfaces.StringResultCallback;
import cn.gardario.vui.util.MathUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 天气
 */
public class WeatherDataModel implements ExtendedService {
    private DataModelCenterListener callback = null;
    private HttpRequestTask weatherTask = null;

    @Override
    public void init() {

    	LogUtil.d("WeatherDataModel", "weather startTime:" + MathUtil.getNowTime());
    	// NluConfig is loaded here because queryWeather reads its appKey and secret for every
    	// request.
    	NluConfig.load();
        /**
         * 这里要初始化请求timeout时间与接口调用内容
         */
        TimeoutConfig.load(); //初始化请求timeout时间
        if(null != callback){
        	callback.onInitStart();
        }
        if(null != callback){
        	callback.onInitFinish();
        }
        LogUtil.d("WeatherDataModel", "weather endTime:" + MathUtil.getNowTime());
    }

    @Override
    public void release() {

    }

    @Override
    public void setCallback(DataModelCenterListener callback) {
        this.callback = callback;
    }

    @Override
    public ServiceOperate getOperate() {
        return this.weatherApi;
    }

    @Override
    public void pause() {
        cancelWeatherTask();
        // Cancels before clearing the field so the running task still receives cancel(true).
        if (weatherTask != null) {
            weatherTask = null;
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
        cancelWeatherTask();
    }

	private QueryOperate weatherApi = new QueryOperate() {

		@Override
		public void queryWithCallback(String location, String date,
				StringResultCallback listener) {
			queryWeather(location, date, listener);
		}

		@Override
		public void cancelQuery() {
			WeatherDataModel.this.cancelWeatherTask();
		}

	};

	/**
	 * 根据规定的语句格式查询天气信息 <br>
	 * 提问示例：2015年06月22号的天气怎么样
	 * 
	 * @param city
	 *            城市名
	 * @param date
	 *            日期，2015-06-22
	 * @param listener
	 *            天气结果回调
	 */
	private void queryWeather(String city, String date,
			StringResultCallback listener) {
		String dateText = "";
		// Only a date with exactly three dash-separated parts is rewritten, e.g. parts "a-b-c"
		// become "a年b月c号". Any other form, null or empty gives empty date text, so the question
		// carries no date.
		if (date != null && !date.equals("")) {
			String[] arr = date.split("-");
			if (arr.length == 3) {
				dateText = arr[0] + "年" + arr[1] + "月" + arr[2] + "号";
			}
		}
		String question = dateText + "的天气怎么样";

		// 此时应执行NLU解析
		PvrRequest request = null;
		// The decrypted app key and secret go into the request, and the city is set on it before
		// buildUrl produces the URL.
		request = new PvrRequest(
				PrivatePreference.DeEncrypt(NluConfig.appKey),
				PrivatePreference.DeEncrypt(NluConfig.secret), "");
		request.setCity(city);
		// nlu_version is read from PrivatePreference, with "2.0" used when no value is stored; the
		// built question and "WEATHER" are passed with it.
		String url = request.buildUrl(
				PrivatePreference.getValue("nlu_version", "2.0"), question,
				"WEATHER", PrivatePreference.VERSION,"");

		weatherTask = new HttpRequestTask();
		// The listener is attached before execute so the task can report to it; on timeout the
		// listener also receives error -102009, and the task is not cancelled here.
		weatherTask.setListener(listener);
		try {
			weatherTask.execute(url).get(TimeoutConfig.timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
            e.printStackTrace();
            if (null != listener) {
            	listener.onStringResult(null, ErrorCodeMapper.getError(-102009));
            }
        }
    }

    /**
     * 取消天气搜索任务
     */
    private void cancelWeatherTask() {
        if (weatherTask != null) {
            // Clearing the listener first means a cancelled task no longer holds the caller's
            // callback.
            weatherTask.setListener((StringResultCallback) null);
            weatherTask.cancel(true);
        }
    }
}
