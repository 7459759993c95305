/*
 * Runs the server role. startServer brings up a socket server on the configured port and a UPnP
 * server, both reporting to the same socket server listener held by RecognizerTalk, and stopServer
 * stops and drops both. Listeners are stored on the shared RecognizerTalk, and the connection flag
 * returned here is maintained by NewChannelOperateImpl.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiPreference;
import cn.gardario.proguard.IpAddressUtil;
import cn.gardario.proguard.SocketServer;
import cn.gardario.proguard.UpnpServer;
import cn.gardario.vui.server.IServer3Listener;
import cn.gardario.vui.server.IServerListener;
import cn.gardario.vui.server.IServerOperate;

class ServerOperateImpl implements IServerOperate {

    final RecognizerTalk talk;

    ServerOperateImpl(RecognizerTalk recognizerTalk) {
        talk = recognizerTalk;
    }

    /**
     * stop server
     */
    @Override
    public void stopServer() {
        LogUtil.d("RecognizerTalk", "stopServer");

        if (talk.mServer != null) {
            talk.mServer.stop();
            // Clearing the reference makes the next startServer build a new instance instead of
            // restarting the stopped one.
            talk.mServer = null;
        }

        if (talk.mUpnpServer != null) {
            talk.mUpnpServer.stop();
            talk.mUpnpServer = null;
        }
    }

    /**
     * start server
     */
    @Override
    public void startServer() {
        LogUtil.d("RecognizerTalk", "startServer");

        if (talk.mServer == null) {
            // An existing server is reused, so calling startServer twice calls start again on the
            // same instance.
            talk.mServer = new SocketServer(VuiPreference.projectVendor);
        }
        talk.mServer.start(VuiPreference.vuiSocketPort, talk.mSocketServerListener);

        if (talk.mUpnpServer == null) {
            // The UPnP server is started after the socket server, with the same listener.
            talk.mUpnpServer = new UpnpServer(talk.mContext, VuiPreference.projectVendor);
        }
        talk.mUpnpServer.start(talk.mSocketServerListener);
    }

    /**
     * set {@link IServerListener} or {@link IServer3Listener}
     * 
     * @param listener
     *            IServerListener or IServer3Listener
     */
    @Override
    public void setServerListener(Object listener) {
        LogUtil.d("RecognizerTalk", "setServerListener");

        if (listener == null) {
            return;
        }

        // Same rules as the control listeners: null and unrelated objects are ignored, and an
        // object that implements both interfaces is stored only as IServerListener.
        if (listener instanceof IServerListener) {
            talk.mServerListener = (IServerListener) listener;
        } else if (listener instanceof IServer3Listener) {
            talk.mServer3Listener = (IServer3Listener) listener;
        }
    }

    /**
     * whether client connected or not ,true if client connected
     */
    @Override
    public boolean hasControlConnected() {
        // Set and cleared by NewChannelOperateImpl.stateChanged when running as server.
        return talk.hasControlConnected;
    }

    /**
     * get IP address
     */
    @Override
    public String getServerIpAddress() {
        return IpAddressUtil.getIpAddress(talk.mContext);
    }

    /**
     * send message
     * 
     * @param message
     *            message to send
     */
    @Override
    public void sendCustomDataToControl(String message) {
        // Sent through mRcServer, not through the client socket that the control side uses.
        talk.sendServerSocketMessage(talk.mRcServer, "PROTOCAL_CUSTOMER_DATA", message);
    }

    /**
     * set Name
     * 
     * @param name
     *            String name
     */
    @Override
    public void setName(String name) {
        talk.setName(name);
    }
}
