/*
 * Keeps memo reminders in local databases and exposes them through the MemoService lifecycle.
 * initMemo must run first. It stores the context and config, builds memoDb for reads and fetches
 * the shared store instance for writes. Until then, the read methods return null or 0, and the
 * write methods need store to be set. Reads go through memoDb, while each write opens store, makes
 * one change and closes it again. init only surrounds the listener's start and finish callbacks
 * with timing logs, and getOperate hands out memoWriter as this service's operation object.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.interfaces.DataModelCenterListener;
import cn.gardario.vui.interfaces.MemoSaver;
import cn.gardario.vui.interfaces.MemoService;
import cn.gardario.vui.interfaces.ServiceOperate;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.util.MathUtil;

/**
 * 提醒
 */
public class MemoDataModel implements MemoService {
    private Context context = null;
    private DatabaseOperationCenter config = null;
    private ReadableDatabase memoDb = null;
    private DataModelCenterListener callback = null;

    /**
     * Shared instance from ContactDatabase.getInstance, assigned in initMemo; every write path in
     * this class opens it, makes one change and closes it again.
     */
    ContactDatabase store = null;

    /**
     * Operation object returned by getOperate; insertMemo returns 1 whatever the insert did,
     * because the store call's result is never read.
     */
    private MemoSaver memoWriter = new MemoSaver() {

        @Override
        public long insertMemo(MemoInfo memoInfo) {
            store.openReadableDatabase();
            store.insertMemo(memoInfo);
            store.close();
            return 1;
        }
    };

    @Override
    public void init() {
        LogUtil.d("MemoDataModel", "memo startTime:" + MathUtil.getNowTime());
        // The start and finish callbacks fire back to back with no loading work between them; with
        // no callback set, init only writes the two log lines.
        if (callback != null) {
            callback.onInitStart();
        }
        if (callback != null) {
            callback.onInitFinish();
        }
        LogUtil.d("MemoDataModel", "memo endTime:" + MathUtil.getNowTime());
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
        return memoWriter;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    /**
     * 初始化中的内容在这里实现
     */
    @Override
    public void initMemo(Context context, DatabaseOperationCenter config) {
        this.context = context;
        this.config = config;
        this.memoDb = new ReadableDatabase(this.context);

        store = ContactDatabase.getInstance(this.context);
    }

    /**
     * Passes the selection and sort order straight to memoDb; returns null until initMemo has
     * created memoDb.
     */
    public Cursor queryMemos(String selectionArgs, String sortField) {
        if (memoDb != null) {
            return memoDb.queryMemo(selectionArgs, sortField);
        }
        return null;
    }

    // 统计到期时间晚于给定时间且状态为1的提醒数量
    @Override
    public int deleteMemo(long expiredTime) {
        if (memoDb != null) {
            // The filter is built by concatenation, e.g. expiredTime 1000 gives "due_time>1000 AND
            // status=1"; the cursor is closed before returning so only the count leaves this
            // method.
            String selection = "due_time>" + expiredTime + " AND " + "status" + "=1";
            Cursor memo = memoDb.queryMemo(selection, null);
            int count = memo.getCount();
            memo.close();
            return count;
        }

        return 0;
    }

    @Override
    public MemoInfo getMemo(int memoId) {
        if (memoDb != null) {
            return memoDb.queryMemoById(memoId);
        }
        return null;
    }

    @Override
    public boolean saveMemo(MemoInfo info) {
        // Returns true without looking at what updateMemo did, so the result carries no success
        // information.
        store.openReadableDatabase();
        // 如何做到失败机制
        store.updateMemo(info);
        store.close();
        return true;
    }

    @Override
    public boolean markDone(int memoId) {
        store.openReadableDatabase();
        // 如何做到失败机制
        store.markMemoDone(memoId);
        store.close();
        return true;
    }

    @Override
    public boolean isMemoExpired(int memoId) {
        // Removes the memo with this id through store.deleteMemo and returns true without reading
        // any result.
        store.openReadableDatabase();
        // 如何做到失败机制
        store.deleteMemo(memoId);
        store.close();
        return true;
    }
}
