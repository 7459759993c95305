/*
 * Provides the stock service's lifecycle around a single StockInfoTask slot. init loads
 * TimeoutConfig and fires the callback's start and finish events. pause, stop and the refresh
 * operation returned by getOperate all lead to cancelStockTask, which detaches the task's listener
 * and cancels the task when one is held.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.TimeoutConfig;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.MainService;
import cn.gardario.vui.interfaces.RefreshOperate;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.interfaces.StockCallback;
import cn.gardario.vui.util.MathUtil;

/**
 * 股票
 */
public class StockDataModel implements MainService {
    private DataModelCenterListener callback = null;
    private StockInfoTask stockTask = null;
    @Override
    public void init() {

    	LogUtil.d("StockDataModel", "stock startTime:" + MathUtil.getNowTime());
    	TimeoutConfig.load();
        if(null != callback){
        	callback.onInitStart();
        }
        if(null != callback){
        	callback.onInitFinish();
        }
		// This closing log uses the same "startTime" label as the opening one, so both entries of
		// one init read as start times.
		LogUtil.d("StockDataModel", "stock startTime:" + MathUtil.getNowTime());
    }

    @Override
    public void release() {
    }

    @Override
    public void setCallback(DataModelCenterListener callback) {
        this.callback = callback;
    }

    @Override
    public ServiceOperate getOperate() {
        return this.stockApi;
    }

    @Override
    public void pause() {
        // Cancels before clearing the field so the running task still receives cancel(true).
        cancelStockTask();
        if (stockTask != null) {
            stockTask = null;
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {
        cancelStockTask();
    }

    /**
     * refresh fetches nothing here; it only cancels any task held in stockTask.
     */
    private RefreshOperate stockApi = new RefreshOperate() {
    	@Override
    	public void refresh() {
    		StockDataModel.this.cancelStockTask();
    	}
    };
    
    /**
     * 取消股票搜索任务
     */
    private void cancelStockTask() {
        if (stockTask != null) {
        	// Clearing the listener before cancel(true) means the cancelled task no longer holds
        	// the caller's callback.
        	stockTask.setListener((StockCallback)null);
        	stockTask.cancel(true);
        }
    }
}
