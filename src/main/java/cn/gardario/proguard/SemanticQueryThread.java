/*
 * Runs one semantic (NLU) query on its own thread. It copies the request fields into a
 * SemanticQuery, builds a GET URL, times the HTTP call and logs the elapsed time, then reports
 * through ResultCallback. A cancel suppresses every callback, while a stop only skips the request.
 */
package cn.gardario.proguard;

import android.text.TextUtils;

import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.RecognizerPreference;

public class SemanticQueryThread extends StoppableThread {

	private ResultCallback listener;
	private String appId;
	private String userId;
	private String clientKey;
	private String deviceId;
	private String productId;
	private String grammar;
	private String language;
	private String asrText;
	private String confidence;
	private String address;
	private String slot;
	private String latitude;
	private String longitude;
	private String city = "";
	private String platform = "";
	private String scene = "";
	private String extra = "";
	private String context = "";

	/**
	 * These defaults apply unless setTimeouts accepts new values before start.
	 */
	private int connectTimeout = 10000;// ms
	private int readTimeout = 3000;// ms
	private String host = null;
	private int port = 0;

	public SemanticQueryThread(ResultCallback listener, String appId,
			String userId, String clientKey, String deviceId, String productId, String grammar,
			String language, String asrText, String confidence, String address, String slot, String latitude,
			String longitude, String context, String city, String platform, String scene, String extra) {
		this.listener = listener;
		this.appId = appId;
		this.userId = userId;
		this.clientKey = clientKey;
		this.deviceId = deviceId;
		this.productId = productId;
		this.grammar = grammar;
		this.language = language;
		this.asrText = asrText;
		this.confidence = confidence;
		this.address = address;
		this.slot = slot;
		this.latitude = latitude;
		this.longitude = longitude;
		this.context = context;
		this.city = city;
		this.platform = platform;
		this.scene = scene;
		this.extra = extra;
	}

	/**
	 * Each timeout must be 0 to 10000 ms inclusive. An invalid connect value returns before either
	 * is set. For example, (5000, 20000) sets connect to 5000 but leaves read at 3000.
	 */
	public void setTimeouts(int connectTimeout, int readTimeout) {
		if (connectTimeout < 0 || connectTimeout > 10000) {
			LogUtil.w("OnlinePVRThread", connectTimeout
					+ "out of range,must be 0-10000");
			return;
		}
		this.connectTimeout = connectTimeout;

		if (readTimeout < 0 || readTimeout > 10000) {
			LogUtil.w("OnlinePVRThread", readTimeout
					+ "out of range,must be 0-10000");
			return;
		}
		this.readTimeout = readTimeout;
	}

	/**
	 * The semantic server to ask; without it the query uses the configured one.
	 */
	public void setServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		// setServer only takes effect when its host is non-null. Otherwise the query keeps its own
		// server.
		SemanticQuery query = new SemanticQuery(clientKey, deviceId, productId);
		if (host != null) {
			query.setServer(host, port);
		}
		// An empty or null userId is not passed on.
		if (userId != null && !userId.equals("")) {
			query.setUserId(userId);
		}
		query.setAddress(address);
		query.setSlot(slot);
		query.setContext(context);
		query.setLocation(latitude, longitude);
		query.setCity(city);
		query.setPlatform(platform);
		query.setScene(scene);
		query.setExtra(extra);

		// The recognized text and its confidence are joined with a comma into one argument.
		String requestUrl = query.buildUrl(RecognizerPreference.nluVersion, appId, language, grammar, 
				asrText + "," + confidence);

		// Delivered unchanged to onSuccess when the URL is empty or a stop or cancel came before
		// the request.
		String result = "NO_RESULT";
		if (!TextUtils.isEmpty(requestUrl) && !stopRequested
				&& !cancelRequested) {
			try {
				long startTime = System.currentTimeMillis();
				result = DefaultHttpRequest.getHttpResponse(requestUrl, "GET",
						connectTimeout, readTimeout);
				long endTime = System.currentTimeMillis();
				// Logs the elapsed request time in milliseconds under "s_time".
				UscLogPush.addSematicLog("s_time", (endTime - startTime) + "");
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null && !cancelRequested) {
					// Sent only if no cancel has been requested, and the thread returns without
					// calling onSuccess.
					listener.onError(new ErrorUtil(
							-100002, "语义服务器访问异常"));
				}
				return;
			}
		}

		// A cancel that arrives while the request is in flight discards the response.
		if (cancelRequested) {
			return;
		}

		if (listener != null) {
			listener.onSuccess(result);
		}
	}
}
