/*
 * Thread that loads the fixRecognizer model, logging before and after. It then calls onModelLoaded
 * and onInitDone on this same thread, checking for a callback before each call.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;

class FixInitThread extends Thread {
    final UnifiedRecognizer recognizer;
    FixInitThread(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    @Override
    public void run()
    {
        super.run();
        LogUtil.d("Recognizer", (new StringBuilder()).append("UscFixRecognizer initModel").toString());
        recognizer.fixRecognizer.initModel();
        LogUtil.d("Recognizer", (new StringBuilder()).append("UscFixRecognizer initModel done!").toString());
        if(recognizer.callback != null)
            recognizer.callback.onModelLoaded();
        if(recognizer.callback != null)
            recognizer.callback.onInitDone();
    }
}
