package cn.gardario.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud speech recogniser and its user-data upload (the recognition server of
 * settings asr_host/asr_port), on two paths. /asr: RecognitionWorker's POST of the session's PCM;
 * the text is the one the audio carries (the bytes after the leading zero bytes up to the next
 * zero byte, read as UTF-8; silence gives no text), answered as {"code":0,"text":...,"sid":...}
 * with a session id made from the app key and the audio. /userdata: DataUploader's POST, a JSON
 * object of name lists or a text; an upload with no names is refused with -63003, any other is
 * accepted (code 0, with the count of names).
 */
public class AsrRoute implements StubServer.Route {

	@Override
	public StubServer.Response answer(StubServer.Request request) throws Exception {
		if (request.path.equals("/userdata")) {
			int names = 0;
			if (request.headers.getOrDefault("content-type", "").startsWith("application/json")) {
				JSONObject data = new JSONObject(request.bodyText());
				for (Iterator<String> keys = data.keys(); keys.hasNext();) {
					Object value = data.get(keys.next());
					names += value instanceof JSONArray ? ((JSONArray) value).length() : 1;
				}
			} else {
				names = request.body.length > 0 ? 1 : 0;
			}
			return StubServer.Response.json(new JSONObject().put("code", names == 0 ? -63003 : 0).put("names", names).toString());
		}
		byte[] pcm = request.body;
		int start = 0;
		while (start < pcm.length && pcm[start] == 0) {
			start++;
		}
		int end = start;
		while (end < pcm.length && pcm[end] != 0) {
			end++;
		}
		String sid = request.query.get("appkey").hashCode() + "-" + Integer.toHexString(Arrays.hashCode(pcm));
		return StubServer.Response.json(new JSONObject().put("code", 0)
				.put("text", new String(pcm, start, end - start, StandardCharsets.UTF_8)).put("sid", sid).toString());
	}
}
