/*
 * Base for locating services that sit on BaseService's timeout and task control. start arms a
 * timeout. If it fires first, locating stops and the listener gets a null location with an error
 * result. onResultReached cancels the timeout, records any non-null fix in the static
 * lastLocation, and stops. Because lastLocation is static, it is shared by every instance, and any
 * instance's release clears it.
 */
package cn.gardario.proguard;

import android.content.Context;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.custom.ILocationGPSListener;
import cn.gardario.vui.interfaces.ILocationListener;
import cn.gardario.vui.modes.LocationInfo;

public abstract class BaseLocate extends BaseService implements SearchCallback {

    protected ILocationListener locationListener;

    protected ILocationGPSListener gpsListener;

    private static LocationInfo lastLocation;

    public BaseLocate(Context context) {
        super(context);
    }

    public void setListeners(ILocationListener listener, ILocationGPSListener gpsListener) {
        this.locationListener = listener;
        this.gpsListener = gpsListener;
    }

    /**
     * 获取上次的定位信息
     */
    public static LocationInfo getLastLocation() {
        return lastLocation;
    }

    @Override
    public void release() {
        LogUtil.d("BaseLocate", "release");
        super.release();
        // This clears the last fix for all instances, not only this one.
        lastLocation = null;
        locationListener = null;
        gpsListener = null;

    }

    /**
     * 开始定位，超时后停止定位并通知监听者
     */
    public void start() {
        LogUtil.d("BaseLocate", "start");
        // If the timeout fires, the listener receives a null location and the result for code
        // -102004.
        scheduleTimeout(new Runnable() {
            public void run() {
                BaseLocate.this.stop();
                if (locationListener != null) {
                    locationListener.onLocationChanged(null, ErrorResult
                            .fromCode(-102004));
                }
            }
        });
    }

    /**
     * 停止定位
     */
    public void stop() {
        LogUtil.d("BaseLocate", "stop");
        stopTask();
    }

    /**
     * 当前已获得定位信息
     */
    protected final void onResultReached(LocationInfo info) {
        LogUtil.d("BaseLocate", "onSearchResultReach");
        // The timeout is cancelled first, so it cannot later report a failure for a search that
        // succeeded. A null info stops locating but keeps the previous fix.
        super.cancelTimeout();
        if (info != null) {
            lastLocation = info;
        }
        stop();
    }

}
