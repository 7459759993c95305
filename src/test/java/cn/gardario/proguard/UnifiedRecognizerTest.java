/*
 * Tests the recognizer facade end to end: a stub server answers the recognition and semantic
 * routes, the recognizer reads from PCM pushed by the test, and a listener records each callback
 * as a short string in arrival order. Most tests create the recognizer for an engine type, wait
 * for its grammar model, run one session through recognize, and then poll the event list with
 * waitFor. Ordering checks use at, which gives the index of the first event with a prefix.
 * Preferences are set in setUp before any recognizer is created, because create reads them.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.RecognizerPreference;
import cn.gardario.preference.ServerConfig;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StubServer;

/**
 * Recognition through the facade the talk class drives, from pushed PCM that carries its text.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedRecognizerTest {

	/**
	 * Started fresh in each setUp; some tests stop it early so that the recognizer's next request
	 * fails.
	 */
	private StubServer server;
	private UnifiedRecognizer recognizer;
	/**
	 * Synchronized because callbacks arrive from engine threads while the test thread scans the
	 * list; waitFor and at also lock it while iterating.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** What the talk class hands in: it records the events in order. */
	private final RecognizerListener listener = new RecognizerListener() {
		public void onRecordingStart() { add("start"); }
		public void onRecordingStop() { add("stop"); }
		public void onVADTimeout() { add("vad"); }
		public void onUpdateVolume(int volume) { add("volume"); }
		public void onCancel() { add("cancel"); }
		public void onInitDone() { add("init"); }
		public void onModelLoaded() { }
		public String onlineTrans2Protocol(String type, String text) { return ""; }
		// Only the first line is used, because the offline result carries a second line after the
		// tagged words (the fixResult check ends in "\n0.0"); pvr2 events therefore read
		// "offline:" plus the bare words.
		public String offlineTrans2Protocol(String type, String text) { return "offline:" + plain(text.split("\n")[0]); }
		public void onRecognitionParticalResult(String text) { add("partial:" + text); }
		// Type 1 is the online result and type 2 the offline one in these tests, so
		// "result2:打开空调\n..." keeps the offline score line while plain removes only tags and
		// spaces.
		public void onRecognitionResult(int type, String text) { add("result" + type + ":" + plain(text)); }
		public void onPVRResult(int type, String json) { add("pvr" + type + ":" + json); }
		// Only the error code is kept, so tests compare strings such as "error3:-100001" against
		// the type and the code together.
		public void onError(int type, ErrorUtil error) { add("error" + type + ":" + error.code); }
	};

	/** The words of a result, without the offline engine's grammar tags. */
	private static String plain(String text) {
		// Removes every angle-bracket tag and every space, e.g. "<s> <open_> 打 开 </open_> </s>"
		// becomes "打开"; newlines are kept.
		return text.replaceAll("<[^>]*>| ", "");
	}

	private void add(String event) {
		// Only the first volume update is recorded, so each session has at most one "volume" entry
		// and at("volume") marks when audio first reached the engine.
		if (!event.equals("volume") || !events.contains("volume")) {
			events.add(event);
		}
	}

	@Before
	public void setUp() throws Exception {
		// One server serves all three paths; /userdata reuses the recognition route.
		server = StubServer.start().route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		// PrivatePreference must be initialised before the setValue calls below and before the
		// other preference classes read it.
		PrivatePreference.init(RuntimeEnvironment.getApplication());
		RecognizerPreference.init();
		ServerConfig.init();
		// Both the semantic and the recognition hosts point at the stub server's local port, so no
		// request leaves the test.
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("recognizer_type", "RECOGNIZER_TYPE_MIX");
	}

	@After
	public void tearDown() {
		if (recognizer != null) {
			// Released before the server stops so that no session is left talking to a closed
			// port.
			recognizer.release();
		}
		server.stop();
		// The fake microphone source is process-wide, so it is cleared here or the next test would
		// read this test's audio.
		ShadowAudioRecord.clearSource();
	}

	private void create(String type) {
		PrivatePreference.setValue("recognizer_type", type);
		recognizer = new UnifiedRecognizer(RuntimeEnvironment.getApplication(), "asrKey", "nluKey", "nluSecret", "");
		recognizer.setCallback(listener);
		// With the device audio off, the engine hears only what writePcmData pushes, which lets
		// each test choose the exact bytes.
		recognizer.setAudioEnabled(false);
	}

	private void awaitModel() {
		// the model loads on its own thread (onInitDone may come before the callback is set)
		long end = System.currentTimeMillis() + 10000;
		// initGrammarModel returns false until the model thread has finished; the main looper is
		// idled on each turn so that posted callbacks run, and the loop fails after 10 s.
		while (!recognizer.initGrammarModel(new ArrayList<String>(Arrays.asList("main")))) {
			assertTrue(System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private void createMix() {
		create("RECOGNIZER_TYPE_MIX");
		awaitModel();
	}

	/** 16 kHz PCM: 0.1 s of silence, the text's bytes, 0.1 s of silence. */
	private static byte[] speech(String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		// At 16 kHz and 2 bytes per sample, 3200 bytes are 0.1 s. The text starts at byte 3200 and
		// the rest stays zero; t.length % 2 keeps the total even so the buffer holds whole
		// samples. For "打开空调" (12 UTF-8 bytes) the array is 6400 + 12 + 0 + 3200 = 9612 bytes,
		// with the text in bytes 3200 to 3211.
		byte[] pcm = new byte[6400 + t.length + (t.length % 2) + 3200];
		System.arraycopy(t, 0, pcm, 3200, t.length);
		return pcm;
	}

	/**
	 * Polls every 10 ms for up to 10 s and returns the first recorded event that starts with the
	 * prefix; on timeout the error lists every event seen so far.
	 */
	private String waitFor(String prefix) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return e;
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no " + prefix + " in " + events);
	}

	private void recognize(String mode, String text) {
		// Starting first and waiting for "start" makes sure the session is open before audio is
		// pushed; the stop then marks the end of speech.
		recognizer.startRecognition(mode, "TYPE_COMMAND");
		waitFor("start");
		assertTrue(recognizer.isStarted());
		recognizer.writePcmData(speech(text));
		recognizer.stopRecognition();
	}

	/**
	 * Returns the index of the first matching event after waiting for it. Events are only ever
	 * appended, so once waitFor succeeds the -1 is not reached.
	 */
	private int at(String prefix) {
		waitFor(prefix);
		synchronized (events) {
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).startsWith(prefix)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Test
	public void mixedRecognitionGivesOnlineProtocolAndOfflineResultInOrder() throws Exception {
		createMix();
		recognize("MODE_MIX", "打开空调");
		// substring(5) drops the "pvr1:" prefix, leaving the JSON protocol that the semantic route
		// returned.
		JSONObject online = new JSONObject(waitFor("pvr1:").substring(5));
		assertEquals("cn.gardario.appmgr", online.getString("service"));
		assertEquals("空调", online.getJSONObject("semantic").getJSONObject("intent").getString("name"));
		assertEquals("offline:打开空调", waitFor("pvr2:").substring(5));
		assertTrue(waitFor("result2:").startsWith("result2:打开空调\n"));
		// One session must show start, then the first volume, then stop, and after the stop the
		// partial text, the online result and its protocol, in that order.
		assertTrue(at("start") < at("volume") && at("volume") < at("stop"));
		assertTrue(at("stop") < at("partial:打开空调") && at("partial:") < at("result1:打开空调") && at("result1:") < at("pvr1:"));
		assertFalse(recognizer.isStarted());
	}

	@Test
	public void onlineOnlyEngineRecognisesAndAsksTheSemanticService() throws Exception {
		create("RECOGNIZER_TYPE_USC");
		recognize("MODE_ONLINE", "打电话给张三");
		JSONObject online = new JSONObject(waitFor("pvr1:").substring(5));
		assertEquals("CALL", online.getString("code"));
		assertEquals("张三", online.getJSONObject("semantic").getJSONObject("intent").getString("name"));
		assertTrue(at("start") < at("partial:打电话给张三") && at("partial:") < at("result1:打电话给张三"));
		waitFor("stop");
		recognizer.startRecognition("MODE_OFFLINE", "TYPE_COMMAND");
		// After the session has stopped, the online-only engine rejects an offline start with a
		// type 3 error carrying this code.
		assertEquals("error3:-100001", waitFor("error3"));
	}

	@Test
	public void offlineOnlyModeGivesOnlyTheGrammarResult() throws Exception {
		createMix();
		recognize("MODE_OFFLINE", "打开蓝牙");
		assertEquals("offline:打开蓝牙", waitFor("pvr2:").substring(5));
		assertTrue(at("stop") < at("result2:打开蓝牙"));
		// In offline mode no online protocol may be produced, even though the stub server is
		// running.
		assertFalse(events.toString().contains("pvr1"));
	}

	@Test
	public void grammarResetAndUserDataCompileGoToTheOfflineEngine() throws Exception {
		createMix();
		File dir = Files.createTempDirectory("grammar").toFile();
		File grammar = new File(dir, "main.dat");
		// the talk class's grammar (JSGF) with its user data (the words of a slot)
		recognizer.compileFixUserData("#JSGF V1.0 utf-8 cn;\ngrammar main;\npublic <main> =( \"<s>\" (\n<open><Device>\n) \"</s>\");\n"
				+ "<open>=(\n\"<open_>\"(\n打 开\n)\"</open_>\"\n);\n", "<Device>\n空调\n</Device>\n", grammar.getPath());
		recognizer.resetGrammarModel("main", grammar.getPath());
		// A path that does not exist gives exactly one type 2 error.
		recognizer.resetGrammarModel("main", new File(dir, "missing.dat").getPath());
		assertEquals("error2:-100003", waitFor("error2"));
		assertEquals(1, events.stream().filter(e -> e.startsWith("error")).count());

		recognizer.startRecognition("MODE_OFFLINE", "TYPE_COMMAND");
		waitFor("start");
		recognizer.writePcmData(speech("打开空调"));
		recognizer.stopRecognition();
		waitFor("pvr2:");
		// fixResult holds the raw offline result, with grammar tags, slot tags and the score line;
		// the message argument shows it if the check fails.
		assertTrue(recognizer.fixResult, recognizer.fixResult.startsWith("<s> <open_> 打 开 </open_> <_Device_> 空调 </_Device_> </s>\n0.0"));
	}

	@Test
	public void silenceEndsInVadTimeout() {
		createMix();
		recognizer.startRecognition("MODE_MIX", "TYPE_COMMAND");
		waitFor("start");
		// 32 bytes are 1 ms at 16 kHz and 16 bits, so this is 3.1 s of silence, enough for the
		// voice activity timeout to fire before any stop.
		recognizer.writePcmData(new byte[32 * 3100]);
		waitFor("vad");
		recognizer.stopRecognition();
		waitFor("stop");
	}

	@Test
	public void customTextRunsTheSemanticPathAndCancelStopsASession() throws Exception {
		createMix();
		// Text skips the recognizer and goes straight to the semantic route, so a result1 and a
		// pvr1 arrive without any start or cancel.
		recognizer.putCustomText("TYPE_COMMAND", "今天几号");
		assertEquals("result1:今天几号", waitFor("result1"));
		assertEquals("ANSWER", new JSONObject(waitFor("pvr1:").substring(5)).getString("code"));
		assertFalse(events.contains("cancel"));

		recognizer.startRecognition("MODE_MIX", "TYPE_COMMAND");
		waitFor("start");
		recognizer.writePcmData(speech("打开空调"));
		recognizer.cancelRecognition(true);
		waitFor("cancel");
		// Waits and idles once more so that any late result from the cancelled session would have
		// been delivered before the check.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertFalse(events.toString().contains("打开空调"));
	}

	@Test
	public void semanticServiceDownIsReportedAsOnlineError() {
		createMix();
		// With the server down, text sent to the semantic service yields a type 1 error with this
		// code.
		server.stop();
		recognizer.putCustomText("TYPE_COMMAND", "今天几号");
		assertEquals("error1:-100002", waitFor("error1"));
	}

	@Test
	public void recognitionServerDownIsReportedAsOnlineError() {
		createMix();
		server.stop();
		recognize("MODE_ONLINE", "打开空调");
		// Recognition against a stopped server gives a different type 1 error code from the
		// semantic failure above.
		assertEquals("error1:-1062001", waitFor("error1"));
	}

	@Test
	public void recordingIsDumpedAsWav() throws Exception {
		createMix();
		File dir = Files.createTempDirectory("rec").toFile();
		recognizer.setRecordingDir(dir.getPath());
		byte[] pcm = speech("打开空调");
		recognizer.startRecognition("MODE_MIX", "TYPE_COMMAND");
		waitFor("start");
		recognizer.writePcmData(pcm);
		recognizer.stopRecognition();
		waitFor("stop");
		File[] files = dir.listFiles();
		// The file is written off the test thread, so the loop waits up to 2 s (100 × 20 ms) until
		// it exists and holds a 44-byte header plus the PCM.
		for (int i = 0; i < 100 && (files.length == 0 || files[0].length() < 44 + pcm.length); i++) {
			Thread.sleep(20);
			files = dir.listFiles();
		}
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".wav"));
		byte[] wav = Files.readAllBytes(files[0].toPath());
		assertEquals(44 + pcm.length, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
		// Bytes 40 to 43 of a canonical WAV header hold the data length in little-endian order;
		// the three low bytes are enough here, e.g. 9612 bytes gives 0x8C, 0x25, 0x00.
		assertEquals(pcm.length, (wav[40] & 0xff) | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16);
		assertTrue(Arrays.equals(pcm, Arrays.copyOfRange(wav, 44, wav.length)));
	}

	@Test
	public void offlineEngineRecognisesFromTheMicrophone() throws Exception {
		final byte[] pcm = speech("打开电视");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int pos = 0;

			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Serves the prepared PCM in reads of whatever size the recorder asks for, then
				// endless silence.
				int n = Math.min(size, pcm.length - pos);
				if (n > 0) {
					System.arraycopy(pcm, pos, buffer, offset, n);
					pos += n;
					return n;
				}
				Arrays.fill(buffer, offset, offset + size, (byte) 0);
				try {
					// Sleeping size / 32 ms paces the silence in real time, e.g. a 3200-byte read
					// takes 100 ms, so the engine is not flooded with audio.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		// The offline-only engine reads from this source, because create turns device audio off
		// and the engine type here still uses the microphone.
		create("RECOGNIZER_TYPE_FIX");
		awaitModel();
		recognizer.startRecognition("MODE_OFFLINE", "TYPE_COMMAND");
		waitFor("start");
		waitFor("volume");
		// the user stops after speaking: the engine has taken the words by then
		Thread.sleep(500);
		recognizer.stopRecognition();
		assertEquals("offline:打开电视", waitFor("pvr2:").substring(5));
		assertTrue(at("start") < at("stop") && at("stop") < at("result2:打开电视"));
	}

	@Test
	public void netUserDataIsUploaded() {
		createMix();
		Map<Integer, List<String>> data = new HashMap<Integer, List<String>>();
		recognizer.setNetUserData(data);
		data.put(1, Arrays.asList("张三", "李四"));
		recognizer.setNetUserData(data);
		long end = System.currentTimeMillis() + 10000;
		String logs = "";
		// Both the success line and the line with code -63003 must appear; the text is rebuilt
		// from the log on each turn, and the loop ends after 10 s without failing so that the
		// assertion can report what was logged.
		while (!(logs.contains("success") && logs.contains("-63003")) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			logs = "";
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Recognizer")) {
				if (item.msg.startsWith("onUploadUserData")) {
					logs += item.msg + ";";
				}
			}
		}
		assertTrue(logs, logs.contains("onUploadUserData: success.") && logs.contains("code=-63003"));
	}

	@Test
	public void microphoneFailureIsReportedAsMappedOnlineError() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Every read fails, so the session cannot record.
				return android.media.AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		createMix();
		// Turns device audio back on after create so that the recording goes through the failing
		// source instead of pushed PCM.
		recognizer.setAudioEnabled(true);
		recognizer.startRecognition("MODE_ONLINE", "TYPE_COMMAND");
		assertEquals("error1:-1061002", waitFor("error1"));
		// The error also ends the session.
		assertFalse(recognizer.isStarted());
	}
}
