package cn.gardario.asrfix;

import cn.gardario.asr.BasicRecognizerListener;

/**
 * 本地识别器监听器<br>
 */
public interface FixRecognizerListener extends BasicRecognizerListener{

	/**
	 * SDK取消识别成功后的回调接口
	 */
	public void onCancel();

}
