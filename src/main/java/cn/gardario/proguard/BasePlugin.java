/*
 * Base for plugins that keep the Android Context passed at construction.
 */
package cn.gardario.proguard;

import android.content.Context;

public abstract class BasePlugin {
    protected Context context = null;

    public BasePlugin(Context context) {
        this.context = context;
    }
}
