/*
 * Builds the assistant in onCreate (listener first, then init), hands it either typed text or a
 * pushed PCM buffer, and releases it in onDestroy. Each listener callback becomes one line of the
 * on-screen log and of standard output.
 */
package cn.gardario.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.gardario.vui.assistant.IVoiceAssistantListener;
import cn.gardario.vui.assistant.VoiceAssistant;

/**
 * A small app screen that uses the SDK as a calling app would: it creates the assistant, listens,
 * and shows every callback in a text view (and on standard output).
 */
public class ExampleActivity extends Activity {

	/**
	 * Left package-private so the Robolectric run in the same package can drive it directly.
	 */
	VoiceAssistant assistant;
	private TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = new TextView(this);
		setContentView(log);
		assistant = new VoiceAssistant(this);
		assistant.setListener(listener);
		assistant.init();
	}

	/** Typed text, as a search box would hand it over. */
	public void say(String text) {
		assistant.putCustomText(text);
	}

	/** Spoken words, as PCM that the app records itself and pushes to the SDK. */
	public void speak(byte[] pcm) {
		// Recording is switched off before start so the session takes its audio from
		// setVoiceBuffer; stop then closes the input after the whole buffer.
		assistant.setRecodingEnable(false);
		assistant.start();
		assistant.setVoiceBuffer(pcm);
		assistant.stop();
	}

	@Override
	protected void onDestroy() {
		assistant.release();
		super.onDestroy();
	}

	private void show(String line) {
		System.out.println("[assistant] " + line);
		log.append(line + "\n");
	}

	/**
	 * Initialised with the object, before onCreate runs, so it is already non-null when handed to
	 * setListener.
	 */
	private final IVoiceAssistantListener listener = new IVoiceAssistantListener() {
		public void onInitDone() { show("init done"); }
		public void onDataDone() { show("data done"); }
		public void onStart() { show("talk start"); }
		public void onRecordingStart() { show("recording start"); }
		public void onStop() { show("talk stop"); }
		public void onRecordingStop() { show("recording stop"); }
		public void onCancel() { show("cancel"); }
		public void onResult(String result) { show("result: " + result); }
		public void onProtocal(String protocal) { show("protocol: " + protocal); }
		public void onSessionProtocal(String sessionProtocal) { show("answer: " + sessionProtocal); }
		// Volume updates are not logged.
		public void onVolumeUpdate(int volume) { }
		public void onActiveStatusChanged(int errorCode) { show("activation status: " + errorCode); }
		public void isActive(boolean isActive) { show("active: " + isActive); }
	};
}
