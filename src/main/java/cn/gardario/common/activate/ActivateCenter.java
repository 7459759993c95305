/*
 * Queries an activation server with an HTTP GET on a background thread and reports the outcome to
 * an IActivateListener through a Handler. Callers set parameters with the setters, which ignore
 * null or empty input and trim the rest, then call activate. The query string is built from those
 * fields when the thread runs. On rc 0 the activate_flag value is parsed as an integer and posted
 * as the message code. The Handler passes that code to status; the params, result and server error
 * codes go to error.
 */
package cn.gardario.common.activate;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.gardario.common.DataTool;
import cn.gardario.common.JsonTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.net.Network;
import cn.gardario.common.util.LogUtil;

import org.json.JSONObject;

public class ActivateCenter {
    public final static String TAG = "ActivateCenter";

    /**
     * Request timeout in milliseconds; setTimeout keeps the current value for zero or negative
     * input.
     */
    private int mTimeout = 10 * 1000;
    private String mDomain = "http://activation.example/security/security";
    /**
     * Placeholders 0 to 5 are filled, in this order, with vendor, type, package, version, udid and
     * the distributors value.
     */
    private String PARAMS_FORMAT = "vendor={0}&type={1}&pkgname={2}&version={3}&udid={4}&distributors={5}";
    
    private String mVendor = "";
    private String mType = "";
    private String mPackage = "";
    private String mVersion = "";
    private String mUdid = "";
    /**
     * Holds the value given to setDistributors and fills the distributors parameter.
     */
    private String mAppKey = "";

    private static final int ERROR_CODE_PARAMS = -110001;
    private static final int ERROR_CODE_NETWORK_NOT_CONNECT = -110004;
    private static final int ERROR_CODE_RESULT = -110002;
    
    private static final int ERROR_CODE_SERVER_ERROR = -110003;
    private IActivateListener mActivateListener = null;


    public void activate() {
		LogUtil.d(TAG, "activate");
		// Cleared on each activate, so an earlier cancel does not block a new request.
		mCancelMark = false;
        new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d(TAG, "activate start");
				if (mDomain == null && mDomain.equals("")) {
					mHandler.sendEmptyMessage(ERROR_CODE_PARAMS);
				}

				String url = mDomain
						+ "?" + getParams();

				String response = "";
				if (!TextUtils.isEmpty(url)) {

					if (!mCancelMark) {
							if (Network.hasNetWorkConnect()) {

								try {
									response = DefaultHttpRequest
											.getHttpResponse(url,
													"GET",
													mTimeout);

									// A cancel during the request drops the response without
									// telling the listener.
									if (mCancelMark) {
										return;
									}

									JSONObject returnJson = JsonTool
											.parseToJSONObject(response);
									// A response that does not parse as a JSON object posts no
									// message, so the listener is not called.
									if (returnJson != null) {
										int rc = JsonTool.getJsonValue(
												returnJson, "rc", -1);
										if (rc == 0) {
											String info = JsonTool
													.getJsonValue(returnJson,
															"activate_flag", "");
											LogUtil.d(TAG, "activate end");
											// An empty or non-numeric flag makes parseInt throw,
											// and the catch below reports that as
											// ERROR_CODE_SERVER_ERROR.
											mHandler.sendEmptyMessage(Integer.parseInt(info));
										} else {
											mHandler.sendEmptyMessage(ERROR_CODE_RESULT);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(ERROR_CODE_SERVER_ERROR);
								}
							} else {
								LogUtil.e(TAG, "Network.hasNetWorkConnect()--->no");
								mHandler.sendEmptyMessage(ERROR_CODE_NETWORK_NOT_CONNECT);
							}
					}

				}
			}
		}).start();
    }

   
    private boolean mCancelMark = false;

    public void cancel() {
    	mCancelMark = true;
    }

    public void setListener(IActivateListener listener) {
        mActivateListener = listener;
    }
    

    public void setDomain(String url) {
        if (url != null && !url.equals("")) {
        	mDomain = url.trim();
        }
    }

    public void setTimeout(int ms) {
    	mTimeout = (ms <= 0) ? mTimeout : ms;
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
    
    public void setDistributors(String distributors) {
        if (distributors != null && !distributors.equals("")) {
        	mAppKey = distributors.trim();
        }
    }
    


    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this object, and listener calls run on that thread.
     */
    private Handler mHandler = new Handler(){

        public void handleMessage(Message message) {
            LogUtil.d(TAG, "handleMessage what---> " + message.what);
            int result = message.what;

            if (mActivateListener != null) {
                // Every other code, such as a flag from the server, goes to status as its decimal
                // string.
                if (result == ERROR_CODE_PARAMS || result == ERROR_CODE_RESULT
                        || result == ERROR_CODE_SERVER_ERROR) {
                    mActivateListener.error(String.valueOf(result));
                } else {
                    mActivateListener.status(String.valueOf(result));
                }
            }
        };
    };

    private String getParams() {
        return DataTool.formatString(PARAMS_FORMAT, mVendor, mType, mPackage, mVersion, mUdid, mAppKey);
    }
}
