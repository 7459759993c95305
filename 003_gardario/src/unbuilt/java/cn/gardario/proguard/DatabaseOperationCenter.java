/*
 * Runs DatabaseTask objects one at a time, in enqueue order, on a background thread against the
 * shared ContactDatabase. enqueue starts a worker only when none is running. The worker drains the
 * queue, then closes the database and exits once the queue is empty.
 */
package cn.gardario.proguard;

import android.content.Context;

import java.util.LinkedList;

public class DatabaseOperationCenter {
	private LinkedList tasks = new LinkedList();
	private Context context = null;
	private boolean running = false;
	private Thread worker = null;

	public DatabaseOperationCenter(Context context) {
		this.context = context;
	}

	public void enqueue(DatabaseTask task) {
		synchronized (tasks) {
			tasks.add(task);
			// running is read and set under the queue lock, so at most one worker exists at a
			// time.
			if (!running) {
				running = true;
				worker = new Thread(new QueueWorker());
				worker.setPriority(Thread.MAX_PRIORITY);
				worker.setName("DataBaseOperateCenter");
				worker.start();
			}
		}
	}
	
	private class QueueWorker implements Runnable {
		@Override
		public void run() {
			boolean idle = false;
			try {
				if (tasks.size() > 0) {
					DatabaseTask task = null;
					ContactDatabase database = ContactDatabase.getInstance(context);
					database.openReadableDatabase();
					try {
						while(!idle){
							// Tasks run while the queue lock is held, so enqueue blocks until the
							// current task finishes. The empty check, the close and running=false
							// happen under the same lock, so a task added afterwards starts a new
							// worker.
							synchronized (tasks) {
								if (tasks.isEmpty()) {
									database.close();
									running = false;
									idle = true;
								} else {
									task = (DatabaseTask)tasks.removeFirst();
									if(task != null){
										task.execute(database);
									}
								}
							}
						}
					} finally {
						database.close();
						database = null;
					}
				}
			} finally {
				// If a task threw, idle is still false. running is reset so the next enqueue
				// starts a worker for the tasks left in the queue.
				if (!idle) {
					synchronized (tasks) {
						running = false;
					}
				}
			}
		}
	}
}
