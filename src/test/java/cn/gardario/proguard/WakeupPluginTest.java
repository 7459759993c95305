/*
 * Drives the wake-up plugin against a microphone fed from a shared queue: setUp configures wake-up
 * through the process-wide preferences, creates the plugin, calls start2 and waits for its init
 * callback. Tests then start listening, queue an utterance, and check the listener events plus the
 * log and PCM files the plugin writes. tearDown turns wake-up and its folders back off, because
 * those settings outlive the test.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VuiSettings;
import cn.gardario.preference.WakeUpConfig;
import cn.gardario.vui.recognizer.TestDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WakeupPluginTest {

	/** The microphone in real time: silence, and each queued utterance once, as text between zero bytes. */
	static final ConcurrentLinkedQueue<Byte> mic = new ConcurrentLinkedQueue<Byte>();
	/**
	 * Copy-on-write, so the test thread can check contains while the plugin's threads add events.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	WakeupPlugin plugin;

	@Before
	public void setUp() {
		TestDevice.microphone(mic);
		Context context = RuntimeEnvironment.getApplication();
		PrivatePreference.init(context);
		VuiSettings.initialize();
		PrivatePreference.setValue("wakeup_switch", "ON");
		// Two commands separated by a comma; the tests wake with either one.
		PrivatePreference.setValue("wakeup_command", "你好魔方,打开电视");
		PrivatePreference.setValue("wakeup_log_folder", new File(context.getFilesDir(), "wakelog").getPath());
		// The trailing slash matters for this folder and not for the log folder, since the setting
		// is used as given.
		PrivatePreference.setValue("wakeup_recording_folder", new File(context.getFilesDir(), "wakepcm").getPath() + "/");
		plugin = new WakeupPlugin(context);
		plugin.setListener(new WakeupListener() {
			public void onStart() { events.add("start"); }
			public void onStop() { events.add("stop"); }
			public void onSuccess(String result) { events.add("success:" + result); }
			public void onError(ErrorUtil error) { events.add("error:" + error.code); }
			public void onInitDone() { events.add("init"); }
		});
		// start2 is what loads the plugin and leads to onInitDone; every test waits for it first.
		plugin.start2();
		await("init");
	}

	@After
	public void tearDown() {
		plugin.release();
		ShadowAudioRecord.clearSource();
		// the settings are process-wide: later tests run without wake-up and its recording folder
		PrivatePreference.setValue("wakeup_switch", "OFF");
		PrivatePreference.setValue("wakeup_log_folder", "");
		PrivatePreference.setValue("wakeup_recording_folder", "");
		// The static copy of the recording folder is cleared too, because resetting the preference
		// alone does not change it.
		WakeUpConfig.recordingDataDir = "";
	}

	static void say(String text) {
		TestDevice.say(mic, text);
	}

	void await(String event) {
		long end = System.currentTimeMillis() + 5000;
		// Idles the main looper so posted callbacks run and yields to the plugin's threads, for at
		// most 5 s; the assertion reports every event seen.
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.yield();
		}
		assertTrue(event + " not in " + events, events.contains(event));
	}

	@Test
	public void hitsGoToTheWakeupLogAndTheHeardAudioToTheRecordingFolder() throws Exception {
		plugin.startWakeup();
		await("start");
		say("你好魔方");
		await("success:你好魔方");
		plugin.stopWakeup();
		await("stop");
		// Released before the files are read so that the log and the recording are complete on
		// disk.
		plugin.release();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String log = new String(Files.readAllBytes(new File(dir, "wakelog/" + VuiSettings.wakeupLogFileName).toPath()), StandardCharsets.UTF_8);
		// Each hit is logged with the heard command last on its line.
		assertTrue(log, log.trim().endsWith(" 你好魔方"));
		File[] pcm = new File(dir, "wakepcm").listFiles((d, name) -> name.endsWith(".pcm"));
		assertEquals(1, pcm.length);
		// The fake microphone carries the spoken text as bytes, so the saved PCM contains it.
		assertTrue(new String(Files.readAllBytes(pcm[0].toPath()), StandardCharsets.UTF_8).contains("你好魔方"));
	}

	@Test
	public void wakeupReleasedWhileListeningStartsAgainAfterStart2() throws Exception {
		plugin.startWakeup();
		await("start");
		// Released while still listening; start2 must then be enough to bring the plugin back, and
		// events are cleared so the second "init" is awaited.
		plugin.release();
		events.clear();
		plugin.start2();
		await("init");
		plugin.startWakeup();
		await("start");
		say("打开电视");
		await("success:打开电视");
	}

	@Test
	public void modelsThatCannotBeCopiedGiveTheInitError() throws Exception {
		plugin.release();
		// A plain file is put where the model folder goes, so the models cannot be copied there
		// and start2 reports error -1004 instead of init.
		File models = new File(RuntimeEnvironment.getApplication().getFilesDir(), "GardaRio/wakeup");
		for (File f : models.listFiles()) f.delete();
		models.delete();
		models.createNewFile();
		events.clear();
		plugin.start2();
		await("error:-1004");
		assertFalse(events.contains("init"));
	}
}
