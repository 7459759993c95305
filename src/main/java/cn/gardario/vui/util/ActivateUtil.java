/*
 * Formats today's date with one shared yyyy-MM-dd format and counts the days between two dates,
 * rounded to the nearest whole day.
 */
package cn.gardario.vui.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and the activation file of the licence check: the file holds "date;flag", the date in
 * mDateFormat.
 */
public class ActivateUtil {

	public static final String ACTIVATE_DATA_FORMAT = "{0};{1}";

	/** Status of ActivateCenter when there is no network (its error code). */
	public static final String ACTIVATE_NO_NETWOEK = "-110004";

	/** The probation flag. */
	public static final String ACTIVATE_TRY = "5";

	public static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public static String generateDate() {
		return mDateFormat.format(new Date());
	}

	/**
	 * Days from from to to, e.g. 2014-10-01 to 2014-10-16 gives 15.
	 */
	public static int getLimitDate(Date from, Date to) {
		// Rounding, rather than truncating, keeps a span across a clock change whole: 15 days less
		// one hour is about 14.96 days, which rounds to 15.
		return (int) Math.round((to.getTime() - from.getTime()) / (24.0 * 60 * 60 * 1000));
	}
}
