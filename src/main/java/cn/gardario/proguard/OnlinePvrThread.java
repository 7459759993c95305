/*
 * Runs one signed text query against a server on a background thread and reports the outcome to a
 * ResultListener. run builds the URL with TalkUrlFactory, fetches it with sendRequest, then calls
 * onResult with the body, or onError if the request throws. run reads the cancelled and stopped
 * flags from StoppableThread2: either one skips the network call, and stopped also suppresses the
 * result callback. The listener should be set before the thread reaches its callbacks, because a
 * null listener is silently skipped.
 */
package cn.gardario.proguard;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class OnlinePvrThread extends StoppableThread2 {
	/**
	 * Passed to sendRequest as both the connect timeout and the read timeout, in milliseconds.
	 */
	private int timeoutMs = 500000;
	
	private String latitude;
	private String longitude;
	private String version;
	private String udid;
	private String session;
	private String url;
	private String appKey;
	private String secret;
	private String text;
	private ResultListener listener = null;
	
	public OnlinePvrThread(String text, String url, String appKey, String secret, String udid, String version, String session, String latitude, String longitude) {
		LogUtil.d("OnlinePVRThread", "url : " + url + "; appKey : " + appKey);
		
		this.text = text;
		this.url = url;
		this.appKey = appKey;
		this.secret = secret;
		this.udid = udid;
		this.version = version;
		this.session = session;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		String request_url = TalkUrlFactory.buildTalkUrl(this.url, this.appKey, this.secret, this.udid,
				this.version, this.latitude + "," + this.longitude, "1.0", text, this.session);
        // Stays NO_RESULT when the URL is empty (no text) or the thread was cancelled or stopped,
        // and that value is still delivered unless stopped is set.
        String result = "NO_RESULT";
        
		if (!TextUtils.isEmpty(request_url) && !cancelled && !stopped) {
			try {
				result = sendRequest(request_url, "GET", timeoutMs);
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
	        		listener.onError(1, new ErrorUtil(-100002, "语义服务器访问异常"));
				}
				
				// Returning here keeps onResult from also firing after an error.
				return;
			}
		}
		if (!stopped) {
        	if(listener != null) {
        		listener.onResult(result);
        	}
        }
	}

	/**
	 * Only GET, POST and DELETE are accepted; any other method throws RuntimeException before a
	 * connection is made. A non-200 status returns an empty string, and lines are joined without
	 * separators, so a body with the two lines a and b comes back as ab.
	 */
	public static String sendRequest(String url, String method, int timeout) throws IOException {
		Log.d("OnlinePVRThread", "getHttpResponse:method " + method + ",url " + url + ",timeout " + timeout);
		HttpUriRequest request = null;
		if ("GET".equals(method)) {
			request = new HttpGet(url);
		} else if ("POST".equals(method)) {
			request = new HttpPost(url);
		} else if ("DELETE".equals(method)) {
			request = new HttpDelete(url);
		} else {
			throw new RuntimeException("Method illegal!");
		}

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		// A new client is built for each call, so the timeouts apply to this request alone.
		HttpClient client = new DefaultHttpClient(params);

		InputStream stream = null;
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				stream = response.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}
}
