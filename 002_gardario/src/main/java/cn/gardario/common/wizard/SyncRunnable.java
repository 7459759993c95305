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
		
		if (center.mOperates.size()>0) {
			while(center.mOperates.size()>0){
				// Re-sorts on every pass so that steps added while running still go in by
				// priority.
				Collections.sort(center.mOperates, new InitWizardOperateComparator(center));
				InitWizardOperate iwo = (InitWizardOperate) center.mOperates.getFirst();
				// An entry with no operate object is dropped without running.
				if (iwo!=null && iwo.operate!=null) {
					LogUtil.d(InitWizardCenter.TAG, "init start: tag:"+iwo.tag+"; priority:"+iwo.priority);
					iwo.operate.initialization();
					LogUtil.d(InitWizardCenter.TAG, "init end");
				}
				// Removed only after the step returns, so the head stays queued while it runs.
				center.mOperates.removeFirst();
			}
		}
		
		center.isRunning = false;
	}
}
