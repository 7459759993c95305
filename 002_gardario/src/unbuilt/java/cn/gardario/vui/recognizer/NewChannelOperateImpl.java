/*
 * Reacts to connection state and incoming data on the new channel and picks its role from
 * VuiPreference.vuiType. In control mode it reports to the control listeners and parses data as
 * client messages; in server mode it reports to the server listeners and parses data as server
 * messages. Any other vuiType makes both methods do nothing. In server mode, connection changes
 * also update talk.hasControlConnected, which ServerOperateImpl.hasControlConnected returns.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiPreference;
import cn.gardario.vui.newchannel.INewChannelListener;
import cn.gardario.vui.newchannel.INewChannelOperate;

class NewChannelOperateImpl implements INewChannelOperate {

    final RecognizerTalk talk;

    NewChannelOperateImpl(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    public void setListener(Object listener) {
        // An object that is not an INewChannelListener makes this cast throw ClassCastException.
        talk.mNewChannelListener = (INewChannelListener)listener;
    }

    // state: 1 connected, 2 disconnected, 3 receive error
    @Override
    public void stateChanged(int state) {
        if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
            LogUtil.i("RecognizerTalk", "--stateChanged--Client" + state);

            if (state == 1) {
                LogUtil.d("RecognizerTalk", "New Channel Client connect : " + state);
                if (talk.mControlListener != null) {
                    // A new connection is reported with result 0, and the grammar model is sent
                    // over the client socket right after.
                    talk.mControlListener.onConnectResult(0);
                }else if (talk.mControl3Listener != null) {
                    talk.mControl3Listener.onConnectResult(0);
                }
                talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_GRAMMAR_MG_ZIP");
            } else if (state == 2) {
                LogUtil.d("RecognizerTalk", "New Channel Client disconnect :" + state);

                // IControlListener receives the raw code 2, while IControl3Listener receives the
                // ErrorUtil that talk builds from that code.
                if (talk.mControlListener != null) {
                    talk.mControlListener.onDisconnect(2);
                }else if (talk.mControl3Listener != null) {
                    talk.mControl3Listener.onDisconnect(talk.getErrorUtil(2));
                }
            } else if (state == 3) {
                // State 3 is only logged and no listener is told.
                LogUtil.d("RecognizerTalk", "New Channel receiver state error:" + state);
            }
        } else if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
            LogUtil.i("RecognizerTalk", "--stateChanged--Server" + state);
            if (state == 1) {
                LogUtil.d("RecognizerTalk", "New Channel Server connect : " + state);
                // The flag is set before the listener runs, so a listener that queries
                // hasControlConnected already sees true.
                talk.hasControlConnected = true;
                if (talk.mServerListener != null) {
                    // IServerListener is passed an empty string, while IServer3Listener is passed
                    // null.
                    talk.mServerListener.onConnectClient("");
                }else if (talk.mServer3Listener != null) {
                    talk.mServer3Listener.onConnectClient(null);
                }
            } else if (state == 2) {
                LogUtil.d("RecognizerTalk", "New Channel Server disconnect : " + state);
                talk.hasControlConnected = false;
                if (talk.mServerListener != null) {
                    talk.mServerListener.onDisconnectClient("");
                }else if (talk.mServer3Listener != null) {
                    talk.mServer3Listener.onDisconnectClient(null);
                }
            } else if (state == 3) {
                LogUtil.d("RecognizerTalk", "New Channel receiver state error:" + state);
            }
        }
    }

    @Override
    public void parseReceiveData(String message) {
        if ("VUI_TYPE_CONTROL".equals(VuiPreference.vuiType)) {
            LogUtil.i("RecognizerTalk", "--parseReceiveData--Client" + message);
            talk.praseDataFromClientSocket(message);
        } else if ("VUI_TYPE_SERVER".equals(VuiPreference.vuiType)) {
            LogUtil.i("RecognizerTalk", "--parseReceiveData--Server" + message);
            // The server parser is called with null as its first argument and only the message
            // text.
            talk.praseDataFromServerSocket(null, message);
        }
    }
}
