/*
 * Runs two RecognizerTalk instances, a TV and a phone, in one process that shares their settings,
 * and drives the control, server and new-channel operates between them over loopback. Before each
 * test both are initialised against the stub on a fresh port, their activations are refused, and
 * the phone accepts the trial so that it can talk. Every step first sets vui_type through as() to
 * the side that acts. One Events instance per side records the callbacks of all four listeners,
 * and await matches them by prefix.
 */
package cn.gardario.vui.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.DefaultMode;
import cn.gardario.proguard.MessageUtil;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StubServer;
import cn.gardario.vui.control.IControl3Listener;
import cn.gardario.vui.control.IControlOperate;
import cn.gardario.vui.newchannel.INewChannelListener;
import cn.gardario.vui.newchannel.INewChannelOperate;
import cn.gardario.vui.server.IServer3Listener;
import cn.gardario.vui.server.IServerOperate;
import cn.gardario.vui.util.ControlKey;
import cn.gardario.vui.util.DeviceInfo;
import cn.gardario.vui.util.TransferData;

/**
 * LAN remote control through the talk class, both sides in one process over loopback: a TV
 * (vui_type VUI_TYPE_SERVER) and a phone (VUI_TYPE_CONTROL). The role is a process-wide setting
 * that the talk class reads when it sends, so the test sets it to the side that acts.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkRemoteControlTest {

	/** Every callback of the talk, control, server and new-channel listeners, in order. */
	static class Events implements IRecognizerTalkListener, IControl3Listener, IServer3Listener, INewChannelListener {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Messages the new channel hands the app to carry, in order; the tests pass them to the
		 * other side's parseReceiveData by hand.
		 */
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		public void onInitDone() { seen.add("initDone"); }
		public void onDataDone() { seen.add("dataDone"); }
		public void onTalkStart() { seen.add("talkStart"); }
		public void onTalkRecordingStart() { seen.add("recordingStart"); }
		public void onTalkRecordingStop() { seen.add("recordingStop"); }
		public void onTalkStop() { seen.add("talkStop"); }
		public void onTalkCancel() { seen.add("talkCancel"); }
		public void onTalkError(ErrorUtil error) { seen.add("error:" + error.code); }
		public void onTalkResult(String result) { seen.add("result:" + result); }
		public void onTalkParticalResult(String partical) { }
		public void onTalkProtocal(String protocal) { seen.add("protocol:" + protocal); }
		public void onVolumeUpdate(int value) { }
		public void onUserDataCompile() { seen.add("compile"); }
		public void onUserDataCompileDone() { seen.add("compileDone"); }
		public void onActiveStatusChanged(int state) { seen.add("active:" + state); }
		public void isActive(boolean active) { }
		// phone
		public void onScannerResult(DeviceInfo device) { seen.add("scanned:" + device.getHost()); }
		public void onConnectResult(int code) { seen.add("connect:" + code); }
		public void onDisconnect(ErrorUtil error) { seen.add("disconnect"); }
		public void onCheckResult(DeviceInfo device, boolean result) { seen.add("check:" + device.getHost() + ":" + result); }
		public void onReceivedCustomDataFromServer(String result) { seen.add("custom:" + result); }
		public void onCheckEnd() { seen.add("checkEnd"); }
		public void onReceivedHeartBeatTime(long time) { seen.add("heartbeat"); }
		// both
		public void onStartMachine() { seen.add("startMachine"); }
		public void onStopMachine() { seen.add("stopMachine"); }
		public void onControlDone(ControlKey key) { seen.add("key:" + key); }
		public void onVolumeDone(String action, String value) { seen.add("volume:" + action + ":" + value); }
		public void onChannelDone(String action, String value) { seen.add("channel:" + action + ":" + value); }
		// TV
		public void onConnectClient(DeviceInfo client) { seen.add("client:" + (client == null ? null : client.getHost())); }
		public void onDisconnectClient(DeviceInfo client) { seen.add("clientGone:" + (client == null ? null : client.getHost())); }
		public void onReceivedCustomDataFromControl(DeviceInfo client, String message) { seen.add("custom:" + message); }
		public void onSingleTalk(DeviceInfo client, String msg) { seen.add("single:" + client.getHost() + ":" + msg); }
		public void onError(ErrorUtil error) { seen.add("error:" + error.code); }
		// new channel
		public void onSetChannelData(String data) { sent.add(data); }

		/**
		 * Matches by prefix under the list's lock, so a test can wait for an event with a varying
		 * tail, such as "protocol:" or "connect:".
		 */
		boolean await(String prefix) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (seen) {
					for (String event : seen) {
						if (event.startsWith(prefix)) {
							return true;
						}
					}
				}
				Thread.sleep(50);
			}
			return false;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private RecognizerTalk tv, phone;
	private final Events tvEvents = new Events(), phoneEvents = new Events();
	private int port;


	/**
	 * Binds TCP on loopback at a system-chosen port, checks that UDP can bind the same number too,
	 * then closes both; if the UDP bind fails, the exception fails setup.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
			return tcp.getLocalPort();
		}
	}

	/** The settings are one per process: the side that acts sets its role. */
	private static void as(String vuiType) {
		PrivatePreference.setValue("vui_type", vuiType);
	}

	/**
	 * Settings go in after construction and before init, with vui_type set last so that init runs
	 * in the given role; each call rewrites the shared settings for both talks.
	 */
	private RecognizerTalk initTalk(String vuiType, Events events) throws Exception {
		RecognizerTalk talk = new RecognizerTalk(app);
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/security/security")));
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("activate_limit_date", "2014-10-01");
		PrivatePreference.setValue("vui_socket_port", String.valueOf(port));
		as(vuiType);
		talk.setListener(events);
		talk.init();
		assertTrue(events.await("initDone"));
		return talk;
	}

	@Before
	public void initTvAndPhone() throws Exception {
		server = StubServer.start().route("/security/security", new ActivationRoute())
				.route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		// The same port serves as vui_socket_port for both talks and is the one the extra client
		// socket connects to in the single-talk test.
		port = freePort();
		// the UPnP service that UpnpClient/UpnpServer bind, and this host's Wi-Fi address
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DefaultMode.class),
				Robolectric.buildService(DefaultMode.class).create().get().onBind(null));
		// The Wi-Fi address is loopback, so the TV reports it as its address and the phone's scan
		// finds it.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		// on Wi-Fi, the TV and then the phone ask for activation and are refused
		tv = initTalk("VUI_TYPE_SERVER", tvEvents);
		TestDevice.onWifi();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two refusals: the TV's init and the broadcast.
		assertTrue(ActivationDialogs.awaitAnswered(2));
		phone = initTalk("VUI_TYPE_CONTROL", phoneEvents);
		phone.setUserData(userData("Contact", "张三", "李四"));
		assertTrue(phoneEvents.await("dataDone"));
		// The third refusal is the phone's init; it must have landed before the phone's trial
		// dialog is taken as the latest.
		assertTrue(ActivationDialogs.awaitAnswered(3));
		// the phone talks: not activated and past the push date, it goes on through the trial
		phone.start(RecognizerTalk.TYPE_COMMAND);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(phoneEvents.await("active:5"));
		// Setup's callbacks are cleared, so tests see only their own.
		tvEvents.seen.clear();
		phoneEvents.seen.clear();
	}

	@After
	public void release() {
		// Each side is stopped in its own role.
		as("VUI_TYPE_SERVER");
		((IServerOperate) tv.getServerOperate()).stopServer();
		as("VUI_TYPE_CONTROL");
		((IControlOperate) phone.getControlOperate()).disconnect();
		PrivatePreference.setValue("vui_new_channel", "OFF");
		tv.release();
		phone.release();
		server.stop();
		// the settings are process-wide: later tests are plain recognizers again
		PrivatePreference.setValue("vui_type", "VUI_TYPE_RECOGNIZER");
		// The net mode is process-wide and the single-talk test changes it, so it is put back
		// here.
		phone.setNetMode(RecognizerTalk.NET_MODE_DEFAULT);
	}

	private static Map userData(String tag, String... values) {
		Map map = new HashMap();
		map.put(tag, new ArrayList(Arrays.asList(values)));
		return map;
	}

	private IServerOperate startTv() {
		as("VUI_TYPE_SERVER");
		// The role is set first, because the operate acts on the current vui_type.
		IServerOperate operate = (IServerOperate) tv.getServerOperate();
		operate.setServerListener(tvEvents);
		operate.startServer();
		return operate;
	}

	private IControlOperate connectPhone() throws Exception {
		as("VUI_TYPE_CONTROL");
		IControlOperate control = (IControlOperate) phone.getControlOperate();
		control.setControlListener(phoneEvents);
		control.connect("127.0.0.1");
		// Both sides must agree before the tests go on: the phone reports connect:0 and the TV
		// reports the client by host.
		assertTrue(phoneEvents.await("connect:0"));
		assertTrue(tvEvents.await("client:127.0.0.1"));
		return control;
	}

	@Test
	public void phoneFindsTestsAndConnectsToTheTvThenHeartbeatsAndDisconnects() throws Exception {
		IServerOperate tvServer = startTv();
		// The address comes from the Wi-Fi info shadowed in setup.
		assertEquals("127.0.0.1", tvServer.getServerIpAddress());

		as("VUI_TYPE_CONTROL");
		IControlOperate control = (IControlOperate) phone.getControlOperate();
		control.setControlListener(phoneEvents);
		// The scan finds the TV on loopback; startCheckIps then checks the given list, reporting a
		// result per host and checkEnd last.
		control.startScanner();
		assertTrue(phoneEvents.await("scanned:127.0.0.1"));
		control.stopScanner();
		control.startCheckIps(new ArrayList(Arrays.asList("127.0.0.1")));
		assertTrue(phoneEvents.await("checkEnd"));
		assertTrue(phoneEvents.seen.contains("check:127.0.0.1:true"));

		connectPhone();
		assertTrue(tvServer.hasControlConnected());
		// A heartbeat reaches the phone once it is connected; after disconnect, the TV drops the
		// client.
		assertTrue(phoneEvents.await("heartbeat"));
		control.disconnect();
		assertTrue(tvEvents.await("clientGone:127.0.0.1"));
		assertFalse(tvServer.hasControlConnected());
	}

	@Test
	public void keysVolumeChannelAndCustomDataGoBothWays() throws Exception {
		IServerOperate tvServer = startTv();
		IControlOperate control = connectPhone();
		// Cleared after connecting, so the TV's list holds only the messages below.
		tvEvents.seen.clear();
		control.startMachine();
		for (ControlKey key : new ControlKey[] { ControlKey.Back, ControlKey.Up, ControlKey.Down, ControlKey.Left,
				ControlKey.Right, ControlKey.Center, ControlKey.Home, ControlKey.Menu }) {
			control.doControl(key);
		}
		control.doVolume("up", "3");
		control.doChannel("set", "12");
		control.sendCustomDataToServer("打开电视");
		control.stopMachine();
		assertTrue(tvEvents.await("stopMachine"));
		// Exact order: messages arrive in the order they were sent, so waiting for the last,
		// stopMachine, waits for all of them.
		assertEquals(Arrays.asList("startMachine", "key:Back", "key:Up", "key:Down", "key:Left", "key:Right",
				"key:Center", "key:Home", "key:Menu", "volume:up:3", "channel:set:12", "custom:打开电视", "stopMachine"),
				tvEvents.seen);

		// The role is switched for the reverse direction, TV to phone.
		as("VUI_TYPE_SERVER");
		tvServer.sendCustomDataToControl("换台");
		assertTrue(phoneEvents.await("custom:换台"));
	}

	/** A control that is not a talk class: the framing of SocketClient, from the given socket. */
	private static void send(Socket socket, String type) throws Exception {
		TransferData message = new TransferData();
		message.setType(type);
		// The header markers, the header generated for the vendor, the content marker and the
		// message's string form go in one writeUTF, which prefixes a two-byte length and so takes
		// at most 65535 encoded bytes.
		new DataOutputStream(socket.getOutputStream()).writeUTF("##HEADER##"
				+ MessageUtil.generateHeader(VuiSettings.projectVendor, new HashMap()) + "##CONTENT##" + message);
	}

	@Test
	public void remoteTalkArrivesOnTheTvsTalkListenerAndOnlyOneClientTalks() throws Exception {
		startTv();
		connectPhone();
		phone.setNetMode(RecognizerTalk.NET_MODE_ONLINE_ONLY);

		// a control on another host talks first: the phone may not talk until it is done
		Socket other = new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.2"), 0);
		send(other, "PROTOCAL_START_TALK");
		assertTrue(tvEvents.await("talkStart"));
		// talks that are cancelled record from the microphone (cancel leaves pushed-audio recording on)
		phone.setRecodingEnable(true);
		phone.start(RecognizerTalk.TYPE_COMMAND);
		// While the other client talks, the phone's start reaches the TV only as onSingleTalk, and
		// its cancel does too.
		assertTrue(tvEvents.await("single:127.0.0.1:PROTOCAL_START_TALK"));
		phone.cancel();
		assertTrue(tvEvents.await("single:127.0.0.1:PROTOCAL_CANCEL_TALK"));
		// The other client's cancel ends its talk on the TV.
		send(other, "PROTOCAL_CANCEL_TALK");
		assertTrue(tvEvents.await("talkCancel"));
		other.close();
		// a disconnect clears the TV's talking clients: let it land before the phone talks again
		assertTrue(tvEvents.await("clientGone:127.0.0.2"));

		tvEvents.seen.clear();
		phone.setRecodingEnable(false);
		// Now the phone's pushed speech is recognised on the TV: the TV's listener gets the talk,
		// result and protocol, and the phone's listener gets no protocol.
		phone.start(RecognizerTalk.TYPE_COMMAND);
		phone.setVoiceBuffer(TestDevice.speech("打电话给李四"));
		phone.stop();
		assertTrue(tvEvents.await("protocol:"));
		assertTrue(tvEvents.seen.toString(), tvEvents.seen.containsAll(Arrays.asList("talkStart", "talkStop", "result:打电话给李四")));
		// The protocol is expected as the TV's last event.
		String protocol = tvEvents.seen.get(tvEvents.seen.size() - 1);
		assertTrue(protocol, protocol.contains("cn.gardario.call") && protocol.contains("李四"));
		assertFalse(phoneEvents.seen.toString().contains("protocol:"));

		// A cancelled talk from the phone shows up on the TV as talkCancel.
		phone.setRecodingEnable(true);
		phone.start(RecognizerTalk.TYPE_COMMAND);
		phone.cancel();
		assertTrue(tvEvents.await("talkCancel"));
	}

	@Test
	public void newChannelCarriesTheMessagesTheAppTransports() throws Exception {
		// With the new channel on, messages go out through onSetChannelData for the app to carry.
		PrivatePreference.setValue("vui_new_channel", "ON");
		as("VUI_TYPE_SERVER");
		IServerOperate tvServer = (IServerOperate) tv.getServerOperate();
		tvServer.setServerListener(tvEvents);
		INewChannelOperate tvChannel = (INewChannelOperate) tv.getNewChannelOperate();
		tvChannel.setListener(tvEvents);
		// stateChanged(1) marks the channel connected, after which the TV counts a control as
		// connected.
		tvChannel.stateChanged(1);
		assertTrue(tvServer.hasControlConnected());

		as("VUI_TYPE_CONTROL");
		IControlOperate control = (IControlOperate) phone.getControlOperate();
		control.setControlListener(phoneEvents);
		INewChannelOperate phoneChannel = (INewChannelOperate) phone.getNewChannelOperate();
		phoneChannel.setListener(phoneEvents);
		// connected, the phone asks the TV for its grammar
		phoneChannel.stateChanged(1);
		// connect:0 is already recorded here without any wait.
		assertTrue(phoneEvents.seen.contains("connect:0"));
		control.doControl(ControlKey.Home);
		control.sendCustomDataToServer("打开电视");
		// Three messages: the grammar request, the Home key and the custom data.
		assertEquals(3, phoneEvents.sent.size());

		as("VUI_TYPE_SERVER");
		// The TV parses them in the server role.
		for (String message : phoneEvents.sent) {
			tvChannel.parseReceiveData(message);
		}
		assertTrue(tvEvents.seen.containsAll(Arrays.asList("key:Home", "custom:打开电视")));
		tvServer.sendCustomDataToControl("换台");
		// the grammar answer and the custom data
		assertEquals(2, tvEvents.sent.size());
		assertTrue(tvEvents.sent.get(0).contains("PROTOCAL_GRAMMAR_MG_ZIP"));

		as("VUI_TYPE_CONTROL");
		for (String message : tvEvents.sent) {
			phoneChannel.parseReceiveData(message);
		}
		assertTrue(phoneEvents.seen.contains("custom:换台"));
		// with the TV's grammar the phone asks for its data next, and compiles what it gets
		assertTrue(phoneEvents.sent.get(3).contains("PROTOCAL_GRAMMAR_DATA"));
		as("VUI_TYPE_SERVER");
		// The TV answers the data request as its third message, and the phone compiles what it
		// gets.
		tvChannel.parseReceiveData(phoneEvents.sent.get(3));
		as("VUI_TYPE_CONTROL");
		phoneEvents.seen.clear();
		phoneChannel.parseReceiveData(tvEvents.sent.get(2));
		assertTrue(phoneEvents.await("compileDone"));
	}
}
