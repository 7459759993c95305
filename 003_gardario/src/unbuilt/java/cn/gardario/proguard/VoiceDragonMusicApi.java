/*
 * Works with the online music search: buildSearchUrl turns a search type and names into a request
 * URL, and parseSongs turns the JSON reply into TrackInfo objects. Both treat a null or empty
 * vendor as the default vendor, and only the default vendor's reply is parsed.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.vui.modes.TrackInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDragonMusicApi {
	public static String buildSearchUrl(String vendor, String type,
			String query, String songName, String artistName, int maxCount) {
		if ((vendor == null) || (vendor.equals(""))) {
			vendor = "MUSIC_VENDOR_VOICEDRAGON";
		}

		// For the default vendor, a random or null type sends only Maxcount. SEARCH_SONG sends the
		// query as Songname when no song name is given, otherwise the song name plus the artist if
		// present. SEARCH_ARTIST sends the artist, or the query when the artist is null. Any other
		// type gives an empty string.
		if (vendor.equals("MUSIC_VENDOR_VOICEDRAGON")) {
			if ((type == null) || (type.equals("SEARCH_RANDOM"))) {
				return "http://music-api.example/music/get_music.php?Maxcount="
						+ maxCount;
			}
			if (type.equals("SEARCH_SONG")) {
				if ((songName == null) || (songName.equals("")))
					return "http://music-api.example/music/get_music.php?Maxcount="
							+ maxCount + "&Songname=" + URLEncoder.encode(query);

				if ((artistName == null) || (artistName.equals("")))
					return "http://music-api.example/music/get_music.php?Maxcount="
							+ maxCount
							+ "&Songname="
							+ URLEncoder.encode(songName);

				return "http://music-api.example/music/get_music.php?Maxcount="
						+ maxCount + "&Songname=" + URLEncoder.encode(songName)
						+ "&Artistname=" + URLEncoder.encode(artistName);
			}

			if (type.equals("SEARCH_ARTIST")) {
				return "http://music-api.example/music/get_music.php?Maxcount="
						+ maxCount + "&Artistname="
						+ URLEncoder.encode(artistName != null ? artistName : query);
			}

			return "";
		}
		// Any other vendor gets a different search URL that carries only the query.
		return String.format("http://music.baidu.com/search?key=%1$s",
				new Object[] { URLEncoder.encode(query) });
	}

	public static ArrayList parseSongs(String vendor, String vendorResult) {
		ArrayList songs = null;

		if ((vendor == null) || (vendor.equals(""))) {
			vendor = "MUSIC_VENDOR_VOICEDRAGON";
		}

		// Other vendors get null rather than a list.
		if (vendor.equals("MUSIC_VENDOR_VOICEDRAGON"))
			songs = parseMusicInfo(vendorResult);
		else {
			songs = null;
		}

		return songs;
	}

	private static ArrayList parseMusicInfo(String jsonText) {
		JSONObject allObject = JsonTool.parseToJSONObject(jsonText);
		ArrayList localRetInfoList = new ArrayList();

		// A null parse result gives an empty list; a missing musicinfo array or a bad entry is
		// logged, and the entries read before it are kept.
		if (allObject == null) {
			return localRetInfoList;
		}

		try {
			JSONArray jsonArray = allObject.getJSONArray("musicinfo");
			int length = jsonArray.length();
			for (int i = 0; i < length; ++i) {
				JSONObject object = jsonArray.getJSONObject(i);
				String id = JsonTool.getJsonValue(object, "md5", "0");
				String title = JsonTool.getJsonValue(object, "title", "");
				String artist = JsonTool.getJsonValue(object, "artist", "");
				String album = JsonTool.getJsonValue(object, "album", "");
				String imageUrl = JsonTool.getJsonValue(object, "image", "");
				String url = JsonTool.getJsonValue(object, "mp3link", "");
				boolean isRepeatName = false;
				try {
					// The link is re-read as UTF-8 from its GBK bytes, and if that throws it stays
					// as received; newlines are then removed and spaces become %20.
					url = new String(url.getBytes("GBK"), "UTF-8");
				} catch (Exception e) {
				}
				url = url.replaceAll("\n", "");
				url = url.replaceAll(" ", "%20");
				TrackInfo songInfo = new TrackInfo();

				songInfo.setId(id);
				songInfo.setTitle(title);
				songInfo.setArtist(artist);
				songInfo.setAlbum(album);
				songInfo.setImgUrl(imageUrl);
				songInfo.setUrl(url);
				String mergeName = songInfo.getTitle() + "-"
						+ songInfo.getArtist();
				// Songs are deduplicated on "title-artist": the first occurrence wins, found by a
				// linear scan for each entry.
				for (int j = 0; j < localRetInfoList.size(); ++j) {
					TrackInfo info1 = (TrackInfo) localRetInfoList.get(j);
					String tempStr = info1.getTitle() + "-" + info1.getArtist();
					if (tempStr.equals(mergeName)) {
						isRepeatName = true;
						break;
					}
				}
				if (!(isRepeatName)) {
					localRetInfoList.add(songInfo);
				}
				isRepeatName = false;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return localRetInfoList;
	}
}
