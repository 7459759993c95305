package cn.gardario.asr;

import cn.gardario.asr.utils.USCLogDataLisenter;

/**
 * Callbacks for speech end, network end, recording start, upload errors, raw audio chunks and
 * voice-activity start and end, plus inherited events.
 */
public interface AsrCallback extends RecognizerEvents, USCLogDataLisenter {
    public void onSpeechEnd();
    public void onNetEnd(int errorCode);
    public void onRecordingStart();
    public void onUploadError(int errorCode);
    public void onAudioData(boolean end,byte[] bytesBuffer, int offset, int length);
    public void onVadStart();
    public void onVadEnd();
}
