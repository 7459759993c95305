/*
 * Unit of database work that DatabaseOperateCenter runs on its worker thread.
 */
package cn.gardario.vui.database.operation;

/**
 * 数据库操作的接口，
 * 发起方通过调用DatabaseOperate的execute(), 来对数据库进行CRUD操作
 */
public interface DatabaseOperate {
    public void execute(DatabaseHelper dbHelper);
}
