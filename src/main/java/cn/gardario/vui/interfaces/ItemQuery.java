/*
 * Service-side item lookup that returns raw ArrayLists, searching either by a pinyin string or by
 * a keyword.
 */
package cn.gardario.vui.interfaces;

import java.util.ArrayList;

public interface ItemQuery extends ServiceBase
{
  public abstract ArrayList queryByPinyin(String paramString);

  public abstract ArrayList queryByKeyword(String paramString);
}
