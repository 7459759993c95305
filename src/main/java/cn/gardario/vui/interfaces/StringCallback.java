/*
 * Delivers a text result together with an ErrorUtil value; TextService reports through it.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.common.util.ErrorUtil;

public interface StringCallback {
    void onResult(String text, ErrorUtil error);
}
