/*
 * Runnable that reports an error of type 2, with code -100004 and a fixed message, to the
 * recognizer's callback if one is set.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

class ModelInitErrorTask implements Runnable {

    final UnifiedRecognizer recognizer;
    ModelInitErrorTask(UnifiedRecognizer owner) {
        recognizer = owner;
    }

    public void run() {
        if(recognizer.callback != null)
            recognizer.callback.onError(2, new ErrorUtil(-100004, "\u79BB\u7EBF\u6A21\u578B\u6B63\u5728\u521D\u59CB\u5316\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5"));
    }
}
