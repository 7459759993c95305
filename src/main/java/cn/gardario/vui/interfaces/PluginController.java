/*
 * ServiceHolder sub-type with no added methods, used purely as a distinct type.
 */
package cn.gardario.vui.interfaces;

public interface PluginController extends ServiceHolder {
}
