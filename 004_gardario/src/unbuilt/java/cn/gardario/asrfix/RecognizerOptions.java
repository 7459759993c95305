/*
 * Extends RecognizerParams with an integer mode that defaults to 0 and an enabled flag that
 * defaults to true; enabled is package-visible, so same-package code can change it without the
 * setter.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.RecognizerParams;

/**
 * <p>
 * <strong>实现原理：</strong><br>
 * 封装识别参数
 * 
 */
public class RecognizerOptions extends RecognizerParams {

	/**
	 * 参数类型
	 */
	private int mode = 0;

	/**
	 * 是否启用（默认为开启）
	 */
	boolean enabled = true;
	
	/**
	 * 设置参数类型
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * 获取设置的参数类型
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * 获取启用状态
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 设置启用状态
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
