/*
 * Tests activation, the trial and the update operate through RecognizerTalk, with each test
 * creating its own talk class via init after it has arranged the network and the activation file.
 * One stub route under /update answers both activation and update checks, and /update/file serves
 * the APK bytes that UpdateRoute holds. Results are read three ways: Events records talk and
 * update callbacks, showing polls for the latest AlertDialog with a title, and activationFile
 * reads the stored "date;state". activate_limit_date lies in the past in every test, so a refused
 * activation leads into the trial flow.
 */
package cn.gardario.vui.recognizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.gardario.common.FileHelper;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.AsrRoute;
import cn.gardario.stub.StubServer;
import cn.gardario.stub.UpdateRoute;
import cn.gardario.stub.UpdateServerRoute;
import cn.gardario.vui.update.IUpdateListener;
import cn.gardario.vui.update.IUpdateOperate;
import cn.gardario.vui.util.ActivateUtil;

/** Activation/trial and the update operate, through the talk class as an app drives it. */
@RunWith(RobolectricTestRunner.class)
public class TalkActivationUpdateTest {

	/** Collects the callbacks of the talk listener and of the update listener, in order. */
	static class Events implements IRecognizerTalkListener, IUpdateListener {
		/**
		 * Synchronized list; activeChanges copies it under its lock.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		public void onInitDone() { }
		public void onDataDone() { }
		public void onTalkStart() { seen.add("talkStart"); }
		public void onTalkRecordingStart() { }
		public void onTalkRecordingStop() { }
		public void onTalkStop() { }
		public void onTalkCancel() { }
		public void onTalkError(ErrorUtil error) { seen.add("error:" + error.code); }
		public void onTalkResult(String result) { seen.add("result:" + result); }
		public void onTalkParticalResult(String partical) { }
		public void onTalkProtocal(String protocal) { }
		public void onVolumeUpdate(int value) { }
		public void onUserDataCompile() { }
		public void onUserDataCompileDone() { }
		public void onActiveStatusChanged(int state) { seen.add("active:" + state); }
		public void isActive(boolean active) { seen.add("isActive:" + active); }

		public void onUpdateStart() { seen.add("updateStart"); }
		public void onUpdateResult(String version, String change) { seen.add("update:" + version + "/" + change); }
		public void onDownloadStart() { seen.add("downloadStart"); }
		public void onDownloadProgress(long total, long reads) { seen.add(total + "/" + reads); }
		public void onDownloadComplete(String path) { seen.add("downloaded:" + path); }
		public void onCancel() { seen.add("cancel"); }
		public void onError(ErrorUtil error) { seen.add("updateError:" + error.code); }

		/**
		 * Up to 600 rounds of 50 ms, about thirty seconds, idling the main looper each round.
		 */
		boolean await(String event) throws InterruptedException {
			for (int i = 0; i < 600; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (seen.contains(event)) {
					return true;
				}
				Thread.sleep(50);
			}
			return false;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final UpdateRoute updates = new UpdateRoute("/update/file");
	/**
	 * Filled in setup with each byte the low 8 bits of its index, so the downloaded file can be
	 * compared byte for byte and the progress totals 20000.
	 */
	private final byte[] apk = new byte[20000];
	private final Events events = new Events();
	private StubServer server;
	private RecognizerTalk talk;

	@Before
	public void startTheServer() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		// the talk class sends activation and update checks to the one update_server_domain
		server = StubServer.start().route("/update", new UpdateServerRoute(new ActivationRoute(), updates))
				.route("/update/file", updates).route("/asr", new AsrRoute()).route("/userdata", new AsrRoute());
	}

	@After
	public void release() {
		// talk stays null when a test fails before init.
		if (talk != null) {
			talk.release();
		}
		server.stop();
	}

	/** The device is on Wi-Fi or offline, as the SDK last saw it. */
	private void network(boolean wifi) {
		// Offline means no active network at all; online is a connected Wi-Fi NetworkInfo.
		NetworkInfo info = null;
		if (wifi) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			// The type name is set by reflection, so that the info reads as WIFI.
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// Makes the SDK take in the new state now; a later connectivity broadcast is what makes
		// the talk class act on it.
		Network.checkNetworkConnected(app);
	}

	private FileHelper activationFile() {
		// The file the talk class keeps its activation in, under the app's files dir; its content
		// is "date;state", as the tests write and read it.
		return new FileHelper(app.getFilesDir().getAbsolutePath() + "/GardaRio/activate/activate.mg");
	}

	private static String daysAgo(int days) {
		// Formats a time that many days back in ActivateUtil's own date format; 24L makes the
		// product long, since in int, days*24*3600*1000 overflows from 25 days on (24.9 days is
		// about 2^31 ms).
		return ActivateUtil.mDateFormat.format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
	}

	/** new RecognizerTalk, settings at the stub server, setListener, init, as an app does it. */
	private void init(boolean online) throws Exception {
		// The network is arranged before construction, so init's activation sees it.
		network(online);
		talk = new RecognizerTalk(app);
		// Settings are written after construction and before init, as in the other talk tests;
		// vendor and type must match what UpdateRoute entries are registered for.
		PrivatePreference.setValue("update_server_domain", StubServer.encodedSetting(server.url("/update")));
		PrivatePreference.setValue("project_vendor", "gardario");
		PrivatePreference.setValue("project_type", "tv");
		PrivatePreference.setValue("activate_limit_date", "2014-10-01");
		PrivatePreference.setValue("asr_host", "127.0.0.1");
		PrivatePreference.setValue("asr_port", String.valueOf(server.getPort()));
		talk.setListener(events);
		talk.init();
	}

	/** The activation dialog with this title, once it shows (the activation answers on the main looper). */
	private static AlertDialog showing(String title) throws InterruptedException {
		return showing(title, null);
	}

	/** As showing(title), but a dialog other than before. */
	private static AlertDialog showing(String title, AlertDialog before) throws InterruptedException {
		// The dialog must be the latest one, showing, titled as asked and not before, so that a
		// test can wait for a second dialog with the same title.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != before && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return dialog;
			}
			Thread.sleep(50);
		}
		// Throws instead of returning null, so the test fails at the wait that timed out.
		throw new AssertionError("no dialog " + title);
	}


	// --- activation and trial ---

	/** The activation events the talk listener heard (onActiveStatusChanged). */
	private List<String> activeChanges() {
		List<String> changes = new ArrayList<String>();
		// Iterating a synchronizedList needs its lock, since callbacks may still add while the
		// test reads.
		synchronized (events.seen) {
			for (String event : events.seen) {
				if (event.startsWith("active:")) {
					changes.add(event);
				}
			}
		}
		return changes;
	}

	@Test
	public void activationOnInitIsRefusedAndGrantsNothing() throws Exception {
		init(true);
		// the server refuses: the re-activate dialog; no flag and no date is written
		showing("激活失败");
		assertTrue(events.seen.contains("isActive:false"));
		assertEquals(Collections.emptyList(), activeChanges());
		assertFalse(activationFile().checkFileExist());

		// a manual activation reports the refusal as an error instead
		talk.activate(true);
		// ACTIVATE_SERVER_PROTOCAL_ERROR arrives through onTalkError, and the file is still not
		// created.
		assertTrue(events.await("error:" + RecognizerTalk.ACTIVATE_SERVER_PROTOCAL_ERROR));
		assertFalse(activationFile().checkFileExist());
	}

	@Test
	public void offlineInitAsksForTheNetworkAndANetworkChangeActivates() throws Exception {
		// With no network, the activation shows the no-network dialog instead of asking the
		// server.
		init(false);
		AlertDialog noNetwork = showing("友好提示");
		assertTrue(events.seen.contains("isActive:false"));

		// The new network plus the connectivity broadcast make the talk class activate again; the
		// refusal replaces the no-network dialog, and still nothing is granted.
		network(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		showing("激活失败");
		assertFalse(noNetwork.isShowing());
		assertEquals(Collections.emptyList(), activeChanges());
		assertFalse(activationFile().checkFileExist());
	}

	@Test
	public void aUserWhoAcceptsTheTrialCanTalk() throws Exception {
		init(true);
		// The refusal is awaited first, so its dialog cannot land on top of the trial dialog.
		showing("激活失败");
		talk.setRecodingEnable(false);
		// Not activated: start shows the trial dialog and holds the talk back, so there is no
		// talkStart yet.
		talk.start(RecognizerTalk.TYPE_COMMAND);
		AlertDialog probation = showing("正在试用");
		assertFalse(events.seen.contains("talkStart"));

		probation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(events.await("active:5"));
		assertTrue(events.await("isActive:true"));
		// Accepting writes today's date from generateDate followed by ";5" and reports state 5 and
		// then isActive:true.
		assertEquals(ActivateUtil.generateDate() + ";5", activationFile().getFileContent());

		// The second start now talks, and the pushed speech is recognised.
		talk.start(RecognizerTalk.TYPE_COMMAND);
		talk.setVoiceBuffer(TestDevice.speech("打电话给李四"));
		talk.stop();
		assertTrue(events.await("result:打电话给李四"));
		assertTrue(events.seen.contains("talkStart"));
	}

	@Test
	public void anExpiredTrialStaysExpiredAcrossAnOnlineInitANetworkChangeAndContinueTrial() throws Exception {
		// A trial begun 20 days ago and already stored as state 6, so it is past the 15 days the
		// trial lasts.
		String begun = daysAgo(20);
		activationFile().writeToFile(begun + ";6", false);
		init(true);
		AlertDialog refused = showing("激活失败");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The first refusal comes from init and the second from the broadcast; passing refused
		// makes the wait need a new dialog.
		AlertDialog again = showing("激活失败", refused);
		// Neither refusal rewrites the stored date or state.
		assertEquals(begun + ";6", activationFile().getFileContent());

		// "继续试用" on the failed activation neither restarts the trial nor starts a talk
		talk.setRecodingEnable(false);
		// The negative button is the continue-trial choice; with the trial expired, it leads to
		// the "试用到期" dialog instead of a talk.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog exceeded = showing("试用到期");
		talk.start(RecognizerTalk.TYPE_COMMAND);
		// start shows a fresh expiry dialog; no talk starts, no state change is reported and the
		// file is unchanged.
		showing("试用到期", exceeded);
		assertFalse(events.seen.contains("talkStart"));
		assertEquals(Collections.emptyList(), activeChanges());
		assertEquals(begun + ";6", activationFile().getFileContent());
	}

	@Test
	public void aTrialPastItsDaysIsRefused() throws Exception {
		// accepted 16 days ago (the trial is 15); offline, so no answer of the server rewrites it
		String begun = daysAgo(16);
		activationFile().writeToFile(begun + ";5", false);
		init(false);
		showing("友好提示");
		talk.setRecodingEnable(false);
		// Two starts each show the expiry dialog, but the change to state 6 is reported and
		// written only once, followed right away by isActive:false, and the original date is kept.
		for (int i = 0; i < 2; i++) {
			talk.start(RecognizerTalk.TYPE_COMMAND);
			showing("试用到期");
		}
		assertEquals(1, Collections.frequency(events.seen, "active:6"));
		assertEquals("isActive:false", events.seen.get(events.seen.indexOf("active:6") + 1));
		assertFalse(events.seen.contains("talkStart"));
		assertEquals(begun + ";6", activationFile().getFileContent());
	}

	@Test
	public void aStartWhileAnActivationDialogShowsIsRefusedWithNotActivated() throws Exception {
		// a trial in its days, but offline: the no-network dialog of the activation shows
		activationFile().writeToFile(daysAgo(3) + ";5", false);
		init(false);
		showing("友好提示");
		// Even inside the trial's days, a start while the activation's dialog shows is answered
		// with NOT_ACTIVATED_ERROR and no talk.
		talk.start(RecognizerTalk.TYPE_COMMAND);
		assertTrue(events.await("error:" + RecognizerTalk.NOT_ACTIVATED_ERROR));
		assertFalse(events.seen.contains("talkStart"));
	}

	// --- update operate ---

	@Test
	public void updateOperateFindsDownloadsAndInstallsANewerVersion() throws Exception {
		// Registered for the vendor, type and package that init's settings name, so the check
		// finds version 2.1.
		updates.add("gardario", "tv", app.getPackageName(), "2.1", "faster", apk);
		init(true);
		IUpdateOperate update = (IUpdateOperate) talk.getOperate(RecognizerTalk.OPERATE_UPDATE);
		update.setUpdateListener(events);
		update.update();
		assertTrue(events.await("update:2.1/faster"));
		// updateStart must be the event right before the result.
		assertEquals("updateStart", events.seen.get(events.seen.indexOf("update:2.1/faster") - 1));
		// The download URL is the stub's file route with a query.
		assertTrue(update.getUpdateUrl().startsWith(server.url("/update/file?")));

		update.download();
		// download stores the file as update.apk in VuiSettings.updateFolder.
		String path = cn.gardario.preference.VuiSettings.updateFolder + "update.apk";
		assertTrue(events.await("downloaded:" + path));
		assertTrue(events.seen.contains("downloadStart"));
		// Progress is recorded as "total/read"; this entry means all 20000 bytes were read.
		assertTrue(events.seen.contains("20000/20000"));
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
		// After the download, the update URL is cleared.
		assertEquals("", update.getUpdateUrl());

		update.install();
		// install starts a view activity for the downloaded path with the package-archive MIME
		// type.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(path, install.getData().getPath());
	}

	@Test
	public void updateOperateReportsRefusalsMissingFilesAndCancel() throws Exception {
		init(true);
		IUpdateOperate update = (IUpdateOperate) talk.getOperate(RecognizerTalk.OPERATE_UPDATE);
		update.setUpdateListener(events);
		// nothing checked yet: no file to download
		update.download();
		assertTrue(events.await("updateError:" + RecognizerTalk.UPDATE_ERROR_NO_SERVER_FILE_URL));
		// the server knows no such package
		update.update();
		// The stub has no entry yet, so update reports an error with code -1.
		assertTrue(events.await("updateError:-1"));

		updates.add("gardario", "tv", app.getPackageName(), "2.1", "faster", apk);
		update.update();
		assertTrue(events.await("update:2.1/faster"));
		// cancel after a found update clears its URL, so the next download fails just like one
		// before any check and never starts.
		update.cancel();
		assertTrue(events.await("cancel"));
		assertEquals("", update.getUpdateUrl());
		events.seen.clear();
		update.download();
		assertTrue(events.await("updateError:" + RecognizerTalk.UPDATE_ERROR_NO_SERVER_FILE_URL));
		assertFalse(events.seen.contains("downloadStart"));
	}
}
