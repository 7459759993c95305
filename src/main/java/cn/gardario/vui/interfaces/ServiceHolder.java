/*
 * Lifecycle interface that the controllers, sources and MemoStore extend. It declares initialize,
 * stop, release and release2, a settable ActionCallback, and getService, which returns the
 * ServiceBase object.
 */
package cn.gardario.vui.interfaces;

public abstract interface ServiceHolder
{
  public abstract void release2();

  public abstract void setCallback(ActionCallback paramActionCallback);

  public abstract ServiceBase getService();

  public abstract void stop();

  public abstract void release();

  public abstract void initialize();
}
