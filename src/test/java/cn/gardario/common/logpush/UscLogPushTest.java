/*
 * Robolectric test that points UscLogPush at a StubServer log route through private preferences.
 * It pushes page, event, semantic and crash logs, then checks what the route received. Records
 * arrive asynchronously, so the test polls the route's record list instead of waiting on a
 * callback.
 */
package cn.gardario.common.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.preference.PrivatePreference;
import cn.gardario.stub.LogRoute;
import cn.gardario.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UscLogPushTest {

	private StubServer server;
	private LogRoute logs;

	@Before
	public void setUp() throws Exception {
		// The route is built with the same app key and secret that are stored below, encoded, in
		// the preferences.
		logs = new LogRoute("app-key-1", "secret-key-0123");
		server = StubServer.start().route("/log/Service", logs);
		PrivatePreference.init(RuntimeEnvironment.getApplication());
		// These preferences are written before UscLogPush.init runs, so the pusher starts with the
		// stub's keys and log URL.
		PrivatePreference.setValue("pvr_service_appkey", StubServer.encodedSetting("app-key-1"));
		PrivatePreference.setValue("pvr_service_secret", StubServer.encodedSetting("secret-key-0123"));
		PrivatePreference.setValue("log_server_url", server.url("/log/Service"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls the received records up to 250 times at 20 ms. It returns the first record whose type
	 * matches and whose named field contains part, or null after about five seconds.
	 */
	private JSONObject await(String type, String field, String part) throws Exception {
		for (int i = 0; i < 250; i++) {
			List<JSONObject> received = logs.records();
			for (JSONObject record : received) {
				if (type.equals(record.optString("type")) && record.optString(field).contains(part)) {
					return record;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void pagesEventsTalkLogsAndACrashReachTheLogServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UscLogPush.init(context);
		UscLogPush.setLogServiceActionBegin(context, "talk");
		UscLogPush.setLogServiceActionEnd(context, "talk");
		UscLogPush.addEventLog("projectType", "server");
		UscLogPush.setUseOffline(true);
		UscLogPush.addSematicLog("semanticsId", "s-1");
		UscLogPush.pushEventLog(context);

		// The first expected record is an activation event whose data carries a non-empty CubeId.
		JSONObject first = await("event", "label", "activation");
		assertNotNull(first);
		assertTrue(new JSONObject(first.getString("data")).getString("CubeId").length() > 0);
		assertNotNull(await("page", "page", "talk"));
		// Event, voice and semantic values are all expected in one event record: projectType at
		// top level, useOffline under voice as the string "true", and semanticsId under semantic.
		JSONObject event = new JSONObject(await("event", "label", "event").getString("data"));
		assertEquals("server", event.getString("projectType"));
		assertEquals("true", event.getJSONObject("voice").getString("useOffline"));
		assertEquals("s-1", event.getJSONObject("semantic").getString("semanticsId"));
		// The first request's parameters must name the app package as an.
		assertTrue(logs.params().get(0).contains("an=" + context.getPackageName()));

		// An uncaught exception on a worker thread. After the exit event is sent, the test expects
		// a crash record whose stack contains the message.
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom in worker");
			}
		});
		crashing.start();
		crashing.join();
		UscLogPush.setLogServiceEvent(context, "LogPushAppExit", "");
		assertNotNull(await("crash", "stack", "boom in worker"));
	}
}
