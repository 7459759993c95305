/*
 * One-method callback that BaseLocate declares it implements.
 */
package cn.gardario.proguard;

public interface SearchCallback {

    void onSearchFinished();

}
