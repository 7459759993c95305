/*
 * Builds music search URLs and parses the JSON reply into TrackInfo objects. buildSearchUrl and
 * searchMusic both treat a null or empty vendor as MUSIC_VENDOR_VOICEDRAGON. For that vendor, the
 * URL is built on PreferenceConfig.musicUrl with query parameters chosen by search type, and the
 * reply is parsed by parseMusicResponse. Other vendors get a fixed web search URL keyed by the
 * recognised text, and a null parse result.
 */
package cn.gardario.proguard;

import cn.gardario.preference.PreferenceConfig;
import cn.gardario.common.JsonTool;
import cn.gardario.vui.modes.TrackInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSearch {

	/*
	 * build http request url
	 */
	public static String buildSearchUrl(String searchVendor, String searchType,
			String asrString, String songName, String artistName, int maxCount) {
		if (searchVendor == null || searchVendor.equals("")) {
			searchVendor = "MUSIC_VENDOR_VOICEDRAGON";
		}
		if (searchVendor.equals("MUSIC_VENDOR_VOICEDRAGON")) {
			// A null search type is treated like SEARCH_RANDOM, and only the count is sent.
			if (searchType == null || searchType.equals("SEARCH_RANDOM")) {
				return PreferenceConfig.musicUrl + "?Maxcount=" + maxCount;
			} else if (searchType.equals("SEARCH_SONG")) {
				// Song search prefers the parsed songName and falls back to the raw recognised
				// text when it is missing. The artist is appended only when both song and artist
				// are present.
				if (songName == null || songName.equals("")) {
					return PreferenceConfig.musicUrl + "?Maxcount=" + maxCount
							+ "&Songname=" + URLEncoder.encode(asrString);
				}
				if (artistName == null || artistName.equals("")) {
					return PreferenceConfig.musicUrl + "?Maxcount=" + maxCount
							+ "&Songname=" + URLEncoder.encode(songName);
				}
				return PreferenceConfig.musicUrl + "?Maxcount=" + maxCount
						+ "&Songname=" + URLEncoder.encode(songName)
						+ "&Artistname=" + URLEncoder.encode(artistName);
			} else if (searchType.equals("SEARCH_ARTIST")) {
				// A null artistName falls back to the recognised text.
				return PreferenceConfig.musicUrl + "?Maxcount=" + maxCount
						+ "&Artistname="
						+ URLEncoder.encode(artistName != null ? artistName : asrString);
			} else {
				// Unknown search types for this vendor give an empty string rather than a URL.
				return "";
			}
		}
		String url_string = "http://music.baidu.com/search?key=%1$s";
		return String.format(url_string, URLEncoder.encode(asrString));
	}

	/*
	 * parse the search result of the given vendor; other vendors than the
	 * default one give null
	 */
	public static ArrayList searchMusic(String searchVendor, String result) {
		if (searchVendor == null || searchVendor.equals("")) {
			searchVendor = "MUSIC_VENDOR_VOICEDRAGON";
		}
		if(searchVendor.equals("MUSIC_VENDOR_VOICEDRAGON")){
			return parseMusicResponse(result);
		}
		return null;
	}

	/*
	 * parse json from search music request
	 */
	private static ArrayList parseMusicResponse(String strjson) {

		JSONObject mobject = JsonTool.parseToJSONObject(strjson);
		ArrayList result = new ArrayList();
		// If the text does not parse to a JSON object, an empty list is returned rather than null.
		if (mobject == null) {
			return result;
		}
		JSONArray mfilearray = null;
		try {
			mfilearray = mobject.getJSONArray("musicinfo");
			for (int i = 0; i < mfilearray.length(); i++) {
				JSONObject iobjest = mfilearray.getJSONObject(i);
				// Missing fields fall back to defaults: "0" for the id and empty strings for the
				// rest.
				String id = JsonTool.getJsonValue(iobjest, "md5", "0");
				String title = JsonTool.getJsonValue(iobjest, "title", "");
				String artist = JsonTool.getJsonValue(iobjest, "artist", "");
				String album = JsonTool.getJsonValue(iobjest, "album", "");
				String imgUrl = JsonTool.getJsonValue(iobjest, "image", "");
				String mp3Url = JsonTool.getJsonValue(iobjest, "mp3link", "");
				try {
					// The link is re-decoded by reading its GBK bytes as UTF-8. If that conversion
					// throws, the text read from JSON is kept unchanged.
					mp3Url = new String(mp3Url.getBytes("GBK"), "UTF-8");
				} catch (Exception e) {
				}
				// Newlines are stripped and each space becomes %20 before the link is stored as
				// the track URL.
				mp3Url = mp3Url.replaceAll("\n", "");
				mp3Url = mp3Url.replaceAll(" ", "%20");

				TrackInfo music_info = new TrackInfo();
				music_info.setId(id);
				music_info.setTitle(title);
				music_info.setArtist(artist);
				music_info.setAlbum(album);
				music_info.setImgUrl(imgUrl);
				music_info.setUrl(mp3Url);

				// Tracks are deduplicated on the "title-artist" string. A later entry with the
				// same title and artist as one already kept is dropped, so the first occurrence
				// wins. Each check scans the whole list built so far.
				boolean isrepeat = false;
				String search_music_name = music_info.getTitle() + "-"
						+ music_info.getArtist();
				for (int k = 0; k < result.size(); k++) {
					TrackInfo music_old = (TrackInfo) result.get(k);
					String exit_music_name = music_old.getTitle() + "-"
							+ music_old.getArtist();
					if (exit_music_name.equals(search_music_name)) {
						isrepeat = true;
						break;
					}
				}
				if (isrepeat == false) {
					result.add(music_info);
				}

			}
		} catch (JSONException e) {
			// A JSON error, such as a missing musicinfo array or a non-object entry, is only
			// logged. Tracks parsed before the error are still returned.
			e.printStackTrace();
		}

		return result;
	}

}
