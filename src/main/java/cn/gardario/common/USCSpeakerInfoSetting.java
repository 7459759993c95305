/*
 * Carries one request value, read through getReqInfo; it starts at 0.
 */
package cn.gardario.common;

/**
 * Which speaker information the app asks the recognizer for.
 */
public class USCSpeakerInfoSetting {
	private int reqInfo = 0;

	public int getReqInfo() {
		return reqInfo;
	}
}
