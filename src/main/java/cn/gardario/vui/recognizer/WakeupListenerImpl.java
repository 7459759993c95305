/*
 * Relays wake-up engine events to the talk's wake-up listener and ties a successful wake-up to
 * starting a talk. onInitDone records that wake-up is initialized, and onSuccess picks the success
 * path from the activation state. onStop starts the talk when isWakeUpSuccess is set, clearing the
 * flag first so that one success starts only one talk.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.VuiSettings;
import cn.gardario.proguard.WakeupListener;

/**
* <p> WakeupListenerImpl </p>
* <p> 唤醒回调监听 </p>
*/
class WakeupListenerImpl implements WakeupListener {

    RecognizerTalk talk;

    WakeupListenerImpl(RecognizerTalk talk) {
        this.talk = talk;
    }

    @Override
	public void onError(ErrorUtil errorInfo) {
		LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onError:error " + errorInfo);
		if (talk.mWakeupListener != null) {
			talk.mWakeupListener.onError(errorInfo);
		}
	}

    @Override
	public void onInitDone() {
		LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onInitDone");
		// Set even when no wake-up listener is registered.
		talk.mWakeupInitDone = true;
		if (talk.mWakeupListener != null) {
			talk.mWakeupListener.onInitDone();
		}
	}

    @Override
	public void onStart() {
		LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onStart");
		if (talk.mWakeupListener != null) {
			talk.mWakeupListener.onStart();
		}
	}

    @Override
	public void onStop() {
		LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onStop");
		if (talk.mWakeupListener != null) {
			talk.mWakeupListener.onStop();
		}
		// The hit of a command wake-up starts the talk now that the wake-up recording has stopped.
		if (talk.isWakeUpSuccess) {
			LogUtil.d("RecognizerTalk", "Wakeup Stoped, Auto Start Talk");
			talk.isWakeUpSuccess = false;
			talk.start();
		}
	}

    @Override
	public void onSuccess(String word) {
		LogUtil.d("RecognizerTalk", "mWakeUpRecognitionListener.onSuccess: result " + word);

        // With the online switch "ON", only activation data whose second entry is "0" takes the
        // direct success path; missing, short or other data goes through
        // requestWakeUpSuccessWithUnActive. With the switch off, success is always direct.
        if (VuiSettings.onlineSwitch.equals("ON")) {
            if (talk.mActiveData != null && talk.mActiveData.length >= 2) {
                LogUtil.d("RecognizerTalk", "activate fileContent[1] :" + talk.mActiveData[1]);
                if (talk.mActiveData[1].equals("0")) {
                    talk.onWakeupSuccess(word);
                } else {
                    talk.requestWakeUpSuccessWithUnActive(word);
                }
            } else {
                talk.requestWakeUpSuccessWithUnActive(word);
            }
        } else {
            talk.onWakeupSuccess(word);
        }
	}

}
