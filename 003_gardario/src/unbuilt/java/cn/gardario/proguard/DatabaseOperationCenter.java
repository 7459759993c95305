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
		tasks.add(task);
		if (!running) {
			worker = new Thread(new QueueWorker());
			worker.setPriority(Thread.MAX_PRIORITY);
			worker.setName("DataBaseOperateCenter");
			worker.start();
		}
	}
	
	private class QueueWorker implements Runnable {
		@Override
		public void run() {
			running = true;
			if (tasks.size() > 0) {
				DatabaseTask task = null;
				ContactDatabase database = ContactDatabase.getInstance(context);
				database.openReadableDatabase();
				while(tasks.size() > 0){
					synchronized (tasks) {
						if (tasks.isEmpty()) {
							continue;
						} else {
							task = (DatabaseTask)tasks.getFirst();
							if(task != null){
								task.execute(database);
							}
							tasks.removeFirst();
						}
					}
				}
				database.close();
				database = null;
			}
			running = false;
		}
	}
}
