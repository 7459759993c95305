/*
 * Memo service over a DatabaseOperationCenter: Cursor queries by account and phone, plus read,
 * save, delete, mark-done and expiry checks for single memos.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;
import android.database.Cursor;

import cn.gardario.proguard.DatabaseOperationCenter;
import cn.gardario.vui.modes.MemoInfo;

/**
 * Memo Service类(提醒提供服务类)接口,包含初始化,Memo搜索数据库信息,存储到array中,获得array的相关接口
 */
public interface MemoService extends BaseService{

	public void initMemo(Context context,DatabaseOperationCenter databaseOperationCenter);

    public Cursor queryMemos(String account, String phone);

    public int deleteMemo(long id);

    /**
     * Takes a list position, unlike the id-based delete, markDone and expiry methods.
     */
    public MemoInfo getMemo(int position);

    public boolean saveMemo(MemoInfo memo);

    public boolean markDone(int id);

    public boolean isMemoExpired(int id);

}
