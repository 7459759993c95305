/*
 * Posts the form parameters built by FullVoiceCenter.uploadUserView on its own thread and only
 * logs the response, so the caller never sees the outcome.
 */
package cn.gardario.proguard;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.LogUtil;

class UserViewUploader implements Runnable {
    final String params;
    final FullVoiceCenter center;

    UserViewUploader(FullVoiceCenter fullVoiceCenter, String param) {
        this.center = fullVoiceCenter;
        this.params = param;
    }

    public void run() {
        String result = DefaultHttpRequest.sendPost("http://upload.speechcloud.example/service/uploaduserview", params, 5000,
                10000);
        LogUtil.d("FullVoiceCenter", "viewvalue resutl : " + result);
    }
}
