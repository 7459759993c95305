/*
 * Maps a numeric result code to an ErrorResult carrying a fixed user-facing message. For the error
 * codes that have their own case, it also logs a debug line naming the error. Code 0 and -102000
 * get a message without a log line, and several codes share the same message text.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

public class ErrorResult extends ErrorUtil {

	public ErrorResult(int code, String message) {
		super(code, message);
	}

	/**
	 * Builds a new instance on every call.
	 */
	public static ErrorResult fromCode(int code) {
		switch (code) {
		case 0:
			return new ErrorResult(0, "操作成功");
		case -102001:
			LogUtil.d("ErrorUtil", "RETURN_EXCEPTION_RESULT : 获取信息失败");
			return new ErrorResult(-102001, "主人，网络似乎走神了");
		case -102002:
			LogUtil.d("ErrorUtil", "LOCATION_DISABLED : 定位服务被关闭");
			return new ErrorResult(-102002, "设备无法定位，请确认开启GPS");
		case -102004:
			LogUtil.d("ErrorUtil", "LOCATE_TIMEOUT : 定位超时");
			return new ErrorResult(-102004, "设备定位失败，请检查再试");
		case -102005:
			LogUtil.d("ErrorUtil", "LOCATE_NO_RESULT : 定位失败");
			return new ErrorResult(-102005, "设备定位失败，请检查再试");
		case -102010:
			LogUtil.d("ErrorUtil", "CITY_POI_LOCATION : 根据城市获取位置信息超时");
			return new ErrorResult(-102010, "主人，获取不到城市信息");
		case -102003:
			LogUtil.d("ErrorUtil", "SEARCH_POI_TIMEOUT : 搜索位置信息超时");
			return new ErrorResult(-102003, "主人，获取不到地图位置信息");
		case -102015:
			LogUtil.d("ErrorUtil", "SEARCH_LOCATION_TIMEOUT : 搜索位置超时");
			return new ErrorResult(-102015, "主人，搜索不到地图位置");
		case -102006:
			LogUtil.d("ErrorUtil", "SEARCH_MUSCI_TIMEOUT : 音乐信息获取超时");
			return new ErrorResult(-102006, "主人，网络似乎走神了");
		case -102013:
			LogUtil.d("ErrorUtil", "NETWORK_EXCEPTION : 网络异常");
			return new ErrorResult(-102013, "网络异常，请检查设备网络再试");
		case -102014:
			LogUtil.d("ErrorUtil", "RUNTIME_EXCEPTION : 系统错误");
			return new ErrorResult(-102014, "报告，系统出错啦");
		case -102008:
			LogUtil.d("ErrorUtil", "SEARCH_STOCK_TIMEOUT : 股票信息获取超时");
			return new ErrorResult(-102008, "主人，网络似乎走神了");
		case -102009:
			LogUtil.d("ErrorUtil", "SEARCH_WEATHER_TIMEOUT : 天气信息获取超时");
			return new ErrorResult(-102009, "主人，网络似乎走神了");
		case -102012:
			LogUtil.d("ErrorUtil", "SEARCH_POI_BAIDU_CITY_NULL : 搜索城市结果为空");
			return new ErrorResult(-102012, "亲，您说的城市不存在");
		case -102000:
			return new ErrorResult(-102000, "主人，找不到你说的地址");
		// Unknown codes keep their own value, so fromCode(-1) yields code -1 with the generic
		// message.
		default:
			LogUtil.d("ErrorUtil", "code : 未知错误");
			return new ErrorResult(code, "好像出错了，请稍后再试");
		}
	}
}
