/*
 * Drives RecognizerTalk end to end against a local StubServer that answers activation, semantic,
 * recognition and user-data requests, checking only the listener's callbacks. The @Before leaves
 * every test with a talk class that may talk: the device is not activated and on Wi-Fi, two
 * activations have been refused, contacts are loaded and the trial is accepted. Events records
 * each callback as a string, and await polls for one while idling the main looper, which delivers
 * the answers. Tests clear the recorded events before acting, so earlier callbacks cannot satisfy
 * their checks.
 */
package cn.gardario.vui.recognizer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTalkTest {

	/** Collects every callback of the talk listener, in order. */
	static class Events implements IRecognizerTalkListener {
		/**
		 * Synchronized lists, so they can be appended to and read without outside locking;
		 * protocol payloads also go to protocols, in the order received.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<String> protocols = Collections.synchronizedList(new ArrayList<String>());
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
		public void onTalkProtocal(String protocal) { seen.add("protocol"); protocols.add(protocal); }
		public void onVolumeUpdate(int value) { }
		public void onUserDataCompile() { seen.add("compile"); }
		public void onUserDataCompileDone() { seen.add("compileDone"); }
		public void onActiveStatusChanged(int state) { seen.add("active:" + state); }
		public void isActive(boolean active) { seen.add("isActive:" + active); }

		/**
		 * Idles the main looper and rechecks every 50 ms, up to 200 times, about ten seconds; it
		 * returns false on timeout, so the caller's assertTrue fails instead of hanging.
		 */
		boolean await(String event) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (seen.contains(event)) {
					return true;
				}
				Thread.sleep(50);
			}
			return false;
		}
	}

	private StubServer server;
	private RecognizerTalk talk;
	private Events events;


	@Before
	public void initUnderTheTrialPath() throws Exception {
		// the talk class records by itself too: its microphone gives silence in real time, as a
		// device's does (Robolectric's returns at once and would fill the audio queue without end)
		TestDevice.silentMicrophone();
		// One stub serves every host the talk class contacts; both the recognition and the
		// user-data uploads are answered by AsrRoute.
		server = StubServer.start().route("/security/security", new ActivationRoute())
				.route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		// the talk class loads the settings itself; they are pointed at this machine afterwards
		talk = new RecognizerTalk(RuntimeEnvironment.getApplication());
		// Only the activation URL goes through StubServer.encodedSetting; the recognition and
		// semantic hosts and ports are plain strings that point at the stub's port.
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/security/security")));
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		// apps may register full-voice scenes by broadcast
		PrivatePreference.setValue("full_voice_switch", "ON");
		// the code's own trial path: the push date is past, the activation server refuses
		PrivatePreference.setValue("activate_limit_date", "2014-10-01");

		events = new Events();
		talk.setListener(events);
		talk.init();
		// the device is on Wi-Fi; the system's connectivity broadcast tells the talk class, which
		// then asks for activation and is refused
		TestDevice.onWifi();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Waiting here also idles the looper that delivers the connectivity broadcast.
		assertTrue(events.await("initDone"));
		// the activations on init and on the network change are refused
		assertTrue(ActivationDialogs.awaitAnswered(2));
		// Two contacts are compiled into the grammar; the offline test below speaks a name that is
		// not among them.
		talk.setUserData(userData("Contact", "张三", "李四"));
		assertTrue(events.await("dataDone"));
		// not activated and past the push date: the first talk offers the trial ("继续试用")
		talk.start(RecognizerTalk.TYPE_COMMAND);
		// start does not begin the talk here; it shows the trial dialog, and its positive button
		// accepts the trial, which the listener reports as state 5.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Every test relies on this state: from here on, start begins a talk.
		assertTrue(events.await("active:5"));
	}

	@After
	public void release() {
		talk.release();
		// the net mode is process-wide: later tests start from the default
		talk.setNetMode(RecognizerTalk.NET_MODE_DEFAULT);
		server.stop();
		// Clears the AudioRecord source the test installed, so the next test does not read this
		// test's microphone source.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * A raw Map from tag to a mutable ArrayList of values; the copy is needed because
	 * Arrays.asList gives a fixed-size list.
	 */
	private static Map userData(String tag, String... values) {
		Map map = new HashMap();
		map.put(tag, new ArrayList(Arrays.asList(values)));
		return map;
	}

	@Test
	public void voiceTalkFromPushedPcmEndsInResultAndProtocolInEachNetMode() throws Exception {
		// Each mode, online only, offline only and default, must turn the same speech into the
		// same call protocol.
		for (String mode : new String[] { RecognizerTalk.NET_MODE_ONLINE_ONLY, RecognizerTalk.NET_MODE_OFFLINE_ONLY,
				RecognizerTalk.NET_MODE_DEFAULT }) {
			// Cleared each round, so protocols.get(0) is the first protocol of this mode.
			events.seen.clear();
			events.protocols.clear();
			talk.setNetMode(mode);
			// Called before each start; with false, the speech pushed by setVoiceBuffer is what
			// gets recognised.
			talk.setRecodingEnable(false);
			talk.start(RecognizerTalk.TYPE_COMMAND);
			talk.setVoiceBuffer(TestDevice.speech("打电话给李四"));
			talk.stop();
			// Only the protocol is awaited; the result is checked without waiting, so it must
			// already be recorded by the time the protocol arrives.
			assertTrue(mode, events.await("protocol"));
			assertTrue(mode, events.seen.contains("result:打电话给李四"));
			assertTrue(mode, events.protocols.get(0).contains("cn.gardario.call"));
			assertTrue(mode, events.protocols.get(0).contains("李四"));
		}
	}

	@Test
	public void speechFromTheTalksOwnMicrophoneIsRecognised() throws Exception {
		// The test fills this queue through TestDevice.say while the talk class's own recording
		// drains it, hence a concurrent queue.
		java.util.concurrent.ConcurrentLinkedQueue<Byte> mic = new java.util.concurrent.ConcurrentLinkedQueue<Byte>();
		TestDevice.microphone(mic);
		events.seen.clear();
		talk.setNetMode(RecognizerTalk.NET_MODE_OFFLINE_ONLY);
		talk.setRecodingEnable(false);
		talk.start(RecognizerTalk.TYPE_COMMAND);
		TestDevice.say(mic, "打电话给李四");
		// the talk class polls its recording queue on the main thread as time passes
		for (int i = 0; i < 100 && !events.seen.contains("protocol"); i++) {
			// idleFor advances the looper clock by 100 ms so the queue polling runs, and the sleep
			// gives background work real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
			// After 41 rounds, about four seconds of looper time, stop ends the talk even if the
			// end of speech was not detected; the loop then waits up to 59 more rounds for the
			// protocol.
			if (i == 40) {
				talk.stop();
			}
		}
		// On failure, the assertion message lists every recorded event.
		assertTrue(events.seen.toString(), events.seen.contains("result:打电话给李四"));
	}

	@Test
	public void offlineSpeechOutsideTheGrammarGivesTheUnreliableProtocol() throws Exception {
		events.seen.clear();
		talk.setNetMode(RecognizerTalk.NET_MODE_OFFLINE_ONLY);
		talk.setRecodingEnable(false);
		talk.start(RecognizerTalk.TYPE_COMMAND);
		talk.setVoiceBuffer(TestDevice.speech("打电话给王五"));
		talk.stop();
		assertTrue(events.await("protocol"));
		// Offline, the spoken name is not among the contacts compiled in setup, so the answer is
		// the protocol with rc 1003 instead of a call.
		assertTrue(events.protocols.get(0).contains("\"rc\":1003"));
		// the service is the one SessionCenter reads for errors
		assertTrue(events.protocols.get(0).contains("\"service\":\"cn.gardario.error\""));
	}

	@Test
	public void cancelEndsTheTalkWithoutAProtocol() throws Exception {
		talk.setRecodingEnable(false);
		talk.start(RecognizerTalk.TYPE_COMMAND);
		talk.cancel();
		assertTrue(events.await("talkCancel"));
		// Checked just after talkCancel, so only a protocol that arrived before the cancel would
		// fail this.
		assertTrue(!events.seen.contains("protocol"));
	}

	@Test
	public void putCustomTextGivesTheProtocolOfTheText() throws Exception {
		// No start or audio is needed: the text alone is understood into a protocol.
		talk.putCustomText("打电话给张三");
		assertTrue(events.await("protocol"));
		assertTrue(events.protocols.get(0).contains("张三"));
	}

	@Test
	public void userDataIsCompiledIntoTheGrammar() throws Exception {
		// Cleared so that compileDone comes from this upload and not from the one in setup.
		events.seen.clear();
		talk.setUserData(userData("Apps", "微信"));
		assertTrue(events.await("compileDone"));
		talk.putCustomText("打开微信");
		assertTrue(events.await("protocol"));
		// The app name becomes a launch command only because the Apps data was compiled first.
		assertTrue(events.protocols.get(0).contains("APP_LAUNCH"));
		assertTrue(events.protocols.get(0).contains("微信"));
	}

	@Test
	public void anAppsSceneBecomesCommandsAndARecognisedCommandGoesBackToTheApp() throws Exception {
		// The scene needs this action and the preference category; setup turned full_voice_switch
		// ON so that the talk class takes the scene.
		Intent scene = new Intent("cn.gardario.vui.fullvoice.scene.in");
		scene.addCategory(cn.gardario.preference.PreferenceConstants.INTENT_CATEGORY);
		scene.putExtra("fullVoiceData", "{\"sceneUdid\":\"player\",\"sceneCommand\":[\"下一集\",\"暂停\"]}");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(scene, null);
		// Idling delivers the ordered broadcast before the command is given.
		shadowOf(Looper.getMainLooper()).idle();

		// the recognised command goes back to the app as its scene callback, not to the listener
		talk.putCustomText("下一集");
		Intent reply = null;
		// Each round scans every broadcast the app has sent so far and keeps the last scene
		// callback; after 200 rounds without one, reply stays null.
		for (int i = 0; i < 200 && reply == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("cn.gardario.vui.fullvoice.scene.callback".equals(sent.getAction())) {
					reply = sent;
				}
			}
			Thread.sleep(50);
		}
		assertEquals("下一集", reply.getStringExtra("fullVoicetalkResult"));
	}
}
