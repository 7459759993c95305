package cn.gardario.common.wizard;

import cn.gardario.common.util.LogUtil;

import java.util.Collections;

class SyncRunnable implements Runnable{
	final InitWizardCenter center;
	
	SyncRunnable(InitWizardCenter center){
		this.center = center;
	}
	
	public void run() {
		center.isRunning = true;
		
		while (true) {
			InitWizardOperate iwo;
			// The list is read and the running flag cleared under the center's lock, which
			// addOperate holds too, so a step added as the list runs empty is not lost.
			synchronized (center) {
				if (center.mOperates.size() == 0) {
					center.isRunning = false;
					return;
				}
				// Re-sorts on every pass so that steps added while running still go in by
				// priority.
				Collections.sort(center.mOperates, new InitWizardOperateComparator(center));
				iwo = (InitWizardOperate) center.mOperates.getFirst();
			}
			// An entry with no operate object is dropped without running.
			if (iwo!=null && iwo.operate!=null) {
				LogUtil.d(InitWizardCenter.TAG, "init start: tag:"+iwo.tag+"; priority:"+iwo.priority);
				iwo.operate.initialization();
				LogUtil.d(InitWizardCenter.TAG, "init end");
			}
			// Removed only after the step returns, so the head stays queued while it runs.
			synchronized (center) {
				center.mOperates.removeFirst();
			}
		}
	}
}
