/*
 * Carries remote-control operations to a connected device through the RecognizerTalk it wraps.
 * That object owns all the state used here: the control client, scanner, service core, data sender
 * and listeners. Most command methods log, send a protocol action with an optional content string
 * through talk.sendControlMessage, and then notify one listener. They prefer controlListener and
 * fall back to control3Listener. connect, disconnect, the scanner methods and the IP checks return
 * quietly when the matching talk object is null.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.ControlPreference;
import cn.gardario.vui.control.IControl3Listener;
import cn.gardario.vui.control.IControlListener;
import cn.gardario.vui.control.IControlOperate;
import cn.gardario.vui.util.ControlKey;

import java.util.ArrayList;

final class ControlOperateImpl implements IControlOperate {

    private final RecognizerTalk talk;

    ControlOperateImpl(RecognizerTalk recognizerTalk) {
        this.talk = recognizerTalk;
    }

    @Override
    public void connect(String ip) {
        LogUtil.d("RecognizerTalk", "connect ip:" + ip + ";port:" + ControlPreference.CONTROL_PORT);
        // Without a control client, the readiness flags below are also left unchanged.
        if (talk.controlClient == null) {
            return;
        }
        talk.controlClient.connect(ip, ControlPreference.CONTROL_PORT, talk.controlClientListener);
        // A new connection clears both flags on talk; disconnect leaves them as they are.
        talk.fixDataCompiled = false;
        talk.dataReady = false;
    }

    @Override
    public void disconnect() {
        LogUtil.d("RecognizerTalk", "disconnect");
        if (talk.controlClient == null) {
            return;
        }
        talk.controlClient.disconnect();
    }

    @Override
    public void doControl(ControlKey key) {
        LogUtil.d("RecognizerTalk", "doControl key" + key);
        // A key outside the eight listed leaves action null. The null action is still sent, and
        // the listener is still told the key was done.
        String action = null;
        if (key.equals(ControlKey.Back)) {
            action = "PROTOCAL_BACK_ACTION";
        } else if (key.equals(ControlKey.Up)) {
            action = "PROTOCAL_UP_ACTION";
        } else if (key.equals(ControlKey.Down)) {
            action = "PROTOCAL_DOWN_ACTION";
        } else if (key.equals(ControlKey.Left)) {
            action = "PROTOCAL_LETF_ACTION";
        } else if (key.equals(ControlKey.Right)) {
            action = "PROTOCAL_RIGHT_ACTION";
        } else if (key.equals(ControlKey.Center)) {
            action = "PROTOCAL_CENTER_ACTION";
        } else if (key.equals(ControlKey.Home)) {
            action = "PROTOCAL_HOME_ACTION";
        } else if (key.equals(ControlKey.Menu)) {
            action = "PROTOCAL_MENU_ACTION";
        }
        talk.sendControlMessage(talk.controlClient, action, null);
        // Only one listener is told; when both are set, control3Listener is skipped.
        if (talk.controlListener != null) {
            talk.controlListener.onControlDone(key);
        } else if (talk.control3Listener != null) {
            talk.control3Listener.onControlDone(key);
        }
    }

    @Override
    public void doVolume(String op, String param) {
        LogUtil.d("RecognizerTalk", "doVolume action:" + op + "; param:" + param);
        op = op == null ? "" : op;
        param = param == null ? "" : param;
        // Null parts become empty first, so op "up" with param null gives "up###". The listeners
        // receive the same normalized values.
        String content = op + "###" + param;
        talk.sendControlMessage(talk.controlClient, "PROTOCAL_VOLUME_OP", content);
        if (talk.controlListener != null) {
            talk.controlListener.onVolumeDone(op, param);
        } else if (talk.control3Listener != null) {
            talk.control3Listener.onVolumeDone(op, param);
        }
    }

    @Override
    public void doChannel(String op, String param) {
        LogUtil.d("RecognizerTalk", "doChannel action:" + op + "; param:" + param);
        op = op == null ? "" : op;
        param = param == null ? "" : param;
        String content = op + "###" + param;
        talk.sendControlMessage(talk.controlClient, "PROTOCAL_CHANNEL_OP", content);
        if (talk.controlListener != null) {
            talk.controlListener.onChannelDone(op, param);
        } else if (talk.control3Listener != null) {
            talk.control3Listener.onChannelDone(op, param);
        }
    }

    @Override
    public void startMachine() {
        LogUtil.d("RecognizerTalk", "startMachine");
        // No content string goes with this action, as with stopMachine.
        talk.sendControlMessage(talk.controlClient, "PROTOCAL_START_MACHINE", null);
        if (talk.controlListener != null) {
            talk.controlListener.onStartMachine();
        } else if (talk.control3Listener != null) {
            talk.control3Listener.onStartMachine();
        }
    }

    @Override
    public void setControlListener(Object listener) {
        LogUtil.d("RecognizerTalk", "setControlListener");
        // A null argument keeps the current listeners; a listener cannot be cleared through this
        // method.
        if (listener == null) {
            return;
        }
        // An object implementing both interfaces is stored only as controlListener, and an object
        // implementing neither is ignored.
        if (listener instanceof IControlListener) {
            talk.controlListener = (IControlListener)listener;
        } else if (listener instanceof IControl3Listener) {
            talk.control3Listener = (IControl3Listener)listener;
        }
    }

    @Override
    public void setName(String name) {
        talk.setName2(name);
    }

    @Override
    public void startScanner() {
        LogUtil.d("RecognizerTalk", "startScanner mUpnpClient = " + talk.deviceScanner);
        if (talk.deviceScanner == null) {
            return;
        }
        // The scan starts even when controlClientCore is null; only the service start is then
        // skipped.
        talk.deviceScanner.startScan();
        if (talk.controlClientCore == null) {
            return;
        }
        // The service is started with this device's local IP and the control port.
        talk.controlClientCore.startService(NetworkUtil.getLocalIpAddress(
                talk.context), ControlPreference.CONTROL_PORT);
    }

    @Override
    public void stopMachine() {
        LogUtil.d("RecognizerTalk", "stopMachine");
        talk.sendControlMessage(talk.controlClient, "PROTOCAL_STOP_MACHINE", null);
        if (talk.controlListener != null) {
            talk.controlListener.onStopMachine();
        } else if (talk.control3Listener != null) {
            talk.control3Listener.onStopMachine();
        }
    }

    @Override
    public void stopScanner() {
        LogUtil.d("RecognizerTalk", "stopScanner");
        if (talk.deviceScanner == null) {
            return;
        }
        // The stop work runs on a new thread, so this method returns before the scan or the
        // service has actually stopped.
        new Thread(new Runnable() {

            @Override
            public void run() {
                talk.deviceScanner.stopScan();
                if (talk.controlClientCore != null) {
                    talk.controlClientCore.stopService();
                }
            }
        }).start();

    }

    @Override
    public void startCheckIps(ArrayList<String> ips) {
        LogUtil.d("RecognizerTalk", "startCheckIps");
        if (talk.controlDataSender == null) {
            return;
        }
        // The control port is passed for both port arguments, together with the IP list and the
        // configured timeout.
        talk.controlDataSender.startCheckIps(ControlPreference.CONTROL_PORT,
                ControlPreference.CONTROL_PORT,
                ips,
                ControlPreference.CHECK_IP_TIMEOUT);
    }

    @Override
    public void stopCheckIps() {
        LogUtil.d("RecognizerTalk", "stopCheckIps");
        if (talk.controlDataSender == null) {
            return;
        }
        talk.controlDataSender.stopCheckIps();
    }

    @Override
    public void sendCustomDataToServer(String data) {
        LogUtil.d("RecognizerTalk", "sendCustomDataToServer:" + data);
        // Unlike the other send methods, this one notifies no listener.
        talk.sendControlMessage(talk.controlClient, "PROTOCAL_CUSTOMER_DATA", data);
    }
}
