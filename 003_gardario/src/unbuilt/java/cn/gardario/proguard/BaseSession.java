/*
 * Base for sessions that keeps the last request's text and origin type, wraps JSON replies and
 * hands them to a SessionListener, then signals the session's end. Subclasses build a reply string
 * and call deliver, which adds the saved text to the reply's data object and forwards it through
 * dispatch, and then usually call finish. The put helpers swallow JSONException, and putString
 * skips null or empty values.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSession {
	protected String service;
	protected String requestCode;
	protected SessionListener callback = null;
	protected boolean muted = false;
	protected boolean started;
	protected boolean ready;
	protected boolean silent;
	private String domain;
	private String pendingTag;
	private String pendingJson;
	private String pendingDomain;
	private boolean pending;
	private String text;

	public void handle(Request request) {
		saveRequest(request);
	}

	public void saveRequest(Request request) {
		this.text = request.text;
		this.domain = request.originType;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setService(String service) {
		this.service = service;
	}

	public boolean accepts(Request request) {
		return false;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setCallback(SessionListener callback) {
		this.callback = callback;
	}

	/**
	 * For example, {"data":{"answer":"hi"}} with saved text "t" goes out with data
	 * {"answer":"hi","text":"t"}. A reply without data is forwarded re-serialized, and a null tag
	 * becomes an empty string.
	 */
	public void deliver(String json, String domain, String tag) {
		pendingJson = json;
		JSONObject obj = JsonTool.parseToJSONObject(pendingJson);
		if ((obj != null) && (obj.has("data"))) {
			JSONObject data = JsonTool.getJSONObject(obj, "data");
			obj.remove("data");
			if (data != null) {
				try {
					LogUtil.i("BaseSession", "------------" + this.text);
					data.put("text", this.text);
					obj.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		pendingJson = obj.toString();
		pendingDomain = domain;
		pendingTag = tag;
		if (pendingTag == null) {
			pendingTag = "";
		}
		// Forwarding happens only while pending is false, and finish clears it.
		if (!pending) {
			dispatch();
		}
	}

	public void dispatch() {
		if (callback != null) {
			callback.onResult(pendingJson, pendingDomain, pendingTag);
		}
	}

	/**
	 * Clears service and tells the listener the session is over; sessions call it after their
	 * final deliver.
	 */
	public void finish() {
		pending = false;
		service = null;
		if (callback != null) {
			callback.onSessionEnd();
		}
	}

	public void setSilent(boolean b) {
		silent = b;
	}

	public void setMuted(boolean b) {
		muted = b;
		started = b;
	}

	protected void putObject(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void putString(JSONObject obj, String key, String value) {
		try {
			if (!((value == null) || ("".equals(value)))) {
				obj.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * tag becomes the delivery domain, while currRequestStr is both the request code inside the
	 * answer and the delivery tag.
	 */
	protected void sendMapRequest(int answerCode, String answer, String tag,
			String currRequestStr) {
		deliver(OutModeFactory
				.createAnswerCode("cn.gardario.map", currRequestStr, answer,
						answerCode).toString(), tag, currRequestStr);
	}
}
