/*
 * Service-side memo search: lookups by status, by keywords within a date-time range given as
 * strings, or by title each report through a ListCallback.
 */
package cn.gardario.vui.interfaces;

public interface MemoQuery extends ServiceBase {

    void queryByStatus(int status, ListCallback callback);

    void searchMemos(String keywords, String dateTimeStart, String dateTimeEnd, int status, ListCallback callback);

    void searchMemosByTitle(String title, int status, ListCallback callback);

    void refresh();
}
