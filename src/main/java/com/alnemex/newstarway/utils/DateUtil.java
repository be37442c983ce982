/*
 * Formats the current wall-clock time as a string with a year-month-day date and a 24-hour time to
 * the second, building a new formatter on every call.
 */
package com.alnemex.newstarway.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String getDate() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

}
