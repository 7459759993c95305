/*
 * Service-side memo saving: saveMemo takes a MemoInfo and returns a long.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.vui.modes.MemoInfo;

public interface MemoWriter extends ServiceBase {
    long saveMemo(MemoInfo memo);
}
