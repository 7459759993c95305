/*
 * Sends one HTTP request through HttpURLConnection and returns the whole response body decoded as
 * UTF-8. Every public entry point funnels into request: the GET helpers pass no body, post hands
 * failures back to its caller, and sendPost logs them and returns null. A status outside 200 to
 * 299 is raised as an IOException, so a caller only ever receives a body from a successful
 * response.
 */
package cn.gardario.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.gardario.common.util.LogUtil;

/**
 * Plain HTTP requests that return the response body as UTF-8 text.
 */
public class DefaultHttpRequest {

	private static final String TAG = "DefaultHttpRequest";

	public static String getHttpResponse(String url, String method, int timeout) throws IOException {
		// One value serves as both the connect and the read timeout, in milliseconds as
		// HttpURLConnection takes them.
		return getHttpResponse(url, method, timeout, timeout);
	}

	public static String getHttpResponse(String url, String method, int connectTimeout, int readTimeout)
			throws IOException {
		return request(url, method, null, null, connectTimeout, readTimeout);
	}

	/**
	 * Posts a body of the given content type; throws when the request fails.
	 */
	public static String post(String url, byte[] body, String contentType, int connectTimeout, int readTimeout)
			throws IOException {
		return request(url, "POST", body, contentType, connectTimeout, readTimeout);
	}

	/**
	 * Posts form parameters; gives null when the request fails.
	 */
	public static String sendPost(String url, String params, int connectTimeout, int readTimeout) {
		try {
			// A null params string is sent as an empty body rather than no body, so the request
			// still carries the form content type.
			return request(url, "POST", (params == null ? "" : params).getBytes("UTF-8"),
					"application/x-www-form-urlencoded", connectTimeout, readTimeout);
		} catch (IOException e) {
			LogUtil.e(TAG, "sendPost " + url + ": " + e);
			return null;
		}
	}

	private static String request(String url, String method, byte[] body, String contentType, int connectTimeout,
			int readTimeout)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// Only a non-null body switches the connection to output; the GET helpers pass null,
			// so they send no body and no Content-Type.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			// For example a 304 or a 404 throws here, before the response stream is opened.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				data.write(buffer, 0, n);
			}
			in.close();
			return data.toString("UTF-8");
		} finally {
			// Runs on every path, including the status error thrown above, so the connection is
			// released either way.
			conn.disconnect();
		}
	}
}
