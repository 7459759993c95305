/*
 * Reacts to connectivity broadcasts by refreshing the network state. When the online switch is
 * "ON" and a connection exists, it either re-runs activation on the talk once the push time has
 * passed, or reports the talk as already active.
 */
package cn.gardario.vui.recognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.gardario.common.net.Network;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;

/**
* <p> ConnectivityChangeReceiver </p>
* <p> 监听网络状态 </p>
*/
class ConnectivityChangeReceiver extends BroadcastReceiver {
	RecognizerTalk talk;

	ConnectivityChangeReceiver(RecognizerTalk recognizerTalk) {
		talk = recognizerTalk;
	}

    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtil.d("RecognizerTalk", action);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Network.checkNetworkConnected(context);
			if (VuiSettings.onlineSwitch.equals("ON")
					&& Network.hasNetWorkConnect()) {
				if (talk.isOverPushTime()) {
					talk.activate(false);
				} else {
					talk.mTalkListener.isActive(true);
				}

			}
		}
	}
}
