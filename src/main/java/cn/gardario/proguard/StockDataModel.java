/*
 * Runs stock queries as StockQueryTask instances and keeps at most one task referenced at a time.
 * The Reloader returned by getService starts a new query for a code after cancelling the current
 * one. reload(), release and release2 only cancel.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ModuleController;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.interfaces.StockCallback;
import cn.gardario.vui.util.MathUtil;

/**
 * 股票数据模块
 */

public class StockDataModel implements ModuleController {
	private ActionCallback callback = null;

	private StockQueryTask task = null;

	/**
	 * reload() only cancels the running query; reload(code, callback) replaces it with a new one.
	 */
	private Reloader listener = new Reloader() {

		@Override
		public void reload() {
			cancelTask();
		}

		@Override
		public void reload(String code, StockCallback stockCallback) {
			// Cancelling first detaches the previous task's callback, so only the new task holds a
			// callback.
			cancelTask();
			task = new StockQueryTask();
			task.setCallback(stockCallback);
			task.execute(new String[] { code });
		}
	};

	@Override
	public void initialize() {
		LogUtil.d("StockDataModel", "stock init startTime: "
				+ MathUtil.getNowTime());
		PreferenceConfig.init();

		// When a callback is set, onSuccess and onFailure are both called in sequence.
		if (callback != null) {
			callback.onSuccess();
		}

		if (callback != null) {
			callback.onFailure();
		}
		LogUtil.d("StockDataModel", "stock init endTime: "
				+ MathUtil.getNowTime());
	}

	@Override
	public void setCallback(ActionCallback c) {
		callback = c;
	}

	@Override
	public ServiceBase getService() {
		return listener;
	}

	@Override
	public void stop() {
	}

	@Override
	public void release() {
		cancelTask();
	}
	
	@Override
	public void release2(){
		cancelTask();
		callback = null;
		task = null;
		// After release2, getService returns null.
		listener = null;
	}
	
	private void cancelTask() {
		if (task != null) {
			// The callback is cleared before cancel(true), so the cancelled task no longer holds
			// it.
			task.setCallback((StockCallback) null);
			task.cancel(true);
			task = null;
		}
	}

}
