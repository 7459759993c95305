/*
 * Downloads a URL's text off the main thread and hands it to the listener. fetchHtml turns any
 * exception or a missing URL into an empty string, and deliverResult reports empty text with error
 * -102000 and non-empty text with 0. The listener must be set before execute, and a cancelled task
 * reports nothing.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.vui.interfaces.StringResultCallback;

public class HttpRequestTask extends AsyncTask<String, Integer, String> {

	private StringResultCallback listener;

	@Override
	protected String doInBackground(String... params) {
		return fetchHtml(params);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		deliverResult(result);
	}

	protected String fetchHtml(String... params) {
		if (null != params && params.length > 0) {
			String url = params[0];
			try {
				return DefaultHttpRequest.getHttpResponse(url, "GET", 30000);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
	
	protected void deliverResult(String result){
		// This runs on the main thread after the fetch, so a listener set or a cancel made during
		// the fetch still counts here.
		if (null != listener && !isCancelled()) {
			if (null != result && result.length() > 0) {
				listener.onStringResult(result, ErrorCodeMapper.getError(0));
			} else {
				listener.onStringResult(result, ErrorCodeMapper.getError(-102000));
			}
		}
	}

	public void setListener(StringResultCallback l) {
		listener = l;
	}

}
