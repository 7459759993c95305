package cn.gardario.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SDK's web services: one small HTTP server on 127.0.0.1 (a free port). Each
 * service is a route added with route(path, handler); a handler computes its answer from the
 * request. Tests and the example start it and point the SDK's settings at url(path).
 */
public class StubServer {

	/** What a route sees of a request. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		public String bodyText() {
			try {
				return new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(body);
			}
		}

		/** The body read as form parameters (a=b&c=d). */
		public Map<String, String> form() {
			return parseParams(bodyText());
		}
	}

	/** What a route answers. */
	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(int status, String contentType, String body) {
			try {
				return new Response(status, contentType + "; charset=utf-8", body.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		public static Response json(String body) {
			return text(200, "application/json", body);
		}
	}

	/** One service. */
	public interface Route {
		Response answer(Request request) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

	private StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubServer start() throws IOException {
		return new StubServer();
	}

	public StubServer route(String path, Route route) {
		routes.put(path, route);
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Route route = routes.get(exchange.getRequestURI().getPath());
			if (route == null) {
				response = Response.text(404, "text/plain", "no route " + exchange.getRequestURI().getPath());
			} else {
				Map<String, String> headers = new LinkedHashMap<String, String>();
				for (Map.Entry<String, java.util.List<String>> e : exchange.getRequestHeaders().entrySet()) {
					headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
				}
				Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						parseParams(exchange.getRequestURI().getRawQuery()), headers, readAll(exchange.getRequestBody()));
				response = route.answer(request);
			}
		} catch (Exception e) {
			response = Response.text(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	/**
	 * The form in which the SDK's settings hold hosts and keys (an int list that
	 * PrivatePreference.DeEncrypt turns back into text), so that a run can point such a setting at
	 * this server.
	 */
	public static String encodedSetting(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(~(text.charAt(i) + i + i));
		}
		return sb.toString();
	}

	static Map<String, String> parseParams(String text) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				params.put(key, value);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				params.put(pair, "");
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
