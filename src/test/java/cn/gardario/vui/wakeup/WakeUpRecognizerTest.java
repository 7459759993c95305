/*
 * Tests WakeUpRecognizer directly under Robolectric, recording its listener callbacks in one
 * ordered list that await polls. The first test feeds audio through an external recording queue
 * and checks that only the command word is reported and kept in the buffer, and that stop ends
 * recognition. The second runs the batch test over .pcm files in external storage and checks each
 * file's result file and the end broadcast.
 */
package cn.gardario.vui.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import cn.gardario.common.util.ErrorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WakeUpRecognizerTest {

	/**
	 * Written by callbacks and the broadcast receiver while await reads it, hence the
	 * copy-on-write list.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	WakeUpRecognizer recognizer(Context context) {
		WakeUpRecognizer r = new WakeUpRecognizer(context);
		r.setListener(new WakeUpRecognizerListener() {
			public void onWakeUpInitDone() { events.add("init"); }
			public void onWakeUpRecordingStart() { events.add("recording"); }
			public void onWakeUpRecordingStop() { events.add("recordingStop"); }
			public void onWakeUpRecognizeStop() { events.add("recognizeStop"); }
			public void onWakeUpSuccess(String result) { events.add("success:" + result); }
			public void onWakeUpError(ErrorUtil error) { events.add("error:" + error.code); }
		});
		// The only command word, so any other speech in the queue must give no success.
		r.setCommandData(Arrays.asList("你好魔方"));
		return r;
	}

	/** Audio that carries text: silence, the text's bytes, silence. */
	static byte[] speech(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[1500]);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.write(new byte[1500]);
		return out.toByteArray();
	}

	void await(String event) {
		// Spins for up to 5 s, idling the main looper and yielding, then asserts with the list so
		// a timeout shows what did arrive.
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.yield();
		}
		assertTrue(event + " not in " + events, events.contains(event));
	}

	@Test
	public void externalAudioFromTheRecordingQueueWakesUpAndStopEndsRecognition() throws Exception {
		WakeUpRecognizer r = recognizer(RuntimeEnvironment.getApplication());
		BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		// With the recognizer's own recording off and a queue set, audio comes only from the
		// queue. The exact-list check below shows that no recording events are sent.
		r.setWakeupRecordingModel(false);
		r.setRecordingQueue(queue);
		r.initModel();
		await("init");
		r.start();
		queue.put(speech("随便说说"));
		queue.put(speech("你好魔方"));
		await("success:你好魔方");
		assertEquals(Arrays.asList("init", "success:你好魔方"), events);
		// The buffer holds just the hit word's bytes, not the silence around it.
		assertEquals("你好魔方", new String(r.getBuffer(), StandardCharsets.UTF_8));
		r.stop();
		await("recognizeStop");
		r.release();
	}

	@Test
	public void batchTestWritesTheHitsOfEachPcmFileAndBroadcastsTheEnd() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(Environment.getExternalStorageDirectory(), "wakeup/pcm_test");
		dir.mkdirs();
		Files.write(new File(dir, "a.pcm").toPath(), speech("你好魔方"));
		Files.write(new File(dir, "b.pcm").toPath(), speech("今天天气"));
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				events.add(intent.getAction());
			}
		}, new IntentFilter("cn.gardario.wakeup.testend"));
		WakeUpRecognizer r = recognizer(context);
		// The batch test needs no initModel or start call before it.
		r.TestStart();
		await("cn.gardario.wakeup.testend");
		// A hit is written as the word, a comma and a two-decimal score. File.length is 0 both for
		// an empty file and for one that does not exist, so a miss can leave either.
		assertEquals("你好魔方,1.00\n", new String(Files.readAllBytes(new File(dir, "a.pcm.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(0, new File(dir, "b.pcm.txt").length());
	}
}
