package cn.gardario.vui.interfaces;

/**
 * Service whose only job is to reload its data on request.
 */
public interface Reloader extends ServiceBase {
    void reload();

    /**
     * Reloads the quote of one stock code; the result goes to the callback.
     */
    void reload(String code, StockCallback callback);
}
