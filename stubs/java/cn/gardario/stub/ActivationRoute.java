package cn.gardario.stub;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the activation (licence) server that ActivateCenter asks
 * (GET ?vendor=&type=&pkgname=&version=&udid=&distributors=). It never activates and grants no
 * flag: every request is refused with an rc other than 0 (no activate_flag), which ActivateCenter
 * reports as an error, so the activation file stays as it was and a run goes on only through the
 * SDK's own trial path.
 */
public class ActivationRoute implements StubServer.Route {

	public StubServer.Response answer(StubServer.Request request) throws JSONException {
		Map<String, String> q = request.query;
		if (isEmpty(q.get("pkgname")) || isEmpty(q.get("udid"))) {
			return StubServer.Response.json("{\"rc\":-1,\"message\":\"pkgname and udid are required\"}");
		}
		return StubServer.Response.json(new JSONObject().put("rc", 1)
				.put("message", q.get("pkgname").trim() + " on " + q.get("udid").trim() + " is not activated").toString());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
