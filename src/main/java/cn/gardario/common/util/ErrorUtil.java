/*
 * Pairs an error code with its message in public mutable fields; UpdateCenter builds one per
 * reported failure, and toString prints both.
 */
package cn.gardario.common.util;

/**
 * An error code with its message, handed to listeners.
 */
public class ErrorUtil {

	public int code;
	public String message;

	public ErrorUtil() {
	}

	public ErrorUtil(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "ErrorUtil [code=" + code + ", message=" + message + "]";
	}
}
