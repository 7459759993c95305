/*
 * Turns remote-control requests into protocol messages sent through the client socket held by
 * RecognizerTalk, then reports each action to the registered control listener. Every method reads
 * or writes fields of the shared RecognizerTalk, so this class keeps no state of its own. When
 * both listener kinds are set, only IControlListener is notified, because each callback checks it
 * first and falls back to IControl3Listener. Finding servers combines a UPnP search with an IP
 * scan on the configured socket port, and the IP tester can then check candidate addresses.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiPreference;
import cn.gardario.proguard.IpAddressUtil;
import cn.gardario.vui.control.IControl3Listener;
import cn.gardario.vui.control.IControlListener;
import cn.gardario.vui.control.IControlOperate;
import cn.gardario.vui.util.ControlKey;

import java.util.ArrayList;

class ControlOperateImpl implements IControlOperate {

    /**
     * The owning RecognizerTalk; its client, scanners, listeners and flags are read and changed
     * directly from here.
     */
    final RecognizerTalk talk;

    ControlOperateImpl(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    /**
     * disconnect
     */
    public void disconnect() {
        LogUtil.d("RecognizerTalk", "disconnect");
        // Without a client there is nothing to close, so the call does nothing.
        if (talk.mClient == null) {
            return;
        }
        talk.mClient.disconnect();
    }

    /**
     * connect to server
     * 
     * @param ip
     *            ip address of server
     */
    public void connect(String ip) {
        LogUtil.d("RecognizerTalk", "connect ip:" + ip + ";port:" + VuiPreference.vuiSocketPort);
        // A missing client returns before the flags below are touched, so they keep their old
        // values.
        if (talk.mClient == null) {
            return;
        }
        talk.mClient.connect(ip, VuiPreference.vuiSocketPort, talk.mSocketClientListener);
        // Both flags are cleared on every call that reaches the client, after connect has been
        // issued and whatever the connection later does.
        talk.isCompileFixData = false;
        talk.isDataReady = false;
    }

    /**
     * send message to server
     * 
     * @param key
     *            ControlKey message key
     */
    public void doControl(ControlKey key) {
        LogUtil.d("RecognizerTalk", "doControl key" + key);
        String str = null;
        // Each of the eight keys maps to one fixed protocol name; the comparison calls equals on
        // key, so key must not be null or this line throws NullPointerException.
        if (key.equals(ControlKey.Back)) {
            str = "PROTOCAL_BACK_ACTION";
        } else if (key.equals(ControlKey.Up)) {
            str = "PROTOCAL_UP_ACTION";
        } else if (key.equals(ControlKey.Down)) {
            str = "PROTOCAL_DOWN_ACTION";
        } else if (key.equals(ControlKey.Left)) {
            str = "PROTOCAL_LETF_ACTION";
        } else if (key.equals(ControlKey.Right)) {
            str = "PROTOCAL_RIGHT_ACTION";
        } else if (key.equals(ControlKey.Center)) {
            str = "PROTOCAL_CENTER_ACTION";
        } else if (key.equals(ControlKey.Home)) {
            str = "PROTOCAL_HOME_ACTION";
        } else if (key.equals(ControlKey.Menu)) {
            str = "PROTOCAL_MENU_ACTION";
        }
        // The message is sent first and the listener is told afterwards, receiving the original
        // key.
        talk.sendClientSocketMessage(talk.mClient, str, null);
        if (talk.mControlListener != null) {
            talk.mControlListener.onControlDone(key);
        } else if (talk.mControl3Listener != null) {
            talk.mControl3Listener.onControlDone(key);
        }
    }

    /**
     * stop server
     */
    public void stopMachine() {
        LogUtil.d("RecognizerTalk", "stopMachine");
        // Same order as doControl: the stop protocol is sent, then onStopMachine goes to the
        // preferred listener.
        talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_STOP_MACHINE", null);
        if (talk.mControlListener != null) {
            talk.mControlListener.onStopMachine();
        } else if (talk.mControl3Listener != null) {
            talk.mControl3Listener.onStopMachine();
        }
    }

    /**
     * start server
     */
    public void startMachine() {
        LogUtil.d("RecognizerTalk", "startMachine");
        // The start protocol is sent before onStartMachine reaches the preferred listener.
        talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_START_MACHINE", null);
        if (talk.mControlListener != null) {
            talk.mControlListener.onStartMachine();
        } else if (talk.mControl3Listener != null) {
            talk.mControl3Listener.onStartMachine();
        }
    }

    /**
     * set {@link IControlListener} or {@link IControl3Listener}
     * 
     * @param listener
     *            IControlListener or IControl3Listener
     */
    public void setControlListener(Object listener) {
        LogUtil.d("RecognizerTalk", "setControlListener");
        // A null argument leaves both stored listeners unchanged, and an object of neither
        // interface is ignored as well.
        if (listener == null) {
            return;
        }
        // Because of the instanceof order, an object that implements both interfaces is stored
        // only as IControlListener. Setting one kind never clears the other, so an earlier
        // IControlListener keeps receiving every callback after an IControl3Listener is set.
        if (listener instanceof IControlListener) {
            talk.mControlListener = (IControlListener) listener;
        } else if (listener instanceof IControl3Listener) {
            talk.mControl3Listener = (IControl3Listener) listener;
        }
    }

    public void setName(String name) {
        talk.setName(name);
    }

    public void sendCustomDataToServer(String message) {
        LogUtil.d("RecognizerTalk", "sendCustomDataToServer:" + message);
        // The text is sent unchanged as the payload of the custom-data protocol.
        talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_CUSTOMER_DATA", message);
    }

    public void startScanner() {
        LogUtil.d("RecognizerTalk", "startScanner mUpnpClient = " + talk.mUpnpClient);
        // Without a UPnP client neither the search nor the IP scan starts, even when an IP scanner
        // exists.
        if (talk.mUpnpClient == null) {
            return;
        }
        talk.mUpnpClient.startSearch();
        if (talk.mIPScanner == null) {
            return;
        }
        // The scan is given this device's own IP address and the configured socket port.
        talk.mIPScanner.startScan(IpAddressUtil.getIpAddress(talk.mContext), VuiPreference.vuiSocketPort);
    }

    public void stopScanner() {
        LogUtil.d("RecognizerTalk", "stopScanner");
        // Both objects must exist, because ScannerStopTask calls them without null checks. The
        // stop then runs on a new thread, so this method returns before scanning has ended.
        if (talk.mUpnpClient == null) {
            return;
        }
        if (talk.mIPScanner == null) {
            return;
        }
        new Thread(new ScannerStopTask(this)).start();
    }

    public void startCheckIps(ArrayList ips) {
        LogUtil.d("RecognizerTalk", "startCheckIps");
        if (talk.mIpTester == null) {
            return;
        }
        // The configured port is passed as both of the first two arguments, together with the
        // configured vuiSocketMaxWait.
        int port = VuiPreference.vuiSocketPort;
        talk.mIpTester.startTest(port, port, ips, VuiPreference.vuiSocketMaxWait);
    }

    public void stopCheckIps() {
        LogUtil.d("RecognizerTalk", "stopCheckIps");
        if (talk.mIpTester == null) {
            return;
        }

        talk.mIpTester.stopTest();
    }

    public void doVolume(String action, String param) {
        LogUtil.d("RecognizerTalk", "doVolume action:" + action + "; param:" + param);
        // A null action or param becomes "", so the payload always has two parts joined by "###".
        // For example, action "up" with param "3" gives "up###3", and a null action with param "5"
        // gives "###5".
        if (action == null) {
            action = "";
        }
        if (param == null) {
            param = "";
        }
        String data = action + "###" + param;

        talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_VOLUME_OP", data);
        if (talk.mControlListener != null) {
            // The listener receives the normalised strings, so it never sees null here.
            talk.mControlListener.onVolumeDone(action, param);
        } else if (talk.mControl3Listener != null) {
            talk.mControl3Listener.onVolumeDone(action, param);
        }
    }

    public void doChannel(String action, String param) {
        LogUtil.d("RecognizerTalk", "doChannel action:" + action + "; param:" + param);
        if (action == null) {
            action = "";
        }
        if (param == null) {
            param = "";
        }
        // Built the same way as the volume payload: action "next" with a null param gives
        // "next###".
        String data = action + "###" + param;
        talk.sendClientSocketMessage(talk.mClient, "PROTOCAL_CHANNEL_OP", data);
        if (talk.mControlListener != null) {
            talk.mControlListener.onChannelDone(action, param);
        } else if (talk.mControl3Listener != null) {
            talk.mControl3Listener.onChannelDone(action, param);
        }
    }
}
