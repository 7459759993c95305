package cn.gardario.proguard;

/**
 * Callback type with no methods.
 */
public interface RequestCallback {
}
