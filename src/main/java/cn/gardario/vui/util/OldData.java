/*
 * Four-field message record (type, data, command, protocal) that writes itself as a JSON-shaped
 * string; the key names toString writes are the same four that readString looks up.
 */
package cn.gardario.vui.util;

import cn.gardario.common.JsonTool;

import java.io.Serializable;

import org.json.JSONObject;

public class OldData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static final String TAG = "OldData";
	private String mType;
	private String mData;
	private String mCommand;
	private String mProtocal;
	
	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmData() {
		return mData;
	}

	public void setmData(String mData) {
		this.mData = mData;
	}

	public String getmCommand() {
		return mCommand;
	}

	public void setmCommand(String mCommand) {
		this.mCommand = mCommand;
	}

	public String getmProtocal() {
		return mProtocal;
	}

	public void setmProtocal(String mProtocal) {
		this.mProtocal = mProtocal;
	}

	/**
	 * Each field is placed between quotes as it is, so a field never set appears as the text null,
	 * e.g. a record with only type "a" set yields "data" : "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\": \"").append(mType).append("\",");
		sb.append("\"data\" : \"").append(mData).append("\",");
		sb.append("\"command\" : \"").append(mCommand).append("\",");
		sb.append("\"protocal\" : \"").append(mProtocal).append("\"}");

		return sb.toString();
	}
	
	/**
	 * Each key is read with an empty default; if parsing yields null, all four fields keep their
	 * previous values.
	 */
	public void readString(String json){
		JSONObject obj = JsonTool.parseToJSONObject(json);
		if (obj != null) {
			mType = JsonTool.getJsonValue(obj, "type", "");
			mData = JsonTool.getJsonValue(obj, "data", "");
			mCommand = JsonTool.getJsonValue(obj, "command", "");
			mProtocal = JsonTool.getJsonValue(obj, "protocal", "");
		}
	}
}
