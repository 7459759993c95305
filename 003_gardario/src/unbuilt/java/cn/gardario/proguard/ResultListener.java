/*
 * Receives either a result text or a typed error from a request.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;

public interface ResultListener {
    void onResult(String resultText);
    void onError(int type, ErrorUtil error);
}
