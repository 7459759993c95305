package cn.gardario.asr.mix.pro;

import cn.gardario.asr.mix.MixRecognizerListener;
import cn.gardario.common.USCError;

import java.util.List;

/**
 * 混合模式识别器监听接口<br>
 */
public interface USCRecognizerListener extends MixRecognizerListener {

	/**
	 * 本地识别结果回调<br>
	 * @param result 本地识别结果
	 */
	void onFixResult(List result, float score);	

	/**
	 * 识别音频结束回调<br>
	 */
	void onRecordingStop();

	/**
	 * 当前用户语法上传状态回调<br>
	 */
	void onUploadUserData(USCError status);

	/**
	 * 识别音频开始回调<br>
	 */
	void onRecordingDataStart();
	
}
