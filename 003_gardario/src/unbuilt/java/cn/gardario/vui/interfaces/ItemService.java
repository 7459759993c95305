/*
 * Item service attached to a Context and a DatabaseOperationCenter, giving its items back as a
 * raw, untyped ArrayList.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.proguard.DatabaseOperationCenter;

import java.util.ArrayList;

/**
 * Item服务类(提醒提供服务类)接口,包含初始化,Item搜索数据库信息,存储到array中,获得array的相关接口
 *
 */
public interface ItemService extends BaseService{

	public void attach(Context context,DatabaseOperationCenter databaseOperationCenter);

    public ArrayList getItems();
}
