/*
 * Relays the network recognizer's callbacks into the owning mix recognizer. Results go to the mix
 * listener as network results, and the engine status code marks the network side ended. Engine
 * parameter codes become user-data upload reports, and the other callbacks are dropped.
 */
package cn.gardario.asr.mix;

import cn.gardario.asr.RecognizerListener;

class MixNetListenerAdapter implements RecognizerListener {

    final BaseMixRecognizer owner;

    MixNetListenerAdapter(BaseMixRecognizer recognizer) {
        owner = recognizer;
    }

    @Override
    public void onRecognitionResult(String str, boolean isLast) {
        if (owner.mixListener != null)
            owner.mixListener.onNetResult(str, isLast);
    }

    @Override
    public void onEngineStatus(int i) {
        owner.netStatus = owner.netRecognizer.getStatus();
        // A nonzero status turns the network path off only when mode is 1 or fallbackToFix is set;
        // otherwise the path stays active.
        if (i != 0 && (owner.mode == 1 || owner.fallbackToFix))
            owner.stateController.setNetActive(false);
        // netEnded is set before onNetEnd is called, so a listener that reads the owner already
        // sees the network side finished.
        owner.netEnded = true;
        if (owner.mixListener != null)
            owner.mixListener.onNetEnd(owner.errorMapper.netError(i));
    }

    @Override
    public void onStartRecognizer() {
        
    }

    @Override
    public void onRecognizerStart() {
        
    }

    @Override
    public void onCancelled() {
        
    }

    @Override
    public void onStop() {
        
    }

    @Override
    public void onVADTimeout() {
        
    }

    @Override
    public void onReset() {
        
    }

    @Override
    public void onUpdateVolume(int i) {
        
    }

    @Override
    public void onAudioData(boolean flag, byte abyte0[], int i, int j) {
        
    }

    @Override
    public void onEngineParam(int i) {
        owner.handleUserDataUpload(i);
    }

}
