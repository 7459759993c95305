/*
 * Callbacks the engine issues to its owner during a session, on top of the inherited result
 * callbacks; onAudioData carries a slice of audio with a speech flag.
 */
package cn.gardario.asr;

public interface RecognizerListener extends RecognitionResultListener {
    
    public void onStartRecognizer();
    
    public void onEngineStatus(int statusCode);

    public void onCancelled();
    
    public void onEngineParam(int paramId);
    
    public void onAudioData(boolean isSppeeching, byte[] data, int offset, int len);

    public void onStop();

    public void onReset();
}
