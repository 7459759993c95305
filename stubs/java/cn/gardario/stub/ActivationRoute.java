package cn.gardario.stub;

import java.util.Map;

/**
 * Stand-in for the activation (licence) server that ActivateCenter asks
 * (GET ?vendor=&type=&pkgname=&version=&udid=&distributors=). It never activates: a request that
 * names the package and the device is refused with activate_flag "4" (not activated), so a run goes
 * on only through the SDK's own trial path; a request without them gets rc -1.
 */
public class ActivationRoute implements StubServer.Route {

	public StubServer.Response answer(StubServer.Request request) {
		Map<String, String> q = request.query;
		if (isEmpty(q.get("pkgname")) || isEmpty(q.get("udid"))) {
			return StubServer.Response.json("{\"rc\":-1,\"message\":\"pkgname and udid are required\"}");
		}
		return StubServer.Response.json("{\"rc\":0,\"activate_flag\":\"4\"}");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
