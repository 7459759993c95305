/*
 * Callback with a success and a failure notification, neither carrying data;
 * ServiceHolder.setCallback takes it.
 */
package cn.gardario.vui.interfaces;

public abstract interface ActionCallback
{
  public abstract void onSuccess();

  public abstract void onFailure();
}
