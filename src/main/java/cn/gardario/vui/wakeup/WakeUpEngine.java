/*
 * Wraps WakeUpJni, making each call synchronized so threads cannot interleave engine calls. When
 * jni is null the int methods return -1, getResult returns "" and getPcm returns null.
 * AsyncTestTask uses the order init, start, repeated recognize/getResult, then release. jni is
 * assigned only in the constructor.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.LogUtil;

public class WakeUpEngine {

	private WakeUpJni jni = null;

	public WakeUpEngine() {
		jni = new WakeUpJni();
	}

	synchronized public int init(String file, short reco_mode) {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix init");
		if (this.jni == null) {
			return -1;
		}
		return this.jni.init(file, reco_mode);
	}

	synchronized public int start(String type, String range, String filename) {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix start");
		if (this.jni == null) {
			return -1;
		}
		return this.jni.start(type, range, filename);
	}

	synchronized public int recognize(byte[] data, int size) {
		if (this.jni == null) {
			return -1;
		}
		return this.jni.recognize(data, size);
	}

	synchronized public String getResult() {
		if (this.jni == null) {
			return "";
		}
		return this.jni.getResult();
	}

	synchronized public int stop() {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix stop");
		if (this.jni == null) {
			return -1;
		}
		return this.jni.stop();
	}

	/**
	 * Unlike the other methods, release reports nothing and simply does nothing without jni.
	 */
	synchronized public void release() {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix release");
		if (this.jni != null) {
			this.jni.release();
		}
	}

	synchronized public byte[] getPcm() {
		LogUtil.i("WakeUpUSCFix", "WakeUpUSCFix getPcm");
		if (this.jni != null) {
			return this.jni.getpcm();
		}
		return null;
	}
}
