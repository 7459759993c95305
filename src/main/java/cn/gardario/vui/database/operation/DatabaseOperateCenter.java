/*
 * Runs queued DatabaseOperate tasks one at a time on a low-priority background thread against the
 * shared DatabaseHelper. addOperate puts a task into a set and starts a worker when none is alive.
 * The worker takes tasks in HashSet iteration order, not insertion order, and stops once the set
 * is empty. A separate set of string tags lets callers mark sync work in progress, so isSyncIdle
 * reports true when no tag remains. release closes the database and nulls both sets, which makes
 * the worker leave its loop at its next check.
 */
package cn.gardario.vui.database.operation;

import android.content.Context;

import cn.gardario.common.util.LogUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DatabaseOperateCenter {
	/**
	 * A HashSet, so the same operate object added twice while still queued runs once.
	 */
	private Set operates = new HashSet();
	private Set syncTags = new HashSet();
	private Context context = null;
	private DatabaseHelper databaseHelper;
	private Thread worker = null;

	public DatabaseOperateCenter(Context context) {
		this.context = context;
		this.databaseHelper = DatabaseHelper.getInstance(context);
	}

	public void addOperate(DatabaseOperate operate) {
		LogUtil.d("DataBaseOperateCenter", "addOperate: operate " + operate);
		synchronized (operates) {
			operates.add(operate);
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(new OperateRunner());
				worker.setPriority(Thread.MIN_PRIORITY);
				worker.setName("DataBaseOperateCenter");
				worker.start();
			}
		}
	}

	/**
	 * Removes and returns whichever element the iterator yields first, or null when the set is
	 * empty.
	 */
	private DatabaseOperate pollOperate() {
		Set ops = operates;
		if (ops != null) {
			synchronized (ops) {
				// for loop to find the set head element
				for (Iterator iter = ops.iterator(); iter.hasNext();) {
					DatabaseOperate obj = (DatabaseOperate) iter.next();
					iter.remove();
					return obj;
				}
			}
		}
		return null;
	}

	/* ====================sync task tags=================== */
	public boolean addSyncTask(String operate) {
		LogUtil.d("DataBaseOperateCenter", "addSyncTask: tag " + operate);
		synchronized (syncTags) {
			return syncTags == null ? false : syncTags.add(operate);
		}
	}

	public boolean removeSyncTask(String operate) {
		LogUtil.d("DataBaseOperateCenter", "addSyncTask: tag " + operate);
		synchronized (syncTags) {
			return syncTags == null ? false : syncTags.remove(operate);
		}
	}

	public boolean isSyncIdle() {
		synchronized (syncTags) {
			return syncTags == null ? true : syncTags.isEmpty();
		}
	}

	public DatabaseHelper getDatabase() {
		return databaseHelper;
	}

	public void release() {
		LogUtil.d("DataBaseOperateCenter", "release");
		context = null;
		synchronized (this) {
			if (databaseHelper != null) {
				databaseHelper.closeDatabases();
				databaseHelper = null;
			}
		}
		synchronized (operates) {
			if (operates != null) {
				operates.clear();
				operates = null;
			}
		}
		synchronized (syncTags) {
			if (syncTags != null) {
				syncTags.clear();
				syncTags = null;
			}
		}
	}

	private class OperateRunner implements Runnable {
		@Override
		public void run() {
			while (true) {
				Set ops = operates;
				if (ops == null) {
					break;
				}
				synchronized (ops) {
					if (ops.isEmpty()) {
						// worker is cleared while the set's lock is held, so a concurrent
						// addOperate either puts its task in before this empty check or finds no
						// live worker and starts one.
						worker = null;
						break;
					}
				}
				DatabaseOperate operate = pollOperate();
				if (operate != null) {
					// The task runs while holding the center's monitor, which release also takes,
					// so release waits for a running task before closing the database.
					synchronized (DatabaseOperateCenter.this) {
						if (databaseHelper == null) {
							break;
						}
						operate.execute(databaseHelper);
					}
				}
			}
			LogUtil.d("DataBaseOperateCenter", "mSaveOperates empty, break out of loop!");
		}
	}
}
