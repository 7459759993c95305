/*
 * The Grammar, Recognizer and Vui listeners implement it to rerun their class's load().
 */
package cn.gardario.preference;

public interface IUpdatePreferenceListener {
   /**
	 * 当配置被更新时调用此方法。
	 */
	public void onUpdate();
}
