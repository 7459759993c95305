/*
 * Robolectric tests of InitWizardCenter's queue. Operations added while one is running must wait
 * and then run by descending priority on the center's worker thread. Quick additions to an idle
 * center must each run exactly once, also highest first. Both tests use the same singleton center,
 * so the second first waits for it to become idle.
 */
package cn.gardario.common.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitWizardCenterTest {

	@Test
	public void operationsQueuedWhileRunningGoHighestPriorityFirstOnTheWorker() throws Exception {
		InitWizardCenter center = InitWizardCenter.getInitWizardCenter(RuntimeEnvironment.getApplication());
		final List<String> order = Collections.synchronizedList(new ArrayList<String>());
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch firstRunning = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(3);

		center.addOperate("first", 1, new IInitWizardOperate() {
			public void initialization() {
				order.add("first");
				threads.add(Thread.currentThread().getName());
				firstRunning.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				done.countDown();
			}
		});
		// Waiting until the first step runs guarantees the next two are queued behind it, not
		// started at once.
		assertTrue(firstRunning.await(5, TimeUnit.SECONDS));
		center.addOperate("low", 2, record("low", order, done));
		// "high" is added after "low" but has priority 9 against 2, so it is expected to run first
		// once "first" is released.
		center.addOperate("high", 9, record("high", order, done));
		release.countDown();

		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("first", "high", "low"), order);
		// The first step must have run on a thread named InitWizardCenter.TAG.
		assertEquals(InitWizardCenter.TAG, threads.get(0));
	}

	@Test
	public void quickAddsOnAnIdleCenterRunEachStepOnceHighestPriorityFirst() throws Exception {
		InitWizardCenter center = InitWizardCenter.getInitWizardCenter(RuntimeEnvironment.getApplication());
		// The center is a shared singleton and may still be busy from the other test, so this test
		// starts only once it is idle.
		while (center.isRunning) {
			Thread.sleep(10);
		}
		final List<String> order = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(3);
		center.addOperate("top", 9, record("top", order, done));
		center.addOperate("mid", 5, record("mid", order, done));
		center.addOperate("low", 1, record("low", order, done));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The extra pause lets any duplicate run land in the list before the order is checked.
		Thread.sleep(100);
		assertEquals(List.of("top", "mid", "low"), order);
	}

	/**
	 * Builds a step that records its name, takes 20 ms, then counts down the shared latch.
	 */
	private static IInitWizardOperate record(final String name, final List<String> order, final CountDownLatch done) {
		return new IInitWizardOperate() {
			public void initialization() {
				order.add(name);
				try {
					// a step takes a while, as a real one does
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				done.countDown();
			}
		};
	}
}
