/*
 * Callback contract for a speech recogniser that reports initialisation, each talk session from
 * start through recording to stop, cancel or error, and also partial and final text, volume and
 * user-data compilation.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;

public interface IRecognizerTalkListener {
	public void onInitDone();

	public void onDataDone();

	public void onTalkStart();

	public void onTalkRecordingStart();

	public void onTalkRecordingStop();

	public void onTalkStop();

	public void onTalkCancel();

	public void onTalkError(ErrorUtil error);

	public void onTalkResult(String result);

	public void onTalkParticalResult(String partical);

	public void onTalkProtocal(String protocal);

	public void onVolumeUpdate(int value);

	public void onUserDataCompile();

	public void onUserDataCompileDone();

	/**
	 * The active state is reported both as an int here and as a boolean through isActive.
	 */
	public void onActiveStatusChanged(int state);

	public void isActive(boolean active);
}
