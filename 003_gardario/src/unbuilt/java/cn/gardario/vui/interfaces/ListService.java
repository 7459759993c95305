/*
 * List service contract: initialize with a Context and a DatabaseOperationCenter, then read its
 * contents from getList as a raw ArrayList.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.proguard.DatabaseOperationCenter;

import java.util.ArrayList;

/**
 * List 服务类(提醒提供服务类)接口,包含初始化,Item搜索数据库信息,存储到array中,获得array的相关接口
 */
public interface ListService extends BaseService{

	public void initialize(Context context,DatabaseOperationCenter databaseOperationCenter);

    public ArrayList getList();
}
