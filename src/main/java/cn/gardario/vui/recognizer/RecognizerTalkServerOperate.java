/*
 * Handles the server-side operations on the shared RecognizerTalk: it creates, starts and stops
 * the socket server and the UPnP server stored on talk, stores the server listeners, and sends
 * custom data to the control side. Both servers start with talk.mSocketServerListener, so events
 * from either reach the same callback. hasControlConnected reads talk.hasControlConnected, which
 * the new-channel state handler sets and clears.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.NetworkUtils;
import cn.gardario.proguard.SocketServer;
import cn.gardario.proguard.UpnpServer;
import cn.gardario.vui.server.IServer3Listener;
import cn.gardario.vui.server.IServerListener;
import cn.gardario.vui.server.IServerOperate;

class RecognizerTalkServerOperate implements IServerOperate {
	
	final RecognizerTalk talk;

	RecognizerTalkServerOperate(RecognizerTalk talk) {
		this.talk = talk;
	}

	@Override
	public void stopServer() {
		LogUtil.d("RecognizerTalk", "stopServer");
		// Each server is stopped and then set to null, so the next startServer builds a fresh
		// instance.
		if (null != talk.mServer) {
			talk.mServer.stop();
			talk.mServer = null;
		}
		if (null != talk.mUpnpServer) {
			talk.mUpnpServer.stop();
			talk.mUpnpServer = null;
		}
	}

	@Override
	public void startServer() {
		LogUtil.d("RecognizerTalk", "startServer");
		// An existing server is reused, and start is called on it either way.
		if (null == talk.mServer) {
			talk.mServer = new SocketServer(VuiSettings.projectVendor);
		}
		talk.mServer.start(VuiSettings.vuiSocketPort, talk.mSocketServerListener);

		if (null == talk.mUpnpServer) {
			talk.mUpnpServer = new UpnpServer(talk.mContext, VuiSettings.projectVendor);
		}
		talk.mUpnpServer.start(talk.mSocketServerListener);
	}

	@Override
	public void setServerListener(Object listener) {
		LogUtil.d("RecognizerTalk", "setServerListener");
		if (null == listener) {
			return;
		}
		// Objects matching neither interface are ignored; the other listener type is left as it
		// was.
		if (listener instanceof IServerListener) {
			talk.mServerListener = (IServerListener) listener;
		} else if (listener instanceof IServer3Listener) {
			talk.mServer3Listener = (IServer3Listener) listener;
		}
	}

	@Override
	public boolean hasControlConnected() {
		return talk.hasControlConnected;
	}

	@Override
	public String getServerIpAddress() {
		return NetworkUtils.getLocalIpAddress(talk.mContext);
	}

	@Override
	public void sendCustomDataToControl(String customData) {
		// Sent on talk.mRcServer, not on mServer.
		talk.sendServerSocketMessage(talk.mRcServer, "PROTOCAL_CUSTOMER_DATA",
				customData);
	}
	
	@Override
	public void setName(String name) {
		talk.setName(name);
	}
}
