package cn.gardario.vui.wakeup;

import cn.gardario.common.util.ErrorUtil;

/**
 * Description: 离线识别结果回调
 */
public interface WakeUpRecognizerListener {

	/**
	 * 初始化完成
	 */
	public void onWakeUpInitDone();

	/**
	 * 开始录音
	 */
	public void onWakeUpRecordingStart();

	/**
	 * 停止录音
	 */
	public void onWakeUpRecordingStop();

	/**
	 * 离线识别停止
	 */
	public void onWakeUpRecognizeStop();

	/**
	 * 唤醒成功
	 */
	public void onWakeUpSuccess(String result);

	/**
	 * 离线识别错误
	 */
	public void onWakeUpError(ErrorUtil error);
}
