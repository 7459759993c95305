/*
 * Checked exception for semantic service failures, with an optional message and cause.
 */
package cn.gardario.proguard;

public class SemanticException extends Exception {
    public SemanticException(String str) {
        super(str);
    }

    public SemanticException(String str, Throwable th) {
        super(str, th);
    }

    public SemanticException() {
    }
}
