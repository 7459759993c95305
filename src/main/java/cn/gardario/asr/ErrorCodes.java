/*
 * Maps integer error codes to readable messages and wraps them in USCError objects. normalizeCode
 * folds many server codes into four representative codes (-10001, -50006, -30003, -20001).
 * lookupMessage and describeError turn a code into text. The to*Error methods combine the two and
 * differ only in whether the returned USCError carries the original code or the folded one.
 * fromServerCode is a separate static table with its own texts, and it maps every unlisted code to
 * -10001. Code zero means no error throughout.
 */
package cn.gardario.asr;

import cn.gardario.common.USCError;

public class ErrorCodes {
	/**
	 * Zero is the success value; the to*Error methods return null for it instead of building an
	 * error.
	 */
	public static final int ERROR_NONE = 0;
	// record
	public static final int ERROR_START_RECORD = -61001;
	public static final int ERROR_RECORD = -61002;
	// recognizer
	public static final int ERROR_RECOGNIZE = -62001;
	public static final int ERROR_RECOGNIZE_SERVER = -62002;
	// upload
	public static final int ERROR_UPLOAD_REFUSED = -63001;
	public static final int ERROR_UPLOAD_NETWORK = -63002;
	public static final int ERROR_UPLOAD_EMPTY = -63003;
	public static final int ERROR_UPLOAD_TOO_LARGE = -63007;
	public static final int ERROR_UPLOAD_TOO_FREQUENT = -63009;
	public static final int ERROR_UPLOAD_ENCODE = -63010;

	/**
	 * Returns null for any code without an entry, including codes that only exist as inputs to
	 * normalizeCode such as -10004 or -50011, so callers normally fold the code first.
	 */
	public String lookupMessage(final int code) {
		switch (code) {
		case ErrorCodes.ERROR_UPLOAD_ENCODE:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u7f16\u7801\u5931\u8d25";
		case ErrorCodes.ERROR_UPLOAD_TOO_FREQUENT:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u4e0a\u4f20\u8fc7\u4e8e\u9891\u7e41";
		case ErrorCodes.ERROR_UPLOAD_TOO_LARGE:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u5185\u5bb9\u592a\u591a";
		case ErrorCodes.ERROR_UPLOAD_EMPTY:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u4e0d\u80fd\u4e3a\u7a7a";
		case ErrorCodes.ERROR_UPLOAD_NETWORK:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
		case ErrorCodes.ERROR_UPLOAD_REFUSED:
			return "\u4e0a\u4f20\u4e2a\u6027\u5316\u6570\u636e:\u670d\u52a1\u5668\u62d2\u7edd";
		case ErrorCodes.ERROR_RECOGNIZE:
			return "\u8bc6\u522b\u5f02\u5e38";
		case ErrorCodes.ERROR_RECORD:
			return "\u5f55\u97f3\u5f02\u5e38";
		case ErrorCodes.ERROR_START_RECORD:
			return "\u542f\u52a8\u5f55\u97f3\u5931\u8d25";
		case -30002:
			return "\u8bf4\u8bdd\u65f6\u95f4\u8d85\u51fa\u9650\u5236";
		case -10002:
			return "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
		case -20001:
			return "\u670d\u52a1\u5668\u9a8c\u8bc1\u9519\u8bef";
		case -30003:
			return "\u6570\u636e\u538b\u7f29\u9519\u8bef";
		case -10001:
			return "\u670d\u52a1\u5668\u901a\u8baf\u9519\u8bef";
		case -50006:
			return "\u8bed\u97f3\u8bc6\u522b\u9519\u8bef";
		default:
			return null;
		}
	}

	/**
	 * Never returns null: an unknown code falls back to a fixed prefix followed by the number, so
	 * -99999 yields that prefix plus "-99999".
	 */
	public String describeError(final int code) {
		String message = lookupMessage(code);
		if (message != null) {
			return message;
		}

		return "\u9519\u8bef:" + code;
	}

	/**
	 * 把错误码归并为有说明的几类错误码，其余原样返回
	 */
	public int normalizeCode(final int code) {
		// Besides the numeric ranges, -70001, -70002 and ERROR_RECOGNIZE_SERVER (-62002) fold into
		// -10001, and -40001 to -40003 fold into -50006. Unlisted codes, including the record and
		// upload codes, pass through unchanged so lookupMessage can still find them.
		switch (code) {
		// 服务器通讯错误
		case -70002:
		case -70001:
		case ErrorCodes.ERROR_RECOGNIZE_SERVER:
		case -10009:
		case -10008:
		case -10007:
		case -10006:
		case -10005:
		case -10004:
		case -10001:
			return -10001;
		// 语音识别错误
		case -50011:
		case -50010:
		case -50009:
		case -50008:
		case -50007:
		case -50006:
		case -50005:
		case -50004:
		case -50003:
		case -50002:
		case -50001:
		case -40003:
		case -40002:
		case -40001:
			return -50006;
		// 数据压缩错误
		case -30004:
		case -30003:
			return -30003;
		// 服务器验证错误
		case -20008:
		case -20007:
		case -20006:
		case -20005:
		case -20004:
		case -20003:
		case -20002:
		case -20001:
			return -20001;
		default:
			return code;
		}
	}

	/**
	 * Keeps the caller's original code but takes the message from the folded code, so -10005
	 * yields a USCError with code -10005 and the message for -10001.
	 */
	public USCError toError(final int code) {
		if (code == ErrorCodes.ERROR_NONE) {
			return null;
		}

		int err = normalizeCode(code);
		return new USCError(code, this.describeError(err));
	}

	/**
	 * Behaves exactly like toError: original code, message from the folded code.
	 */
	public USCError toErrorRaw(final int code) {
		if (code == ErrorCodes.ERROR_NONE) {
			return null;
		}
		int err = normalizeCode(code);
		return new USCError(code, this.describeError(err));
	}

	/**
	 * Both code and message come from the folded code, so -10005 becomes a USCError with code
	 * -10001.
	 */
	public USCError toMappedError(final int code) {
		if (code == ErrorCodes.ERROR_NONE) {
			return null;
		}

		int err = normalizeCode(code);
		return new USCError(err, this.describeError(err));
	}

	/**
	 * 按错误码生成带说明的错误，未知错误码按服务器连接错误处理
	 */
	public static USCError fromServerCode(final int code) {
		// The texts here are independent of lookupMessage, and for -20001 they differ from the one
		// lookupMessage gives. Unlisted codes, including zero and the upload codes, are replaced
		// by -10001 rather than passed through as normalizeCode does.
		switch (code) {
		case ErrorCodes.ERROR_RECOGNIZE:
			return new USCError(code, "\u8bc6\u522b\u5f02\u5e38");
		case ErrorCodes.ERROR_RECORD:
			return new USCError(code, "\u5f55\u97f3\u5f02\u5e38");
		case ErrorCodes.ERROR_START_RECORD:
			return new USCError(code, "\u542f\u52a8\u5f55\u97f3\u5931\u8d25");
		case -30003:
			return new USCError(code, "\u6570\u636e\u538b\u7f29\u9519\u8bef");
		case -30002:
			return new USCError(code, "\u8bf4\u8bdd\u65f6\u95f4\u8d85\u51fa\u9650\u5236");
		case -20003:
			return new USCError(code, "\u670d\u52a1\u5668\u6ca1\u6709\u8fd4\u56de");
		case -20001:
			return new USCError(code, "\u65e0\u6548\u7684appKey");
		// 评测相关
		case -11004:
			return new USCError(code, "\u8bc4\u6d4b\u6587\u672c\u957f\u5ea6\u8d85\u8fc7\u9650\u5236");
		case -11003:
			return new USCError(code, "\u5b57\u8bcd\u4e0d\u5728\u5b57\u5178\u4e2d");
		case -11002:
			return new USCError(code, "\u8bc4\u6d4b\u670d\u52a1\u5668\u9519\u8bef");
		case -11001:
			return new USCError(code, "\u8bc4\u6d4b\u6587\u672c\u4e3a\u7a7a");
		default:
			return new USCError(-10001, "\u670d\u52a1\u5668\u8fde\u63a5\u9519\u8bef");
		}
	}
}
