/*
 * Mutable memo record with public fields. The copy constructor copies every field from another
 * memo, and a null source leaves each field at its default of 0 or null.
 */
package cn.gardario.vui.modes;

public class MemoInfo {
    public static final String TAG = "MemoInfo";

    public int id;
    public String title;
    public long createTime;
    public long dueTime;
    public int status;
    public String note;

    public MemoInfo() {}

    public MemoInfo(MemoInfo memo) {
        if (memo != null) {
            this.id = memo.id;
            this.title = memo.title;
            this.createTime = memo.createTime;
            this.dueTime = memo.dueTime;
            this.status = memo.status;
            this.note = memo.note;
        }
    }
}
