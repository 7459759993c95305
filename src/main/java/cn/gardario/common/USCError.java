/*
 * Pairs a numeric error code with a message; toString shows both for logging.
 */
package cn.gardario.common;

/**
 * An error reported by a recognition engine.
 */
public class USCError {

	public int code;
	public String msg;

	public USCError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "USCError [code=" + code + ", msg=" + msg + "]";
	}
}
