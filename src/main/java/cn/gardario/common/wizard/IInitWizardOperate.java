/*
 * Contract for a queued startup step; SyncRunnable calls initialization() on the wizard thread.
 */
package cn.gardario.common.wizard;

public interface IInitWizardOperate {
	public abstract void initialization();
}
