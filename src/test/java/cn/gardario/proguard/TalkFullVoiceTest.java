/*
 * Robolectric tests drive a FullVoiceCenter whose talk side is a recording view. An app's scene-in
 * broadcast must reach the view as a udid and command list. A recognised command must go back out
 * as a scene callback broadcast. A scene-exit broadcast must either call exitScene or bring back
 * the scene below it on the stack. In AIDL mode, the operate interface reports a matched scene-map
 * word through its listener. Each test builds its own center, and the broadcast tests stop it at
 * the end.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import cn.gardario.preference.PreferenceConstants;
import cn.gardario.vui.fullvoice.IFullVoiceListener;
import cn.gardario.vui.fullvoice.IFullVoiceOperate;

@RunWith(RobolectricTestRunner.class)
public class TalkFullVoiceTest {

	/** Records what the talk side of a scene receives. */
	static class SceneRecorder implements FullVoiceSceneView {
		String udid;
		ArrayList commands;
		int exits;

		public void setFullVoiceCenterListener(Object callback) {
		}

		public void inScene(String udid, ArrayList list1, ArrayList list2, boolean flag1, boolean flag2) {
			this.udid = udid;
			// Copied so that later changes to the caller's list cannot alter what the assertions
			// read.
			this.commands = new ArrayList(list1);
		}

		public void setSceneFreeText() {
		}

		public void exitScene() {
			// Counted rather than flagged, so a test can check that one exit broadcast calls
			// exitScene exactly once.
			exits++;
		}

		public void onFullVoiceSceneMessage(String protocal) {
		}
	}

	/**
	 * Sends an ordered broadcast with the same category the reply is checked for. It then idles
	 * the main looper so the receiver has run before the caller asserts.
	 */
	private static void broadcast(Application app, String action, String key, String value) {
		Intent intent = new Intent(action);
		intent.addCategory(PreferenceConstants.INTENT_CATEGORY);
		intent.putExtra(key, value);
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAppsSceneBroadcastBecomesCommandsAndARecognisedCommandIsSentBack() {
		Application app = RuntimeEnvironment.getApplication();
		SceneRecorder view = new SceneRecorder();
		FullVoiceCenter center = new FullVoiceCenter(app, "BROADCAST", view);

		broadcast(app, "cn.gardario.vui.fullvoice.scene.in", "fullVoiceData",
				"{\"sceneUdid\":\"player\",\"sceneCommand\":[\"下一集\",\"暂停\"]}");
		assertEquals("player", view.udid);
		assertEquals(2, view.commands.size());
		assertEquals("下一集", view.commands.get(0));

		String click = "{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"下一集\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"下一集\"}";
		assertTrue(center.checkIsFullVoiceScene(click, "下一集", true));
		// Robolectric records every broadcast the application sent. The last one is the reply
		// produced by checkIsFullVoiceScene.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent reply = sent.get(sent.size() - 1);
		assertEquals("cn.gardario.vui.fullvoice.scene.callback", reply.getAction());
		assertTrue(reply.hasCategory(PreferenceConstants.INTENT_CATEGORY));
		// The reply carries the recognised click JSON unchanged under the protocol extra.
		assertEquals(click, reply.getStringExtra("fullVoiceProtocol"));

		broadcast(app, "cn.gardario.vui.fullvoice.scene.exit", "sceneUdid", "player");
		assertEquals(1, view.exits);
		center.stop();
	}

	@Test
	public void exitingAnAppsSceneRestoresThePreviousSceneUnderItsOwnUdid() {
		Application app = RuntimeEnvironment.getApplication();
		SceneRecorder view = new SceneRecorder();
		FullVoiceCenter center = new FullVoiceCenter(app, "BROADCAST", view);
		broadcast(app, "cn.gardario.vui.fullvoice.scene.in", "fullVoiceData",
				"{\"sceneUdid\":\"player\",\"sceneCommand\":[\"下一集\"]}");
		broadcast(app, "cn.gardario.vui.fullvoice.scene.in", "fullVoiceData",
				"{\"sceneUdid\":\"menu\",\"sceneCommand\":[\"返回\"]}");
		broadcast(app, "cn.gardario.vui.fullvoice.scene.exit", "sceneUdid", "menu");
		// Exiting the top scene puts the earlier scene back into the view with its own udid and
		// commands.
		assertEquals("player", view.udid);
		assertEquals("下一集", view.commands.get(0));
		// the restored scene stays on the stack as the current one
		assertEquals(1, center.sceneStack.size());
		center.stop();
	}

	@Test
	public void aSceneMapWordAnsweredWithNoIntentNameIsMatchedByItsText() {
		// AIDL mode reports results through the operate interface's listener instead of the
		// broadcast reply used above.
		FullVoiceCenter center = new FullVoiceCenter(RuntimeEnvironment.getApplication(), "AIDL", new SceneRecorder());
		final List<String> got = new ArrayList<String>();
		IFullVoiceOperate operate = center.getFullVoiceOperate();
		operate.setFullVoiceListener(new IFullVoiceListener() {
			public void onSceneCommandDone(String protocol) {
			}

			public void onSceneFreeTextDone() {
			}

			public void onSceneProtocol(String protocol) {
				got.add(protocol);
			}
		});
		operate.inScene("radio", "{\"sceneMap\":[\"交通广播\"]}");
		// the typed word came back as chat, whose intent has no name
		assertTrue(center.checkIsFullVoiceScene("{\"rc\":0,\"service\":\"cn.gardario.chat\",\"semantic\":{\"intent\":{}}}", "交通广播", true));
		// The listener gets a select-by-word protocol whose tag is the spoken text itself, even
		// though the semantic intent had no name.
		assertTrue(got.toString(), got.get(0).contains("\"code\":\"ACT_VOICE_SELECT_CLICK_BY_WORD\",\"tag\":\"交通广播\""));
	}
}
