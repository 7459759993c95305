/*
 * Service operation that inserts a MemoInfo and returns a long.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.vui.modes.MemoInfo;

public interface MemoSaver extends ServiceOperate {
    public long insertMemo(MemoInfo item);
}
