package cn.gardario.asrfix;

/**
 * Supplies a single integer value on request through getValue.
 */
public interface ValueProvider {
    int getValue();
}
