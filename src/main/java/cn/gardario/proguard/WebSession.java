/*
 * Turns a request from one of several content domains into a single protocol message that opens a
 * web page or media item and ends the session. putMode chooses a branch by domain and fills the
 * public fields. It then falls through to shared code that builds a WEB_SHOW message with the URL,
 * keyword, answer and media fields, and releases. In UI-handle mode, the video and movie branches
 * return early with a UI_HANDLE_SHOW message instead. A local mode is a follow-up to the previous
 * request: it either releases or prompts the user to choose, and it keeps the stored request's
 * source and id. For a web search, the URL comes from the server if given, otherwise from
 * getShenmaUrl, then from buildSearchUrl by engine.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This class is used for web handling
 */
public class WebSession extends BaseSession {

    /**
     * Matched with the literal as the receiver, so a mode with a null domain is rejected, not
     * thrown on.
     */
    private final static String[] DOMAINS = new String[] { "cn.gardario.website", "cn.gardario.video",
            "cn.gardario.websearch", "cn.gardario.news", "cn.gardario.novel",
            "cn.gardario.cookbook", "DOMAIN_LOCAL", "UNKNOWN", "cn.gardario.movie" };

    /**
     * These fields keep the last request's values between calls. tts is set in some branches, but
     * the shared output sends answer as both answer and tts.
     */
    public String keyword;
    public String url;
    public String answer;
    public String tts;
    public String engine;
    public String actor;
    public String director;
    public String name;
    public String season;
    public String episode;

    private String fallbackUrl = null;

    @Override
    public void putMode(Mode mode) {
        System.out.println("Put WebSession...");
        // A local mode is not stored and keeps the current fields. Every other mode first clears
        // the five media fields, so values from an earlier video request do not appear in a later
        // message.
        if(!"DOMAIN_LOCAL".equals(mode.domain)){
            storeMode(mode);
            name = null;
            actor = null;
            director = null;
            season = null;
            episode = null;
        }

        JSONObject webshow = new JSONObject();
        // The answer is a speech template filled with the keyword.
        if ("cn.gardario.cookbook".equals(mode.domain)) {
            sourceName = "cn.gardario.cookbook";
            requestId = mode.requestId;
            CookbookRequest c = (CookbookRequest) mode;
            keyword = c.keyword;
            url = c.url;
            // put answer and tts
            answer = DataTool.formatString(SpeechPrefs.getString("web_searching_cook_tts"), keyword);
            tts = answer;
        } else if ("cn.gardario.novel".equals(mode.domain)
                || "cn.gardario.news".equals(mode.domain)) {
            sourceName = mode.domain;
            requestId = mode.requestId;
            NewsRequest n = (NewsRequest) mode;
            keyword = n.keyword;
            // A headline request gets fixed display text as its keyword before the answer is built
            // from it.
            if ("HEADLINE".equals(keyword)) {
                keyword = "今日头条";
            }
            url = n.url;
            // An answer supplied with the request wins over the template.
            if(n.answer !=null){
            	answer = n.answer;
            }else{
            	answer = DataTool.formatString(SpeechPrefs.getString("web_searching_tts"), keyword);
            }
            tts = answer;

        } else if ("cn.gardario.website".equals(mode.domain)) {
            handleWebsite(mode);
        } else if ("cn.gardario.websearch".equals(mode.domain)) {
            // The request id and source come from the mode so the reply is tied to it.
            sourceName = mode.domain;
            requestId = mode.requestId;
            WebSearchRequest w = (WebSearchRequest) mode;
            keyword = w.keyword;
            url = w.url;
            engine = w.engine;

            // put answer
            answer = DataTool.formatString(SpeechPrefs.getString("web_searching_tts"), keyword);

            // A URL from the server is used as it is.
            if (url != null && !"".equals(url)) {
                LogUtil.i("WebSession", "use server url");
            } else {
                // With finishedFlag set, only getShenmaUrl is tried, and tts is left alone.
                // w.domain here is the non-null websearch domain, so the result is always the
                // general search URL with the encoded keyword.
                if (finishedFlag) {
                    String shenmaUrl = getShenmaUrl(w.domain, keyword);
                    if (shenmaUrl != null) {
                        url = shenmaUrl;
                    }
                    LogUtil.i("WebSession", "--url-"+engine+" "+shenmaUrl);
                } else {
                    tts = answer;

                    // The engine-specific URL is tried first; buildSearchUrl fills the URL only if
                    // it is still empty.
                    if ("SHENMA".equals(engine)) {
                        String shenmaUrl = getShenmaUrl(w.domain, keyword);
                        if (shenmaUrl != null) {
                            url = shenmaUrl;
                        }
                        LogUtil.i("WebSession", "--url-"+engine+" "+shenmaUrl);
                    }else {
                        LogUtil.i("WebSession", "---"+engine);
                    }

                    if (url == null || "".equals(url)) {
                        url = buildSearchUrl(engine, keyword);
                    }
                }

            }

        } else if ("cn.gardario.video".equals(mode.domain)) {
            // The media fields are copied for the output. In UI-handle mode, replyVideo ends the
            // session, and the return skips the shared WEB_SHOW.
            VideoRequest v = (VideoRequest) mode;
            sourceName = mode.domain;
            requestId = mode.requestId;
            keyword = v.keyword;
            url = v.url;
            actor = v.actor;
            director = v.director;
            name = v.name;
            season = v.season;
            episode = v.episode;

            // put answer
            answer = DataTool.formatString(SpeechPrefs.getString("web_searching_tts"), keyword);
            LogUtil.d("WebSession","the video session "+uiHandleFlag);
            if(uiHandleFlag){
            	replyVideo(sourceName,keyword,url,name,actor,director,season,episode);
            	return;
            }

        } else if ("cn.gardario.movie".equals(mode.domain)){
            VideoRequest video = (VideoRequest) mode;
            sourceName = mode.domain;
            requestId = mode.requestId;
            // A movie request uses its title as the keyword.
            keyword = video.movieTitle;
            url = video.url;

            // put answer
            answer = DataTool.formatString(SpeechPrefs.getString("web_searching_tts"), keyword);
            LogUtil.d("WebSession","the movie session "+uiHandleFlag);
            // replyMovie sends only the service and keyword, then releases.
            if(uiHandleFlag){
            	replyMovie(sourceName,keyword,url);
            	return;
            }
        } else if ("DOMAIN_LOCAL".equals(mode.domain)) {
            // Action 2 releases without output. Any other action sends a SESSION_SHOW prompt to
            // choose an item and leaves the session open. Both use sourceName and requestId from
            // the earlier request.
            LocalMode local = (LocalMode) mode;
            int action = local.getAction();

            BaseOutMode out = new BaseOutMode();
            out.originCode = requestId;
            out.originType = sourceName;
            if (action == 2) {
                release();
                
            } else {
                out.domain = "SESSION_SHOW";
                JSONObject data = new JSONObject();
                putStringIfPresent(data, "answer", SpeechPrefs.getString("app_choose_item"));
                putStringIfPresent(data, "tts", SpeechPrefs.getString("app_choose_item"));
                out.data = data;
                outputProtocol(out.toString(), sourceName, requestId);
            }
            return;
        }

        // The WEB_SHOW message is built directly as JSON, with domain, type and origin_type at the
        // top level and data nested inside.
        putStringIfPresent(webshow, "domain", "SESSION_END");
        putStringIfPresent(webshow, "type", "WEB_SHOW");
        putStringIfPresent(webshow, "origin_type", sourceName);
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        putStringIfPresent(result, "url", url);
        putStringIfPresent(result, "keyword", keyword);
        putStringIfPresent(result, "name", name);
        putStringIfPresent(result, "actor", actor);
        putStringIfPresent(result, "director", director);
        putStringIfPresent(result, "season", season);
        putStringIfPresent(result, "episode", episode);

        putStringIfPresent(data, "answer", answer);
        putStringIfPresent(data, "tts", answer);
        putJson(data, "result", result);
        putJson(webshow, "data", data);
        outputProtocol(webshow.toString(), sourceName, requestId);
        // Each request that reaches the shared output ends the session here.
        release();
    }

    /**
     * Like the other branches, this takes the request id of the mode.
     */
    private void handleWebsite(Mode mode) {
        sourceName = mode.domain;
        requestId = mode.requestId;
        NameUrlIntentMode webMode = (NameUrlIntentMode) mode;
        keyword = webMode.intentName;
        url = webMode.intentUrl;
        answer = "正在为您打开" + this.keyword;
        tts = answer;
    }

    /**
     * isUseShenmaWap is fixed to true, so every non-null type gives the general search URL, and a
     * null type gives null. The keyword is inserted URL-encoded.
     */
    private String getShenmaUrl(String type, String keyword) {
        LogUtil.i("WebSession", "getShenmaUrl .." + type + " " + keyword);
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. Encoding turns "a b" into "a+b".
        if (keyword != null) {
            try {
                keyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        boolean isUseShenmaWap = true;// 是否使用神马wap站搜索
        String wapWebSearchUrl = "http://m.yisou.com/news/s?&q=%s";
        String wapImageSearchUrl = "http://m.yisou.com/search/s?q=%s";
        String wapWebAllSearch = "http://m.yisou.com/search/s?q=%s";
        String wapVideoSearchUrl = "http://m.v.yisou.com/wap/?q=%s";
        String wapNovelSearchUrl = "http://bookt.yisou.com/i.php?keyword=%s";

        String url = null;
        if (type != null) {
            if (isUseShenmaWap) {
                url = String.format(wapWebAllSearch, keyword);
            } else if ("NEWS".equals(type) || "BAIKE".equals(type)) {
                url = String.format(wapWebSearchUrl, keyword);
            } else if ("WEB".equals(type)) {
                url = String.format(wapWebAllSearch, keyword);
            } else if ("IMAGE".equals(type)) {
                url = String.format(wapImageSearchUrl, keyword);
            } else if ("VIDEO".equals(type)) {
                url = String.format(wapVideoSearchUrl, keyword);
            } else if ("NOVEL".equals(type)) {
                url = String.format(wapNovelSearchUrl, keyword);
            } else {
                url = String.format(wapWebAllSearch, keyword);
            }
        }
        return url;
    }

    private String buildSearchUrl(String engine, String keyword) {
        // keyword must be non-null. Full-width comma, full-stop and question-mark characters are
        // removed before encoding, so "hello？" becomes "hello".
        keyword =  keyword.replaceAll("，|。|？", "");
        String url = null;
        
        String encodeKeyword = null;
        try {
            encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each engine fills its host as %1$s and the encoded keyword as %2$s. An unknown or null
        // engine falls back to the same URL as this first branch.
        if ("BAIDU".equals(engine)) {
            url = String.format("http://%1$s/s?word=%2$s", "m.baidu.com", encodeKeyword);
        } else if ("BING".equals(engine)) {
            url = String.format("http://%1$s/search/search.aspx?Q=%2$s", "wap.bing.com", encodeKeyword);
        } else if ("GOOGLE".equals(engine)) {
            url = String.format("http://%1$s/search?q=%2$s", "www.google.com.hk", encodeKeyword);
        } else if ("YAHOO".equals(engine)) {
            url = String.format("http://%1$s/mobile/s?p=%2$s", "search.yahoo.com", encodeKeyword);
        } else if ("SOGOU".equals(engine)) {
            url = String.format("http://%1$s/web/searchList.jsp?keyword=%2$s", "wap.sogou.com", encodeKeyword);
        } else if ("SOSO".equals(engine)) {
            url = String.format("http://%1$s/sweb/search.jsp?key=%2$s", "wap.soso.com", encodeKeyword);
        } else {
            url = String.format("http://%1$s/s?word=%2$s", "m.baidu.com", encodeKeyword);
        }

        return url;

    }

    /**
     * Sends the answer without tts, and a result holding only the service and keyword, then
     * releases.
     */
    private void replyMovie(String service, String keyword, String url) {
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "UI_HANDLE_SHOW";
        out.originType = sourceName;
        out.originCode = requestId;
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "service", service);
        putStringIfPresent(result, "keyword", keyword);
        putJson(data, "result", result);
        out.data = data;
        outputProtocol(out.toString(), sourceName, requestId);
        release();
    }

    /**
     * Sends the answer as both answer and tts, plus every media field, in a UI_HANDLE_SHOW that
     * ends the session, then releases.
     */
    private void replyVideo(String service, String keyword, String url, String name, String actor,
            String director, String season, String episode) {
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "UI_HANDLE_SHOW";
        out.originType = sourceName;
        out.originCode = requestId;
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", answer);
        putStringIfPresent(data, "tts", answer);
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "service", service);
        putStringIfPresent(result, "keyword", keyword);
        putStringIfPresent(result, "url", url);
        putStringIfPresent(result, "name", name);
        putStringIfPresent(result, "actor", actor);
        putStringIfPresent(result, "director", director);
        putStringIfPresent(result, "season", season);
        putStringIfPresent(result, "episode", episode);
        putJson(data, "result", result);
        out.data = data;
        outputProtocol(out.toString(), sourceName, requestId);
        release();
    }

    @Override
    public boolean canHandle(Mode mode) {
        for (String domain : DOMAINS) {
            if (domain.equals(mode.domain)) {
                return true;
            }
        }
        return false;
    }

}
