/*
 * Runs queued initialization callbacks one at a time on a single low-priority background thread,
 * highest priority first. addOperate appends a task under the instance lock and starts a worker
 * when none is running. The worker re-sorts the queue, runs the head outside the lock, then
 * removes it. Once the queue is empty it clears isRunning and exits, so a later add starts a fresh
 * worker.
 */
package cn.gardario.common.wizard;

import android.content.Context;

import cn.gardario.common.util.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class InitWizardCenter {

	public static final String TAG = "InitWizardCenter";
	
	/**
	 * The queue is shared by callers and the worker; every access is under the instance lock,
	 * while the callback itself runs without it.
	 */
	private LinkedList mOperates = new LinkedList();
	
	private boolean isRunning = false;
	
	private Thread mInitThread = null;
	private static InitWizardCenter mInitWizardCenter = null;
	
	private InitWizardCenter(Context context)
	{
		
	}
	/**
	 * Lazily creates the single instance; the constructor does not use the context argument.
	 */
	public static InitWizardCenter getInitWizardCenter(Context context)
	{
		if (mInitWizardCenter == null)
		{
			mInitWizardCenter = new InitWizardCenter(context);
		}
		
		return mInitWizardCenter;
	}
	
	public synchronized void addOperate(String tag , int priority , IInitWizardOperate operate)
	{
		mOperates.add(new InitWizardOperate(tag, priority, operate));
		
		// isRunning is cleared only under the same lock when the worker finds the queue empty, so
		// an add cannot slip in after that check without starting a new thread.
		if (!isRunning)
		{
			isRunning = true;
			mInitThread = new Thread(new SyncRunnable());
			mInitThread.setPriority(Thread.MIN_PRIORITY);
			mInitThread.setName(TAG);
			mInitThread.start();
			
		}
	}
	
	private class InitWizardOperate
	{
		public String tag = "";
		public int priority = 0;
		public IInitWizardOperate operate = null;
		public InitWizardOperate(String tag , int priority , IInitWizardOperate operate)
		{
			this.tag = tag;
			this.operate = operate;
			this.priority = priority;
		}
	}
	
	private class SyncRunnable implements Runnable
	{

		@Override
		public void run() {
			isRunning = true;
			
			while (true)
			{
				InitWizardOperate initWizardOperate;
				synchronized (InitWizardCenter.this)
				{
					if (mOperates.size() == 0)
					{
						isRunning = false;
						return;
					}
					// Sorting on every pass lets tasks added while another was running still move
					// ahead by priority.
					Collections.sort(mOperates, new InitWizardOperateComparator());
					initWizardOperate  = (InitWizardOperate) mOperates.getFirst();
				}
				{
					if (initWizardOperate != null && initWizardOperate.operate != null)
					{
						LogUtil.d(TAG, "init start: tag:" + initWizardOperate.tag + "; priority:" + initWizardOperate.priority);
						initWizardOperate.operate.initialization();				
						LogUtil.d(TAG, "init end");
					}
					synchronized (InitWizardCenter.this)
					{
						// The task is removed only after its callback returns, so it stays at the
						// head of the queue while it runs.
						mOperates.removeFirst();
					}
				}	
				
			}
		}
		
	}
	
	private class InitWizardOperateComparator implements Comparator
	{

		/**
		 * Orders by descending priority with nulls last: priorities 1 and 5 give 5 - 1 = 4, which
		 * places the 5 first.
		 */
		public int compare(InitWizardOperate object1, InitWizardOperate object2)
		{
			if (object1 == null)
			{
				return 1;
			}
			else if (object2 == null)
			{
				return -1;
			}
			
			return (object2.priority - object1.priority);
		}
		
		@Override
		public int compare(Object object1, Object object2) {
			return compare((InitWizardOperate) object1, (InitWizardOperate) object2);
		}	
	}
}
