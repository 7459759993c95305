/*
 * Relays socket-server events about connected controllers to the talk object's server listeners,
 * and hands received messages to the talk for parsing. The hasControlConnected flag and the
 * onTalkClient set of host addresses are shared with the talk: accepting a client sets the flag,
 * and any disconnect clears both. mServerListener takes precedence and gets plain host strings or
 * codes. mServer3Listener gets DeviceInfo objects built from the client's UUID and NAME
 * parameters, and errors from getErrorUtil.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.proguard.ClientConnection;
import cn.gardario.proguard.SocketServerListener;
import cn.gardario.vui.util.DeviceInfo;

import java.net.InetAddress;
import java.util.HashMap;

/**
* <p> ServerListenerImpl </p>
* <p> 服务端回调监听 </p>
*/
class ServerListenerImpl implements SocketServerListener {

    RecognizerTalk talk;

    ServerListenerImpl(RecognizerTalk talk) {
        this.talk = talk;
    }

    @Override
	public void onDisconnect(ClientConnection client, String reason) {
		LogUtil.d("RecognizerTalk", "IServerListener onDisconnect : " + reason
				+ ";address : "
				+ client.getSocket().getInetAddress().getHostAddress()
                + "onTalkClient size : " +talk.onTalkClient.size());
        // When a client that was in a talk drops, the talk listener gets error -101010; for any
        // other client the newer server listener is told to stop recording for that device.
        if (talk.onTalkClient.contains(client.getSocket().getInetAddress().getHostAddress())) {
			if (talk.mTalkListener != null) {
				talk.mTalkListener.onTalkError(talk
						.getErrorUtil(-101010));
			}
		} else if (talk.mServer3Listener != null) {
			// A missing parameter map or entry becomes an empty string in the DeviceInfo.
			HashMap dataHashMap = client.getParams();
			String originId = "";
			if (null != dataHashMap && dataHashMap.get("UUID") != null) {
				originId = (String) dataHashMap.get("UUID");
			}
			String name = "";
			if (null != dataHashMap && dataHashMap.get("NAME") != null) {
				name = (String) dataHashMap.get("NAME");
			}
			DeviceInfo mCurrentControl = new DeviceInfo();
			mCurrentControl.setUUID(originId);
			mCurrentControl.setHost(client.getSocket().getInetAddress()
					.getHostAddress());
			mCurrentControl.setFriendlyName(name);
			talk.mServer3Listener.onSingleTalk(mCurrentControl,
					"PROTOCAL_STOP_RECORDING");
		}
		// Cleared on every disconnect, whichever client dropped.
		talk.onTalkClient.clear();
        talk.hasControlConnected = false;
		if (talk.mServerListener != null) {
			talk.mServerListener.onDisconnectClient(client.getSocket()
					.getInetAddress().getHostAddress());
		} else if (talk.mServer3Listener != null) {
			HashMap dataHashMap = client.getParams();
			String originId = "";
			if (null != dataHashMap && dataHashMap.get("UUID") != null) {
				originId = (String) dataHashMap.get("UUID");
			}
			String name = "";
			if (null != dataHashMap && dataHashMap.get("NAME") != null) {
				name = (String) dataHashMap.get("NAME");
			}
			DeviceInfo mCurrentControl = new DeviceInfo();
			mCurrentControl.setUUID(originId);
			mCurrentControl.setHost(client.getSocket().getInetAddress()
					.getHostAddress());
			mCurrentControl.setFriendlyName(name);
			talk.mServer3Listener.onDisconnectClient(mCurrentControl);
		}

	}

    @Override
	public void onAcceptedClient(ClientConnection client) {
		LogUtil.d("RecognizerTalk", "IServerListener onAcceptedClient;address : "
				+ client.getSocket().getInetAddress().getHostAddress());
		talk.hasControlConnected = true;
		if (talk.mServerListener != null) {
			talk.mServerListener.onConnectClient(client.getSocket()
					.getInetAddress().getHostAddress());
		} else if (talk.mServer3Listener != null) {
			HashMap dataHashMap = client.getParams();
			String originId = "";
			if (null != dataHashMap && dataHashMap.get("UUID") != null) {
				originId = (String) dataHashMap.get("UUID");
			}
			String name = "";
			if (null != dataHashMap && dataHashMap.get("NAME") != null) {
				name = (String) dataHashMap.get("NAME");
			}
			DeviceInfo mCurrentControl = new DeviceInfo();
			mCurrentControl.setUUID(originId);
			mCurrentControl.setHost(client.getSocket().getInetAddress()
					.getHostAddress());
			mCurrentControl.setFriendlyName(name);
			talk.mServer3Listener.onConnectClient(mCurrentControl);
		}
		
	}

    @Override
	public void onStartResult(int result, String ip) {
		LogUtil.d("RecognizerTalk", "onStartResult result:" + result + "; msg:" + ip);
		if (talk.mServerListener != null) {
			// Start results 1, 2 and 3 map to codes -101004, -101005 and -101006; any other result
			// is not reported.
			switch (result) {
			case 1:
				talk.mServerListener.onError(-101004,
						ip);
				break;
			case 2:
				talk.mServerListener.onError(-101005,
						ip);
				break;
			case 3:
				talk.mServerListener.onError(
						-101006, ip);
				break;
			}
		} else if (talk.mServer3Listener != null) {
			switch (result) {

			case 1:
				talk.mServer3Listener.onError(talk
						.getErrorUtil(-101004));
				break;
			case 2:
				talk.mServer3Listener.onError(talk
						.getErrorUtil(-101005));
				break;
			case 3:
				talk.mServer3Listener.onError(talk
						.getErrorUtil(-101006));
				break;
			}
		}
	}

    @Override
	public void onScannedByDevice(InetAddress originId, HashMap dataHashMap) {
		// Only logs the scan; no listener is notified.
		String ip = originId == null ? "null" : originId.getHostAddress();
		String name = dataHashMap == null ? "" : (String) dataHashMap.get("NAME");
		LogUtil.d("RecognizerTalk", "onScannedByDevice host:" + name + "; ip:" + ip);
	}

    @Override
	public void onReceived(ClientConnection client, HashMap dataHashMap, String msg) {
		LogUtil.d("RecognizerTalk", "onReceived = " + msg);
		// Messages that arrive without a client connection are dropped before parsing.
		if (client == null) {
			return;
		}
		talk.praseDataFromServerSocket(client, msg);
	}
}
