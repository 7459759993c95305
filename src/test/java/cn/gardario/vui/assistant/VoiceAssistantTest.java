/*
 * Runs the voice assistant SDK from end to end under Robolectric against a local stub server. Each
 * test starts from an assistant that setUp has pointed at the stub's activation, semantic,
 * recognition, place and music routes, initialised, and moved onto the trial through the
 * activation dialog. Tests feed in speech buffers, semantic protocols or typed text, then wait for
 * the listener events and the session answers (JSON with a "type" field). These arrive from worker
 * threads and from the main looper, so every wait idles the looper while it polls. Teardown resets
 * the process-wide net mode, releases the assistant and stops the server.
 */
package cn.gardario.vui.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.VendorPreference;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.MusicRoute;
import cn.gardario.stub.PoiRoute;
import cn.gardario.stub.SemanticRoute;
import cn.gardario.stub.StubServer;
import cn.gardario.vui.database.operation.ContactProvider;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.recognizer.TestDevice;
import cn.gardario.vui.recognizer.ActivationDialogs;

/**
 * The SDK as an app uses it: new VoiceAssistant(context), setListener, init, then voice and text.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

	/**
	 * Listener that records each callback as a string in seen, in the order the callbacks arrive;
	 * session answers are also kept whole in answers so tests can parse them. Both lists are
	 * synchronized because callbacks come from other threads while the test thread reads them.
	 */
	static class Events implements IVoiceAssistantListener {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		public void onInitDone() { seen.add("initDone"); }
		public void onDataDone() { seen.add("dataDone"); }
		public void onStart() { seen.add("start"); }
		public void onRecordingStart() { seen.add("recordingStart"); }
		public void onStop() { seen.add("stop"); }
		public void onRecordingStop() { seen.add("recordingStop"); }
		public void onCancel() { seen.add("cancel"); }
		public void onResult(String result) { seen.add("result:" + result); }
		public void onProtocal(String protocal) { seen.add("protocol"); }
		public void onSessionProtocal(String sessionProtocal) { seen.add("answer"); answers.add(sessionProtocal); }
		/**
		 * Volume updates are left out, so the many updates during recording do not crowd seen.
		 */
		public void onVolumeUpdate(int volume) { }
		public void onActiveStatusChanged(int errorCode) { seen.add("active:" + errorCode); }
		public void isActive(boolean isActive) { seen.add("isActive:" + isActive); }

		/**
		 * Polls at most 200 times with 50 ms sleeps, about 10 s in all, and idles the main looper
		 * each round so callbacks posted there get delivered. It returns false on timeout instead
		 * of throwing, so callers wrap it in assertTrue. An event recorded earlier still matches
		 * unless seen was cleared.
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

		/**
		 * Parses the newest answer; with no answers it throws, so callers wait for an answer
		 * first.
		 */
		JSONObject lastAnswer() throws Exception {
			return new JSONObject(answers.get(answers.size() - 1));
		}
	}

	private StubServer server;
	private VoiceAssistant assistant;
	private Events events;


	@Before
	public void initUnderTheTrialPath() throws Exception {
		// Preferences and the contact are written before the assistant is built, so init finds the
		// stub's hosts, ports and URLs.
		Application app = RuntimeEnvironment.getApplication();
		// a fresh app process: the SDK's database helper is opened anew for this app
		DatabaseHelper.instance = null;
		// with the app's own audio the talk class still records: its microphone gives silence in
		// real time, as a device's does (Robolectric's returns at once and would fill the queue)
		TestDevice.silentMicrophone();
		// One stub server serves every route, and AsrRoute handles both "/asr" and "/userdata".
		server = StubServer.start().route("/security/security", new ActivationRoute())
				.route("/semantic", new SemanticRoute()).route(PoiRoute.PATH, new PoiRoute())
				.route(MusicRoute.PATH, new MusicRoute())
				.route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
		PrivatePreference.init(app);
		// The activation address is stored in the form StubServer.encodedSetting gives, while the
		// semantic and recognition settings are a plain host and port string.
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/security/security")));
		PrivatePreference.setValue("nlu_host", "127.0.0.1");
		PrivatePreference.setValue("nlu_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		PrivatePreference.setValue("contact_type", "CUSTOM");
		PrivatePreference.setValue("dianping_url", server.url(PoiRoute.PATH));
		PrivatePreference.setValue("music_url", server.url(MusicRoute.PATH));
		// The contact added here is the one the call tests expect to resolve to its number.
		addContact(app);


		TestDevice.onWifi();

		assistant = new VoiceAssistant(app);
		events = new Events();
		assistant.setListener(events);
		// the app names the city of a fix
		assistant.setLocationGPSListener((info, l) -> {
			info.setCity("杭州");
			l.onLocationChanged(info, null);
		});
		assistant.init();
		// The connectivity broadcast starts a second activation besides the one from init, which
		// is why two answered activation dialogs are awaited below.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(events.await("initDone"));
		assertTrue(events.await("dataDone"));
		assertTrue(events.await("isActive:false"));
		// both activations (on init and on the network change) answered: the server refuses
		assertTrue(ActivationDialogs.awaitAnswered(2));
		// not activated: the first talk offers the trial, which the user takes
		assistant.start();
		// The latest dialog is the trial offer shown by start(); pressing its positive button is
		// what leads to the "active:5" event.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(events.await("active:5"));
		// Only seen is cleared; answers keep what setUp produced, so tests that need an empty list
		// clear it themselves.
		events.seen.clear();
	}

	/**
	 * The phone row refers to its contact by the id taken from the last path segment of the URI
	 * that the contact insert returns.
	 */
	private static void addContact(Application app) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", "张三");
		contact.put("has_phone_number", 1);
		Uri uri = app.getContentResolver().insert(ContactProvider.CONTACT_CONTENT_URI, contact);
		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("number", "13800138000");
		app.getContentResolver().insert(ContactProvider.PHONE_CONTENT_URI, phone);
	}

	/**
	 * Same timing as Events.await, but it matches any stored answer whose JSON "type" equals the
	 * argument, an earlier answer included. Iterating a synchronized list needs the list's own
	 * lock, hence the synchronized block.
	 */
	private boolean awaitAnswer(String type) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events.answers) {
				for (String answer : events.answers) {
					if (type.equals(new JSONObject(answer).optString("type"))) {
						return true;
					}
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@After
	public void release() {
		// the net mode is process-wide: later tests start from the default
		assistant.setNetMode(VoiceAssistant.NET_MODE_DEFAULT);
		assistant.release();
		server.stop();
		// ShadowAudioRecord's source is static, so it is cleared for the next test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void voiceTalkEndsInResultAndTheSessionsAnswer() throws Exception {
		// With recording off, the only audio is the buffer passed between start and stop.
		assistant.setRecodingEnable(false);
		assistant.start();
		assistant.setVoiceBuffer(TestDevice.speech("打电话给张三"));
		assistant.stop();
		boolean heard = events.await("result:打电话给张三");
		// The failure message carries every event and answer so far, to show where the talk
		// stopped.
		assertTrue(events.seen.toString() + events.answers, heard);
		assertTrue(events.await("answer"));
		JSONObject answer = events.lastAnswer();
		assertEquals("CONFIRM_CALL", answer.getString("type"));
		assertTrue(answer.toString().contains("13800138000"));
		// The start event must come before the recognised text.
		assertTrue(events.seen.indexOf("start") < events.seen.indexOf("result:打电话给张三"));
	}

	@Test
	public void textByProtocolAndByCustomText() throws Exception {
		// setProtocal hands in a semantic result directly and skips recognition; the call session
		// looks up the named contact.
		assistant.setProtocal("{\"rc\":0,\"text\":\"打电话给张三\",\"service\":\"cn.gardario.call\",\"code\":\"CALL\","
				+ "\"semantic\":{\"intent\":{\"name\":\"张三\"}}}");
		assertTrue(events.await("answer"));
		assertEquals("CONFIRM_CALL", events.lastAnswer().getString("type"));
		assistant.releaseSession();

		// typed text runs like a talk, one after the other
		for (String text : new String[] { "打电话给张三", "打电话给10086" }) {
			// Each typed text starts after the previous session is released and both lists are
			// cleared, so the checks see only this text's events.
			assistant.releaseSession();
			events.answers.clear();
			events.seen.clear();
			assistant.putCustomText(text);
			// A typed text must produce the protocol event as well as an answer, and both the name
			// and the plain number end in a call confirmation.
			assertTrue(text, events.await("answer") && events.await("protocol") && awaitAnswer("CONFIRM_CALL"));
		}
		// other text the semantic service answers as chat
		assistant.releaseSession();
		events.answers.clear();
		assistant.putCustomText("你好");
		assertTrue(awaitAnswer("TALK_SHOW"));
		// The chat answer carries the echoed text, as the semantic stub returns it.
		assertEquals("你好", events.lastAnswer().getJSONObject("data").getString("answer"));
	}

	@Test
	public void weatherHereIsAskedForTheLocatedCityAndTheDate() throws Exception {
		assistant.setProtocal("{\"rc\":0,\"service\":\"cn.gardario.weather\",\"code\":\"\","
				+ "\"semantic\":{\"intent\":{\"city\":\"CURRENT_CITY\",\"focusDate\":\"2026-12-15\"}}}");
		// The answer waits for a location, so nothing is shown until this fix is delivered.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.15);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).simulateLocation(fix);
		assertTrue(events.answers.toString(), awaitAnswer("WEATHER_SHOW"));
		JSONObject result = events.lastAnswer().getJSONObject("data").getJSONObject("result");
		assertEquals("杭州", result.getString("city"));
		assertEquals("2026-12-15", result.getString("date"));
	}

	@Test
	public void locationAskedForBeforeTheAppsScreenStartsIsStillAnswered() throws Exception {
		assistant.setProtocal("{\"rc\":0,\"service\":\"cn.gardario.weather\",\"code\":\"\","
				+ "\"semantic\":{\"intent\":{\"city\":\"CURRENT_CITY\",\"focusDate\":\"2026-12-15\"}}}");
		// The screen's onStart arrives after the request; the pending location request must still
		// be answered.
		assistant.onStart();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.15);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).simulateLocation(fix);
		assertTrue(events.answers.toString(), awaitAnswer("WEATHER_SHOW"));
	}

	@Test
	public void aLocationEndedWithItsSessionReportsNoLateFailure() throws Exception {
		assistant.setProtocal("{\"rc\":0,\"service\":\"cn.gardario.weather\",\"code\":\"\","
				+ "\"semantic\":{\"intent\":{\"city\":\"CURRENT_CITY\",\"focusDate\":\"2026-12-15\"}}}");
		// Idling lets the location request start before the session is released.
		shadowOf(Looper.getMainLooper()).idle();
		assistant.releaseSession();
		shadowOf(Looper.getMainLooper()).idle();
		events.answers.clear();
		// Moving the looper clock 25 s forward fires any delayed timeout callbacks now; none of
		// them may post an answer for the released session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals(Collections.emptyList(), events.answers);
	}

	@Test
	public void routeBetweenTwoPlacesOfACity() throws Exception {
		assistant.setProtocal("{\"rc\":0,\"service\":\"cn.gardario.map\",\"code\":\"ROUTE\",\"semantic\":{\"intent\":"
				+ "{\"fromCity\":\"杭州\",\"fromPoi\":\"西湖\",\"toCity\":\"杭州\",\"toPoi\":\"灵隐寺\"}}}");
		// each end is a choice of the businesses found there: the user takes the first
		for (int end = 0; end < 2; end++) {
			// Each end of the route first offers a list of places found there.
			assertTrue(events.answers.toString(), awaitAnswer("MUTIPLE_LOCATION"));
			events.answers.clear();
			// Selecting "1" takes the first place; the loop does this once for the start and once
			// for the destination.
			assistant.setProtocal("{\"service\":\"DOMAIN_LOCAL\",\"select\":\"1\"}");
		}
		assertTrue(events.answers.toString(), awaitAnswer("ROUTE_SHOW"));
		JSONObject result = events.lastAnswer().getJSONObject("data").getJSONObject("result");
		assertEquals("西湖", result.getString("fromPosition"));
		assertEquals("灵隐寺", result.getString("toPosition"));
	}

	@Test
	public void musicBySongAlone() throws Exception {
		assistant.setProtocal("{\"rc\":0,\"service\":\"cn.gardario.music\",\"code\":\"SEARCH_SONG\","
				+ "\"semantic\":{\"intent\":{\"song\":\"晴天\"}}}");
		assertTrue(events.answers.toString(), awaitAnswer("MUSIC_SHOW"));
		assertTrue(events.lastAnswer().toString().contains("晴天"));
	}

	@Test
	public void userCancelIsReportedAndAnErrorCancelIsNot() throws Exception {
		// The talk is cancelled by the user (true), which must reach the listener as a cancel
		// event.
		assistant.setRecodingEnable(false);
		assistant.start();
		assistant.cancel(true);
		assertTrue(events.await("cancel"));

		events.seen.clear();
		// An error protocol passes its text and error code unchanged into the answer's data.
		assistant.setProtocal("{\"service\":\"DOMAIN_ERROR\",\"unsupportText\":\"数据加载中\",\"errorcode\":\"-100003\"}");
		assertTrue(events.await("answer"));
		JSONObject error = events.lastAnswer().getJSONObject("data");
		assertEquals("数据加载中", error.getString("answer"));
		assertEquals("-100003", error.getString("errorcode"));
		// The wait and idle give a late cancel time to arrive before its absence is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.seen.contains("cancel"));
	}

	@Test
	public void dataControlMemosAndContacts() throws Exception {
		IDataControl data = assistant.getDataControl();
		// the second memo's id is its own row's, not the first's
		for (String title : new String[] { "交电费", "买牛奶" }) {
			MemoInfo memo = new MemoInfo();
			memo.title = title;
			long id = data.insertMemo(memo);
			// Each returned id, cast to int, must load the memo that was just inserted, not the
			// first one.
			assertEquals(title, data.getMemo((int) id).title);
		}
		assertEquals("张三", data.searchContactsByNumber("13800138000").getDisplayName());
		assertEquals("张三", assistant.getPhonesContact("13800138000"));
		// An unknown number gives an empty string, not null.
		assertEquals("", assistant.getPhonesContact("99999"));
	}

	@Test
	public void operatesTypeAndSupportList() {
		assertNotNull(assistant.getOperate("OPERATE_GRAMMAR"));
		// remote control and wake-up are offered only where the settings switch them on
		assertNull(assistant.getControlOperate());
		assertNull(assistant.getWakeupOperate());
		assertEquals("VUI_TYPE_RECOGNIZER", assistant.getType());
		// The list built with true includes the call service and code pair, while the list built
		// with false has no weather entry.
		assertTrue(assistant.getSupportList(true).contains("cn.gardario.call,CALL"));
		assertFalse(assistant.getSupportList(false).contains("cn.gardario.weather"));
	}

	@Test
	public void independentSessionKeepsTheScenario() throws Exception {
		// With an independent session, the answer keeps the scenario set here as its origin_type
		// even though the protocol names the call service.
		assistant.setIndependentSession(true);
		assistant.setScenario("cn.gardario.sms");
		assistant.setProtocal("{\"rc\":0,\"text\":\"打电话给张三\",\"service\":\"cn.gardario.call\",\"code\":\"CALL\","
				+ "\"semantic\":{\"intent\":{\"name\":\"张三\"}}}");
		assertTrue(events.seen.toString() + events.answers, events.await("answer"));
		assertEquals("cn.gardario.sms", events.lastAnswer().getString("origin_type"));
	}

	@Test
	public void nearbyPlaceSearchThroughTheMapVendors() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission and an enabled GPS provider let the local-search session request a fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		try {
			for (String vendor : new String[] { "AMAP", "BAIDU" }) {
				// the vendor settings are read when the data layer starts; the setting is process-wide
				PrivatePreference.setValue("poi_vendor", vendor);
				// Reloading the vendor keys after the setting changes makes the next place search
				// use this vendor.
				VendorPreference.loadKeys();
				assistant.releaseSession();
				events.answers.clear();
				assistant.setProtocal("{\"rc\":0,\"text\":\"附近的餐厅\",\"service\":\"cn.gardario.localsearch\",\"code\":\"\","
						+ "\"semantic\":{\"intent\":{\"category\":\"餐厅\",\"city\":\"CURRENT_CITY\",\"poi\":\"CURRENT_LOC\"}}}");
				// Each round gets a fresh fix timestamp.
				fix.setTime(System.currentTimeMillis());
				shadowOf(lm).simulateLocation(fix);
				assertTrue(vendor + events.answers, awaitAnswer("POI_SHOW"));
				// one place every 100 m within the session's 1000 m
				JSONArray shops = events.lastAnswer().getJSONObject("data").getJSONObject("result").getJSONArray("shops");
				assertEquals(vendor, 10, shops.length());
				assertEquals("餐厅(附近1店)", shops.getJSONObject(0).getString("name"));
				// The first shop lies 0.0009 degrees north of the fix, 39.9 + 0.0009 = 39.9009,
				// which is about 100 m of latitude.
				assertEquals(39.9009, shops.getJSONObject(0).getJSONObject("location").getDouble("latitude"), 1e-6);
			}
		} finally {
			// Restores the default vendor even when an assertion fails, since the setting is
			// process-wide.
			PrivatePreference.setValue("poi_vendor", "DEFAULT");
			VendorPreference.loadKeys();
		}
	}

	/**
	 * Sends spoken text in offline-only mode and returns the data of the first setting answer;
	 * tests call it once, so answers holds one setting answer.
	 */
	private JSONObject settingAnswerToOfflineSpeech(String text) throws Exception {
		assistant.setNetMode(VoiceAssistant.NET_MODE_OFFLINE_ONLY);
		assistant.setRecodingEnable(false);
		assistant.start();
		assistant.setVoiceBuffer(TestDevice.speech(text));
		assistant.stop();
		assertTrue(events.seen.toString() + events.answers, awaitAnswer("SETTING_SHOW"));
		return events.lastAnswer().getJSONObject("data");
	}

	@Test
	public void customCommandSpokenOfflineEndsInTheSettingAnswer() throws Exception {
		// Registers user commands that map the listed phrases to an operator and operand, which
		// the offline recogniser then matches.
		assistant.setCustomUserData(true, "[{\"operator\":\"ACT_OPEN\",\"command\":[\"打开净化器\",\"开启空气净化\"],"
				+ "\"operands\":\"OBJ_PURIFIER\"}]");
		JSONObject data = settingAnswerToOfflineSpeech("打开净化器");
		assertEquals("ACT_OPEN", data.getString("operator"));
		assertEquals("OBJ_PURIFIER", data.getString("operands"));
	}

	@Test
	public void settingCommandOfTheSettingFileSpokenOfflineEndsInTheSettingAnswer() throws Exception {
		// This command comes from the settings file, with no custom user data added.
		JSONObject data = settingAnswerToOfflineSpeech("关机");
		assertEquals("ACT_CLOSE", data.getString("operator"));
		assertEquals("OBJ_DEVICE", data.getString("operands"));
	}
	@Test
	public void talksWithoutAUsableResultAreAnsweredByTheErrorSession() throws Exception {
		// Empty typed text ends in the error session's fixed answer.
		assistant.putCustomText("");
		assertTrue(events.seen.toString() + events.answers, awaitAnswer("ERROR_SHOW"));
		assertEquals("您说的太少了，请再说一遍", events.lastAnswer().getJSONObject("data").getString("answer"));

		assistant.releaseSession();
		events.answers.clear();
		// Offline, a sentence that gives no usable offline result also ends in an error answer
		// with a fixed opening.
		assistant.setNetMode(VoiceAssistant.NET_MODE_OFFLINE_ONLY);
		assistant.setRecodingEnable(false);
		assistant.start();
		assistant.setVoiceBuffer(TestDevice.speech("今天天气怎么样"));
		assistant.stop();
		assertTrue(events.seen.toString() + events.answers, awaitAnswer("ERROR_SHOW"));
		assertTrue(events.lastAnswer().getJSONObject("data").getString("answer").startsWith("我不确定您说的是什么"));
	}
}
