/*
 * Plain holder pairing the returned information text with the request value it answers.
 */
package cn.gardario.common;

/**
 * Speaker information returned by a successful online recognition, with what was asked for.
 */
public class USCSpeakerInformation {
	public String info;
	public int reqInfo;

	public USCSpeakerInformation(String info, int reqInfo) {
		this.info = info;
		this.reqInfo = reqInfo;
	}
}
