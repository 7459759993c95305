/*
 * Adapts engine callbacks to AsrRecognizer by calling its protected hooks, adding side effects on
 * the recognizer's helpers. onStop calls the volume helper's markStart, and onEngineStatus calls
 * its markEnd. onStartRecognizer starts VAD only when params are enabled, and onCancelled does
 * nothing.
 */
package cn.gardario.asr;

class RecognizerCallbacks implements RecognizerListener {
    final AsrRecognizer recognizer;
    
    RecognizerCallbacks(AsrRecognizer r) {
        recognizer = r;
    }

    @Override
    public void onRecognitionResult(String partial, boolean isFinish) {
        recognizer.onResult(partial, isFinish);
    }

    @Override
    public void onEngineStatus(int statusCode) {
        recognizer.volumeHelper.markEnd();
        recognizer.onEngineStatus(statusCode);
    }

    @Override
    public void onVADTimeout() {
        recognizer.onVadTimeout();
    }

    @Override
    public void onUpdateVolume(int volume) {
        recognizer.onVolumeUpdate(volume);
    }

    @Override
    public void onEngineParam(int paramId) {
        recognizer.onEngineParam(paramId);
    }

    @Override
    public void onStop() {
        recognizer.volumeHelper.markStart();
        recognizer.onStop();
    }

    @Override
    public void onStartRecognizer() {
        if (recognizer.params.isEnabled()) {
            recognizer.vadHelper.start();
        }
        recognizer.onStart();
    }

    @Override
    public void onAudioData(boolean speaking, byte[] buffer, int offset, int length) {
        recognizer.onAudioData(speaking, buffer, offset, length);
    }

    @Override
    public void onRecognizerStart() {
        recognizer.onRecognizerStart();
    }

    @Override
    public void onReset() {
        recognizer.onReset();
    }

    @Override
    public void onCancelled() {
    }
}
