/*
 * Turns a numeric wake-up error code into an ErrorUtil with the same code and a fixed message,
 * where codes -1001 to -1008 each get their own text.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.ErrorUtil;

public class ErrorMapper {

    public static ErrorUtil getError(int code) {
    	switch(code) {
    	case -1001:
    		return new ErrorUtil(-1001,
    				"语音唤醒录音设备开启失败");
    	case -1002:
    		return new ErrorUtil(-1002,
    				"语音唤醒录音异常");
    	case -1003:
    		return new ErrorUtil(-1003,
    				"语音唤醒录音停止");
    	case -1004:
    		return new ErrorUtil(-1004,
    				"语音唤醒初始化模型失败");
    	case -1005:
    		return new ErrorUtil(-1005,
    				"语音唤醒传入唤醒命令失败");
    	case -1006:
    		return new ErrorUtil(-1006,
    				"语音唤醒识别异常");
    	case -1007:
    		return new ErrorUtil(-1007,
    				"语音唤醒识别停止");
    	case -1008:
    		return new ErrorUtil(-1008,
    				"语音唤醒检测到系统无更多的空间");
    	// Any other code, including zero or positive ones, keeps its value and gets the generic
    	// unknown-error message.
    	default:
    		return new ErrorUtil(code, "未知错误");
    	}
    }
}
