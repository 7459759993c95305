/*
 * Declares memo storage operations (insert, query by selection and sort order, count by time,
 * fetch, update, marking and deletion by id) plus a contact lookup.
 */
package cn.gardario.vui.assistant;

import android.database.Cursor;

import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.MemoInfo;

public interface IDataControl {

	long insertMemo(MemoInfo memo);

	Cursor getMemoCursor(String selection, String sortOrder);

	int getToDoMemoCount(long time);

	MemoInfo getMemo(int memo_id);

	boolean updateMemo(MemoInfo memo);

	boolean markMemoGoOff(int memo_id);

	boolean deleteMomo(int memo_id);

	ContactInfo searchContactsByNumber(String name);

}
