package cn.gardario.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the music search service (music/get_music.php). Answers up to Maxcount tracks
 * (at most 3) for the asked Songname and/or Artistname; a name left out is filled per track.
 */
public class MusicRoute implements StubServer.Route {
	public static final String PATH = "/music/get_music.php";

	public StubServer.Response answer(StubServer.Request request) throws Exception {
		int max = Math.min(3, Integer.parseInt(request.query.containsKey("Maxcount") ? request.query.get("Maxcount") : "1"));
		String song = request.query.get("Songname");
		String artist = request.query.get("Artistname");
		JSONArray tracks = new JSONArray();
		for (int i = 1; i <= max; i++) {
			String title = song != null ? song : "歌曲" + i;
			String singer = artist != null ? artist : "歌手" + i;
			String id = Integer.toHexString((title + "|" + singer + "|" + i).hashCode());
			tracks.put(new JSONObject().put("md5", id).put("title", title).put("artist", singer)
					.put("album", singer + "专辑").put("image", "http://127.0.0.1/img/" + id + ".jpg")
					.put("mp3link", "http://127.0.0.1/mp3/" + id + ".mp3"));
		}
		return StubServer.Response.json(new JSONObject().put("musicinfo", tracks).toString());
	}
}
