/*
 * Receives RecognitionThread's output: a matched command string or an error code.
 */
package cn.gardario.vui.wakeup;

/**
 * Description: 离线识别识别结果回调
 */
public interface RecognitionCallback {
    void onResult(String result);
    void onError(int code);
}
