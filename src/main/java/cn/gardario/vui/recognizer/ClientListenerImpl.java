/*
 * Relays socket-client events to whichever control listener the talk object holds, and hands
 * received text back to the talk for parsing. In each callback that checks both listeners,
 * mControlListener takes precedence, so mControl3Listener hears nothing while the former is set.
 * The newer listener gets richer data: DeviceInfo objects built from the UUID and NAME entries of
 * the event map, and error objects from getErrorUtil instead of raw codes. A successful connect
 * sends the first outgoing message at once.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.proguard.SocketClientListener;
import cn.gardario.vui.util.DeviceInfo;

import java.util.HashMap;

/**
* <p> ClientListenerImpl </p>
* <p> 客户端回调监听 </p>
*/
class ClientListenerImpl implements SocketClientListener {

    RecognizerTalk talk;

    ClientListenerImpl(RecognizerTalk talk) {
        this.talk = talk;
    }

    @Override
	public void onConnectResult(int result, String msg) {
		LogUtil.d("RecognizerTalk", "onConnectResult result:" + result + "; msg:" + msg);
		if (talk.mControlListener != null) {
			talk.mControlListener.onConnectResult(result);
		} else if (talk.mControl3Listener != null) {
			talk.mControl3Listener.onConnectResult(result);
		}
		// A result of 0 is the only case that sends the grammar message over the new connection;
		// other results are only reported to the listener.
		if (result == 0) {
			talk.sendClientSocketMessage(talk.mClient,
					"PROTOCAL_GRAMMAR_MG_ZIP");
		}
	}

    @Override
	public void onReceived(String msg) {
		LogUtil.d("RecognizerTalk", "onReceived = " + msg);
		talk.praseDataFromClientSocket(msg);
	}

    @Override
	public void onDisconnect(int reason) {
		LogUtil.d("RecognizerTalk", "IClientListener onDisconnect result:" + reason);
		if (talk.mControlListener != null) {
			talk.mControlListener.onDisconnect(reason);
		} else if (talk.mControl3Listener != null) {
			talk.mControl3Listener.onDisconnect(talk.getErrorUtil(reason));
		}
	}

    @Override
	public void onScanResult(int result, String ip, HashMap dataHashMap) {
		// A missing map or entry falls back to an empty string, so listeners never get a null UUID
		// or name; a null ip is likewise passed on as "".
		String uuid = "";
		if (null != dataHashMap && dataHashMap.get("UUID") != null)
			uuid = (String) dataHashMap.get("UUID");
		String name = "";
		if (null != dataHashMap && dataHashMap.get("NAME") != null)
			name = (String) dataHashMap.get("NAME");

		LogUtil.d("RecognizerTalk", "onScanResult result:" + result + "; name:" + name
				+ "; host:" + ip);
		if (talk.mControlListener != null) {
			// Only scan result 6 reaches either listener; every other code is just logged.
			if (result == 6) {
				talk.mControlListener.onScannerResult(ip != null ? ip : "",
						name);
			}
		} else if (talk.mControl3Listener != null) {
			if (result == 6) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUUID(uuid);
				deviceInfo.setHost(ip != null ? ip : "");
				deviceInfo.setFriendlyName(name);
				talk.mControl3Listener.onScannerResult(deviceInfo);
			}
		}
	}

    /**
     * Left empty, so this event reaches no listener.
     */
    @Override
    public void onInitTestError() {
    }

    @Override
	public void onTestResult(String fromHost, HashMap dataHashMap, boolean exist) {
		String uuid = "";
		if (null != dataHashMap && dataHashMap.get("UUID") != null)
			uuid = (String) dataHashMap.get("UUID");
		String name = "";
		if (null != dataHashMap && dataHashMap.get("NAME") != null)
			name = (String) dataHashMap.get("NAME");

		LogUtil.d("RecognizerTalk", "onTestResult ip:" + fromHost + "; name:" + name
				+ "; exist:" + exist);
		// Unlike scan results, every test result is forwarded, whether or not the device exists.
		if (talk.mControlListener != null) {
			talk.mControlListener.onCheckResult(fromHost, exist, name);
		} else if (talk.mControl3Listener != null) {
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setUUID(uuid);
			deviceInfo.setHost(fromHost != null ? fromHost : "");
			deviceInfo.setFriendlyName(name);
			talk.mControl3Listener.onCheckResult(deviceInfo, exist);
		}
	}

    @Override
	public void onTestEnd() {
		if (talk.mControlListener != null) {
			talk.mControlListener.onTestEnd();
		} else if (talk.mControl3Listener != null) {
			talk.mControl3Listener.onCheckEnd();
		}
	}

    @Override
	public void onReceiveHeartBeatTime(long time) {
		// Heartbeat times go only to mControl3Listener; the older listener gets nothing for this
		// event.
		if (talk.mControl3Listener != null) {
			talk.mControl3Listener.onReceivedHeartBeatTime(time);
		}
	}

}
