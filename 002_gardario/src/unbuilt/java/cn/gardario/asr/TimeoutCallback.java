/*
 * Handles the engine timer firing: it logs the timeout, releases the engine, then reports status
 * -62002 to the listener if one is set.
 */
package cn.gardario.asr;

import cn.gardario.asr.util.Logger;

class TimeoutCallback implements TimeoutListener {
   final RecognitionEngine engine; 
    TimeoutCallback(RecognitionEngine e) {
        engine = e;
    }

    @Override
    public void onTimeout() {
        Logger.error("Recognizer timeout(" + engine.timer.getTimeoutMs() + ")");
        engine.releaseEngine();
        if (engine.listener != null) {
            engine.listener.onEngineStatus(-62002);
        }
        
    }
    
}
