/*
 * Orders queued steps by descending priority, with null entries after all others; e.g. priorities
 * 2 and 5 give 5 - 2 = 3, so the priority-5 step sorts first.
 */
package cn.gardario.common.wizard;

import java.util.Comparator;

class InitWizardOperateComparator implements Comparator{
	final InitWizardCenter center;
	InitWizardOperateComparator(InitWizardCenter center){
		this.center = center;
	}
	public int compare(Object arg0, Object arg1) {
		if (arg0 == null) {
            return 1;
        } else if (arg1 == null) {
            return -1;
        } else {
        	InitWizardOperate a = (InitWizardOperate) arg0;
        	InitWizardOperate b = (InitWizardOperate) arg1;
            return b.priority - a.priority;//priority最大的值优先级最高
        }
	}
}
