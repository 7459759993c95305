/*
 * Holder-side media provider: setup takes a Context and a DatabaseOperateCenter, and
 * getMediaStorage returns the MediaStorage that holds the audio and video entries.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.modes.MediaStorage;

public interface MediaSource extends ServiceHolder
{
  public abstract void setup(Context paramContext, DatabaseOperateCenter paramDatabaseOperateCenter);

  public abstract MediaStorage getMediaStorage();
}
