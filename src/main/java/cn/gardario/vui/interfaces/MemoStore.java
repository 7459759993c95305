/*
 * Holder-side memo storage keyed by int id: setup takes a Context and a DatabaseOperateCenter.
 * Queries return a Cursor, a single MemoInfo or a count of memos since a start time, and insert,
 * status update and delete each report success as a boolean.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;
import android.database.Cursor;

import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.modes.MemoInfo;

public interface MemoStore extends ServiceHolder {
    void setup(Context context, DatabaseOperateCenter databaseOperateCenter);
    Cursor queryMemos(String title, String descriptor);
    int countMemosSince(long startTime);
    MemoInfo getMemo(int id);
    boolean insertMemo(MemoInfo memoInfo);
    boolean updateStatus(int id);
    boolean deleteMemo(int id);
}
