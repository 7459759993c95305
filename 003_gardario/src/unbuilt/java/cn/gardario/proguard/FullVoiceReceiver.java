/*
 * Turns four scene broadcasts into calls on a FullVoiceListener, and sends results back out as
 * ordered broadcasts. The inner receiver is active only between register and unregister, which
 * must be paired on the same Context. Unknown and confirm callbacks are rewritten into a fixed
 * JSON answer before they reach onResult. Scene entry and exit pass their raw extra through
 * unchanged. Every callback is skipped when the listener is null or the intent carries no extras.
 */
package cn.gardario.proguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConstants;

import org.json.JSONObject;

public class FullVoiceReceiver {
    private Context context;
    private FullVoiceListener listener;
    private static final String TAG = "FullVoiceBroadcast";

    private IntentFilter filter;
    /**
     * Runs on the main thread of the registering Context. After handling any action, it tries to
     * abort the broadcast so lower-priority receivers of an ordered broadcast do not get it.
     */
    private BroadcastReceiver freceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action :" + action);
            if ("cn.gardario.vui.fullvoice.scene.in".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String scene = bundle.getString("fullVoiceData");
                    if (listener != null) {
                        listener.onSceneIn(scene);
                    }
                }
            } else if ("cn.gardario.vui.fullvoice.scene.exit".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String scene = bundle.getString("sceneUdid");
                    if (listener != null) {
                        listener.onSceneExit(scene);
                    }
                }
            } else if ("cn.gardario.vui.fullvoice.scene.callback.unknown".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String fullVoiceUnknown = bundle.getString("fullVoiceUnknown");
                    JSONObject jsonObject = JsonTool.parseToJSONObject(fullVoiceUnknown);
                    String service = JsonTool.getJsonValue(jsonObject, "service", "");
                    if (service.equals("DOMAIN_FULLVOICE")) {
                        // Template with {0} for the request text and {1} for the reply text; both
                        // are handed to DataTool.formatString, and the reply here is a fixed
                        // fallback.
                        String pattern = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}";
                        String answer = DataTool.formatString(pattern, JsonTool.getJsonValue(jsonObject, "text", ""), "这个问题太难了，我不知道该怎么回答");
                        fullVoiceUnknown = answer;
                    }
                    if (listener != null) {
                        listener.onResult(fullVoiceUnknown);
                    }
                }
            } else if ("cn.gardario.vui.fullvoice.scene.callback.confirm".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String fullVoiceConfirm = bundle.getString("fullVoiceConfirm");
                    JSONObject jsonObject = JsonTool.parseToJSONObject(fullVoiceConfirm);
                    String pattern = "{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}";
                    // The quotes around the echoed text are written as backslash-quote, so they
                    // stay escaped inside the JSON string value.
                    String answer = DataTool.formatString(pattern, JsonTool.getJsonValue(jsonObject, "text", ""),"已经为你处理\\\"" + JsonTool.getJsonValue(jsonObject, "text", "") + "\\\"");
                    if (listener != null) {
                        listener.onResult(answer);
                    }
                }
            }

            try {
                // abortBroadcast only has an effect on ordered broadcasts; the try/catch keeps a
                // failure there from escaping onReceive.
                abortBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public FullVoiceReceiver(Context context, FullVoiceListener listener) {
        LogUtil.d(TAG, "FullVoiceBroadcastReceiver");
        this.context = context;
        this.listener = listener;
    }

    /**
     * 注册场景意图监听器
     */
    public void register() {
        LogUtil.d(TAG, "registerReceiver");
        filter = new IntentFilter();
        filter.addAction("cn.gardario.vui.fullvoice.scene.in");
        filter.addAction("cn.gardario.vui.fullvoice.scene.exit");
        filter.addAction("cn.gardario.vui.fullvoice.scene.callback.unknown");
        filter.addAction("cn.gardario.vui.fullvoice.scene.callback.confirm");
        // An incoming intent must carry either no category or this one, since any other category
        // keeps it from matching. sendResult tags outgoing intents with the same category.
        filter.addCategory(PreferenceConstants.INTENT_CATEGORY);
        context.registerReceiver(freceiver, filter);
    }

    /**
     * 取消注册意图监听器
     */
    public void unregister() {
        LogUtil.d(TAG, "unregisterReceiver");
        // Must follow a register call on the same Context, because Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(freceiver);
    }

    /**
     * 发送有序广播
     * 
     * @param action
     *            意图的action
     * @param result
     *            放入fullVoicetalkResult的结果
     * @param protocol
     *            放入fullVoiceProtocol的协议
     */
    public void sendResult(String action, String result, String protocol) {
        LogUtil.d(TAG, "message : " + action + "protocal : " + protocol);
        Bundle bundle = new Bundle();
        bundle.putString("fullVoicetalkResult", result);
        bundle.putString("fullVoiceProtocol", protocol);
        Intent intent = new Intent(action);
        intent.addCategory(PreferenceConstants.INTENT_CATEGORY);
        intent.putExtras(bundle);
        // Ordered delivery reaches receivers one at a time by priority, so any of them may abort
        // it. The null permission lets any receiver matching the action and category get the
        // result.
        context.sendOrderedBroadcast(intent, null);
    }

}
