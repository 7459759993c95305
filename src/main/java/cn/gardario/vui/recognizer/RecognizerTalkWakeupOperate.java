/*
 * Forwards wake-up operations to talk.mWakeupPlugin and does nothing when no plugin is present,
 * with getCommandData returning null in that case. startWakeup and startWakeupByCommand start the
 * plugin the same way and differ only in the talk.isWakeUpContainCommand flag they set first,
 * which decides how a hit is handled. setWakeupListener stores the listener on talk, and if
 * talk.mWakeupInitDone is already set it calls onInitDone at once, so a listener registered late
 * still learns that initialization is complete.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.wakeup.IWakeupListener;
import cn.gardario.vui.wakeup.IWakeupOperate;

import java.util.List;

class RecognizerTalkWakeupOperate implements IWakeupOperate {
	
	final RecognizerTalk talk;

	RecognizerTalkWakeupOperate(RecognizerTalk talk) {
		this.talk = talk;
	}

	@Override
	public void setWakeupListener(Object listener) {
		LogUtil.d("RecognizerTalk", "setWakeupListener");
		// null and objects that are not IWakeupListener are ignored, and any earlier listener is
		// kept.
		if (null != listener && listener instanceof IWakeupListener) {
			talk.mWakeupListener = (IWakeupListener) listener;
		} else {
			return;
		}
		// Listeners registered before init finishes are not called here; this covers only the
		// already-done case.
		if (talk.mWakeupInitDone) {
			talk.mWakeupListener.onInitDone();
		}
	}

	@Override
	public void startWakeup() {
		LogUtil.d("RecognizerTalk", "startWakeup");
		// Plain wake-up: a hit is only reported.
		talk.isWakeUpContainCommand = false;
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.startWakeup();
		}
	}

	/**
	 * Wake-up with command: a hit stops wake-up, and a talk starts once the wake-up recording has
	 * stopped (WakeupListenerImpl.onStop).
	 */
	@Override
	public void startWakeupByCommand() {
		LogUtil.d("RecognizerTalk", "startWakeupByCommand");
		// The flag is set before starting, so it is in place when the plugin reports a hit.
		talk.isWakeUpContainCommand = true;
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.startWakeup();
		}
	}

	@Override
	public void stopWakeup() {
		LogUtil.d("RecognizerTalk", "stopWakeup: " + talk.disableSDKRecording
				+ " mRecordingType:" + talk.mRecordingType);
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.stopWakeup();
		}
	}

	@Override
	public void cancelWakeup() {
		LogUtil.d("RecognizerTalk", "cancelWakeup");
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.cancelWakeup();
		}
	}

	@Override
	public void setCommandData(List command) {
		LogUtil.d("RecognizerTalk", "setCommandData: command " + command);
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.setCommandData(command);
		}
	}

	@Override
	public List getCommandData() {
		LogUtil.d("RecognizerTalk", "setCommandData");
		if (talk.mWakeupPlugin != null) {
			return talk.mWakeupPlugin.getCommandData();
		}
		// Without a plugin, callers get null rather than an empty list.
		return null;
	}

	@Override
	public void setBenchmark(double mark) {
		LogUtil.d("RecognizerTalk", "setBenchmark:mark " + mark);
		if (talk.mWakeupPlugin != null) {
			talk.mWakeupPlugin.setBenchmark(mark);
		}
	}

	@Override
	public void setFarFeild(boolean farFeild) {
		if (talk.mWakeupPlugin != null) {
			// The interface's farFeild parameter is passed to the plugin's setFarField.
			talk.mWakeupPlugin.setFarField(farFeild);
		}
	}

	@Override
	public void init() {
		LogUtil.d("RecognizerTalk", "init");
		if (talk.mWakeupPlugin != null) {
			// init starts the plugin through start2, not startWakeup.
			talk.mWakeupPlugin.start2();
		}
	}
}
