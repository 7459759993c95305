/*
 * Carries out the control-side operations by reading and writing the fields of the shared
 * RecognizerTalk instance (socket client, UPnP client, IP scanner, IP tester, listeners, readiness
 * flags), and keeps no state of its own. Machine, key, volume and channel actions, as well as
 * custom data, go out as protocol messages through talk.sendClientSocketMessage on talk.mClient.
 * All but the custom-data call then notify a registered listener. Discovery, connection and IP
 * checks are delegated to the matching objects on talk, and each of these returns quietly when its
 * object is null. Each notification reaches one listener only, and mControlListener takes priority
 * over mControl3Listener.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.NetworkUtils;
import cn.gardario.vui.control.IControl3Listener;
import cn.gardario.vui.control.IControlListener;
import cn.gardario.vui.control.IControlOperate;
import cn.gardario.vui.util.ControlKey;

import java.util.ArrayList;

class RecognizerTalkControlOperate implements IControlOperate {
	
	/**
	 * Shared state holder; every field this class touches lives on it.
	 */
	final RecognizerTalk talk;

	RecognizerTalkControlOperate(RecognizerTalk talk) {
		this.talk = talk;
	}

	@Override
	public void stopScanner() {
		LogUtil.d("RecognizerTalk", "stopScanner");
		if (null == talk.mUpnpClient) {
			return;
		}
		if (null == talk.mIPScanner) {
			return;
		}
		// The two stop calls run on a background thread so the caller returns at once; run() reads
		// both fields again, after the null checks above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				talk.mUpnpClient.stopDiscovery();
				talk.mIPScanner.stopScan();
			}
		}).start();
	}

	@Override
	public void stopMachine() {
		LogUtil.d("RecognizerTalk", "stopMachine");
		talk.sendClientSocketMessage(talk.mClient,
				"PROTOCAL_STOP_MACHINE", null);
		// Only the first non-null listener is told, so a stored IControlListener hides any
		// IControl3Listener.
		if (null != talk.mControlListener) {
			talk.mControlListener.onStopMachine();
		} else if (null != talk.mControl3Listener) {
			talk.mControl3Listener.onStopMachine();
		}
	}

	@Override
	public void startScanner() {
		LogUtil.d("RecognizerTalk", "startScanner mUpnpClient = "
				+ talk.mUpnpClient);
		if (null == talk.mUpnpClient) {
			return;
		}
		// Discovery starts even without an IP scanner; only the scan is skipped in that case.
		talk.mUpnpClient.startDiscovery();
		if (null == talk.mIPScanner) {
			return;
		}
		// The scan uses this device's local address and the same socket port that connect uses.
		talk.mIPScanner.startScan(NetworkUtils.getLocalIpAddress(talk.mContext),
				VuiSettings.vuiSocketPort);
	}

	@Override
	public void startMachine() {
		LogUtil.d("RecognizerTalk", "startMachine");
		talk.sendClientSocketMessage(talk.mClient,
				"PROTOCAL_START_MACHINE", null);
		if (null != talk.mControlListener) {
			talk.mControlListener.onStartMachine();
		} else if (null != talk.mControl3Listener) {
			talk.mControl3Listener.onStartMachine();
		}
	}

	@Override
	public void setControlListener(Object listener) {
		LogUtil.d("RecognizerTalk", "setControlListener");
		if (null == listener) {
			return;
		}
		// An object matching neither interface is ignored, and storing one type does not clear a
		// listener of the other type that was stored earlier.
		if (listener instanceof IControlListener) {
			talk.mControlListener = (IControlListener) listener;
		} else if (listener instanceof IControl3Listener) {
			talk.mControl3Listener = (IControl3Listener) listener;
		}
	}

	@Override
	public void doControl(ControlKey key) {
		LogUtil.d("RecognizerTalk", "doControl key" + key);
		// key must not be null because key.equals is called on it; a key outside this chain leaves
		// body null, and that null is still sent and the listener is still notified.
		String body = null;
		if (key.equals(ControlKey.Back)) {
			body = "PROTOCAL_BACK_ACTION";
		} else if (key.equals(ControlKey.Up)) {
			body = "PROTOCAL_UP_ACTION";
		} else if (key.equals(ControlKey.Down)) {
			body = "PROTOCAL_DOWN_ACTION";
		} else if (key.equals(ControlKey.Left)) {
			body = "PROTOCAL_LETF_ACTION";
		} else if (key.equals(ControlKey.Right)) {
			body = "PROTOCAL_RIGHT_ACTION";
		} else if (key.equals(ControlKey.Center)) {
			body = "PROTOCAL_CENTER_ACTION";
		} else if (key.equals(ControlKey.Home)) {
			body = "PROTOCAL_HOME_ACTION";
		} else if (key.equals(ControlKey.Menu)) {
			body = "PROTOCAL_MENU_ACTION";
		}
		talk.sendClientSocketMessage(talk.mClient, body, null);
		if (null != talk.mControlListener) {
			talk.mControlListener.onControlDone(key);
		} else if (null != talk.mControl3Listener) {
			talk.mControl3Listener.onControlDone(key);
		}
	}

	@Override
	public void disconnect() {
		LogUtil.d("RecognizerTalk", "disconnect");
		if (null == talk.mClient) {
			return;
		}
		talk.mClient.disconnect();
	}

	@Override
	public void connect(String ip) {
		LogUtil.d("RecognizerTalk", "connect ip:" + ip + ";port:"
				+ VuiSettings.vuiSocketPort);
		if (null == talk.mClient) {
			return;
		}
		// The shared socket port is used, and talk.mSocketClientListener is passed as the
		// connection callback.
		talk.mClient.connect(ip, VuiSettings.vuiSocketPort, talk.mSocketClientListener);

		// Both flags are reset on every connect call, after the connect call returns.
		talk.isCompileFixData = false;
		talk.isDataReady = false;
	}

	@Override
	public void sendCustomDataToServer(String customData) {
		LogUtil.d("RecognizerTalk", "sendCustomDataToServer:" + customData);
		talk.sendClientSocketMessage(talk.mClient,
				"PROTOCAL_CUSTOMER_DATA", customData);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void startCheckIps(ArrayList iplist) {
		LogUtil.d("RecognizerTalk", "startCheckIps");
		if (null == talk.mIpTester) {
			return;
		}
		// The shared socket port is passed for both port arguments, along with the default socket
		// timeout.
		talk.mIpTester.startTest(VuiSettings.vuiSocketPort, VuiSettings.vuiSocketPort, iplist,
				VuiSettings.vuiSocketTimeoutDefault);
	}

	@Override
	public void stopCheckIps() {
		LogUtil.d("RecognizerTalk", "stopCheckIps");
		if (null == talk.mIpTester) {
			return;
		}
		talk.mIpTester.stop();
	}
	
	@Override
	public void doVolume(String pattern, String volume){
		LogUtil.d("RecognizerTalk", "doVolume action:" + pattern + "; param:" + volume);
		// Null pattern or value becomes empty so the payload is always pattern###value; e.g.
		// pattern "up" with a null volume sends "up###", and the listener receives "up" and "".
		if(pattern == null){
			pattern = "";
		}
		if(volume == null){
			volume = "";
		}
		String volumeInfo = pattern + "###" + volume;
		talk.sendClientSocketMessage(talk.mClient,
				"PROTOCAL_VOLUME_OP", volumeInfo);
		if (null != talk.mControlListener) {
			talk.mControlListener.onVolumeDone(pattern, volume);
		} else if (null != talk.mControl3Listener) {
			talk.mControl3Listener.onVolumeDone(pattern, volume);
		}
	}
	
	@Override
	public void doChannel(String pattern, String channel){
		LogUtil.d("RecognizerTalk", "doChannel action:" + pattern + "; param:" + channel);
		// Same substitution as doVolume: pattern null with channel "5" sends "###5".
		if(pattern == null){
			pattern = "";
		}
		if(channel == null){
			channel = "";
		}
		String channelInfo = pattern + "###" + channel;
		talk.sendClientSocketMessage(talk.mClient,
				"PROTOCAL_CHANNEL_OP", channelInfo);
		if (null != talk.mControlListener) {
			talk.mControlListener.onChannelDone(pattern, channel);
		} else if (null != talk.mControl3Listener) {
			talk.mControl3Listener.onChannelDone(pattern, channel);
		}
	}
	
	@Override
	public void setName(String name) {
		// Naming is handled by talk, the same call the server-side setName makes.
		talk.setName(name);
	}
}
