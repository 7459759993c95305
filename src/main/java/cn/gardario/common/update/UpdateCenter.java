/*
 * Runs one update check per update() call on a new thread. The setters trim their input and ignore
 * null or empty values, so a field once set cannot be cleared back to empty. The worker requires a
 * server address and Network's cached connected flag, then issues a GET whose query comes from
 * PARAMS_FORMAT and hands the body or an error to the listener. cancel only suppresses the result
 * and error callbacks; the request itself still runs to its end.
 */
package cn.gardario.common.update;

import cn.gardario.common.DataTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.LogUtil;

/**
 * Asks the update server whether a newer version of this package exists (GET with vendor, type,
 * package, version and udid) and hands its answer to the listener, on a worker thread.
 */
public class UpdateCenter {
    public final static String TAG = "UpdateCenter";

    private int mTimeout = 10 * 1000;
    private String mDomain = "";
    private String PARAMS_FORMAT = "vendor={0}&type={1}&package={2}&version={3}&udid={4}";

    private String mVendor = "";
    private String mType = "";
    private String mPackage = "";
    private String mVersion = "";
    private String mUdid = "";

    private static final int ERROR_CODE_PARAMS = -110001;
    private static final int ERROR_CODE_NETWORK_NOT_CONNECT = -110004;
    private static final int ERROR_CODE_SERVER_ERROR = -110003;

    private IUpdateListener mUpdateListener = null;
    private boolean mCancelMark = false;

    public void update() {
        LogUtil.d(TAG, "update");
        // Reset on each call, so a cancel from an earlier check does not silence this one.
        mCancelMark = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // onUpdateStart is sent even after cancel, because only the result and error paths
                // check mCancelMark.
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateStart();
                }
                if (mDomain.equals("")) {
                    onError(ERROR_CODE_PARAMS, "no update server");
                    return;
                }
                // This reads the flag cached by Network, not the live state; if neither
                // checkNetworkConnected nor judgeCurrentNetTpe ran beforehand, it is false and the
                // check fails with ERROR_CODE_NETWORK_NOT_CONNECT.
                if (!Network.hasNetWorkConnect()) {
                    onError(ERROR_CODE_NETWORK_NOT_CONNECT, "no network");
                    return;
                }
                try {
                    // The 10,000 ms of mTimeout applies to both connecting and reading; the
                    // parameters are appended after "?" to mDomain as it stands.
                    String response = DefaultHttpRequest.getHttpResponse(mDomain + "?" + getParams(), "GET",
                            mTimeout);
                    if (!mCancelMark && mUpdateListener != null) {
                        mUpdateListener.onResult(response);
                    }
                } catch (Exception e) {
                    // Any exception lands here, including a non-2xx status thrown by
                    // DefaultHttpRequest and one thrown from the listener's onResult, and is
                    // reported as ERROR_CODE_SERVER_ERROR with the exception's text.
                    onError(ERROR_CODE_SERVER_ERROR, String.valueOf(e));
                }
            }
        }).start();
    }

    private void onError(int code, String message) {
        LogUtil.e(TAG, "update error " + code + " " + message);
        if (!mCancelMark && mUpdateListener != null) {
            mUpdateListener.onError(new ErrorUtil(code, message));
        }
    }

    public void cancel() {
        mCancelMark = true;
    }

    public void setListener(IUpdateListener listener) {
        mUpdateListener = listener;
    }

    public void setDomain(String url) {
        if (url != null && !url.equals("")) {
            mDomain = url.trim();
        }
    }

    public void setVendor(String vendor) {
        if (vendor != null && !vendor.equals("")) {
            mVendor = vendor.trim();
        }
    }

    public void setType(String type) {
        if (type != null && !type.equals("")) {
            mType = type.trim();
        }
    }

    public void setPackage(String packageName) {
        if (packageName != null && !packageName.equals("")) {
            mPackage = packageName.trim();
        }
    }

    public void setVersion(String version) {
        if (version != null && !version.equals("")) {
            mVersion = version.trim();
        }
    }

    public void setUdid(String udid) {
        if (udid != null && !udid.equals("")) {
            mUdid = udid.trim();
        }
    }

    private String getParams() {
        // The five values go in the order of the placeholders {0} to {4}; a value never set is
        // passed as "".
        return DataTool.formatString(PARAMS_FORMAT, mVendor, mType, mPackage, mVersion, mUdid);
    }
}
