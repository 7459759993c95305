/*
 * Broadcast receiver that logs each received intent action and, only for the connectivity-change
 * action, asks Network to recheck the connection state.
 */
package cn.gardario.vui.recognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.gardario.common.net.Network;
import cn.gardario.common.util.LogUtil;

class ConnectivityReceiver extends BroadcastReceiver
{
  final RecognizerTalk talk;

  ConnectivityReceiver(RecognizerTalk talk)
  {
    this.talk = talk;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    LogUtil.e("RecognizerTalk", action);
    // Any other action is only logged.
    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action))
      Network.checkNetworkConnected(context);
  }
}
