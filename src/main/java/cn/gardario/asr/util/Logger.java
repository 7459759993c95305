/*
 * Adds e, a one-argument alias of the inherited error, so logEnabled still applies.
 */
package cn.gardario.asr.util;

/**
 * The engine layer's log, as the mixed engine names it.
 */
public class Logger extends cn.gardario.asr.log.Logger {

	public static void e(String msg) {
		error(msg);
	}
}
