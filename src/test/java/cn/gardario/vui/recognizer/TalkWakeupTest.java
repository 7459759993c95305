/*
 * Tests the wake-up operate that RecognizerTalk hands out while the wake-up switch preference is
 * ON, running under Robolectric. A local StubServer answers activation, semantic, ASR and
 * user-data requests, and the mic queue feeds the shadow AudioRecord. Setup points the preferences
 * at that server, takes the operate and sets its listener before init, and then waits in turn for
 * init, the activation dialogs, user data and wake-up init. It then clears the event list, so each
 * test sees only its own callbacks. Events keeps talk and wake-up callbacks in one ordered list,
 * so tests can check order with indexOf.
 */
package cn.gardario.vui.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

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
import cn.gardario.vui.wakeup.IWakeupListener;
import cn.gardario.vui.wakeup.IWakeupOperate;

/** Wake-up through the talk class as an app drives it: getWakeupOperate() on the wake-up switch. */
@RunWith(RobolectricTestRunner.class)
public class TalkWakeupTest {

	/** Talk and wake-up callbacks, in order, in one list. */
	static class Events implements IRecognizerTalkListener {
		/**
		 * Callbacks may come in off the test thread while it polls, so a copy-on-write list lets
		 * contains and indexOf read without locking.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();
		/**
		 * Full protocol strings, kept apart from seen, which only gets the bare marker "protocol",
		 * so a test can inspect the text.
		 */
		final List<String> protocols = new CopyOnWriteArrayList<String>();
		public void onInitDone() { seen.add("initDone"); }
		public void onDataDone() { seen.add("dataDone"); }
		public void onTalkStart() { seen.add("talkStart"); }
		/**
		 * Callbacks that add nothing to seen cannot be awaited or asserted, so record them here
		 * before a test relies on them.
		 */
		public void onTalkRecordingStart() { }
		public void onTalkRecordingStop() { }
		public void onTalkStop() { }
		public void onTalkCancel() { }
		public void onTalkError(ErrorUtil error) { seen.add("error:" + error.code); }
		public void onTalkResult(String result) { seen.add("result:" + result); }
		public void onTalkParticalResult(String partical) { }
		/**
		 * The marker is added to seen before the text reaches protocols, so a test that has
		 * awaited "protocol" must not assume protocols is already filled.
		 */
		public void onTalkProtocal(String protocal) { seen.add("protocol"); protocols.add(protocal); }
		public void onVolumeUpdate(int value) { }
		public void onUserDataCompile() { }
		public void onUserDataCompileDone() { }
		/**
		 * takeTheTrial waits for "active:5" after the trial is taken.
		 */
		public void onActiveStatusChanged(int state) { seen.add("active:" + state); }
		public void isActive(boolean active) { }

		/**
		 * Writes to the same seen list as the talk callbacks, so the order of wake-up and talk
		 * events can be compared directly.
		 */
		final IWakeupListener wakeup = new IWakeupListener() {
			public void onInitDone() { seen.add("wakeInit"); }
			public void onStart() { seen.add("wakeStart"); }
			public void onStop() { seen.add("wakeStop"); }
			public void onSuccess(String result) { seen.add("wake:" + result); }
			public void onError(ErrorUtil error) { seen.add("wakeError:" + error.code); }
		};

		/**
		 * Tries 400 times with 50 ms sleeps (about 20 s), idling the main looper each time so
		 * posted callbacks run. It only checks for an exact entry and consumes nothing, so an
		 * entry left from earlier satisfies it at once. It returns false instead of throwing, so
		 * callers can attach the list to assertTrue.
		 */
		boolean await(String event) throws InterruptedException {
			for (int i = 0; i < 400; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (seen.contains(event)) {
					return true;
				}
				Thread.sleep(50);
			}
			return false;
		}
	}

	/** The microphone, in real time (16 kHz, 16 bits): silence, and each queued utterance once. */
	static final ConcurrentLinkedQueue<Byte> mic = new ConcurrentLinkedQueue<Byte>();

	private StubServer server;
	private RecognizerTalk talk;
	private Events events;
	private IWakeupOperate wakeup;

	static void say(String text) {
		TestDevice.say(mic, text);
	}


	/** Lets the engine take all the queued audio, and runs what it posted. */
	private void drain() throws InterruptedException {
		// Waits up to 100 × 50 ms (5 s) for the recorder to empty the queue, then 600 ms more for
		// the engine to handle the last bytes. Tests use it before asserting that something did
		// not happen, because there is no event to await.
		for (int i = 0; i < 100 && !mic.isEmpty(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void initUnderTheTrialPathWithWakeupOn() throws Exception {
		// Installed first, so every AudioRecord read comes from the freshly cleared queue.
		TestDevice.microphone(mic);
		// One server handles every path, and both /asr and /userdata go to AsrRoute.
		server = StubServer.start().route("/security/security", new ActivationRoute())
				.route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		talk = new RecognizerTalk(RuntimeEnvironment.getApplication());
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/security/security")));
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("activate_limit_date", "2014-10-01");
		// Must be ON before getWakeupOperate below, which returns null once it is OFF, as the last
		// test shows.
		PrivatePreference.setValue("wakeup_switch", "ON");
		PrivatePreference.setValue("wakeup_command", "你好魔方,打开电视");

		events = new Events();
		talk.setListener(events);
		// the app takes the wake-up operate and its listener before init loads the engine
		wakeup = (IWakeupOperate) talk.getWakeupOperate();
		wakeup.setWakeupListener(events.wakeup);
		talk.init();
		// onWifi only sets the active network, and the broadcast that announces the change is sent
		// here.
		TestDevice.onWifi();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(events.await("initDone"));
		// the activations on init and on the network change are refused
		assertTrue(ActivationDialogs.awaitAnswered(2));
		// The contact added here is the one the command test later expects to find in the
		// protocol.
		Map data = new HashMap();
		data.put("Contact", new ArrayList(Arrays.asList("张三", "李四")));
		talk.setUserData(data);
		assertTrue(events.await("dataDone"));
		// Awaited last, and the list is printed if wake-up init never arrives.
		assertTrue(events.seen.toString(), events.await("wakeInit"));
		// Without this clear, the exact-list assertion in the command test would also see the
		// setup events.
		events.seen.clear();
	}

	/** Not activated and past the push date: the first talk offers the trial, which is taken. */
	private void takeTheTrial() throws Exception {
		// The first talk shows the trial dialog, and its positive button takes the trial. The talk
		// is then cancelled and the list cleared, so tests start idle.
		talk.start(RecognizerTalk.TYPE_COMMAND);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(events.await("active:5"));
		talk.cancel();
		events.seen.clear();
	}

	@After
	public void release() {
		talk.release();
		// the net mode is process-wide: later tests start from the default
		talk.setNetMode(RecognizerTalk.NET_MODE_DEFAULT);
		server.stop();
		ShadowAudioRecord.clearSource();
		// the settings are process-wide: later tests run without wake-up
		PrivatePreference.setValue("wakeup_switch", "OFF");
	}

	@Test
	public void aCommandWordWakesUpAndStartsATalkThatRunsOtherSpeechDoesNot() throws Exception {
		takeTheTrial();
		talk.setNetMode(RecognizerTalk.NET_MODE_ONLINE_ONLY);
		// Audio for the talk comes from setVoiceBuffer later, not from recording.
		talk.setRecodingEnable(false);
		wakeup.startWakeupByCommand();
		assertTrue(events.await("wakeStart"));
		// Speech that is not a command word goes first: after drain, wakeStart must still be the
		// only event.
		say("今天天气");
		drain();
		assertEquals(Arrays.asList("wakeStart"), events.seen);
		say("你好魔方");
		assertTrue(events.await("talkStart"));
		// The word must be reported, then wake-up must stop, and only after that may the talk
		// start.
		assertTrue(events.seen.toString(), events.seen.indexOf("wake:你好魔方") < events.seen.indexOf("wakeStop"));
		assertTrue(events.seen.indexOf("wakeStop") < events.seen.indexOf("talkStart"));
		// the talk started by the wake-up word takes the app's audio and ends in the protocol
		talk.setVoiceBuffer(TestDevice.speech("打电话给李四"));
		// Stopping ends the app's audio, and the result and protocol follow.
		talk.stop();
		assertTrue(events.seen.toString(), events.await("protocol"));
		assertTrue(events.seen.contains("result:打电话给李四"));
		assertTrue(events.protocols.get(0).contains("李四"));
	}

	@Test
	public void plainWakeupOnlyReportsTheWordWithTheCommandWordsSetStopCancelAndRestart() throws Exception {
		takeTheTrial();
		// With plain wake-up only the words set here are reported, and the wake word is heard
		// without being reported.
		wakeup.setCommandData(Arrays.asList("开灯"));
		assertEquals(Arrays.asList("开灯"), wakeup.getCommandData());
		wakeup.startWakeup();
		assertTrue(events.await("wakeStart"));
		say("你好魔方");
		say("开灯");
		assertTrue(events.await("wake:开灯"));
		assertFalse(events.seen.contains("wake:你好魔方"));
		wakeup.stopWakeup();
		assertTrue(events.await("wakeStop"));
		// Plain wake-up reports the word but never starts a talk, even after stopping.
		assertFalse(events.seen.contains("talkStart"));

		// Cancel after stop must leave the operate ready to start again with the same command
		// words.
		wakeup.cancelWakeup();
		events.seen.clear();
		wakeup.startWakeup();
		assertTrue(events.await("wakeStart"));
		say("开灯");
		assertTrue(events.await("wake:开灯"));
		wakeup.cancelWakeup();
		assertTrue(events.await("wakeStop"));
	}

	@Test
	public void benchmarkAboveTheScoreHidesHitsAndFarFieldLoadsTheEngineAgain() throws Exception {
		takeTheTrial();
		// A benchmark of 2.0 reports no hits, and drain is needed because only their absence can
		// be checked.
		wakeup.setBenchmark(2.0);
		wakeup.startWakeup();
		assertTrue(events.await("wakeStart"));
		say("你好魔方");
		drain();
		assertFalse(events.seen.contains("wake:你好魔方"));
		// The new benchmark applies to the running wake-up: the next utterance is reported without
		// a restart.
		wakeup.setBenchmark(0.5);
		say("你好魔方");
		assertTrue(events.await("wake:你好魔方"));
		wakeup.cancelWakeup();
		assertTrue(events.await("wakeStop"));

		events.seen.clear();
		// Switching to far field loads the engine again (a second wakeInit) and copies the asset
		// am1/am.dat byte for byte to GardaRio/wakeup/am.dat in the files dir.
		wakeup.setFarFeild(true);
		assertTrue(events.seen.toString(), events.await("wakeInit"));
		android.content.Context context = RuntimeEnvironment.getApplication();
		byte[] far;
		try (java.io.InputStream in = context.getAssets().open("am1/am.dat")) {
			far = in.readAllBytes();
		}
		assertTrue(Arrays.equals(far, Files.readAllBytes(new File(context.getFilesDir(), "GardaRio/wakeup/am.dat").toPath())));
		wakeup.startWakeup();
		assertTrue(events.await("wakeStart"));
		// After the reload, the other word from the wakeup_command setting also wakes.
		say("打开电视");
		assertTrue(events.await("wake:打开电视"));
	}

	@Test
	public void initLoadsTheEngineAgainAndTheSwitchOffGivesNoOperate() throws Exception {
		// Calling init again reloads the engine.
		wakeup.init();
		assertTrue(events.seen.toString(), events.await("wakeInit"));
		// The switch is read on each call, so no init is needed for the null.
		PrivatePreference.setValue("wakeup_switch", "OFF");
		assertNull(talk.getWakeupOperate());
	}

	@Test
	public void aHitBeforeTheTrialOffersItAndTheTalkFollowsOnlyWhenItIsTaken() throws Exception {
		// No trial has been taken here, unlike the other hit tests.
		talk.setNetMode(RecognizerTalk.NET_MODE_ONLINE_ONLY);
		talk.setRecodingEnable(false);
		wakeup.startWakeupByCommand();
		assertTrue(events.await("wakeStart"));
		say("你好魔方");
		AlertDialog dialog = null;
		// Tries up to 200 × 50 ms until the latest dialog is showing with the expected title,
		// since earlier dialogs may still be the latest one.
		for (int i = 0; i < 200 && (dialog == null || !dialog.isShowing()
				|| !"正在试用".equals(String.valueOf(shadowOf(dialog).getTitle()))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			Thread.sleep(50);
		}
		// not on trial yet: the hit offers the trial and neither reports the word nor starts a talk
		assertTrue(dialog.isShowing());
		assertFalse(events.seen.toString(), events.seen.contains("talkStart") || events.seen.contains("wake:你好魔方"));
		// Taking the trial lets the pending hit go on to start a talk.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(events.await("talkStart"));
	}
}
