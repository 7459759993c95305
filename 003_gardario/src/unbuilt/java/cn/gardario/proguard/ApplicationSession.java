/*
 * Answers app-management requests by searching installed apps through an injected AppSessionSource
 * and turning each outcome into a JSON reply passed to deliver, usually followed by finish. handle
 * takes two kinds of request. An operation request goes, by protocol type, to a direct action
 * reply, a name search, or a name-then-category search. A later local selection request picks one
 * entry from the list kept in appList. When several apps match, sendCategoryResult keeps the list
 * and verb in fields and leaves the session open, so the selection must reach this same instance
 * before another search overwrites them.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.AppSessionSource;
import cn.gardario.vui.modes.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationSession extends BaseSession {
	/**
	 * Origin types that accepts matches. The first is also the reply domain, and the second marks
	 * selection requests. A request of the third type is accepted, but handle only resets
	 * replyDomain and requestCode for it.
	 */
	private static final String[] DOMAINS = { "cn.gardario.appmgr",
			"DOMAIN_LOCAL", "UNKNOWN" };
	private AppSessionSource appSearcher;
	/**
	 * Result of the last search, kept after a multi-app reply so that a later selection index can
	 * pick from it.
	 */
	private ArrayList appList;
	/**
	 * Origin code of the last operation request, used as the tag for replies, including those to
	 * later selection requests.
	 */
	private String sessionId;
	private String replyDomain;
	/**
	 * Verb chosen by sendCategoryResult and reused when a later selection builds the launch
	 * answer.
	 */
	private String actionVerb;

	@Override
	public void handle(Request request) {
		// Reset on every call, so replies always go back to the app-management domain.
		replyDomain = "cn.gardario.appmgr";
		this.requestCode = String.valueOf(request.requestCode);
		if ("cn.gardario.appmgr".equals(request.originType)) {
			// Only operation requests are saved, so the text that deliver injects into a later
			// selection reply is still the operation's text.
			saveRequest(request);
			OperationMode op = (OperationMode) request;
			sessionId = op.originCode;
			int protocolType = op.getProtocolType();
			// In silent mode no search runs: the keyword goes to the UI and the session ends.
			if (silent) {
				sendUiShow(op.getIntentName());
				return;
			}
			// Protocol types other than 0, 1 and 2 produce no reply.
			switch (protocolType) {
			case 0:
			case 2:
				// Download, install, search and update need no local lookup and go straight to
				// sendAppAction. Any other operation, such as APP_LAUNCH, first searches installed
				// apps by name.
				if (!"APP_DOWNLOAD".equals(op.getOperation())
						&& !"APP_INSTALL".equals(op.getOperation())
						&& !"APP_SEARCH".equals(op.getOperation())
						&& !"APP_UPDATE".equals(op.getOperation())) {
					if (appSearcher != null) {
						this.appList = this.appSearcher.searchApps(op.getIntentName());
						if ((this.appList != null) && (this.appList.size() > 0)) {
							LogUtil.d("ApplicationSession", "search App app size :" + appList.size());
							sendCategoryResult(op, this.appList);
						} else {
							LogUtil.d("ApplicationSession", "search App failed , open " + op.getIntentName());
							// With no match and no URL, the session ends with a not-found answer.
							// When a URL is present the operation still goes out through
							// sendAppAction, which puts the URL in the result.
							if ((op.getUrl() == null)
									|| (op.getUrl().equals(""))) {
								String[] params = { SessionPreference.ANSWER_APP_NOT_FOUND + op.getIntentName(),
										sessionId, op.getIntentName() };
								deliver(OutModeFactory
										.createSessionEnd(replyDomain,
												requestCode, params).toString(),
										replyDomain, sessionId);
								finish();
							} else {
								sendAppAction(op, op.getOperation());
							}
						}
					} else {
						// Non-direct operations need the searcher, so without one the session ends
						// with a search-unavailable answer.
						deliver(OutModeFactory
								.createSessionEnd(replyDomain, requestCode,
										new String[] { SessionPreference.ANSWER_SEARCH_UNAVAILABLE }).toString(),
								replyDomain, sessionId);
						finish();
					}
				} else {
					sendAppAction(op, op.getOperation());
				}
				break;
			// Searches by name first and falls back to the category in getFunction() when the name
			// is empty or finds nothing. As in cases 0 and 2, a missing appSearcher ends the session
			// with a search-unavailable answer.
			case 1:
				if (appSearcher == null) {
					deliver(OutModeFactory
							.createSessionEnd(replyDomain, requestCode,
									new String[] { SessionPreference.ANSWER_SEARCH_UNAVAILABLE }).toString(),
							replyDomain, sessionId);
					finish();
					break;
				}
				if ((op.getIntentName() != null)
						&& (!"".equals(op.getIntentName()))) {
					this.appList = this.appSearcher.searchApps(op.getIntentName());
					if ((this.appList == null) || (this.appList.size() == 0)) {
						LogUtil.i("ApplicationSession", "RecessiveApps..."
								+ op.getFunction());
						this.appList = this.appSearcher.searchAppsByCategory(op.getFunction());
					}
				} else {
					this.appList = this.appSearcher.searchAppsByCategory(op.getFunction());
				}
				LogUtil.d("ApplicationSession", "search OPEN_WITH_CATEGORY");
				sendCategoryResult(op, this.appList);
				break;
			}
		} else if ("DOMAIN_LOCAL".equals(request.originType)) {
			LocalRequest localRequest = (LocalRequest) request;
			// Local type 2 is a list selection, and the selection string is the index that
			// buildAppList wrote into each entry's onSelected.
			if (localRequest.getLocalType() == 2) {
				int item = Integer.valueOf(localRequest.getSelection());
				// With three stored apps, selection "1" launches the second app. Selection "3" or
				// "-1" gets replyNoResult, as does any selection when no list is stored.
				if ((appList == null) || (appList.size() <= item)) {
					replyNoResult();
				} else if (item >= 0) {
					AppInfo appInfo = (AppInfo) appList.get(item);
					BaseOutMode out = new BaseOutMode();
					// The launch reply always carries type APP_LAUNCH, while the answer text uses
					// the stored verb.
					out.domain = "SESSION_END";
					out.type = "APP_LAUNCH";
					out.originType = replyDomain;
					out.originCode = sessionId;
					out.data = buildLaunchResult(appInfo, actionVerb);
					deliver(out.toString(), replyDomain, sessionId);
					finish();
				} else {
					replyNoResult();
				}
			} else {
				replyNoResult();
			}
		}
	}

	/**
	 * Sends an invalid-selection answer as SESSION_SHOW without finishing, so the user can pick
	 * again from the same stored list.
	 */
	private void replyNoResult() {

		BaseOutMode out = new BaseOutMode();
		out.domain = "SESSION_SHOW";
		out.originCode = sessionId;
		out.originType = replyDomain;
		out.type = "TALK_SHOW";

		JSONObject data = new JSONObject();
		putString(data, "answer", SessionPreference.ANSWER_INVALID_SELECTION);
		out.data = data;
		deliver(out.toString(), replyDomain, sessionId);
	}

	/**
	 * The second argument is the operation and ends up as both the reply type and the verb lookup
	 * key; a value that matches none of the keys leaves action null, and the
	 * answer then reads "为您null…".
	 */
	private void sendAppAction(OperationMode op, String currlaunch) {
		JSONObject appAction = new JSONObject();
		putString(appAction, SessionPreference.KEY_DOMAIN, "SESSION_END");
		putString(appAction, SessionPreference.KEY_TYPE, currlaunch);
		putString(appAction, SessionPreference.KEY_ORIGIN_TYPE, replyDomain);
		putString(appAction, SessionPreference.KEY_ORIGIN_CODE, sessionId);

		JSONObject data = new JSONObject();

		JSONObject result = new JSONObject();
		putString(result, "url", op.getUrl());
		putString(result, "keyword", op.getIntentName());
		String action = null;
		if ("APP_LAUNCH".equals(currlaunch))
			action = "打开";
		else if ("APP_DOWNLOAD".equals(currlaunch))
			action = "下载";
		else if ("APP_UPDATE".equals(currlaunch))
			action = "更新";
		else if ("APP_INSTALL".equals(currlaunch))
			action = "安装";
		else if ("APP_SEARCH".equals(currlaunch))
			action = "搜索";
		else if ("APP_UNINSTALL".equals(currlaunch))
			action = "卸载";
		else if ("APP_EXIT".equals(currlaunch)) {
			action = "退出";
		}
		putString(data, "answer", "为您" + action + op.getIntentName());
		putObject(data, "result", result);
		putObject(appAction, "data", data);
		deliver(appAction.toString(), op.originType, op.originCode);
		finish();
	}

	/**
	 * Maps the operation to a reply type and verb, then branches on the match count. Several
	 * matches show a selectable list and keep the session open. One match ends the session with
	 * that app's launch data, and none ends it with a not-found answer.
	 */
	private void sendCategoryResult(OperationMode op, ArrayList appList) {
		BaseOutMode out = new BaseOutMode();
		out.originType = op.originType;
		out.originCode = this.sessionId;
		// Operations outside these four leave out.type and actionVerb untouched.
		if ("APP_LAUNCH".equals(op.getOperation())) {
			out.type = "APP_LAUNCH";
			actionVerb = "打开";
		} else if ("APP_EXIT".equals(op.getOperation())) {
			out.type = "APP_EXIT";
			actionVerb = "退出";
		} else if ("APP_UNINSTALL".equals(op.getOperation())) {
			out.type = "APP_UNINSTALL";
			actionVerb = "卸载";
		} else if ("APP_UPDATE".equals(op.getOperation())) {
			out.type = "APP_UPDATE";
			actionVerb = "更新";
		}

		if ((appList != null) && (appList.size() > 0)) {
			if (appList.size() > 1) {
				out.domain = "SESSION_SHOW";
				// The list reply replaces the type set above, but the verb still shapes the
				// prompt.
				out.type = "MUTIPLE_APP";
				JSONObject result = buildAppList(appList);
				JSONObject data = new JSONObject();
				putString(data, "answer", "请选择要" + actionVerb + "的应用");
				putObject(data, "result", result);
				out.data = data;
				deliver(out.toString(), replyDomain, sessionId);
			} else if (appList.size() == 1) {
				AppInfo appInfo = (AppInfo) appList.get(0);
				out.domain = "SESSION_END";
				out.data = buildLaunchResult(appInfo, actionVerb);
				deliver(out.toString(), replyDomain, sessionId);
				finish();
			}
		} else {
			LogUtil.i("ApplicationSession", "appcategory app not found");
			String[] params = { SessionPreference.ANSWER_APP_NOT_FOUND + op.getIntentName(), "APP_LAUNCH",
					op.getIntentName() };
			deliver(OutModeFactory.createSessionEnd(replyDomain, requestCode,
					params).toString(), replyDomain, sessionId);
			finish();
		}
	}

	/**
	 * The answer joins fixed words, the verb and the app label; the result carries label, package
	 * and class through buildAppInfo.
	 */
	private JSONObject buildLaunchResult(AppInfo appInfo, String actionVerb) {
		JSONObject data = new JSONObject();
		putString(data, "answer", "正在为您" + actionVerb + "应用" + appInfo.mAppLabel);
		putObject(
				data,
				"result",
				buildAppInfo(appInfo.mAppLabel, appInfo.mPackageName,
						appInfo.mClassName));
		return data;
	}

	private JSONObject buildAppList(ArrayList appList) {
		JSONObject result = new JSONObject();
		JSONArray list = new JSONArray();
		for (int i = 0; i < appList.size(); i++) {
			JSONObject each = new JSONObject();
			// putString drops null or empty values, so an app without a label gets no appName key.
			putString(each, "appName", ((AppInfo) appList.get(i)).mAppLabel);
			putString(each, "packageName",
					((AppInfo) appList.get(i)).mPackageName);
			putString(each, "className", ((AppInfo) appList.get(i)).mClassName);

			// onSelected holds DOMAIN_LOCAL and the position i as a string, and a selection
			// request sends it back as the index into appList, so list order must match appList.
			JSONObject onSelected = new JSONObject();
			putString(onSelected, "service", "DOMAIN_LOCAL");
			putString(onSelected, "select", String.valueOf(i));
			JSONArray actions = new JSONArray();
			actions.put(onSelected.toString());
			putObject(each, "onSelected", onSelected);

			list.put(each);
		}
		putObject(result, "applications", list);
		return result;
	}

	private JSONObject buildAppInfo(String appName, String packageName,
			String className) {
		JSONObject result = new JSONObject();
		putString(result, "app_name", appName);
		putString(result, "package_name", packageName);
		putString(result, "class_name", className);
		return result;
	}

	/**
	 * Ends the session with a UI handle reply that holds the service domain and the keyword but no
	 * answer text.
	 */
	private void sendUiShow(String keyword) {
		BaseOutMode out = new BaseOutMode();
		out.domain = "SESSION_END";
		out.type = "UI_HANDLE_SHOW";
		out.originType = replyDomain;
		out.originCode = sessionId;

		JSONObject appData = new JSONObject();

		JSONObject result = new JSONObject();
		putString(result, "service", replyDomain);
		putString(result, "keyword", keyword);
		putObject(appData, "result", result);

		out.data = appData;
		deliver(out.toString(), replyDomain, sessionId);
		finish();
	}

	@Override
	public boolean accepts(Request request) {
		String[] domains;
		int j = (domains = DOMAINS).length;
		for (int i = 0; i < j; i++) {
			String domain = domains[i];
			// Exact, case-sensitive match of originType against DOMAINS.
			if (request.originType.equals(domain))
				return true;
		}
		return false;
	}

	public void setAppSearcher(AppSessionSource appSearcher) {
		this.appSearcher = appSearcher;
	}

}
