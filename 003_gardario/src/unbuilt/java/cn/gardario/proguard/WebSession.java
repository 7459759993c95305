/*
 * Turns web, search, news, novel, cookbook, video and movie requests into one SESSION_END WEB_SHOW
 * message whose result holds a url, keyword and video fields, then ends the session. handle fills
 * the public fields for each domain and falls through to one shared builder. For a web search
 * without a server URL, it builds one from the engine name through buildShenmaUrl or
 * buildSearchUrl. In silent mode, video and movie requests go to the UI as UI_HANDLE_SHOW instead.
 * DOMAIN_LOCAL and UNKNOWN requests reuse fields left by the previous request on the same
 * instance.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 上网，查询，新闻和视频Session
 */
public class WebSession extends BaseSession {
	private static final String[] supportedDomains = {
		"cn.gardario.website", "cn.gardario.video", "cn.gardario.websearch", "cn.gardario.news",
		"cn.gardario.novel", "cn.gardario.cookbook", "DOMAIN_LOCAL", "UNKNOWN", "cn.gardario.movie" };

	/**
	 * These fields persist across requests: a DOMAIN_LOCAL request replies with the sessionId and
	 * originType of the request before it.
	 */
	public String sessionId = null;
	public String url = null;
	public String answerText;
	public String name = null;
	public String keyword = null;
	public String actor = null;
	public String director = null;
	public String season = null;
	public String episode = null;
	public String engine = null;// 搜索引擎
	public String originType = null;
	private String pending1 = null;
	public String fallbackAnswer = null;

	public WebSession() {
	}

	@Override
    public void handle(Request data) {
		System.out.println("Put WebSession...");

		// Only non-local requests clear the video fields, so a news or search reply after a video
		// request sends null for them rather than the old values. keyword, url and answerText are
		// not cleared, so an UNKNOWN request resends the previous ones.
		if (!"DOMAIN_LOCAL".equals(data.domain)) {
			saveRequest(data);
			name = null;
			actor = null;
			director = null;
			season = null;
			episode = null;
		}
		JSONObject webtext = new JSONObject();

		if ("cn.gardario.cookbook".equals(data.domain)) {
			originType = "cn.gardario.cookbook";
			sessionId = data.sessionId;
			CookbookSessionData d = (CookbookSessionData) data;
			keyword = d.keyword;
			url = d.url;
			answerText = "正在为您查找" + keyword
					+ "的做法";
			fallbackAnswer = answerText;
		} else if ("cn.gardario.novel".equals(data.domain)
				|| "cn.gardario.news".equals(data.domain)) {
			originType = data.domain;
			sessionId = data.sessionId;
			NewsSessionData d = (NewsSessionData) data;
			keyword = d.keyword;
			// The HEADLINE keyword is replaced by a display phrase before it goes into the answer
			// and the reply.
			if("HEADLINE".equals(keyword)){
				keyword = "今日头条";
			}
			url = d.url;
			// Only news and novel requests use an answer supplied by the server; the other domains
			// build their own text.
			if(d.answer != null){
				answerText = d.answer;
			}else{
				answerText = "正在为您查找" + keyword;
			}
			fallbackAnswer = answerText;
		} else if ("cn.gardario.website".equals(data.domain)) {
			// The session id of this request is stored by handleWebsite.
			handleWebsite(data);
		} else if ("cn.gardario.websearch".equals(data.domain)) {
			originType = data.domain;
			sessionId = data.sessionId;
			WebSearchSessionData d = (WebSearchSessionData) data;
			keyword = d.keyword;
			url = d.url;
			engine = d.engine;
			answerText = "正在为您搜索" + keyword;
			if (url != null && !"".equals(url)) {// 如果云端返回了url就直接用，不采用客户化的
				LogUtil.i("WebSession", "use server url");
			} else {
				if (started) { // 已启动时直接构造神马搜索URL
					String tmpyouurl = buildShenmaUrl(d.domain, keyword);
					if (tmpyouurl != null) {
						url = tmpyouurl;
					}
					LogUtil.i("WebSession", "--url-" + engine + " " + tmpyouurl);
				} else {
					// When not started, the answer is also kept as fallbackAnswer. The SHENMA
					// engine gets the buildShenmaUrl address, and any engine still left without a
					// url goes through buildSearchUrl.
					fallbackAnswer = answerText;
					if ("SHENMA".equals(engine)) {
						String tmpyouurl = buildShenmaUrl(d.domain, keyword);
						if (tmpyouurl != null) {
							url = tmpyouurl;
						}
						LogUtil.i("WebSession", "--url-" + engine + " "
								+ tmpyouurl);
					} else {
						LogUtil.i("WebSession", "---" + engine);
					}
					if (url == null || "".equals(url)) {
						url = buildSearchUrl(engine, keyword);
					}
				}
			}
		} else if ("cn.gardario.video".equals(data.domain)) {
			VideoSessionData d = (VideoSessionData) data;
			originType = data.domain;
			sessionId = data.sessionId;
			keyword = d.keyword;
			url = d.url;
			actor = d.actor;
			director = d.director;
			name = d.name;
			season = d.season;
			episode = d.episode;
			answerText = "正在为您搜索" + keyword;
			LogUtil.d("WebSession", "the video session " + silent);
			// In silent mode the video request is handed to the UI with all its fields, and the
			// shared WEB_SHOW reply is skipped.
			if(silent){
				sendVideoShow(originType, keyword, url, name, actor, director, season, episode);
				return;
			}
		} else if("cn.gardario.movie".equals(data.domain)){
			VideoSessionData d = (VideoSessionData) data;
			originType = data.domain;
			sessionId = data.sessionId;
			// Movie requests use the title as the keyword and do not set the actor, director or
			// episode fields.
			keyword = d.title;
			url = d.url;
			answerText = "正在为您搜索" + keyword;
			LogUtil.d("WebSession", "the movie session " + silent);
			if(silent){
				sendServiceShow(originType, keyword, url);
				return;
			}
		} else if("DOMAIN_LOCAL".equals(data.domain)){
			// Local type 2 ends the session without a reply. Any other type shows the local text,
			// using the origin and session id of the previous request.
			int type = ((LocalRequest)data).getLocalType();
			BaseOutMode outMode = new BaseOutMode();
			outMode.originCode = sessionId;
			outMode.originType = originType;
			if(type == 2){
				finish();
			}else{
				outMode.domain = "SESSION_SHOW";
				JSONObject out = new JSONObject();
				putString(out, "answer", Preferences.TEXT_LOCAL_SHOW);
				outMode.data = out;
				deliver(outMode.toString(), originType, sessionId);
			}
			return;
		}

		// This message is built as plain JSON and gets no origin code, unlike the UI_HANDLE_SHOW
		// replies.
		putString(webtext, "domain", "SESSION_END");
		putString(webtext, "type", "WEB_SHOW");
		putString(webtext, "origin_type", originType);
		JSONObject data1 = new JSONObject();
		JSONObject result = new JSONObject();
		putString(result, "url", url);
		putString(result, "keyword", keyword);
		putString(result, "name", name);
		putString(result, "actor", actor);
		putString(result, "director", director);
		putString(result, "season", season);
		putString(result, "episode", episode);
		putString(data1, "answer", answerText);
		putObject(data1, "result", result);
		putObject(webtext, "data", data1);
		deliver(webtext.toString(), originType, sessionId);
		finish();
	}

	/**
	 * Fills the fields for an open-website request with an opening answer text; url comes only
	 * from the server.
	 */
	private void handleWebsite(Request data) {
		originType = data.domain;
		sessionId = data.sessionId;
		WebsiteSessionData d = (WebsiteSessionData) data;
		keyword = d.keyword;
		url = d.url;
		answerText = "正在为您打开" + keyword;
		fallbackAnswer = answerText;
	}

	private String buildShenmaUrl(String type, String query) {
		LogUtil.i("WebSession", "getShenmaUrl .." + type + " " + query);
		String newsurlStr = "http://m.yisou.com/news/s?&q=%s"; // NEWS
		String pictureurlStr = "http://m.yisou.com/search/s?q=%s"; // IMAGE
		String webfengbigurlStr = "http://m.yisou.com/search/s?q=%s";
		String videourlStr = "http://m.v.yisou.com/wap/?q=%s"; // VIDEO
		String novelurlStr = "http://bookt.yisou.com/i.php?keyword=%s";
		String answerStr = null;
		// A null type yields null, and the callers then keep url as it was.
		if (null == type) {
			return answerStr;
		}

		// For any non-null type the general web search format is returned, with the query
		// URL-encoded.
		if(true){
			// A null query skips encoding, and String.format writes it as the text null. If
			// encoding fails, the raw query is used.
			if (query != null) {
				try {
					query = URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			answerStr = String.format(webfengbigurlStr, query);
			return answerStr;
		}

		if ("NEWS".equals(type) || "BAIKE".equals(type)) {
			answerStr = String.format(newsurlStr, query);
		} else if ("WEB".equals(type)) {
			answerStr = String.format(webfengbigurlStr, query);
		} else if ("IMAGE".equals(type)) {
			answerStr = String.format(pictureurlStr, query);
		} else if ("VIDEO".equals(type)) {
			answerStr = String.format(videourlStr, query);
		} else if ("NOVEL".equals(type)) {
			answerStr = String.format(novelurlStr, query);
		} else {
			answerStr = String.format(webfengbigurlStr, query);
		}
		return answerStr;
	}

	/**
	 * 构造搜索URL
	 */
	private String buildSearchUrl(String engine, String keyword) {
		// keyword must be non-null, because replaceAll is called on it. Chinese commas, full stops
		// and question marks are removed before encoding, so a trailing question mark is dropped.
		keyword = keyword.replaceAll("，|。|？", "");
		String httpQueryStr = null;

		try {
			httpQueryStr = URLEncoder
					.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			// If encoding fails, httpQueryStr stays null and the URL ends in the text null.
			e.printStackTrace();
		}
		String url = null;
		// Each known engine code picks its own host and query parameter; an unknown or null engine
		// gets the same format as BAIDU.
		if ("BAIDU".equals(engine)) {
			url = String.format("http://%1$s/s?word=%2$s", "m.baidu.com",
					httpQueryStr);
		} else if ("BING".equals(engine)) {
			url = String.format("http://%1$s/search/search.aspx?Q=%2$s",
					"wap.bing.com", httpQueryStr);
		} else if ("GOOGLE".equals(engine)) {
			url = String.format("http://%1$s/search?q=%2$s",
					"www.google.com.hk", httpQueryStr);
		} else if ("YAHOO".equals(engine)) {
			url = String.format("http://%1$s/mobile/s?p=%2$s",
					"search.yahoo.com", httpQueryStr);
		} else if("SOGOU".equals(engine)){
			url = String.format("http://%1$s/web/searchList.jsp?keyword=%2$s", "wap.sogou.com", httpQueryStr);
		} else if("SOSO".equals(engine)){
			url = String.format("http://%1$s/sweb/search.jsp?key=%2$s", "wap.soso.com", httpQueryStr);
		}
		else {
			url = String.format("http://%1$s/s?word=%2$s",
					"m.baidu.com", httpQueryStr);
		}
		return url;
	}

	/**
	 * The movie reply carries only service and keyword besides the answer, and then ends the
	 * session.
	 */
	private void sendServiceShow(String domain, String keyword, String url){
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "UI_HANDLE_SHOW";
		outMode.originType = originType;
		outMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		putString(data, "answer", answerText);
		JSONObject result = new JSONObject();
		putString(result, "service", domain);
		putString(result, "keyword", keyword);
		putObject(data, "result", result);
		outMode.data = data;
		deliver(outMode.toString(), originType, sessionId);
		finish();
	}

	/**
	 * Sends every video field to the UI under result, with the request domain as service, and then
	 * ends the session.
	 */
	private void sendVideoShow(String domain, String keyword, String url, String name,
			String actor, String director, String season, String episode) {
		BaseOutMode outMode = new BaseOutMode();
		outMode.domain = "SESSION_END";
		outMode.type = "UI_HANDLE_SHOW";
		outMode.originType = originType;
		outMode.originCode = sessionId;
		JSONObject data = new JSONObject();
		putString(data, "answer", answerText);
		JSONObject result = new JSONObject();
		putString(result, "service", domain);
		putString(result, "keyword", keyword);
		putString(result, "url", url);
		putString(result, "name", name);
		putString(result, "actor", actor);
		putString(result, "director", director);
		putString(result, "season", season);
		putString(result, "episode", episode);
		putObject(data, "result", result);
		outMode.data = data;
		deliver(outMode.toString(), originType, sessionId);
		finish();
	}

	@Override
	public boolean accepts(Request data) {
		for (String domain : supportedDomains) {
			// Comparing from the constant side means a null domain simply fails to match.
			if (domain.equals(data.domain)) {
				return true;
			}
		}
		return false;
	}
}
