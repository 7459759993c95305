/*
 * Replies to TV requests with either a channel-search reply or a talk reply, chosen by the
 * inherited uiHandleFlag, and then releases the session. Both paths build one SESSION_END reply
 * tagged with the tv source and the request's sessionCode, and send it through outputProtocol.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

/**
 * canHandle accepts several generic domains, but putMode replies only to cn.gardario.tv. Other
 * domains get no output and are released.
 */
public class TvSession extends BaseSession {
    private static final String[] domains = {
            "cn.gardario.tv",
            "DOMAIN_RECOGNIZER",
            "DOMAIN_LOCAL",
            "UNKNOWN"
    };

    @Override
    public void putMode(Mode mode) {
        LogUtil.d("TVSession", "putMode in TVSession..");
        sourceName = "cn.gardario.tv";
        if ("cn.gardario.tv".equals(mode.domain)) {
            storeMode(mode);
            TvRequest request = (TvRequest) mode;
            // requestId comes from sessionCode, while the request's code field is used by
            // replyTalk as a reply type.
            requestId = request.sessionCode;
            LogUtil.i("TVSession", "TVSession.mCode." + requestId);

            // UI-handled requests get a channel search reply, the others a talk reply
            if (uiHandleFlag) {
                replySearchChannel(mode);
            } else {
                replyTalk(mode);
            }

            release();
        } else {
            release();
        }

    }

    private void replyTalk(Mode mode) {
        TvRequest request = (TvRequest) mode;
        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";

        // A request that carries a result passes it through unchanged, with its code as the reply
        // type. Otherwise a TALK_SHOW reply with spoken text is built.
        if (request.result != null) {
            out.type = request.code;
            out.data = request.result;
        } else {
            out.type = "TALK_SHOW";

            JSONObject result = new JSONObject();
            // A known channel name is formatted into the no-result text; without one, the no-info
            // text is used as it is.
            if (request.channelName != null) {
                String formatStr = SpeechPrefs.getString("tv_no_result_tts");
                String tts = DataTool.formatString(formatStr, request.channelName);
                putStringIfPresent(result, "answer", tts);
                putStringIfPresent(result, "tts", tts);
            } else {
                String formatStr = SpeechPrefs.getString("tv_no_info_tts");
                putStringIfPresent(result, "answer", formatStr);
                putStringIfPresent(result, "tts", formatStr);
            }
            out.data = result;
        }

        out.originType = sourceName;
        out.originCode = requestId;

        String text = out.toString();
        outputProtocol(text, sourceName, requestId);

    }

    private void replySearchChannel(Mode mode) {
        // Read once and used both in the spoken text and as the search keyword.
        final String channelName = ((TvRequest) mode).channelName;

        BaseOutMode out = new BaseOutMode();
        out.domain = "SESSION_END";
        out.type = "UI_HANDLE_SHOW";
        out.originType = sourceName;
        out.originCode = requestId;

        JSONObject result = new JSONObject();
        // The search text is formatted with the channel name and used as both answer and tts.
        String formatTts = SpeechPrefs.getString("tv_search_channel_tts");
        formatTts = DataTool.formatString(formatTts, channelName);
        putStringIfPresent(result, "answer", formatTts);
        putStringIfPresent(result, "tts", formatTts);

        JSONObject reserve = new JSONObject();
        putStringIfPresent(reserve, "service", sourceName);
        putStringIfPresent(reserve, "code", requestId);
        // keyword is left out for a null or empty channel name, so the result then holds only
        // service and code.
        if (channelName != null && !channelName.equals("")) {
            putStringIfPresent(reserve, "keyword", channelName);
        }

        putJson(result, "result", reserve);
        out.data = result;

        String text = out.toString();
        outputProtocol(text, sourceName, requestId);
    }

    @Override
    public boolean canHandle(Mode mode) {
        for (String myDomain : domains) {
            // Comparing from the constant side makes a null domain return false instead of
            // throwing.
            if (myDomain.equals(mode.domain)) {
                return true;
            }
        }
        return false;
    }

}
