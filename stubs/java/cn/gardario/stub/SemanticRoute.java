package cn.gardario.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the semantic understanding (NLU) service that the recognizer asks after online
 * recognition (SemanticQuery's signed GET url, path /semantic). It answers the request's text with
 * a protocol built from that text: "打电话给<name or number>" is a CALL of cn.gardario.call, "打开<name>" an
 * APP_LAUNCH of cn.gardario.appmgr, anything else an ANSWER of cn.gardario.chat that repeats the text.
 * A query of the WEATHER scenario (the data layer's weather question) gets a one-element array
 * with a cn.gardario.weather FORECAST, whose data.result holds the forecast for the query's city
 * and the date the question names.
 */
public class SemanticRoute implements StubServer.Route {

	@Override
	public StubServer.Response answer(StubServer.Request request) throws Exception {
		String text = request.query.get("text");
		if (text == null || text.isEmpty()) {
			return StubServer.Response.json("{\"rc\":4,\"text\":\"\",\"error\":{\"code\":\"4\",\"message\":\"empty text\"}}");
		}
		if ("WEATHER".equals(request.query.get("history"))) {
			// "<y>年<m>月<d>号的天气怎么样" asks for y-m-d in the query's city; the sky follows from both
			String asked = text.replace("的天气怎么样", "");
			String date = asked.replaceAll("(\\d+)年(\\d+)月(\\d+)号", "$1-$2-$3");
			String city = request.query.containsKey("city") ? request.query.get("city") : "";
			String sky = new String[] { "晴", "多云", "阴", "小雨" }[Math.abs((city + date).hashCode() % 4)];
			JSONObject intent = new JSONObject().put("city", city).put("focusDate", date);
			JSONObject p = protocol(text, "cn.gardario.weather", "FORECAST", intent, city + asked + sky).put("data",
					new JSONObject().put("result", new JSONArray().put(new JSONObject().put("city", city)
							.put("date", date).put("weather", sky))));
			return StubServer.Response.json(new JSONArray().put(p).toString());
		}
		JSONObject p;
		if (text.startsWith("打电话给")) {
			String name = text.substring(4);
			// a callee in digits is a number, otherwise a name
			p = protocol(text, "cn.gardario.call", "CALL", new JSONObject().put(name.matches("[0-9]+") ? "number" : "name", name),
					"打电话给" + name);
		} else if (text.startsWith("打开")) {
			String name = text.substring(2);
			p = protocol(text, "cn.gardario.appmgr", "APP_LAUNCH", new JSONObject().put("name", name), "正在打开" + name);
		} else {
			p = protocol(text, "cn.gardario.chat", "ANSWER", new JSONObject(), text);
		}
		return StubServer.Response.json(p.toString());
	}

	private static JSONObject protocol(String text, String service, String code, JSONObject intent, String answer)
			throws Exception {
		return new JSONObject().put("rc", 0).put("text", text).put("service", service).put("code", code)
				.put("semantic", new JSONObject().put("intent", intent))
				.put("general", new JSONObject().put("type", "T").put("text", answer));
	}
}
