/*
 * Serializes every call into a WakeUpJni object behind the wrapper's monitor, so callers on
 * different threads can't interleave init, start, recognize, stop and release; when jni is null
 * the int methods return -1 and getResult returns an empty string.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.LogUtil;

public class WakeUpEngineWrapper {
	private WakeUpJni jni = null;
	
	public WakeUpEngineWrapper(){
		jni = new WakeUpJni();
	}
	
	public synchronized int init(String dirName, short parallel) {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix init");

		if (jni == null) {
			return -1;
		}
		return jni.init(dirName, parallel);
	}

	public synchronized int start(String wakeupWord, String recogWord, String initFile) {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix start");
		if (jni == null) {
			return -1;
		}
		return jni.start(wakeupWord, recogWord, initFile);
	}

	public synchronized int recognize(byte[] data, int datalen) {
		if (jni == null) {
			return -1;
		}
		return jni.recognize(data, datalen);
	}

	public synchronized String getResult() {
		if (jni == null) {
			return "";
		}
		return jni.getResult();
	}

	public synchronized int stop() {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix stop");
		if (jni == null) {
			return -1;
		}
		return jni.stop();
	}

	/**
	 * jni is kept after release, so the same wrapper can be given init and start again, which the
	 * test task does for each file.
	 */
	public synchronized void release() {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix release");
		if (jni != null) {
			jni.release();
		}
	}
}
