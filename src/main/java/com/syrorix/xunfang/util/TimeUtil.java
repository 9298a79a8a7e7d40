/*
 * Converts between the date texts the app uses. switchTimeZh turns a date picked in the dialog
 * into the server's form, getWeekDayIndex reads today's weekday, and longHourSdf is one shared
 * formatter for full timestamps.
 */
package com.syrorix.xunfang.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date helpers. The app shows dates as "yyyy年MM月dd日" (TimeDialog) and the server takes
 * "yyyy-MM-dd"; punch times are written with longHourSdf.
 */
public class TimeUtil {

	/** Punch time, e.g. "2016-03-08 14:05:00". */
	public static SimpleDateFormat longHourSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * Today's day of week from 1 (Sunday) to 7 (Saturday), as Calendar.DAY_OF_WEEK gives it and as
	 * the schedule interface takes it.
	 */
	public static int getWeekDayIndex() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Turns a shown date "yyyy年MM月dd日" into the server's "yyyy-MM-dd", e.g. "2016年03月08日" gives
	 * "2016-03-08". A text that does not parse is handed back unchanged.
	 */
	public static String switchTimeZh(String zhTime) {
		// New formatters are made on each call. Locale.CHINA fixes how the pattern is read
		// whatever the device locale is.
		SimpleDateFormat zhSdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		SimpleDateFormat daySdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			// Parsing is lenient by default, so "2016年02月30日" rolls over to "2016-03-01" instead
			// of failing; only text that does not match the pattern reaches the catch.
			return daySdf.format(zhSdf.parse(zhTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return zhTime;
		}
	}
}
