/*
 * Service-side text request by language and URL, reported through a StringCallback, with a call
 * that cancels it.
 */
package cn.gardario.vui.interfaces;

public interface TextService extends ServiceBase {

    void requestText(String language, String url, StringCallback stringCallback);

    void cancelRequest();
}
