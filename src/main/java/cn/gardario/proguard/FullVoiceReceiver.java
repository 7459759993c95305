/*
 * Bridges a voice scene service and a SceneListener through Android broadcasts. A single anonymous
 * BroadcastReceiver, registered by register() for four scene actions under one shared category,
 * unpacks string extras and hands them to the listener. Unknown and confirm callbacks are first
 * reshaped into one fixed JSON result layout before they reach the listener. sendBroadcast goes
 * the other way, sending an ordered broadcast that carries the same category. register() has to
 * run before unregister(), since an Android context rejects unregistering a receiver it never
 * registered.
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

import org.json.JSONObject;

public class FullVoiceReceiver
{
  private Context context;
  private IntentFilter filter;
  /**
   * May be null; every dispatch below checks it first, so such intents are only logged and
   * dropped.
   */
  private SceneListener listener;
  /**
   * Created once with this object, so register and unregister always act on the same receiver
   * instance.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      LogUtil.d("FullVoiceBroadcast", "action :" + action);
      Bundle bundle = null;
      if ("cn.gardario.vui.fullvoice.scene.in".equals(action))
      {
        String text = "";
        bundle = intent.getExtras();
        // An intent without extras is ignored for all four actions, and the listener is not
        // called.
        if (bundle != null)
        {
          text = bundle.getString("fullVoiceData");
          if (FullVoiceReceiver.this.listener != null) {
            FullVoiceReceiver.this.listener.inScene(text);
          }
        }
      }
      else if ("cn.gardario.vui.fullvoice.scene.exit".equals(action))
      {
        String udid = "";
        bundle = intent.getExtras();
        if (bundle != null)
        {
          udid = bundle.getString("sceneUdid");
          if (FullVoiceReceiver.this.listener != null) {
            FullVoiceReceiver.this.listener.exitScene(udid);
          }
        }
      }
      else if ("cn.gardario.vui.fullvoice.scene.callback.unknown".equals(action))
      {
        String unknownData = "";
        bundle = intent.getExtras();
        if (bundle != null)
        {
          unknownData = bundle.getString("fullVoiceUnknown");
          JSONObject unknownJson = JsonTool.parseToJSONObject(unknownData);
          // Only results whose service field is DOMAIN_FULLVOICE are rebuilt, putting the original
          // text into {0} and a fixed reply into {1}; any other payload reaches the listener as
          // the raw extra string.
          if (JsonTool.getJsonValue(unknownJson, "service", "").equals("DOMAIN_FULLVOICE")) {
            unknownData = DataTool.formatString("{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}", new Object[] { JsonTool.getJsonValue(unknownJson, "text", ""), "这个问题太难了，我不知道该怎么回答" });
          }
          if (FullVoiceReceiver.this.listener != null) {
            FullVoiceReceiver.this.listener.onSceneMessage(unknownData);
          }
        }
      }
      else if ("cn.gardario.vui.fullvoice.scene.callback.confirm".equals(action))
      {
        bundle = intent.getExtras();
        if (bundle != null)
        {
          String confirmData = bundle.getString("fullVoiceConfirm");
          JSONObject jsonObj = JsonTool.parseToJSONObject(confirmData);
          // Always rebuilt. For a confirm whose text is ab, the reply field becomes the fixed
          // prefix followed by \"ab\", and the backslashes stop the inner quotes from closing the
          // JSON string.
          confirmData = DataTool.formatString("{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"general\":{\"type\":\"DOMAIN_FULLVOICE_SHOW\",\"text\":\"{1}\"},\"history\":\"DOMAIN_FULLVOICE\"}", new Object[] { JsonTool.getJsonValue(jsonObj, "text", ""), "已经为你处理\\\"" + JsonTool.getJsonValue(jsonObj, "text", "") + "\\\"" });
          if (FullVoiceReceiver.this.listener != null) {
            FullVoiceReceiver.this.listener.onSceneMessage(confirmData);
          }
        }
      }
      // Runs after every action, so when the broadcast was sent ordered, receivers later in the
      // order do not get it; a failure here is only printed.
      try
      {
        abortBroadcast();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  
  public FullVoiceReceiver(Context context, SceneListener listener)
  {
    LogUtil.d("FullVoiceBroadcast", "FullVoiceBroadcastReceiver");
    this.context = context;
    this.listener = listener;
  }
  
  public void register()
  {
    LogUtil.d("FullVoiceBroadcast", "registerReceiver");
    // A new filter is built on each call. An intent that carries any category besides the shared
    // one will not match it.
    this.filter = new IntentFilter();
    this.filter.addAction("cn.gardario.vui.fullvoice.scene.in");
    this.filter.addAction("cn.gardario.vui.fullvoice.scene.exit");
    this.filter.addAction("cn.gardario.vui.fullvoice.scene.callback.unknown");
    this.filter.addAction("cn.gardario.vui.fullvoice.scene.callback.confirm");
    this.filter.addCategory(cn.gardario.preference.PreferenceConstants.INTENT_CATEGORY);
    this.context.registerReceiver(this.receiver, this.filter);
  }
  
  public void unregister()
  {
    LogUtil.d("FullVoiceBroadcast", "unregisterReceiver");
    this.context.unregisterReceiver(this.receiver);
  }
  
  public void sendBroadcast(String message, String talkResult, String protocol)
  {
    LogUtil.d("FullVoiceBroadcast", "message : " + message + "protocal : " + protocol);
    Bundle bundle = new Bundle();
    bundle.putString("fullVoicetalkResult", talkResult);
    bundle.putString("fullVoiceProtocol", protocol);
    // The message argument becomes the intent action, so the caller picks which receivers are
    // addressed; the payload travels only in the two extras.
    Intent intent = new Intent(message);
    intent.addCategory(cn.gardario.preference.PreferenceConstants.INTENT_CATEGORY);
    intent.putExtras(bundle);
    // Ordered delivery with no receiver permission lets a higher-priority receiver consume the
    // intent through abortBroadcast, as this class's own receiver does.
    this.context.sendOrderedBroadcast(intent, null);
  }
}
