/*
 * Receives a result string from the engine; AsrRecognizer.setAudioSink installs it.
 */
package cn.gardario.asr;

public interface ResultCallback {
    void onResult(String data);
}
