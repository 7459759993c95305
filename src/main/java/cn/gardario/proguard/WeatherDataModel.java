/*
 * Answers weather requests by sending a Chinese natural-language question to a semantic query
 * service through HttpFetchTask, then passing the reply to a StringCallback. The TextService from
 * getService forwards requests to requestWeather and cancellations to cancelTask. At most one task
 * is referenced at a time, and release, release2 and cancelRequest cancel it.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.NluPreference;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.PluginController;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.interfaces.StringCallback;
import cn.gardario.vui.interfaces.TextService;
import cn.gardario.vui.util.MathUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 天气数据模块
 */

public class WeatherDataModel implements PluginController {
	
	private ActionCallback callback = null;
	
	private HttpFetchTask task = null;
	
	private TextService listener = new TextService() {
		
		@Override
		public void requestText(String appKey, String template, StringCallback l) {
			requestWeather(appKey, template, l);
		}
		
		@Override
		public void cancelRequest() {
			cancelTask();
		}
	};

	@Override
	public void initialize() {
		LogUtil.d("WeatherDataModel", "weather init startTime: "
				+ MathUtil.getNowTime());
		NluPreference.init();
		PreferenceConfig.init();

		// When a callback is set, onSuccess and onFailure are both called in sequence.
		if (callback != null) {
			callback.onSuccess();
		}

		if (callback != null) {
			callback.onFailure();
		}
		LogUtil.d("WeatherDataModel", "weather init endTime: "
				+ MathUtil.getNowTime());
	}

	@Override
	public void setCallback(ActionCallback c) {
		callback = c;
	}
	
	@Override
	public ServiceBase getService() {
		return listener;
	}

	@Override
	public void stop() {
	}
	
	@Override
	public void release() {
		cancelTask();
	}

	@Override
	public void release2() {
		cancelTask();
		callback = null;
		// After release2, getService returns null.
		listener = null;
	}
	
	private void requestWeather(String appKey, String template, StringCallback l) {
		// parse date "yyyy-mm-dd"
		String tag = "";
		if (template != null && !template.equals("")) {
			// A template that splits into exactly three parts on "-" becomes a dated phrase; for
			// example, 1-2-3 gives 1年2月3号. Anything else leaves the tag empty, and the question
			// carries no date.
			String[] items = template.split("-");
			if (items.length == 3) {
				tag = items[0] + "年" + items[1] + "月" + items[2] + "号";
			}
		}
		String q = tag + "的天气怎么样";

		// The key and secret come decrypted from NluPreference, and setAppKey is then called with
		// the caller's appKey.
		SemanticQuery input = new SemanticQuery(PrivatePreference
				.decrypt(NluPreference.appKey),PrivatePreference
				.decrypt(NluPreference.appSecret), "");
		input.setAppKey(appKey);
		// The protocol version is read from nlu_version, with "2.0" used when nothing is stored.
		String url = input.buildUrl(PrivatePreference.getValue(
				"nlu_version", "2.0"), q, "WEATHER",PrivatePreference.VERSION,"");

		// The new task replaces the field directly; a previous task is not cancelled here.
		task = new HttpFetchTask();
		task.setCallback(l);
		try {
			// The caller waits up to requestTimeout milliseconds. On timeout the task is cancelled
			// and the callback gets error code -102009. Interrupts and execution errors are only
			// logged.
			task.execute(new String[] { url }).get(PreferenceConfig.requestTimeout,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
			cancelTask();
			if (null != l) {
				l.onResult(null,ErrorResult.fromCode(-102009));
			}
		}
	}

	private void cancelTask() {
		if (task != null) {
			task.setCallback((StringCallback) null);
			task.cancel(true);
			task = null;
		}
	}

}
