/*
 * Holder-side item provider: setup takes a Context and a DatabaseOperateCenter, getItems returns a
 * raw ArrayList, and the lifecycle comes from ServiceHolder.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.database.operation.DatabaseOperateCenter;

import java.util.ArrayList;

public interface ItemSource extends ServiceHolder
{
  public abstract void setup(Context paramContext, DatabaseOperateCenter paramDatabaseOperateCenter);

  public abstract ArrayList getItems();
}
