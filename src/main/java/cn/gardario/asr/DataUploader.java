/*
 * Each upload builds its body on the caller's thread, then starts a separate thread per request,
 * so several uploads may run at once and report in any order. The host, port and listener are read
 * on that thread when the request runs, not when upload is called.
 */
package cn.gardario.asr;

import android.util.SparseArray;

import cn.gardario.asr.utils.LogUtil;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.preference.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Uploads user data (names the cloud recogniser should know) for an app id on its own thread and
 * reports the result code. The data goes to the recognition server of the settings (ServerConfig)
 * in one POST to /userdata with the app id in the query: a map or sparse array as a JSON object of
 * its keys and names, a string as it is. The server answers {"code":...}; a failed request is
 * ERROR_UPLOAD_NETWORK.
 */
public class DataUploader {
	private DataUploadListener listener;

	public void setListener(DataUploadListener listener) {
		this.listener = listener;
	}

	public void upload(String appId, Map data) {
		JSONObject json = new JSONObject();
		// A null map sends an empty object, {}; the same holds for a null sparse array.
		if (data != null) {
			for (Object key : data.keySet()) {
				put(json, key, data.get(key));
			}
		}
		send(appId, "application/json", json.toString());
	}

	public void upload(String appId, SparseArray data) {
		JSONObject json = new JSONObject();
		for (int i = 0; data != null && i < data.size(); i++) {
			put(json, data.keyAt(i), data.valueAt(i));
		}
		send(appId, "application/json", json.toString());
	}

	public void upload(String appId, String data) {
		// A null string is sent as an empty body.
		send(appId, "text/plain; charset=utf-8", data == null ? "" : data);
	}

	private static void put(JSONObject json, Object key, Object value) {
		try {
			// A value the JSON object refuses is logged and left out; the other entries are still
			// sent.
			json.put(String.valueOf(key), JSONObject.wrap(value));
		} catch (JSONException e) {
			LogUtil.e("upload: " + e);
		}
	}

	private void send(final String appId, final String contentType, final String body) {
		new Thread() {
			public void run() {
				// Stays ERROR_UPLOAD_NETWORK when the request fails or the answer has no integer
				// code.
				int code = ErrorCodes.ERROR_UPLOAD_NETWORK;
				try {
					String url = "http://" + ServerConfig.asrHost + ":" + ServerConfig.asrPort + "/userdata?appkey="
							+ URLEncoder.encode(appId, "UTF-8");
					code = new JSONObject(DefaultHttpRequest.post(url, body.getBytes("UTF-8"), contentType,
							AsrRecognizer.maxTimeout, AsrRecognizer.maxTimeout)).getInt("code");
				} catch (IOException | JSONException e) {
					LogUtil.e("upload request failed: " + e);
				}
				DataUploadListener l = listener;
				if (l != null) {
					l.onVolumeChange(code);
				}
			}
		}.start();
	}
}
