/*
 * Robolectric tests run UpdateCenter and DownloadCenter against a StubServer. The stub offers one
 * package version, 1.10, with a 10000-byte file. An update check returns JSON whose url the
 * download then fetches into the app's files folder. Both centers report through listeners on
 * other threads, so each flow waits on a CountDownLatch and records callbacks in a synchronized
 * list in arrival order.
 */
package cn.gardario.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.common.download.DownloadCenter;
import cn.gardario.common.download.IDownloadListener;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.stub.StubServer;
import cn.gardario.stub.UpdateRoute;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {

	private StubServer server;
	private final byte[] apk = new byte[10000];

	@Before
	public void setUp() throws Exception {
		// Bytes cycle through 0 to 255 in order, so a truncated or shifted copy fails the final
		// array comparison.
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		UpdateRoute route = new UpdateRoute("/update/file").add("gardario", "tv", "cn.gardario.vui", "1.10",
				"faster", apk);
		// One route object serves both the check path and the file path it was built with.
		server = StubServer.start().route("/update", route).route("/update/file", route);
		Network.checkNetworkConnected(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs a single update check and waits up to five seconds for a result or an error. It returns
	 * the callbacks heard, with "start" expected first and the JSON or the error second.
	 */
	private List<String> check(String domain, String version) throws InterruptedException {
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		UpdateCenter center = new UpdateCenter();
		center.setListener(new IUpdateListener() {
			public void onUpdateStart() {
				heard.add("start");
			}

			public void onResult(String json) {
				heard.add(json);
				done.countDown();
			}

			public void onError(ErrorUtil error) {
				heard.add("error " + error.code);
				done.countDown();
			}
		});
		center.setDomain(domain);
		center.setVendor("gardario");
		center.setType("tv");
		center.setPackage("cn.gardario.vui");
		center.setVersion(version);
		center.setUdid("0123456789");
		center.update();
		// Fails the test if neither onResult nor onError arrives in time.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return heard;
	}

	@Test
	public void aNewerVersionIsFoundAndDownloadedWithProgress() throws Exception {
		// 1.9 must count as older than 1.10, so versions are compared by number per part; as plain
		// strings, "1.9" would sort after "1.10".
		List<String> heard = check(server.url("/update"), "1.9");
		assertEquals("start", heard.get(0));
		JSONObject answer = new JSONObject(heard.get(1));
		assertEquals(0, answer.getInt("rc"));
		assertEquals("1.10", answer.getString("version"));

		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/update.apk");
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		DownloadCenter download = new DownloadCenter();
		download.setListener(new IDownloadListener() {
			public void onDownloadStart() {
				events.add("start");
			}

			public void onProgress(long totalSize, long downloadedSize) {
				events.add(totalSize + "/" + downloadedSize);
			}

			public void onDownloadComplete(String result) {
				events.add("done " + result);
				done.countDown();
			}

			public void onError(ErrorUtil error) {
				events.add("error " + error.code);
				done.countDown();
			}
		});
		download.setUrl(answer.getString("url"));
		download.setFilePath(file.getPath());
		download.download();
		assertTrue(done.await(5, TimeUnit.SECONDS));

		assertEquals("start", events.get(0));
		// The progress line just before completion must report the full size as both total and
		// downloaded, 10000/10000.
		assertEquals("10000/10000", events.get(events.size() - 2));
		assertEquals("done " + file.getPath(), events.get(events.size() - 1));
		// The saved file must match the stub's bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void currentVersionGetsNoFileAndFailuresReachTheListener() throws Exception {
		// Asking with the current version yields a result whose url is empty.
		assertEquals("", new JSONObject(check(server.url("/update"), "1.10").get(1)).getString("url"));
		// A path with no route must reach the listener as error -110003.
		assertEquals("error -110003", check(server.url("/nothing"), "1.0").get(1));
	}
}
