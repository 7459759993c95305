/*
 * Shapes the Robolectric device the SDK runs on: it marks Wi-Fi as the active network, installs
 * AudioRecord sources paced in real time, and builds audio buffers that carry UTF-8 text. Pacing
 * sleeps size/32 ms per read, because 16 kHz 16-bit mono audio is 32 bytes per millisecond.
 */
package cn.gardario.vui.recognizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the tests' device gives the SDK: a Wi-Fi network, a microphone, speech. */
public final class TestDevice {

	private TestDevice() {
	}

	/** Speech as the stand-in recognisers hear it: leading silence, the UTF-8 text, a zero. */
	public static byte[] speech(String text) throws Exception {
		// Each 3200-byte pad is 100 ms of silence, and a new array is already zeroed, so only the
		// text is copied in.
		byte[] t = text.getBytes("UTF-8");
		byte[] pcm = new byte[3200 + t.length + 3200];
		System.arraycopy(t, 0, pcm, 3200, t.length);
		return pcm;
	}

	/** The device is on Wi-Fi (the connectivity broadcast is the caller's). */
	public static void onWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name by reflection so that getTypeName() reads WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/**
	 * The microphone gives silence in real time, as a device's does (Robolectric's returns at once,
	 * and the talk class's own recording would fill its audio queue without end).
	 */
	public static void silentMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
				try {
					// A 3200-byte read sleeps 100 ms, roughly as long as a device would take to
					// fill it.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/**
	 * The microphone in real time: silence, and the bytes queued on mic. A read takes the queue's
	 * lock, so that an utterance queued by say is heard whole.
	 */
	public static void microphone(final ConcurrentLinkedQueue<Byte> mic) {
		mic.clear();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Polls under the queue's lock, and an empty queue gives zeros, so a read never
				// blocks or comes up short and always returns size.
				synchronized (mic) {
					for (int i = 0; i < size; i++) {
						Byte b = mic.poll();
						buffer[offset + i] = b == null ? 0 : b;
					}
				}
				try {
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** Queues an utterance whole: silence, the UTF-8 text, silence. */
	public static void say(ConcurrentLinkedQueue<Byte> mic, String text) {
		// Uses the same lock as the reader, so a read sees the utterance whole or not at all. Each
		// 1000-byte pad is about 31 ms of silence.
		synchronized (mic) {
			for (byte b : new byte[1000]) mic.add(b);
			for (byte b : text.getBytes(StandardCharsets.UTF_8)) mic.add(b);
			for (byte b : new byte[1000]) mic.add(b);
		}
	}
}
