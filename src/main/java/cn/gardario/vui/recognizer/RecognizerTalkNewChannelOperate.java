/*
 * Bridges a new-channel transport to RecognizerTalk: the transport reports connection state and
 * received data here, and both are routed by the value of VuiSettings.vuiType. In control mode,
 * state changes notify the control listeners, and a connect also sends a PROTOCAL_GRAMMAR_MG_ZIP
 * request on talk.mClient. In server mode, they set or clear talk.hasControlConnected and notify
 * the server listeners. Received data goes to talk's client-side or server-side parser. Any other
 * vuiType value is ignored by both methods.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;
import cn.gardario.vui.newchannel.INewChannelListener;
import cn.gardario.vui.newchannel.INewChannelOperate;

class RecognizerTalkNewChannelOperate implements INewChannelOperate {
	
	final RecognizerTalk talk;

	RecognizerTalkNewChannelOperate(RecognizerTalk talk) {
		this.talk = talk;
	}

	@Override
	public void setListener(Object listener) {
		// The cast throws ClassCastException for an object that is not an INewChannelListener;
		// null is stored as is.
		talk.mNewChannelListener = (INewChannelListener) listener;
	}

	// state: 1 = connected, 2 = disconnected, 3 = error
	@Override
	public void stateChanged(int state) {
		if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
			LogUtil.i("RecognizerTalk", "--stateChanged--Client" + state);
			if (state == 1) {
				LogUtil.d("RecognizerTalk", "New Channel Client connect : "
						+ state);
				if (null != talk.mControlListener) {
					// A connect is reported as result 0 before the grammar request is sent.
					talk.mControlListener.onConnectResult(0);
				} else if (null != talk.mControl3Listener) {
					talk.mControl3Listener.onConnectResult(0);
				}
				talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_GRAMMAR_MG_ZIP");
			} else if (state == 2) {
				LogUtil.d("RecognizerTalk",
						"New Channel Client disconnect :" + state);
				if (null != talk.mControlListener) {
					// IControlListener gets the raw state 2, while IControl3Listener gets the
					// value mapped by talk.getErrorUtil.
					talk.mControlListener.onDisconnect(state);
				} else if (null != talk.mControl3Listener) {
					talk.mControl3Listener.onDisconnect(talk.getErrorUtil(state));
				}
			} else if (state == 3) {
				// State 3 is only logged in both modes.
				LogUtil.d("RecognizerTalk",
						"New Channel receiver state error:" + state);
			}
		} else if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
			LogUtil.i("RecognizerTalk", "--stateChanged--Server" + state);
			if (state == 1) {
				LogUtil.d("RecognizerTalk",
						"New Channel Server connect : " + state);
				
				// This is the flag that RecognizerTalkServerOperate.hasControlConnected returns.
				talk.hasControlConnected = true;
				if (null != talk.mServerListener) {
					// IServerListener gets an empty string and IServer3Listener gets null as the
					// client argument.
					talk.mServerListener.onConnectClient("");
				} else if (null != talk.mServer3Listener) {
					talk.mServer3Listener.onConnectClient(null);
				}
			} else if (state == 2) {
				LogUtil.d("RecognizerTalk",
						"New Channel Server disconnect : " + state);
				
				talk.hasControlConnected = false;
				if (null != talk.mServerListener) {
					talk.mServerListener.onDisconnectClient("");
				} else if (null != talk.mServer3Listener) {
					talk.mServer3Listener.onDisconnectClient(null);
				}
			} else if (state == 3) {
				LogUtil.d("RecognizerTalk",
						"New Channel receiver state error:" + state);
			}
		}
	}

	@Override
	public void parseReceiveData(String data) {
		if ("VUI_TYPE_CONTROL".equals(VuiSettings.vuiType)) {
			LogUtil.i("RecognizerTalk", "--parseReceiveData--Client" + data);
			talk.praseDataFromClientSocket(data);
		} else if ("VUI_TYPE_SERVER".equals(VuiSettings.vuiType)) {
			LogUtil.i("RecognizerTalk", "--parseReceiveData--Server" + data);
			// The server-side parser receives null as its first argument.
			talk.praseDataFromServerSocket(null, data);
		}
	}
}
