/*
 * Opens a session. putMode hands the mode to the base class and keeps it for getCurrentMode. It
 * then emits a SESSION_BEGIN waiting message carrying the configured begin tts and the user's
 * question, and releases itself at once. canHandle rejects every mode.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

public class InitSession extends BaseSession {
	private Mode currentMode = null;

	@Override
	public void putMode(Mode inMode) {
		LogUtil.d("InitSession", "putMode: mode " + inMode);
		LogUtil.d("InitSession", "---------putMode: mode " + inMode);
		super.putMode(inMode);
		this.currentMode = inMode;
		WaitingOutMode outMode = new WaitingOutMode();
		outMode.domain = "SESSION_BEGIN";
		outMode.ttsAnswer = SpeechPrefs.sessionBeginTts;
		outMode.extra = inMode.question;
		outMode.originCode = "";
		outMode.originType = inMode.domain;
		// The source and request id are passed as null, matching the empty originCode set above.
		outputProtocol(outMode.toString(), null, null);
		LogUtil.d("InitSession", "---------putMode---: mode " +inMode );
		release();
	}

	@Override
	public String getType() {
		return "DOMAIN_RECOGNIZER";
	}

	@Override
	public boolean canHandle(Mode inMode) {
		return false;
	}
	public Mode getCurrentMode(){
		return currentMode;
	}

}
