/*
 * Runs a one-shot activation request on a background thread. The setters fill the vendor, type,
 * package, version and udid fields, and activate() formats them into a GET query appended to the
 * domain. It fetches the query with DefaultHttpRequest and reports start, error or the raw
 * response text through the listener. cancel() only sets a flag that is checked before the request
 * and before the error and result callbacks, so a request already under way still runs to
 * completion.
 */
package cn.gardario.common.activate;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.DataTool;
import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.ErrorUtil;

public class ActivateCenter {

	public static final String TAG = "ActivateCenter";
	
	private int mTimeout = 10 * 1000;//超时时间默认是10s
	private String mDomain = "http://192.168.6.108:8080/security/security";//激活的地址 需要注意，不要加其他的请求参数
	/**
	 * The placeholders {0} to {4} are filled in this order by getParams, e.g. vendor "v1" and type
	 * "t" give "vendor=v1&type=t&pkgname=...".
	 */
	private String PARAMS_FORMAT = "vendor={0}&type={1}&pkgname={2}&version={3}&udid={4}";
	private String mVendor = "";
	private String mType = "";
	private String mPackage = "";
	private String mVersion = "";
	private String mUdid = "";
	private IActivateListener mActivateListener = null;
	/**
	 * Set by cancel() and cleared by each activate(). It is read from the worker thread.
	 */
	private boolean mCancelMark = false;

	public void activate() {
		// Clearing the flag first keeps an earlier cancel() from silencing this new run.
		mCancelMark = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "activate start");
				if(null == mDomain && mDomain.equals("")){
					if(null != mActivateListener){
						mActivateListener.onActivateError(new ErrorUtil(-110001, "未指定激活服务地址"));
					}
				}
				// getParams runs inside the worker thread, so the query uses the field values
				// present when the thread runs, not when activate() was called.
				String url = mDomain + "?" + getParams();
				String rspmsg = "";
				if(!TextUtils.isEmpty(url)){
					
					if(null != mActivateListener){
						mActivateListener.onActivateStart();
					}
					// If cancelled before this point, no request is made and rspmsg stays "". The
					// later result check then also sees the flag and sends nothing.
					if(!mCancelMark){
						try {
							Log.d(TAG, "Activate start http");
							rspmsg = DefaultHttpRequest.getHttpResponse(url,"GET", mTimeout);
						} catch (Exception e) {
							e.printStackTrace();
							if(null != mActivateListener && !mCancelMark){
								mActivateListener.onActivateError(new ErrorUtil(-110002, "激活服务访问超时，请检查网络后再试"));
							}
							// Returning here keeps onActivateResult from following an error
							// report.
							return;
						}
					}
				}
				if(!mCancelMark){
					if(null != mActivateListener){
						Log.d(TAG, "activate end");
						// This callback runs on the worker thread, not the caller's thread.
						mActivateListener.onActivateResult(rspmsg);
					}
				}
			}
		}).start();
	}

	public void cancel() {
		mCancelMark = true;
	}

	public void setListener(IActivateListener listener) {
		mActivateListener = listener;
	}

	/**
	 * Null or empty input keeps the previous value. Input of only spaces passes the check and
	 * trims to "". The other string setters follow the same rule.
	 */
	public void setDomain(String value) {
		if(null != value && !value.equals("")){
			mDomain = value.trim();
		}
	}

	public void setTimeout(int value) {
		// Zero or negative values are ignored, so the previous timeout (10000 ms by default)
		// stays.
		if(value > 0){
			mTimeout = value;
		}
	}

	public void setVendor(String value) {
		if(null != value && !value.equals("")){
			mVendor = value.trim();
		}
	}

	public void setType(String value) {
		if(null != value && !value.equals("")){
			mType = value.trim();
		}
	}

	public void setPackage(String value) {
		if(null != value && !value.equals("")){
			mPackage = value.trim();
		}
	}

	public void setVersion(String value) {
		if(null != value && !value.equals("")){
			mVersion = value.trim();
		}
	}

	public void setUdid(String value) {
		if(null != value && !value.equals("")){
			mUdid = value.trim();
		}
	}
	
	private String getParams(){
		return DataTool.formatString(PARAMS_FORMAT, mVendor, mType, mPackage, mVersion, mUdid);
	}
}
