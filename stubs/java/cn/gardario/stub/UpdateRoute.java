package cn.gardario.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the update server that UpdateCenter asks (GET ?vendor=&type=&package=&version=&udid=)
 * and that DownloadCenter downloads from. It answers from the version table it holds: for a newer
 * version {"rc":0,"version","change","url"} with url pointing at its own file path, for the current
 * one the same with an empty url, for an unknown package rc -1. Mount it at two paths: the query
 * path and filePath (which serves the file of ?vendor=&type=&package=).
 */
public class UpdateRoute implements StubServer.Route {

	private static class Entry {
		final String version;
		final String change;
		final byte[] file;

		Entry(String version, String change, byte[] file) {
			this.version = version;
			this.change = change;
			this.file = file;
		}
	}

	private final String filePath;
	private final Map<String, Entry> table = new ConcurrentHashMap<String, Entry>();

	public UpdateRoute(String filePath) {
		this.filePath = filePath;
	}

	public UpdateRoute add(String vendor, String type, String pkg, String version, String change, byte[] file) {
		table.put(key(vendor, type, pkg), new Entry(version, change, file));
		return this;
	}

	public StubServer.Response answer(StubServer.Request request) throws Exception {
		Map<String, String> q = request.query;
		String key = key(q.get("vendor"), q.get("type"), q.get("package"));
		Entry entry = table.get(key);
		if (request.path.equals(filePath)) {
			if (entry == null) {
				return StubServer.Response.text(404, "text/plain", "no file for " + key);
			}
			return new StubServer.Response(200, "application/vnd.android.package-archive", entry.file);
		}
		JSONObject answer = new JSONObject();
		if (entry == null) {
			answer.put("rc", -1).put("message", "unknown package " + key);
			return StubServer.Response.json(answer.toString());
		}
		String url = "";
		if (compare(entry.version, q.get("version")) > 0) {
			url = "http://" + request.headers.get("host") + filePath + "?" + "vendor=" + enc(q.get("vendor"))
					+ "&type=" + enc(q.get("type")) + "&package=" + enc(q.get("package"));
		}
		answer.put("rc", 0).put("version", entry.version).put("change", entry.change).put("url", url);
		return StubServer.Response.json(answer.toString());
	}

	/** Dotted versions compared part by part as numbers ("1.10" > "1.9"); a missing part is 0. */
	static int compare(String a, String b) {
		String[] x = (a == null ? "" : a).split("\\.");
		String[] y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String key(String vendor, String type, String pkg) {
		return vendor + "/" + type + "/" + pkg;
	}

	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
