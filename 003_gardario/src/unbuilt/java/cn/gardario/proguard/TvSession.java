/*
 * Answers TV requests. A request from cn.gardario.tv is saved and its code stored, then either a
 * UI_HANDLE_SHOW search message (when silent) or a result message is sent, after which the session
 * finishes. Other accepted origin types reach handle but produce no reply and leave the session
 * open.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;

import org.json.JSONObject;

public class TvSession extends BaseSession {
	private static final String[] DOMAINS = new String[] { "cn.gardario.tv", "DOMAIN_RECOGNIZER",
			"DOMAIN_LOCAL", "UNKNOWN" };

	private String domain;

	private String code;

	@Override
	public void handle(Request request) {
		LogUtil.e("TVSession", "putMode in TVSession..");
		domain = "cn.gardario.tv";

		if ("cn.gardario.tv".equals(request.originType)) {
			saveRequest(request);
			TvRequest tvRequest = (TvRequest) request;
			// The session code comes from the request's code field, not originCode; sendResult
			// reuses originCode as the message type.
			code = tvRequest.code;
			LogUtil.i("TVSession", "TVSession.mCode." + code);

			if (silent) {
				sendUiHandleShow(request);
			} else {
				sendResult(request);
			}

			finish();
		}
	}

	private void sendResult(Request request) {
		TvRequest tvRequest = (TvRequest) request;
		BaseOutMode result = new BaseOutMode();
		result.domain = "SESSION_END";
		// When the request carries data, it is passed through unchanged, with the request's origin
		// code as the type. Otherwise a TALK_SHOW message names the searched keyword, or uses
		// tvNoResultAnswer when there is no keyword.
		if (tvRequest.data != null) {
			result.type = tvRequest.originCode;
			result.data = tvRequest.data;
		} else {
			result.type = "TALK_SHOW";
			JSONObject data = new JSONObject();
			if (tvRequest.keyword != null) {
				putString(data, "answer", "没有查询到" + tvRequest.keyword + "的信息");
			} else {
				putString(data, "answer", SessionPreference.tvNoResultAnswer);
			}
			result.data = data;
		}
		result.originType = domain;
		result.originCode = code;
		deliver(result.toString(), domain, code);

	}

	private void sendUiHandleShow(Request request) {
		TvRequest tvRequest = (TvRequest) request;
		String keyword = tvRequest.keyword;
		BaseOutMode baseOutMode = new BaseOutMode();
		baseOutMode.domain = "SESSION_END";
		baseOutMode.type = "UI_HANDLE_SHOW";
		baseOutMode.originType = domain;
		baseOutMode.originCode = code;

		JSONObject dataObj = new JSONObject();

		putString(dataObj, "answer", "正在为您搜索" + keyword + "节目");

		JSONObject resultObj = new JSONObject();
		putString(resultObj, "service", domain);
		putString(resultObj, "code", code);
		// The keyword entry is added only when it is non-empty, while service and code are always
		// written.
		if (null != keyword && !keyword.equals("")) {
			putString(resultObj, "keyword", keyword);
		}

		putObject(dataObj, "result", resultObj);

		baseOutMode.data = dataObj;

		deliver(baseOutMode.toString(), domain, code);
	}

	@Override
	public boolean accepts(Request request) {
		for (String domain : DOMAINS) {
			if (domain.equals(request.originType)) {
				return true;
			}
		}
		return false;
	}
}
