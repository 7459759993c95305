/*
 * Callback type with no methods.
 */
package cn.gardario.proguard;

public interface ErrorCallback {
}
