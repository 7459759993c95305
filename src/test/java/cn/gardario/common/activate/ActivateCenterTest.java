/*
 * Robolectric tests run ActivateCenter against a local StubServer serving the activation route,
 * and check its day counting across a clock change. Each listener callback is written as one line
 * into a shared list. The tests poll that list while draining the main looper, so callbacks posted
 * to the main thread also get recorded.
 */
package cn.gardario.common.activate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.gardario.common.net.Network;
import cn.gardario.stub.ActivationRoute;
import cn.gardario.stub.StubServer;
import cn.gardario.vui.util.ActivateUtil;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivateCenterTest {

	private StubServer server;
	/**
	 * The list is synchronized because callbacks can arrive from a thread other than the test
	 * thread.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = StubServer.start().route("/security/security", new ActivationRoute());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The domain points at the stub route; only the udid varies between tests.
	 */
	private ActivateCenter center(String udid) {
		ActivateCenter center = new ActivateCenter();
		center.setListener(new IActivateListener() {
			public void status(String status) {
				heard.add("status " + status);
			}

			public void error(String errorMessage) {
				heard.add("error " + errorMessage);
			}
		});
		center.setDomain(server.url("/security/security"));
		center.setVendor("gardario");
		center.setType("tv");
		center.setPackage("cn.gardario.vui");
		center.setVersion("1.0");
		center.setUdid(udid);
		center.setDistributors("shop");
		return center;
	}

	/**
	 * Polls up to 250 times at 20 ms, so about five seconds. Each round idles the main looper so
	 * queued callbacks run. It returns the first line heard, or null on timeout.
	 */
	private String awaitHeard() throws InterruptedException {
		for (int i = 0; i < 250 && heard.isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return heard.isEmpty() ? null : heard.get(0);
	}

	@Test
	public void theServerRefusesAndTheListenerHearsAnErrorWithNoFlag() throws Exception {
		Network.checkNetworkConnected(RuntimeEnvironment.getApplication());
		center("0123456789").activate();
		assertEquals("error -110002", awaitHeard());
	}

	@Test
	public void noNetworkReachesTheListener() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the device look offline, so the listener is expected
		// to receive the no-network status instead of an error.
		shadowOf(cm).setActiveNetworkInfo(null);
		Network.checkNetworkConnected(RuntimeEnvironment.getApplication());
		center("0123456789").activate();
		assertEquals("status " + ActivateUtil.ACTIVATE_NO_NETWOEK, awaitHeard());
	}

	@Test
	public void trialDaysCountAcrossSummerTime() throws Exception {
		// mDateFormat is static and shared with every caller. Its zone is saved here and restored
		// in finally so the Berlin zone does not leak into other tests.
		TimeZone zone = ActivateUtil.mDateFormat.getTimeZone();
		ActivateUtil.mDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// In Berlin this span crosses the switch to summer time on 30 March 2014. It is
			// therefore 15 days less an hour, and rounding still gives 15.
			assertEquals(15, ActivateUtil.getLimitDate(ActivateUtil.mDateFormat.parse("2014-03-20"),
					ActivateUtil.mDateFormat.parse("2014-04-04")));
			// Reversed dates give a negative count.
			assertEquals(-1, ActivateUtil.getLimitDate(ActivateUtil.mDateFormat.parse("2014-10-02"),
					ActivateUtil.mDateFormat.parse("2014-10-01")));
		} finally {
			ActivateUtil.mDateFormat.setTimeZone(zone);
		}
	}
}
