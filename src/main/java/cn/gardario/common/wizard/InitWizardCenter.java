package cn.gardario.common.wizard;

import android.content.Context;

import java.util.LinkedList;

/**
 * Queues startup steps and runs them one at a time on a single background thread, with the highest
 * priority first.
 */
public class InitWizardCenter {
	public static final String TAG = "InitWizardCenter";
	
	LinkedList mOperates = new LinkedList();
	boolean isRunning = false;
	
	private Thread mInitThread = null;
	
	
	private static InitWizardCenter mInitWizardCenter = null;
	
	private InitWizardCenter(Context context){
		
	}
	
	/**
	 * Lazily creates one shared instance and returns it on every later call.
	 */
	public static InitWizardCenter getInitWizardCenter(Context context){
		if (mInitWizardCenter==null) {
			mInitWizardCenter = new InitWizardCenter(context);
		}
		return mInitWizardCenter;
	}
	
	public synchronized void addOperate(String tag,int priority,IInitWizardOperate iOperate){
		mOperates.add(new InitWizardOperate(this, tag, priority, iOperate));
		
		// Starts a runner only while none is marked running, and marks it here so quick adds start
		// no second runner; otherwise the running loop picks up the new entry.
		if (!isRunning) {
			isRunning = true;
			mInitThread = new Thread(new SyncRunnable(this));
			mInitThread.setPriority(Thread.MAX_PRIORITY);
			mInitThread.setName(TAG);
			mInitThread.start();
		}
	}
	
	
}
