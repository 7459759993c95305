/*
 * Background GET of a single URL whose response text is handed to a StringCallback on completion.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.vui.interfaces.StringCallback;

public class HttpFetchTask extends AsyncTask {
	private StringCallback callback;

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchHttp((String[]) params);
	}

	/**
	 * Only the first argument is used. No arguments, or any exception from the request, yield an
	 * empty string.
	 */
	protected String fetchHttp(String... params) {
		if (params == null || params.length <= 0) {
			return "";
		}
		String urlString = params[0];
		String response = "";
		try {
			response = DefaultHttpRequest.getHttpResponse(urlString,
					"GET", 30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyHttpResult((String) result);
	}

	/**
	 * Skipped when no callback is set or the task was cancelled. A non-empty result reports code
	 * 0; null or empty reports -102000.
	 */
	protected void notifyHttpResult(String result) {
		super.onPostExecute(result);
		if (callback != null && !this.isCancelled()) {
			if (result != null && result.length() > 0) {
				callback.onResult(result,
						ErrorResult.fromCode(0));
			} else {
				callback.onResult(result,
						ErrorResult.fromCode(-102000));
			}
		}
	}

	public void setCallback(StringCallback callback) {
		this.callback = callback;
	}
}
