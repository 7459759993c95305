/*
 * Background job that prepares the model files, creates and initializes a WakeUpEngine on the
 * recognizer, then posts message 4 on success or message 5 with code -1004 on any failure.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.preference.WakeUpConfig;

class RecognizerInitTask implements Runnable {

	final WakeUpRecognizer recognizer;

	RecognizerInitTask(WakeUpRecognizer r) {
		recognizer = r;
	}

	public void run() {
		String wakeupDics = WakeUpConfig.modelDir;

		ModelLoader data = ModelLoader.getInstance();

		if (data.initModels(recognizer.mContext, recognizer.mFarFeild)) {
			recognizer.juc = new WakeUpEngine();
			if (recognizer.juc.init(wakeupDics, (short) 0) == -1) {
				recognizer.sendMessage(5, Integer.valueOf(-1004));
			} else {
				// RecognitionThread will not run until this is set.
				WakeUpConfig.modelInitialized = true;
				recognizer.sendMessage(4);
			}

		} else {
			recognizer.sendMessage(5, Integer.valueOf(-1004));
		}
	}
}
