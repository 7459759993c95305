package cn.gardario.vui.interfaces;

/**
 * Service whose only job is to reload its data on request.
 */
public interface Reloader extends ServiceBase {
    void reload();
}
