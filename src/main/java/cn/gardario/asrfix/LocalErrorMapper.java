/*
 * Extends the base error table with two local-recognition codes. lookupMessage asks the base table
 * first and falls back to local messages only when the base returns null. normalizeCode folds
 * families of related error codes into one representative code, so callers can branch on fewer
 * values; any code not listed comes back unchanged.
 */
package cn.gardario.asrfix;

import cn.gardario.asr.ErrorCodes;

public class LocalErrorMapper extends ErrorCodes {
  public static final int ERROR_LOCAL_NOT_INITIALIZED = -63502;
  public static final int ERROR_LOCAL_RECOGNITION = -63503;

  @Override
  public String lookupMessage(int code) {
    // The base table has priority, so the local messages below never override a message it already
    // defines.
    String msg = super.lookupMessage(code);
    if(msg != null) {
      return msg;
    }

    switch(code) {
      case ERROR_LOCAL_NOT_INITIALIZED:
        return "本地识别没有初始化";
      default:
        // codes at or below -63600 are reported as a generic local recognition error
        if(code <= -63999 || code <= -63600) {
          return "本地识别错误";
        }
        return null;
    }
  }

  @Override
  public int normalizeCode(int code) {
    // For example, -50003 and -40002 both map to -50006, and -10007 maps to -10001.
    switch(code) {
      case -70002:
      case -70001:
      case -10009:
      case -10008:
      case -10007:
      case -10006:
      case -10005:
      case -10004:
      case -10001:
        return -10001;
      case ERROR_LOCAL_NOT_INITIALIZED:
        return ERROR_LOCAL_NOT_INITIALIZED;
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
      case -30004:
      case -30003:
        return -30003;
      case -20008:
      case -20007:
      case -20006:
      case -20005:
      case -20004:
      case -20003:
      case -20002:
      case -20001:
        return -20001;
    }

    return code;
  }
}
