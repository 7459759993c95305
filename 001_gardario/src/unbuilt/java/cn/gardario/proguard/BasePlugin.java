/*
 * Base class that keeps the Android Context passed in at construction.
 */
package cn.gardario.proguard;

import android.content.Context;

public abstract class BasePlugin {

    protected Context context = null;

    public BasePlugin(Context context) {
        this.context = context;
    }
}
