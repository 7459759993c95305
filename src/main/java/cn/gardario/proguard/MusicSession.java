/*
 * Handles music requests. putMode sorts a music-domain mode by its code into one of four replies:
 * a billboard web page, a UI-handled reply, a reply built from music data the mode already
 * carries, or an asynchronous search through searcher whose answer arrives in listener2. Modes
 * from the other accepted domains get an unknown-answer TALK_SHOW. searchType, artist and song are
 * saved in putMode so that listener2 can word its reply later. setSearcher must be called before
 * any search or release, since both use searcher. Each finishing path ends in release, which also
 * refreshes searcher and drops listener2.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ListCallback;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.modes.TrackInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSession extends BaseSession {
	/**
	 * Besides the music domain, local, unknown and error domains are accepted; putMode answers all
	 * of them with the unknown reply.
	 */
	private static final String[] domains = { "cn.gardario.music", "DOMAIN_LOCAL", "UNKNOWN",
			"DOMAIN_ERROR" };

	private MemoQuery searcher;

	/**
	 * Assigned from the mode's code on every putMode; listener2 reads it to pick the reply
	 * wording.
	 */
	private String searchType;

	/**
	 * Only the SEARCH_ARTIST and SEARCH_SONG codes assign artist and song, so other codes leave
	 * earlier values in place.
	 */
	private String artist;

	private String song;

	private void addItem(JSONArray array, JSONObject o) {
		array.put(o);
	}

	/**
	 * Receives the search result. Each element is cast to TrackInfo. A non-empty list becomes a
	 * MUSIC_SHOW reply and a null or empty list a not-found TALK_SHOW; both end with release.
	 */
	private ListCallback listener2 = new ListCallback() {
		@Override
		public void onResult(List list, ErrorUtil error) {
			LogUtil.d("MusicSession", "onMusicSearchResult: infos " + list + ", error " + error);
			JSONArray infos = new JSONArray();
			// A null or empty list counts as not found, whatever the error says.
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					TrackInfo info = (TrackInfo) list.get(i);
					String album_description = info.getTitle();
					String author = info.getArtist();
					String album = info.getAlbum();
					int file_duration = info.getDuration();
					String music_url = info.getUrl();
					String imageUrl = info.getImgUrl();
					JSONObject o = new JSONObject();
					putStringIfPresent(o, "title", album_description);
					putStringIfPresent(o, "artist", author);
					putStringIfPresent(o, "album", album);
					// The int duration is turned into a string, so 0 is sent as "0" rather than
					// left out.
					putStringIfPresent(o, "duration", String.valueOf(file_duration));
					putStringIfPresent(o, "url", music_url);
					putStringIfPresent(o, "imageUrl", imageUrl);

					addItem(infos, o);
				}

				BaseOutMode outMode = new BaseOutMode();
				outMode.domain = "SESSION_END";
				outMode.type = "MUSIC_SHOW";
				outMode.originType = sourceName;
				outMode.originCode = requestId;

				String answer = "";
				String tts = "";
				// SEARCH_ARTIST fills the template with the artist. SEARCH_SONG uses the
				// artist-and-song template when an artist is set, and the song-only one otherwise.
				// Any other type, such as SEARCH_RANDOM, gets the general search text.
				if ("SEARCH_ARTIST".equals(searchType)) {
					answer = DataTool.formatString(SpeechPrefs.getString("music_search_artist_tts"), artist);
					tts = DataTool.formatString(SpeechPrefs.getString("music_search_artist_tts"), artist);
				} else if ("SEARCH_SONG".equals(searchType)) {
					if (artist != null && !artist.equals("")) {
						answer = DataTool
								.formatString(SpeechPrefs.getString("music_search_artist_song_tts"), artist, song);
						tts = DataTool.formatString(SpeechPrefs.getString("music_search_artist_song_tts"), artist, song);
					} else {
						answer = DataTool.formatString(SpeechPrefs.getString("music_search_tts"), song);
						tts = DataTool.formatString(SpeechPrefs.getString("music_search_tts"), song);
					}
				} else {
					answer = SpeechPrefs.musicSearchAnswer;
					tts = SpeechPrefs.getString("music_search");
				}
				JSONObject data = new JSONObject();

				// Artist and title go into the payload only when they are non-empty.
				if (artist != null && !artist.equals("")) {
					putStringIfPresent(data, "artist", artist);
				}
				if (song != null && !song.equals("")) {
					putStringIfPresent(data, "title", song);
				}

				putStringIfPresent(data, "answer", answer);
				putStringIfPresent(data, "tts", tts);
				JSONObject result = new JSONObject();
				// musicSize is the track count as a string: three tracks give "3".
				putStringIfPresent(result, "musicSize", String.valueOf(list.size()));
				putJson(result, "musicData", infos);
				putJson(data, "result", result);

				outMode.data = data;
				outputProtocol(outMode.toString(), sourceName, requestId);
				release();
			} else {
				JSONObject data = new JSONObject();
				String answer = "";
				String tts = "";
				// The artist and song cases use the template text for both answer and tts. The
				// fallback sets only answer, leaving tts as "".
				if ("SEARCH_ARTIST".equals(searchType)) {
					answer = DataTool.formatString(SpeechPrefs.getString("music_search_artist_not_found_tts"), artist);
					tts = answer;
				} else if ("SEARCH_SONG".equals(searchType)) {
					answer = DataTool.formatString(SpeechPrefs.getString("music_search_song_not_found_tts"), song);
					tts = answer;
				} else {
					answer = SpeechPrefs.musicNotFoundAnswer;
				}

				BaseOutMode outMode = new BaseOutMode();
				outMode.domain = "SESSION_END";
				outMode.type = "TALK_SHOW";
				outMode.originType = sourceName;
				outMode.originCode = requestId;

				putStringIfPresent(data, "answer", answer);
				putStringIfPresent(data, "tts", tts);
				// The error code is added under the configured key only when an error exists and
				// its code is non-zero.
				if (error != null && error.code != 0) {
					putStringIfPresent(data, SpeechPrefs.errorCodeKey, String.valueOf(error.code));
				}
				outMode.data = data;
				outMode.originType = sourceName;
				outputProtocol(outMode.toString(), sourceName, requestId);
				release();
			}

		}

	};

	@Override
	public void putMode(Mode inMode) {
		LogUtil.d("MusicSession", "putMode: inMode " + inMode);
		sourceName = "cn.gardario.music";
		// The cast runs before the domain check, so every mode, including those from the local,
		// unknown and error domains, must be a MusicMode or ClassCastException is thrown.
		MusicMode modeParser = (MusicMode) inMode;
		// The mode's code serves both as the search type for listener2 and as the request id.
		searchType = modeParser.code;
		requestId = modeParser.code;

		if ("cn.gardario.music".equals(inMode.domain)) {
			storeMode(inMode);
			// For the billboard code, the answer falls back to the configured new-song text when
			// the mode's answer is null or empty.
			if ("SEARCH_BILLBOARD".equals(modeParser.code)) {
				BaseOutMode outMode = new BaseOutMode();
				outMode.domain = "SESSION_END";
				outMode.type = "WEB_SHOW";
				outMode.originType = sourceName;
				outMode.originCode = requestId;

				JSONObject data = new JSONObject();

				String answer = null;
				if (modeParser.answer == null || "".equals(modeParser.answer)) {
					answer = SpeechPrefs.getString("music_search_new_song");
				} else {
					answer = modeParser.answer;
				}

				putStringIfPresent(data, "answer", answer);
				putStringIfPresent(data, "tts", answer);
				JSONObject result = new JSONObject();
				putStringIfPresent(result, "vendor", modeParser.vendor);
				putStringIfPresent(result, "domain", modeParser.domain);
				putStringIfPresent(result, "keyword", modeParser.keyword);
				putStringIfPresent(result, "url", modeParser.url);
				putJson(data, "result", result);

				outMode.data = data;
				outputProtocol(outMode.toString(), sourceName, requestId);
				release();
			} else if (!uiHandleFlag){
				if (modeParser.musicData != null) {
					String answer = null;
					if ("SEARCH_ARTIST".equals(modeParser.code)) {
						artist = modeParser.artist;
						answer = DataTool.formatString(SpeechPrefs.getString("music_searching_artist_tts"), artist);
					} else if ("SEARCH_RANDOM".equals(modeParser.code)) {
						answer = SpeechPrefs.getString("music_searching_tts");
						// The random case sends the music data it already has.
					} else if ("SEARCH_SONG".equals(modeParser.code)) {
						song = modeParser.song;
						artist = modeParser.artist;
						answer = DataTool.formatString(SpeechPrefs.getString("music_searching_song_tts"), song);
					}
					// A code other than the three listed leaves answer null, and the data is still
					// sent.
					sendXiamiResult(answer, modeParser.musicData, modeParser.sourceName);
				} else {
					System.out.println("-----------xiamiMusicData null--------------");
					// This SESSION_SHOW waiting message keeps the session open; the SESSION_END
					// reply comes later from listener2.
					WaitingOutMode outMode = new WaitingOutMode();
					outMode.domain = "SESSION_SHOW";
					outMode.originType = sourceName;
					outMode.originCode = requestId;

					// A code other than the three listed sends nothing and starts no search, so
					// the session stays open.
					if ("SEARCH_ARTIST".equals(modeParser.code)) {
						artist = modeParser.artist;
						outMode.ttsAnswer = DataTool.formatString(SpeechPrefs.getString("music_searching_artist_tts"), artist);
						// The waiting prompt is output before the search starts, so it always goes
						// out ahead of the result, even when the callback fires at once.
						outputProtocol(outMode.toString(), sourceName, requestId);
						searcher.searchMemosByTitle(artist, 10, listener2);
					} else if ("SEARCH_RANDOM".equals(modeParser.code)) {
						outMode.ttsAnswer = SpeechPrefs.randomMusicSearchingTts;
						outputProtocol(outMode.toString(), sourceName, requestId);
						searcher.queryByStatus(10, listener2);
					} else if ("SEARCH_SONG".equals(modeParser.code)) {
						song = modeParser.song;
						artist = modeParser.artist;
						String album = modeParser.album;
						outMode.ttsAnswer = DataTool.formatString(SpeechPrefs.getString("music_searching_song_tts"), song);
						outputProtocol(outMode.toString(), sourceName, requestId);
						// album is used only for this search and is not stored.
						searcher.searchMemos(song, artist, album, 10, listener2);
					}
				}
			}else{
				// With the UI flag set, the reply comes from buildUiHandleMessage and the session
				// ends right away.
				outputProtocol(buildUiHandleMessage(modeParser).toString(), sourceName, requestId);
				release();
			}
		} else {
			// For the other accepted domains, the unknown text is sent with the mode's own domain
			// as origin, and release is not called.
			BaseOutMode outMode = new BaseOutMode();
			outMode.domain = "SESSION_END";
			outMode.type = "TALK_SHOW";
			outMode.originType = inMode.domain;
			outMode.originCode = requestId;
			JSONObject data = new JSONObject();
			String answer = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
			String tts = SpeechPrefs.resolveText(SpeechPrefs.getString("unknown_tts"));
			putStringIfPresent(data, "answer", answer);
			putStringIfPresent(data, "tts", tts);
			outMode.data = data;
			outputProtocol(outMode.toString(), sourceName, requestId);
		}
	}

	/**
	 * The answer is included only when non-empty. result gets each of keyword, artist and song
	 * that is non-empty, and is attached only if at least one was added.
	 */
	private BaseOutMode buildUiHandleMessage(MusicMode inMode) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "UI_HANDLE_SHOW";
		outMode.originType = sourceName;
		outMode.originCode = requestId;
		JSONObject data = new JSONObject();
		String answer = null;
		if (!(inMode.answer == null || "".equals(inMode.answer))) {
			answer = inMode.answer;
		}
		putStringIfPresent(data, "answer", answer);
		putStringIfPresent(data, "tts", answer);
		JSONObject result = new JSONObject();
		if (!(inMode.keyword == null || "".equals(inMode.keyword)))
		putStringIfPresent(result, "keyword", inMode.keyword);
		if (!(inMode.artist == null || "".equals(inMode.artist)))
		putStringIfPresent(result, "artist", inMode.artist);
		if (!(inMode.song == null || "".equals(inMode.song)))
		putStringIfPresent(result, "song", inMode.song);
		if(result!=null && result.length()>0)
			putJson(data, "result", result);
		outMode.data = data;
		return outMode;
	}

	/**
	 * The sourceName parameter shadows the field: super.sourceName sets the origin and the output
	 * source, while the parameter is written into the result. musicSize is the array length.
	 */
	private void sendXiamiResult(String answer, JSONArray xiamiMusicData, String sourceName) {
		LogUtil.d("MusicSession",
				"praseXiamiMusicData: answer " + answer + ", data " + xiamiMusicData + ",sourceName " + sourceName);
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "MUSIC_SHOW";
		outMode.originType = super.sourceName;
		outMode.originCode = requestId;
		JSONObject data = new JSONObject();
		putStringIfPresent(data, "answer", answer);
		putStringIfPresent(data, "tts", answer);
		JSONObject result = new JSONObject();
		putStringIfPresent(result, "musicType", "xiami");
		putStringIfPresent(result, "musicSize", String.valueOf(xiamiMusicData.length()));
		putJson(result, "musicData", xiamiMusicData);
		putStringIfPresent(result, "sourceName", sourceName);

		putJson(data, "result", result);
		outMode.data = data;
		outputProtocol(outMode.toString(), super.sourceName, requestId);
		release();
	}

	public void setSearcher(MemoQuery searcher) {
		this.searcher = searcher;
	}

	@Override
	public String getType() {
		return "MusicSession";
	}

	@Override
	public void release() {
		LogUtil.d("MusicSession", "release");
		super.release();
		searcher.refresh();
		listener2 = null;
	}

	@Override
	public boolean canHandle(Mode inMode) {
		for (String domain : domains) {
			if (inMode.domain.equals(domain))
				return true;
		}
		return false;
	}

}
