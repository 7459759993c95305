/*
 * Prepares the host before the activity exists: a paced silent microphone, a local HTTP server for
 * the activation, semantic, recognition and user-data paths, preferences pointing the SDK at that
 * server, and a connected Wi-Fi network. It then builds the activity and lets the main looper run.
 * If a trial dialog appears, it accepts it. Finally it sends one typed or spoken input. Between
 * steps, settle keeps draining the main looper while background threads work.
 */
package cn.gardario.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.gardario.preference.PrivatePreference;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StubServer;

/**
 * Runs ExampleActivity on Robolectric (the Android host) with the local stand-ins, and hands it
 * the user's input: -Dexample.text="..." (typed text) or -Dexample.speech="..." (the transcript
 * of the audio; the stand-in recogniser hears the words the PCM carries). See README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// the talk class may record by itself: the microphone gives silence in real time, as a
		// device's does (Robolectric's returns at once)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
				try {
					// Paced as 16 kHz 16-bit mono audio, which is 32 bytes per millisecond: a
					// 3200-byte read sleeps 100 ms.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		// /userdata goes to the same route as /asr; it is the path that user-data uploads post to.
		StubServer server = StubServer.start().route("/security/security", new ActivationRoute())
				.route("/semantic", new SemanticRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		PrivatePreference.init(RuntimeEnvironment.getApplication());
		// The activation URL is stored through encodedSetting, not as plain text.
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/security/security")));
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Makes getTypeName return WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity app = controller.get();
		// Sent after setup, once onCreate has run init, so any receiver registered by then sees
		// the connected network.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(3000);

		// the SDK is not activated (the activation stand-in refuses): the user takes the trial
		app.assistant.start();
		settle(500);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[user] takes the trial offered by the SDK");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Ends the session that was opened only to bring up the dialog, whether or not a dialog
		// appeared.
		app.assistant.cancel(true);
		settle(500);

		String speech = System.getProperty("example.speech");
		// The default applies only when neither property is set; when example.speech is set, text
		// is unused.
		String text = System.getProperty("example.text", speech == null ? "打电话给10086" : null);
		if (speech != null) {
			System.out.println("[user] says: " + speech);
			app.speak(pcmOf(speech));
		} else {
			System.out.println("[user] types: " + text);
			app.say(text);
		}
		settle(8000);
		// Destroying the activity calls release before the server stops.
		controller.pause().stop().destroy();
		server.stop();
	}

	/** Audio as the stand-in recognisers hear it: silence, the words in UTF-8, silence. */
	private static byte[] pcmOf(String words) throws Exception {
		byte[] t = words.getBytes("UTF-8");
		// 3200 bytes on each side is 100 ms of silence at 16 kHz 16-bit mono; for example, six
		// UTF-8 bytes give a 6406-byte buffer.
		byte[] pcm = new byte[3200 + t.length + 3200];
		System.arraycopy(t, 0, pcm, 3200, t.length);
		return pcm;
	}

	private static void settle(long millis) throws InterruptedException {
		// Idles the main looper every 50 ms until the time is used up; for example, 3000 ms is 60
		// rounds, and a time that is not a multiple of 50 rounds up.
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
