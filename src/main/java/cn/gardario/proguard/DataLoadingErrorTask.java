/*
 * Runnable that reports an error of type 2, with code -100003 and a fixed message, to the
 * recognizer's callback if one is set.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

class DataLoadingErrorTask implements Runnable {
    final UnifiedRecognizer recognizer;
    DataLoadingErrorTask(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    public void run() {
        if(recognizer.callback != null)
            recognizer.callback.onError(2, new ErrorUtil(-100003, "\u6570\u636E\u52A0\u8F7D\u4E2D\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5"));
    }
}
