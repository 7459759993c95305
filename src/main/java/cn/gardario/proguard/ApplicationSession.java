/*
 * Handles spoken app-management requests and their follow-ups within one session. putMode accepts
 * app-manager requests and DOMAIN_LOCAL modes. An app-manager request is answered directly, handed
 * to the UI, or resolved by searching installed apps through the ItemQuery given to
 * setAppSearcher. A DOMAIN_LOCAL mode either cancels or picks a numbered entry from the last list.
 * When a search finds several apps, a numbered list is shown and the session stays open;
 * matchedApps, actionType and actionVerb keep that request's results for the selection that
 * follows. Every path that ends the session sends its answer through outputProtocol before calling
 * release.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.ItemQuery;
import cn.gardario.vui.modes.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationSession extends BaseSession {
    
    /**
     * Mode types that canHandle accepts, compared exactly. An UNKNOWN mode passes canHandle but
     * matches neither type branch in putMode, so putMode only records sourceName and modeId for
     * it.
     */
    private static final String[] domains = { "cn.gardario.appmgr", "DOMAIN_LOCAL", "UNKNOWN" };
    private ItemQuery appSearcher;
    /**
     * Raw list of AppInfo from the latest search. A later numbered selection reads entry select -
     * 1 from it, so it must outlive the request that filled it.
     */
    private ArrayList matchedApps;
    private String actionVerb; // 操作动词
    private String actionType; // 操作类型
    private String keyword; // 关键字

    @Override
    public void putMode(Mode mode) {
        super.putMode(mode);
        if (canHandle(mode)) {
            // sourceName is "" until the first handled mode sets it to the app-manager type below.
            // A second app-manager request in the same session therefore counts as unsupported
            // input, while DOMAIN_LOCAL follow-ups pass on.
            if (sourceName.equals(mode.type)) {
                processUnsupportInput();
                return;
            } else {
                sourceName = "cn.gardario.appmgr";
                modeId = String.valueOf(mode.modeId);
                if ("cn.gardario.appmgr".equals(mode.type)) {
                    OperationMode appMode = (OperationMode) mode;
                    requestId = appMode.requestId;
                    // Protocol types 0 and 2 share the keyword path and 1 takes the category path.
                    // Any other value sends nothing and leaves the session open.
                    int aType = appMode.getProtocolType();
                    keyword = appMode.getIntentName();
                    LogUtil.d("ApplicationSession", "application type is: " + aType + "");
                    // With the UI flag set, the keyword goes to the UI in a UI_HANDLE_SHOW message
                    // and the session ends without any search.
                    if (uiHandleFlag) {
                        LogUtil.d("ApplicationSession", "ui handle flag true");
                        sendUiHandleShow(appMode.getIntentName());
                    } else {
                        switch (aType) {
                        case 0:
                        case 2:
                            // These four operations are answered without a local search. The
                            // operation string itself becomes the output type and picks the verb
                            // in sendAppOperationResult.
                            if ("APP_DOWNLOAD".equals(appMode
                                    .getOperation())
                                    || "APP_INSTALL".equals(appMode
                                            .getOperation())
                                    || "APP_SEARCH"
                                            .equals(appMode.getOperation())
                                    || "APP_UPDATE".equals(appMode
                                            .getOperation())) {
                                sendAppOperationResult(appMode, appMode.getOperation());
                            } else {
                                // The remaining operations, such as launch, exit or uninstall, act
                                // on an installed app, so they search by the spoken name.
                                if (appSearcher != null) {
                                    matchedApps = appSearcher.queryByKeyword(appMode.getIntentName());
                                } else {
                                    String[] noSearcher = { SpeechPrefs.NO_SEARCHER_ANSWER };
                                    outputProtocol(TalkOutSession.showTalkMessage(
                                            sourceName, modeId, noSearcher)
                                            .toString(),
                                            sourceName, requestId);
                                    release();
                                    return;
                                }
                                // A null result and an empty result are handled alike. Without a
                                // URL, the session ends with the build answer followed by the
                                // name; with a URL, the request is forwarded through
                                // sendAppOperationResult.
                                if (matchedApps == null
                                        || matchedApps.size() <= 0) {
                                    LogUtil.d("ApplicationSession",
                                            "search App failed , open "
                                                    + appMode.getIntentName());
                                    if (appMode.getUrl() == null
                                            || appMode.getUrl().equals("")) {
                                        String message = SpeechPrefs.BUILD_ANSWER
                                                + appMode.getIntentName();
                                        String[] arrstring = { message,
                                                requestId, appMode.getIntentName() };
                                        outputProtocol(TalkOutSession.showTalkMessage(
                                                sourceName, modeId, arrstring)
                                                .toString(), sourceName,
                                                requestId);
                                        release();
                                    } else {
                                        // 尝试启动
                                        sendAppOperationResult(appMode,
                                                requestId);
                                    }
                                } else {
                                    LogUtil.d("ApplicationSession",
                                            "search App app size :"
                                                    + matchedApps.size());
                                    // sendAppListResult shows a choice for several matches and
                                    // answers directly when there is exactly one.
                                    sendAppListResult(appMode, matchedApps);
                                }
                            }
                            break;
                        case 1:
                            // Category requests search by category when no keyword is given. A
                            // keyword search that finds nothing falls back to the category. Like
                            // case 0, the session ends with a fixed answer when no searcher is set.
                            if (appSearcher == null) {
                                String[] noSearcher = { SpeechPrefs.NO_SEARCHER_ANSWER };
                                outputProtocol(TalkOutSession.showTalkMessage(
                                        sourceName, modeId, noSearcher)
                                        .toString(),
                                        sourceName, requestId);
                                release();
                                return;
                            }
                            if (appMode.getIntentName() == null || "".equals(appMode.getIntentName())) {
                                matchedApps = appSearcher
                                        .queryByPinyin(appMode.getFunction());
                            } else {
                                matchedApps = appSearcher.queryByKeyword(appMode
                                    .getIntentName());
                                if (matchedApps == null || matchedApps.size() == 0) {
                                    LogUtil.i("ApplicationSession", "RecessiveApps..." + appMode.getFunction());
                                    matchedApps = appSearcher
                                        .queryByPinyin(appMode.getFunction());
                                }
                            }
                            LogUtil.d("ApplicationSession",
                                    "search OPEN_WITH_CATEGORY");
                            // matchedApps can still be null or empty here; sendAppListResult
                            // answers that case with the not-found message and releases the
                            // session.
                            sendAppListResult(appMode, matchedApps);
                            break;
                        }
                    }

                } else if ("DOMAIN_LOCAL".equals(mode.type)) {
                    LocalMode lmode = (LocalMode) mode;
                    int dType = lmode.getDomainType();
                    LogUtil.d("ApplicationSession", "domain local type: " + dType
                            + "");
                    // Domain type 0 carries a command and type 2 a numbered selection; any other
                    // type sends nothing.
                    switch (dType) {
                    case 0:
                        // Only the command "cancel" is acted on, and getCommand must not return
                        // null since equals is called on it. Cancel ends the session with the
                        // cancel prompt as both answer and speech; other commands send nothing.
                        if (lmode.getCommand().equals("cancel")) {
                            BaseOutMode outProtocal = new BaseOutMode();
                            outProtocal.domain = "SESSION_END";
                            outProtocal.originCode = requestId;
                            outProtocal.originType = sourceName;
                            outProtocal.type = "TALK_SHOW";
                            JSONObject data = new JSONObject();
                            putStringIfPresent(
                                    data,
                                    "answer",
                                    SpeechPrefs
                                            .getPromptText("cancel_operation_tts"));
                            putStringIfPresent(
                                    data,
                                    "tts",
                                    SpeechPrefs
                                            .getPromptText("cancel_operation_tts"));
                            outProtocal.data = data;
                            outputProtocol(outProtocal.toString(), sourceName,
                                    requestId);
                            release();
                        }
                        break;
                    case 2:
                        // Selections are 1-based, matching the select values that buildAppListJson
                        // writes: with three matches, "2" picks matchedApps.get(1).
                        int select = Integer.valueOf(lmode.getSelectNumber());
                        LogUtil.d("ApplicationSession", "select number is: "
                                + select);
                        if (matchedApps != null) {
                            // A number within range restores talkUnsupportCount to its default. A
                            // number above the list size uses up one retry through
                            // processUnsupportInput and leaves matchedApps as it is.
                            if (select <= matchedApps.size()) {
                                talkUnsupportCount = SpeechPrefs.DEFAULT_TALK_COUNT;
                            } else {
                                processUnsupportInput();
                                break;
                            }
                            AppInfo appInfo = (AppInfo) matchedApps
                                    .get(select - 1);
                            BaseOutMode outMode = new BaseOutMode();
                            outMode.domain = "SESSION_END";
                            // type is the operation of the request that built the list.
                            outMode.type = actionType;
                            outMode.originType = sourceName;
                            outMode.originCode = requestId;
                            // actionVerb and actionType were stored by sendAppListResult when the
                            // list was shown.
                            outMode.setData(buildAppResult(appInfo, actionVerb));
                            outputProtocol(outMode.toString(), sourceName,
                                    requestId);
                            release();
                        } else {
                            // No list exists in this session, so the keyword stored from the last
                            // app-manager request is reported as not found.
                            outputProtocol(buildNotFoundProtocol(keyword)
                                    .toString(), sourceName, requestId);
                            release();
                        }
                        break;
                    }
                }
            }
        } else {
            processUnsupportInput();
        }
    }
    
    /**
     * Builds an end-of-session not-found answer by formatting BUILD_ANSWER with the app name, with
     * speech taken from the app_no_find_tts prompt. originType is fixed to the app-manager type
     * rather than read from sourceName.
     */
    private BaseOutMode buildNotFoundProtocol(String app) {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_END";
        outMode.type = "TALK_SHOW";
        outMode.originCode = requestId;
        outMode.originType = "cn.gardario.appmgr";
        JSONObject data = new JSONObject();
        putStringIfPresent(data, "answer", DataTool.formatString(SpeechPrefs.BUILD_ANSWER, app));
        putStringIfPresent(data, "tts",
                DataTool.formatString(DataTool.formatString(SpeechPrefs.getPromptText("app_no_find_tts"), app)));
        outMode.data = data;
        return outMode;
    }
    
    /**
     * One caller passes requestId as the operation. The verb below is set only if the operation
     * equals an action name. Otherwise operationDes stays null and the text begins
     * "为您null".
     */
    private void sendAppOperationResult(OperationMode appMode, String operation) {
        // Built as a raw JSONObject under the SpeechPrefs output keys instead of a BaseOutMode.
        // data holds answer, tts and a result with url and keyword, and the origin passed to
        // outputProtocol comes from appMode rather than sourceName.
        JSONObject result = new JSONObject();
        putStringIfPresent(result, SpeechPrefs.OUTPUT_DOMAIN,
                "SESSION_END");
        putStringIfPresent(result, SpeechPrefs.OUTPUT_TYPE, operation);
        putStringIfPresent(result, SpeechPrefs.OUTPUT_SOURCE, sourceName);
        putStringIfPresent(result, SpeechPrefs.OUTPUT_REQUEST_ID, requestId);
        JSONObject dataJson = new JSONObject();
        JSONObject resultJson = new JSONObject();
        // putStringIfPresent drops null or empty values, so url or keyword may be absent from
        // result.
        putStringIfPresent(resultJson, "url", appMode.getUrl());
        putStringIfPresent(resultJson, "keyword",
                appMode.getIntentName());
        String operationDes = null;
        // Example: "APP_DOWNLOAD" with intent name X gives answer and tts "为您下载X".
        if ("APP_LAUNCH".equals(operation)) {
            operationDes = "打开";
        } else if ("APP_DOWNLOAD".equals(operation)) {
            operationDes = "下载";
        } else if ("APP_UPDATE".equals(operation)) {
            operationDes = "更新";
        } else if ("APP_INSTALL".equals(operation)) {
            operationDes = "安装";
        } else if ("APP_SEARCH".equals(operation)) {
            operationDes = "搜索";
        } else if ("APP_UNINSTALL".equals(operation)) {
            operationDes = "卸载";
        } else if ("APP_EXIT".equals(operation)) {
            operationDes = "退出";
        }
        putStringIfPresent(dataJson, "answer",
                "为您" + operationDes + appMode.getIntentName());
        putStringIfPresent(dataJson, "tts",
                "为您" + operationDes + appMode.getIntentName());
        putJson(dataJson, "result", resultJson);
        putJson(result, "data", dataJson);
        outputProtocol(result.toString(), appMode.type, appMode.requestId);
        release();
    }
    
    /**
     * Records the operation as actionType for a later selection. For launch, exit, uninstall and
     * update, it also sets the output type and actionVerb; other operations leave msData.type
     * unset and actionVerb as it was.
     */
    private void sendAppListResult(OperationMode appMode, ArrayList arrayList) {
        BaseOutMode msData = new BaseOutMode();
        msData.originType = appMode.type;
        msData.originCode = requestId;
        actionType = appMode.getOperation();
        if ("APP_LAUNCH".equals(appMode.getOperation())) {
            msData.type = "APP_LAUNCH";
            actionVerb = "打开";
        } else if ("APP_EXIT".equals(appMode.getOperation())) {
            msData.type = "APP_EXIT";
            actionVerb = "退出";
        } else if ("APP_UNINSTALL".equals(appMode.getOperation())) {
            msData.type = "APP_UNINSTALL";
            actionVerb = "卸载";
        } else if ("APP_UPDATE".equals(appMode.getOperation())) {
            msData.type = "APP_UPDATE";
            actionVerb = "更新";
        }
        if (arrayList != null && arrayList.size() > 0) {
            // With several matches, the list goes out under SESSION_SHOW and the session is not
            // released, so a DOMAIN_LOCAL selection can still pick from matchedApps.
            if (arrayList.size() > 1) {
                // A promptType of MUTIPLE_APP makes buildUnsupportProtocol reask with the
                // choose-number prompt if the next input is not understood.
                promptType = "MUTIPLE_APP";
                msData.domain = "SESSION_SHOW";
                msData.type = "MUTIPLE_APP";
                JSONObject data = buildAppListJson(arrayList);
                JSONObject allData = new JSONObject();
                putStringIfPresent(allData, "answer",
                        "请选择要" + actionVerb + "的应用");
                putStringIfPresent(allData, "tts",
                        "请选择要" + actionVerb + "的应用");
                putJson(allData, "result", data);
                msData.data = allData;
                outputProtocol(msData.toString(), sourceName, requestId);
            } else if (arrayList.size() == 1) {
                // A single match needs no choice, so the result goes out at once and the session
                // ends.
                AppInfo appInfo = (AppInfo) arrayList.get(0);
                msData.domain = "SESSION_END";
                msData.data = buildAppResult(appInfo, actionVerb);
                outputProtocol(msData.toString(), sourceName, requestId);
                release();
            }
        } else {
            LogUtil.i("ApplicationSession", "appcategory app not found");
            // If nothing was found, the session ends with the build answer followed by the spoken
            // name.
            String message = SpeechPrefs.BUILD_ANSWER + appMode.getIntentName();
            String[] s = { message,
                    "APP_LAUNCH", appMode.getIntentName() };
            outputProtocol(TalkOutSession.showTalkMessage(sourceName, modeId, s)
                    .toString(), sourceName, requestId);
            release();
        }
    }
    
    /**
     * Example: verb "打开" and label X give answer "打开X" and tts "正在为您打开X". The result carries the
     * label, package name and class name of the chosen app.
     */
    private JSONObject buildAppResult(AppInfo appInfo, String des) {
        JSONObject allData = new JSONObject();
        putStringIfPresent(allData, "answer",
                des + appInfo.mAppLabel);
        putStringIfPresent(allData, "tts",
                "正在为您" + des + appInfo.mAppLabel);

        JSONObject appInfoJson = buildAppInfoJson(appInfo.mAppLabel, appInfo.mPackageName, appInfo.mClassName);
        putJson(allData, "result", appInfoJson);
        return allData;
    }
    
    /**
     * Each entry carries an onSelected object with service DOMAIN_LOCAL and a 1-based select
     * number, so three apps get "1", "2" and "3". These are the values that the selection case in
     * putMode turns back into list indexes.
     */
    private JSONObject buildAppListJson(ArrayList arrayList) {
        JSONObject data = new JSONObject();
        JSONArray apps = new JSONArray();
        JSONObject appJson = null;
        for (int i = 0; i < arrayList.size(); i++) {
            appJson = new JSONObject();
            putStringIfPresent(appJson, "appName",
                    ((AppInfo) arrayList.get(i)).mAppLabel);
            putStringIfPresent(appJson, "packageName",
                    ((AppInfo) arrayList.get(i)).mPackageName);
            putStringIfPresent(appJson, "className",
                    ((AppInfo) arrayList.get(i)).mClassName);
            JSONObject onSelectedJson = new JSONObject();
            putStringIfPresent(onSelectedJson, "service",
                    "DOMAIN_LOCAL");
            putStringIfPresent(onSelectedJson, "select",
                    String.valueOf(i + 1));
            JSONArray selectedJsons = new JSONArray();
            selectedJsons.put(onSelectedJson.toString());
            putJson(appJson, "onSelected",
                    onSelectedJson);
            apps.put(appJson);
        }
        putJson(data, "applications", apps);
        return data;
    }
    
    /**
     * Uses snake_case keys, unlike the camelCase keys of the list entries in buildAppListJson.
     */
    private JSONObject buildAppInfoJson(String appName, String packageName, String className) {
        JSONObject appInfoJson = new JSONObject();
        putStringIfPresent(appInfoJson, "app_name", appName);
        putStringIfPresent(appInfoJson, "package_name", packageName);
        putStringIfPresent(appInfoJson, "class_name", className);
        return appInfoJson;
    }
    
    /**
     * Asks the UI to handle the keyword itself. The result names this session's service and the
     * keyword, and the session ends.
     */
    private void sendUiHandleShow(String keyword) {
        BaseOutMode outMode = new BaseOutMode();
        outMode.domain = "SESSION_END";
        outMode.type = "UI_HANDLE_SHOW";
        outMode.originType = sourceName;
        outMode.originCode = requestId;
        JSONObject data = new JSONObject();
        JSONObject result = new JSONObject();
        putStringIfPresent(result, "service", sourceName);
        putStringIfPresent(result, "keyword", keyword);
        putJson(data, "result", result);
        outMode.data = data;
        outputProtocol(outMode.toString(), sourceName, requestId);
        release();
    }

    @Override
    public boolean canHandle(Mode m) {
        // m.type must not be null, since equals is called on it.
        for (String s : domains) {
            if (m.type.equals(s)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Without a searcher, both search paths answer NO_SEARCHER_ANSWER and end the session.
     */
    public void setAppSearcher(ItemQuery searcher) {
        appSearcher = searcher;
    }
}
