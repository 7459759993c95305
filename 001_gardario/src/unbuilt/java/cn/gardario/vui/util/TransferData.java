/*
 * Carries one callback's type, result data and the vendor identifier between callers, and turns
 * them into a JSON-style string and back: toString writes the three fields, and readString reads
 * the same three keys into the fields.
 */
package cn.gardario.vui.util;

import cn.gardario.common.JsonTool;
import cn.gardario.preference.PreferenceConfig;

import java.io.Serializable;

import org.json.JSONObject;

/***
 * 回调方法传递的数据结构
 */
public class TransferData implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "TransferData";
	/**
	 * Read from PreferenceConfig once, when the object is created; readString can overwrite it.
	 */
	private String mVendor = PreferenceConfig.vendor;// 集成方标识
	private String mType = ""; // 回调类型
	private String mData = ""; // 回调结果

	/**
	 * 设置回调类型
	 */
	public void setType(String type) {
		mType = type;
	}

	/**
	 * 获取回调类型
	 */
	public String getType() {
		return mType;
	}

	/**
	 * 设置回调数据
	 */
	public void setData(String data) {
		mData = data;
	}

	/**
	 * 获取回调数据
	 */
	public String getData() {
		return mData;
	}

	/***
	 * 将数据以字符串返回
	 */
	@Override
	public String toString() {
		// Built by string concatenation, so the values go in exactly as stored, with nothing
		// escaped.
		String jsonString = "{\"type\": \"" + mType + "\"," + "\"data\" : \""
				+ mData + "\"" + "," + "\"vendor\" : \"" + mVendor + "\"}";
		return jsonString;
	}

	/**
	 * 从字符串里读取数据
	 */
	public void readString(String string) {
		JSONObject json = JsonTool.parseToJSONObject(string);
		// If parsing yields null, all three fields keep their old values; otherwise any missing
		// key sets its field to "", including the vendor.
		if (json != null) {
			mType = JsonTool.getJsonValue(json, "type", "");
			mData = JsonTool.getJsonValue(json, "data", "");
			mVendor = JsonTool.getJsonValue(json, "vendor", "");
		}
	}
}
