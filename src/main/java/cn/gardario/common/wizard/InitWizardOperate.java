/*
 * Queue entry pairing an initialization step with a tag and priority; InitWizardCenter creates it,
 * the comparator orders it, SyncRunnable runs it.
 */
package cn.gardario.common.wizard;

class InitWizardOperate {
	final InitWizardCenter center;
	public String tag = "";
	public int priority = 0;
	public IInitWizardOperate operate = null; 
	public InitWizardOperate(InitWizardCenter center,String tag,int priority,IInitWizardOperate iOperate){
		this.center = center;
		this.tag = tag;
		this.operate = iOperate;
		this.priority = priority;
	}
}
