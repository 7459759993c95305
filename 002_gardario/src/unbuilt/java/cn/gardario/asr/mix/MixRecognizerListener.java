/*
 * Adds network results and separate local and network end reports to the local callbacks.
 */
package cn.gardario.asr.mix;

import cn.gardario.asrfix.FixRecognizerListener;
import cn.gardario.common.USCError;

public interface MixRecognizerListener extends FixRecognizerListener {

    void onNetResult(String str, boolean lastResult);

    void onFixEnd(USCError error);

    void onNetEnd(USCError error);
    
}
