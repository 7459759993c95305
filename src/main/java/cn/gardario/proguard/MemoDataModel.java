/*
 * Stores memos through the DatabaseHelper singleton that setup fetches. The read methods return
 * null or 0 until setup has run, but the write methods and the writer from getService use the
 * helper directly and need setup first. initialize reports both callbacks at once, and release,
 * stop and release2 do nothing.
 */
package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;

import cn.gardario.common.util.LogUtil;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.MemoStore;
import cn.gardario.vui.interfaces.MemoWriter;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.modes.MemoInfo;
import cn.gardario.vui.util.MathUtil;

public class MemoDataModel implements MemoStore {

	private Context context = null;
	private DatabaseOperateCenter dataOperator = null;
	private ActionCallback listener = null;
	/**
	 * Package-private, and set only by setup.
	 */
	DatabaseHelper memoDao = null;

	public MemoDataModel() {
		super();
	}

	@Override
	public void setup(Context context, DatabaseOperateCenter dataOperator) {
		this.context = context;
		this.dataOperator = dataOperator;
		memoDao = DatabaseHelper.getInstance(context);
	}

	@Override
	public Cursor queryMemos(String whereClause, String orderBy) {
		// The caller owns the returned cursor and must close it.
		if (memoDao != null) {
			return memoDao.queryMemo(whereClause, orderBy);
		}
		return null;
	}

	@Override
	public int countMemosSince(long startTime) {
		int count = 0;
		if (memoDao != null) {
			// For example, a startTime of 1000 gives the selection "due_time>1000 AND status=1".
			// The rows are only counted, and the cursor is closed right after.
			String selection = "due_time>" + startTime + " AND " + "status" + "=1";
			Cursor cursor = memoDao.queryMemo(selection, null);
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	@Override
	public MemoInfo getMemo(int id) {
		if (memoDao != null) {
			return memoDao.getMemo(id);
		}
		return null;
	}

	@Override
	public boolean insertMemo(MemoInfo Contact) {
		memoDao.updateMemo(Contact);
		return true;
	}

	@Override
	public boolean deleteMemo(int id) {
		memoDao.completeMemo(id);
		return true;
	}

	@Override
	public boolean updateStatus(int id) {
		memoDao.deleteMemo(id);
		return true;
	}

	@Override
	public void setCallback(ActionCallback callback) {
		this.listener = callback;
	}

	@Override
	public void initialize() {
		LogUtil.d("MemoDataModel", "memo init startTime: " + MathUtil.getNowTime());
		if (this.listener != null) {
			this.listener.onSuccess();
		}
		if (this.listener != null) {
			this.listener.onFailure();
		}
		LogUtil.d("MemoDataModel", "memo init endTime: " + MathUtil.getNowTime());
	}

	@Override
	public void release() {

	}

	/**
	 * Returned by getService; saveMemo returns the helper's insertMemo result unchanged.
	 */
	private MemoWriter insertListener = new MemoWriter() {

		@Override
		public long saveMemo(MemoInfo memo) {
			return memoDao.insertMemo(memo);
		}
	};

	@Override
	public ServiceBase getService() {
		return insertListener;
	}

	@Override
	public void stop() {

	}

	@Override
	public void release2() {

	}

}
