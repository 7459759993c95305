/*
 * Handles music requests for one session by building JSON output messages and passing them to
 * deliver, tagged with the music domain and session id. A request that already carries music data
 * is shown at once, and the session is finished. Otherwise a waiting message goes out and a search
 * is started on the listener given to setListener, and its results come back through
 * trackListener. Billboard requests and silent requests each produce a single WEB_SHOW or
 * UI_HANDLE_SHOW message and end the session. The fields artist, song, searchType, sessionId and
 * musicDomain are set in handle and read later by the callback, so handle must run before results
 * arrive.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PreferenceConstants;
import cn.gardario.vui.interfaces.ListResultCallback;
import cn.gardario.vui.interfaces.PoiSearchOperate;
import cn.gardario.vui.modes.TrackInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSession extends BaseSession {
	/**
	 * Services this session accepts; accepts compares the request service to each entry by exact,
	 * case-sensitive string match.
	 */
	private static final String[] domains = { "cn.gardario.music", "DOMAIN_LOCAL",
		"UNKNOWN", "DOMAIN_ERROR" };
	
	/**
	 * Search backend set through setListener; handle and finish call it directly, so it must be
	 * set before either runs.
	 */
	private PoiSearchOperate listener;
	private String sessionId;
	/**
	 * State from the latest handle call, read by trackListener when results arrive to choose the
	 * answer text and tag the output; searchType and sessionId are both copied from the request
	 * code.
	 */
	private String searchType;
	private String musicDomain;
	private String artist;
	private String song;
	
	/**
	 * 追加item
	 */
	private void appendItem(JSONArray musicDatas, JSONObject item) {
		musicDatas.put(item);
	}
	
	/**
	 * Turns search results into a MUSIC_SHOW message, or into a TALK_SHOW reply when the list is
	 * null or empty; each element is cast to TrackInfo, so the search must return only TrackInfo
	 * objects.
	 */
	private ListResultCallback trackListener = new ListResultCallback() {
		@Override
		public void onListResult(List infos, ErrorUtil error) {
			JSONArray musicDatas = new JSONArray();
			if (infos != null && infos.size() > 0) {
				for (int i = 0; i < infos.size(); i++) {
					TrackInfo info = (TrackInfo) infos.get(i);
					String title = info.getTitle();
					String artist = info.getArtist();
					String album = info.getAlbum();
					int duration = info.getDuration();
					String location = info.getUrl();
					String imgUrl = info.getImgUrl();
					JSONObject item = new JSONObject();
					putString(item, "title", title);
					putString(item, "artist", artist);
					putString(item, "album", album);
					// Duration is stored as text, e.g. 215 becomes "215".
					putString(item, "duration",
							String.valueOf(duration));
					putString(item, "url", location);
					putString(item, "imageUrl", imgUrl);
					appendItem(musicDatas, item);
				}

				BaseOutMode baseOutMode = new BaseOutMode();
				baseOutMode.domain = "SESSION_END";
				baseOutMode.type = "MUSIC_SHOW";
				baseOutMode.originType = musicDomain;
				baseOutMode.originCode = sessionId;

				String answer;
				// Artist searches name the artist, song searches append the song title, and any
				// other type uses the generic found answer.
				if ("SEARCH_ARTIST".equals(searchType)) {
					answer = "为您找到" + artist + "的歌曲 ";
				} else if ("SEARCH_SONG".equals(searchType)) {
					answer = PreferenceConstants.FOUND_MUSIC_ANSWER + song;
				} else {
					answer = PreferenceConstants.FOUND_MUSIC_ANSWER;
				}

				JSONObject data = new JSONObject();
				putString(data, "answer", answer);

				JSONObject result = new JSONObject();
				// musicSize is the number of tracks as a string, e.g. three results give "3".
				putString(result, "musicSize",
						String.valueOf(infos.size()));
				putString(result, "musicData", musicDatas);
				putObject(data, "result", result);

				baseOutMode.data = data;
				deliver(baseOutMode.toString(), musicDomain, sessionId);
			} else {
				String answer;
				JSONObject data = new JSONObject();
				if ("SEARCH_ARTIST".equals(searchType)) {
					answer = "没有找到" + artist + "的歌曲 ";
				} else if ("SEARCH_SONG".equals(searchType)) {
					answer = "没有找到歌曲" + song;
				} else {
					answer = PreferenceConstants.NO_MUSIC_ANSWER;
				}
				
				BaseOutMode baseOutMode = new BaseOutMode();
				baseOutMode.domain = "SESSION_END";
				baseOutMode.type = "TALK_SHOW";
				baseOutMode.originType = musicDomain;
				baseOutMode.originCode = sessionId;
				putString(data, "answer", answer);
				// The error code sent is always -1, and it is added only when the search passed a
				// non-null error.
				int errorCode = -1;
				if (error != null) {
					putString(data, PreferenceConstants.ERROR_CODE, String.valueOf(errorCode));
				}

				baseOutMode.data = data;
				baseOutMode.originType = musicDomain;
				deliver(baseOutMode.toString(), musicDomain, sessionId);
			}
		}
	};

	@Override
	public void handle(Request request) {
		// The music domain is reset on every call, so every later message, including those sent
		// from the callback, is tagged with it.
		musicDomain = "cn.gardario.music";
		
		// handle requires a MusicRequest; any other Request type fails this cast, even when its
		// service is one that accepts allows.
		MusicRequest musicReq = (MusicRequest) request;
		searchType = musicReq.code;
		sessionId = musicReq.code;
		// Only the music service is processed here; the other accepted services get the
		// unsupported answer in the final else branch.
		if("cn.gardario.music".equals(request.service)){
			saveRequest(request);
			  // Billboard requests need no search: they send one WEB_SHOW with vendor, service,
			  // keyword and URL, then end the session.
			  if("SEARCH_BILLBOARD".equals(musicReq.code)){
				  BaseOutMode baseOutMode = new BaseOutMode();		
					baseOutMode.domain = "SESSION_END";
					baseOutMode.type = "WEB_SHOW";
					baseOutMode.originType = musicDomain;
					baseOutMode.originCode = sessionId;
					
					JSONObject resultObj = new JSONObject();
					String answer= null;
					// A null or empty answer text falls back to the default billboard answer.
					if (musicReq.answerText != null && !"".equals(musicReq.answerText)) {
						answer =musicReq.answerText;
					} else {
						answer = PreferenceConstants.BILLBOARD_ANSWER;
					}
					
					putString(resultObj,"answer", answer);

					JSONObject result = new JSONObject();
					putString(result, "vendor", musicReq.vendor);
					putString(result, "domain", musicReq.service);
					putString(result, "keyword", musicReq.keyword);
					putString(result, "url", musicReq.url);
					putObject(resultObj, "result", result);
					
					baseOutMode.data = resultObj;
					deliver(baseOutMode.toString(), musicDomain,sessionId);
					finish();
			  }else if (!silent) {
				// With music data already present, the tip chosen below becomes the answer of the
				// MUSIC_SHOW, which sendMusicShow sends before ending the session.
				if (musicReq.musicData != null) {
					String waitingTips = null;
					if ("SEARCH_ARTIST".equals(musicReq.code)) {
						artist = musicReq.artist;
						waitingTips = "正在帮你查找" + artist + "的歌";
					} else if ("SEARCH_RANDOM".equals(musicReq.code)) {
						waitingTips = PreferenceConstants.RANDOM_MUSIC_TIPS;
						listener.searchPoi(10, trackListener);
					} else if ("SEARCH_SONG".equals(musicReq.code)) {
						song = musicReq.song;
						artist = musicReq.artist;
						waitingTips = "正在帮你查找歌曲" + song;
					}
					sendMusicShow(waitingTips, musicReq.musicData, musicReq.sourceName);
				} else {
					System.out.println("-----------xiamiMusicData null--------------");
					
					// Without music data, a SESSION_SHOW waiting message is delivered first, and
					// then the matching search is started with a count of 10 and trackListener as
					// the callback.
					WaitingMode waitingMode = new WaitingMode();
					waitingMode.domain = "SESSION_SHOW";
					waitingMode.originType = musicDomain;
					waitingMode.originCode = sessionId;
					
					if ("SEARCH_ARTIST".equals(musicReq.code)) {
						artist = musicReq.artist;
						waitingMode.tips = "正在帮你查找" + artist + "的歌";
						deliver(waitingMode.toString(), musicDomain, sessionId);
						listener.searchPoiNearby(artist, 10, trackListener);
					} else if ("SEARCH_RANDOM".equals(musicReq.code)) {
						waitingMode.tips = PreferenceConstants.RANDOM_MUSIC_TIPS;
						deliver(waitingMode.toString(), musicDomain, sessionId);
						listener.searchPoi(10, trackListener);
					} else if ("SEARCH_SONG".equals(musicReq.code)) {
						song = musicReq.song;
						artist = musicReq.artist;
						String category = musicReq.category;
						waitingMode.tips = "正在帮你查找歌曲" + song;
						deliver(waitingMode.toString(), musicDomain, sessionId);
						listener.searchPoiByCategory(song, artist, category,
								10, trackListener);
					}
				}
			} else {
				// Silent requests skip any search and end the session after one UI_HANDLE_SHOW
				// message.
				deliver(buildUiHandleShow(musicReq).toString(), musicDomain, sessionId);
				finish();
			}
		}else{
			// Unsupported services get a TALK_SHOW whose originType is the request's own service,
			// though delivery still uses the music domain.
			BaseOutMode baseOutMode = new BaseOutMode();
			baseOutMode.domain = "SESSION_END";
			baseOutMode.type = "TALK_SHOW";
			baseOutMode.originType = request.service;
			baseOutMode.originCode = sessionId;

			JSONObject data = new JSONObject();
			putString(data, "answer",  PreferenceConstants.UNSUPPORTED_ANSWER);

			baseOutMode.data = data;
			deliver(baseOutMode.toString(), musicDomain, sessionId);
		}
	}

	/**
	 * Builds the silent-mode reply: the answer is the request's answer text, or null when that
	 * text is empty. Keyword, artist and song are copied only when non-empty, and the result
	 * object is attached only if at least one of them was copied.
	 */
	private BaseOutMode buildUiHandleShow(MusicRequest musicRequest) {
		BaseOutMode baseOut = new BaseOutMode();
		baseOut.domain = "SESSION_END";
		baseOut.type = "UI_HANDLE_SHOW";
		baseOut.originType = musicDomain;
		baseOut.originCode = sessionId;
		JSONObject data = new JSONObject();
		String answer = null;
		if (musicRequest.answerText != null && !"".equals(musicRequest.answerText)) {
			answer = musicRequest.answerText;
		}
		putString(data, "answer", answer);
		JSONObject result = new JSONObject();
		if (musicRequest.keyword != null && !"".equals(musicRequest.keyword)) {
			putString(result, "keyword", musicRequest.keyword);
		}
		if (musicRequest.artist != null && !"".equals(musicRequest.artist)) {
			putString(result, "artist", musicRequest.artist);
		}
		if (musicRequest.song != null && !"".equals(musicRequest.song)) {
			putString(result, "song", musicRequest.song);
		}
		if (result != null && result.length() > 0) {
			putObject(data, "result", result);
		}
		baseOut.data = data;
		return baseOut;
	}
	/**
	 * Sends the supplied track array as a MUSIC_SHOW, with the tip as the answer and the third
	 * argument as sourceName, then finishes the session.
	 */
	private void sendMusicShow(String waitingTips, JSONArray xiamiMusicData,
			String url) {
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "MUSIC_SHOW";
		baseOutMode.originType = musicDomain;
		baseOutMode.originCode = sessionId;

		JSONObject data = new JSONObject();
		putString(data, "answer", waitingTips);
		JSONObject result = new JSONObject();
		putString(result, "musicType", "xiami");
		// musicSize is the array length as text, e.g. five tracks give "5".
		putString(result, "musicSize",
				String.valueOf(xiamiMusicData.length()));
		putString(result, "musicData", xiamiMusicData);
		putString(result, "sourceName", url);
		putObject(data, "result", result);

		baseOutMode.data = data;
		deliver(baseOutMode.toString(), musicDomain, sessionId);
		finish();
	}
    public void setListener(PoiSearchOperate listener) {
		this.listener = listener;
	}

	@Override
	public String getDomain() {
		return "MusicSession";
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : domains) {
			// A request whose service is null throws here instead of returning false.
			if (request.service.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		listener.cancelSearch();
	}
}
