/*
 * Callbacks the offline recognizer reports: start, volume, VAD timeout, recording stop, n-best
 * results with a score, and end.
 */
package cn.gardario.asr.fix.pro;

import cn.gardario.common.USCError;

import java.util.List;

public interface USCRecognizerListener {

    void onVADTimeout();

    void onEnd(USCError error);

    void onRecordingStop();

    void onResult(List results, float score);

    void onRecognizerStart();

    void onUpdateVolume(int volume);

    void onRecordingDataStart();
	
}
