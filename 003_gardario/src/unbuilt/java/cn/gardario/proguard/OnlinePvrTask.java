/*
 * Builds a PVR request URL from credentials, location, content and device data, sends it as an
 * HTTP GET, and reports the outcome to a listener. The constructor only stores values, and
 * setTimeouts may adjust the timeouts before run. run assembles a PvrRequest, asks it for the URL,
 * and checks the inherited stopped and canceled flags before sending. A successful call records
 * its elapsed time under "s_time", a thrown exception reports error -100002, and cancellation
 * suppresses the callback.
 */
package cn.gardario.proguard;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.logpush.UscLogPush;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConfig;

/**
 * 任务 --> 联网请求
 */
public class OnlinePvrTask extends BaseTask {
    private String userId;
    private String appId;
    private String appKey;
    private String secret;
    private String productId;
    private String pvrType;
    private String latitude;
    private String longitude;
    private String content;
    private String extra;
    private String channel;
    private String sessionKey;
    private String sessionValue;
    private String host;
    private String mac = "";
    private String screen = "";
    private String screenParam = "";
    private String deviceInfo = "";
    /**
     * Defaults passed to the GET unless setTimeouts replaces them; setTimeouts accepts values from
     * 0 to 10000 for each.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 3000;
    private PvrResultListener listener;

    private static final String TAG = "OnlinePVRThread";

    public OnlinePvrTask(PvrResultListener listener, String host,
            String userId, String appId, String appKey, String secret,
            String productId, String pvrType, String latitude,
            String longitude, String content, String extra, String channel,
            String sessionKey, String sessionValue, String deviceInfo, String mac,
            String screen, String screenParam) {
        this.listener = listener;
        this.host = host;
        this.userId = userId;
        this.appId = appId;
        this.appKey = appKey;
        this.secret = secret;
        this.productId = productId;
        this.pvrType = pvrType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.content = content;
        this.extra = extra;
        this.channel = channel;
        this.sessionKey = sessionKey;
        this.sessionValue = sessionValue;
        this.deviceInfo = deviceInfo;
        this.mac = mac;
        this.screen = screen;
        this.screenParam = screenParam;
        Log.d(TAG, "MAC:" + mac + ";SCREN:" + screen + ";SCRENPARAM:" + screenParam);
    }

    /**
     * The read timeout is only considered once the connect timeout is valid. For example,
     * setTimeouts(5000, 20000) sets connect to 5000, keeps read at 3000 and logs a warning, while
     * setTimeouts(-1, 500) changes neither.
     */
    public void setTimeouts(int connectTimeout, int readTimeout) {
        // 连接超时不合法时，读取超时也不设置
        if (connectTimeout >= 0 && connectTimeout <= 10000) {
            this.connectTimeout = connectTimeout;
            if (readTimeout >= 0 && readTimeout <= 10000) {
                this.readTimeout = readTimeout;
                return;
            }
            LogUtil.w(TAG, readTimeout + "out of range,must be 0-10000");
            return;
        }
        LogUtil.w(TAG, connectTimeout + "out of range,must be 0-10000");
    }

    @Override
    public void run() {
        // 通过appId、appKey、secret构建请求信息
        PvrRequest pvrRequest = new PvrRequest(appId, appKey, secret);
        // 设置用户ID
        if (userId != null && !userId.equals("")) {
            pvrRequest.setUserId(userId);
        }
        // 设置文本内容
        pvrRequest.setContent(content);
        // 附加信息
        pvrRequest.setExtra(extra);
        // App端的设备信息
        pvrRequest.setDeviceInfo(deviceInfo);
        // 设置管道信息
        pvrRequest.setChannel(channel);
        // 设置管道的扩展字段
        pvrRequest.setSessionExtra(sessionKey, sessionValue);

        pvrRequest.setMac(mac);
        pvrRequest.setScreen(screen);
        pvrRequest.setScreenParam(screenParam);
        Log.d(TAG, "MAC2:" + mac + ";SCREN2:" + screen + ";SCRENPARAM2:" + screenParam);

        // 生成Url
        String url = pvrRequest.buildUrl(PreferenceConfig.urlParameter, host, pvrType, productId,
                latitude + ',' + longitude);
        // This value reaches onResult unchanged when the URL is empty or the task was already
        // stopped, so listeners must handle it.
        String result = "NO_RESULT";
        if (!TextUtils.isEmpty(url) && !stopped && !canceled) {
            try {
                // 发送请求
                long start = System.currentTimeMillis();
                result = DefaultHttpRequest.getHttpResponse(url, "GET", this.connectTimeout, this.readTimeout);
                long end = System.currentTimeMillis();
                // The elapsed wall-clock time, as a string, is pushed to the semantic log only
                // when the request returns without throwing.
                String cost_time = (end - start) + "";
                UscLogPush.addSematicLog("s_time", cost_time);
            } catch (Exception e2) {
                e2.printStackTrace();
                // Returning here means onResult is never called after onError.
                if (this.listener != null && !canceled) {
                    this.listener.onError(new ErrorUtil(-100002, "语义服务器访问异常"));
                    return;
                }
                return;
            }
        }
        // canceled is checked again after the request, so a cancellation during the call
        // suppresses the result even though the request completed.
        if (!canceled && this.listener != null) {
            this.listener.onResult(result);
        }
    }
}
