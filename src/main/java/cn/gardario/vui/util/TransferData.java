/*
 * Message carrying a type, a data string and a vendor, written to a JSON-shaped string by toString
 * and read back by readString under the keys type, data and vendor.
 */
package cn.gardario.vui.util;

import cn.gardario.common.JsonTool;
import cn.gardario.preference.VuiSettings;

import java.io.Serializable;

import org.json.JSONObject;

public class TransferData implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String TAG = "TransferData";
	
	/**
	 * Vendor is taken from VuiSettings when the object is built; type and data start empty rather
	 * than null.
	 */
	private String mVendor = VuiSettings.projectVendor;
	private String mType = "";
	private String mData = "";

	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}

	public void setData(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\": \"").append(mType).append("\",");
		sb.append("\"data\" : \"").append(mData).append("\",");
		sb.append("\"vendor\" : \"").append(mVendor).append("\"}");

		return sb.toString();
	}

	/**
	 * Reading replaces the local vendor with the received one, or with an empty default when the
	 * key is absent.
	 */
	public void readString(String strJson) {
		JSONObject obj = JsonTool.parseToJSONObject(strJson);
		if (obj != null) {
			mType = JsonTool.getJsonValue(obj, "type", "");
			mData = JsonTool.getJsonValue(obj, "data", "");
			mVendor = JsonTool.getJsonValue(obj, "vendor", "");
		}
	}
}
