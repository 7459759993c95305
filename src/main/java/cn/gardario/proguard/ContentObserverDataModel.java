/*
 * Watches content URIs and turns bursts of change notifications into delayed calls to
 * onDataChanged on the handler's thread. A subclass sets context, registers URIs, and starts one
 * or both sync threads. Each change bumps a running count and queues it, then wakes the threads. A
 * woken thread drains the queue through pollOnChangeCount and posts a delayed message: 100 ms for
 * the system thread, 5000 ms for the custom thread. release2 stops the threads and detaches the
 * observer.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.gardario.common.util.LogUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 抽象类，封装了定时监控本地数据库变化并同步的方法
 */
public abstract class ContentObserverDataModel {

	/**
	 * Must be set by the subclass before registerContentObserver2 or unregisterContentObserver2,
	 * because both reach the content resolver through it.
	 */
	protected Context context = null;
	// 存放变化的数量，当它为0时不用同步本地数据
	private int onChangeCount = 0;

	/**
	 * Each instance has its own, and its sync threads wait on it. It holds cumulative change
	 * counts, but only the head is ever read, and polling clears the whole queue.
	 */
	private Queue syncTaskQueue = new LinkedList();

	// 系统数据模块正在同步
	public static boolean syncSystemBusy = false;

	/**
	 * Both threads wait on and drain the same queue, so a change that has already been polled by
	 * one thread is seen as 0 by the other.
	 */
	private Thread systemSyncThread = null;
	private Thread customSyncThread = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the instance.
	 * handleMessage passes the live field, not the polled value, so changes that arrive during the
	 * post delay are included. For example, the poll returns 1 and two more changes arrive within
	 * the 100 ms delay; onDataChanged then receives 3.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LogUtil.d("ContentObserverDataModel", "handleMessage mOnChangeCount :  " + onChangeCount);
			onDataChanged(onChangeCount);
		}
	};

	/**
	 * Given the handler, the observer runs onChange on that handler's thread, so the count is
	 * incremented there and nowhere else.
	 */
	private ContentObserver contentObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onChangeCount++;
			LogUtil.d("ContentObserverDataModel", "onChange mOnchangeCount :  " + onChangeCount);
			synchronized (syncTaskQueue) {
				syncTaskQueue.offer(onChangeCount);
				LogUtil.d("ContentObserverDataModel", "onChange mSyncTaskQueue size : " + syncTaskQueue.size());
				if (syncTaskQueue != null) {
					// Wakes every thread blocked in wait below, not just one.
					syncTaskQueue.notifyAll();
				}
			}
		}
	};

	protected void registerContentObserver2(Uri uri) {
		LogUtil.d("ContentObserverDataModel", "registerContentObserver:uri " + uri);
		// Passing true also reports changes to URIs beneath the given one.
		context.getContentResolver().registerContentObserver(uri, true, contentObserver);
	}

	protected void unregisterContentObserver2() {
		LogUtil.d("ContentObserverDataModel", "unregisterContentObserver");
		context.getContentResolver().unregisterContentObserver(contentObserver);
	}

	/**
	 * The count is cumulative since construction, because the field is only ever incremented.
	 */
	protected abstract void onDataChanged(int onChangeCount);

	/**
	 * Interrupting makes a thread blocked in wait or sleep throw, and its run loop then returns.
	 * removeMessages(0) drops posts that are still pending, since every post uses what 0. Once
	 * handler is null, the threads skip posting. The observer is unregistered before context is
	 * cleared, because unregistering needs context.
	 */
	public void release2() {
		LogUtil.d("ContentObserverDataModel", "release");
		if (systemSyncThread != null) {
			systemSyncThread.interrupt();
		}
		if (customSyncThread != null) {
			customSyncThread.interrupt();
		}
		handler.removeMessages(0);
		handler = null;
		unregisterContentObserver2();
		context = null;
		contentObserver = null;
	}

	/**
	 * Returns the head, which is the count at the first change since the last poll, then empties
	 * the queue. With queue 4,5,6 it returns 4 and leaves the queue empty. It returns 0 when the
	 * queue is empty, and callers treat 0 as nothing to sync.
	 */
	public int pollOnChangeCount() {
		synchronized (syncTaskQueue) {
			int onChangeCount = 0;
			if (syncTaskQueue != null) {
				Iterator it = syncTaskQueue.iterator();
				if (it.hasNext()) {
					onChangeCount = (Integer) it.next();
					LogUtil.d("ContentObserverDataModel", "taskQueue : " + onChangeCount);
					syncTaskQueue.clear();
				}
			}
			return onChangeCount;
		}
	}

	public void startSystemSyncThread() {
		LogUtil.d("ContentObserverDataModel", "startOnChangeThread");
		// Starts a new thread only when none exists or the previous one has exited, for example
		// after release2 interrupted it. Priority 1 is Thread.MIN_PRIORITY.
		if (systemSyncThread == null || (!systemSyncThread.isAlive())) {
			systemSyncThread = new Thread(new SyncSystemRunnable());
			systemSyncThread.setPriority(1);
			systemSyncThread.setName("ContentObserverDataModel");
			systemSyncThread.start();
		}
	}

	public void startCustomSyncThread() {
		LogUtil.d("ContentObserverDataModel", "startOnChangeThread");
		if (customSyncThread == null || (!customSyncThread.isAlive())) {
			customSyncThread = new Thread(new SyncCustomRunnable());
			customSyncThread.setPriority(1);
			customSyncThread.setName("ContentObserverDataModel");
			customSyncThread.start();
		}
	}

	private class SyncSystemRunnable implements Runnable {
		public void run() {
			LogUtil.d("ContentObserverDataModel", "SyncSystemRunnable run");
			while (true) {
				// The flag is static, so it is shared by every instance. While it is set, this
				// loop only sleeps. This class only ever sets it to true, so other code must clear
				// it before another system sync can be posted.
				if (!syncSystemBusy) {
					synchronized (syncTaskQueue) {
						if (syncTaskQueue != null) {
							if (syncTaskQueue.isEmpty()) {
								LogUtil.d("ContentObserverDataModel", "SyncSystemRunnable mSyncTaskQueue.isEmpty()");
								try {
									// wait releases the lock until onChange calls notifyAll. After
									// any wake-up the thread polls, and a result of 0 posts
									// nothing.
									syncTaskQueue.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									return;
								}
							}
						}
					}
					int onChangeQueue = pollOnChangeCount();
					LogUtil.d("ContentObserverDataModel", "SyncSystemRunnable onChangeQueue :　" + onChangeQueue);
					if (onChangeQueue != 0) {
						syncSystemBusy = true;
						Handler syncHandler = handler;
						if (syncHandler != null) {
							syncHandler.sendEmptyMessageDelayed(0, 100);
						}
					}
				}
				try {
					// The one-second pause between rounds lets changes pile up in the queue, and
					// the next poll collapses them into one post.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	private class SyncCustomRunnable implements Runnable {
		public void run() {
			LogUtil.d("ContentObserverDataModel", "SyncCustomRunnable run");
			while (true) {
				synchronized (syncTaskQueue) {
					if (syncTaskQueue != null) {
						if (syncTaskQueue.isEmpty()) {
							LogUtil.d("ContentObserverDataModel", "SyncCustomRunnable mSyncTaskQueue.isEmpty()");
							try {
								syncTaskQueue.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
					}
				}
				int onChangeQueue = pollOnChangeCount();
				LogUtil.d("ContentObserverDataModel", "SyncCustomRunnable onChangeQueue :　" + onChangeQueue);
				if (onChangeQueue != 0) {
					Handler syncHandler = handler;
					if (syncHandler != null) {
						// This thread neither checks nor sets syncSystemBusy, so it keeps posting
						// while a system sync is in progress.
						syncHandler.sendEmptyMessageDelayed(0, 5000);
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

}
