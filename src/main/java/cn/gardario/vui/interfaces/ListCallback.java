/*
 * Delivers a raw List result together with an ErrorUtil value; MemoQuery reports through it.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;

import java.util.List;

public interface ListCallback {
    void onResult(List list, ErrorUtil errorUtil);
}
