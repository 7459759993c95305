package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

/**
 * Background thread that loads the mix model and then signals that the model is loaded and init is
 * done.
 */
class MixInitThread extends Thread {
    final UnifiedRecognizer recognizer;
    MixInitThread(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    @Override
    public void run()
    {
        super.run();
        LogUtil.d("Recognizer", (new StringBuilder()).append("UscMixRecognizer initModel").toString());
        // The result is only logged. The callbacks fire whether or not initModel succeeded.
        boolean flag = recognizer.mixRecognizer.initModel();
        LogUtil.d("Recognizer", (new StringBuilder()).append("UscMixRecognizer initModel done, result: ").append(flag).toString());
        // Reposted to the main thread like the engine's other events: the callback is set only
        // after the constructor that starts this thread has returned.
        recognizer.post(new Runnable() {
            public void run() {
                if(recognizer.callback != null)
                    recognizer.callback.onModelLoaded();
                if(recognizer.callback != null)
                    recognizer.callback.onInitDone();
            }
        });
    }
}
