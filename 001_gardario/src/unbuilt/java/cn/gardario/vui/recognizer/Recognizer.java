/*
 * Declares the control interface for a speech recognizer: setters for server URL, language, app
 * key, mode, timeout and a VAD switch; lifecycle calls from prepare and start through pause,
 * resume, stop, cancel and release; and an error hook.
 */
package cn.gardario.vui.recognizer;

import cn.gardario.common.util.ErrorUtil;

public interface Recognizer {

    void start();

    void stop();

    void reset();

    void cancel();

    void release();

    void onError(ErrorUtil errorUtil);

    void setServerUrl(String url);

    void setLanguage(String language);

    void setAppKey(String key);

    void setMode(int mode);

    void prepare();

    void finish();

    void setTimeout(int timeout);

    void setVadEnabled(boolean enabled);

    void pause();

    void resume();
}
