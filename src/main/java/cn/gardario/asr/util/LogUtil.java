package cn.gardario.asr.util;

/**
 * The engine layer's log, as the offline message handler names it.
 */
public class LogUtil extends cn.gardario.asr.log.Logger {
}
