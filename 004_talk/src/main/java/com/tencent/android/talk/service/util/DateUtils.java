/*
 * Formats and parses the yyyyMMdd dates used in log file names, and tests whether a date lies
 * further back than a given number of days.
 */
package com.tencent.android.talk.service.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志文件名中的日期
 */
public class DateUtils {
	public static final String PATTERN_DATETIME_FILENAME = "yyyyMMdd";

	public static String getTodayDateTimeForFilename() {
		// A new SimpleDateFormat is made per call because the class is not thread-safe; Locale.US
		// keeps the digits ASCII.
		return new SimpleDateFormat(PATTERN_DATETIME_FILENAME, Locale.US).format(new Date());
	}

	public static Date parseDateInFilename(String date) throws ParseException {
		return new SimpleDateFormat(PATTERN_DATETIME_FILENAME, Locale.US).parse(date);
	}

	/**
	 * 日期是否早于days天之前
	 */
	public static boolean isDaysAgo(Date date, int days) {
		// 24L makes the product long. For days = 30 it is 2,592,000,000 ms, which would overflow
		// an int.
		return date.getTime() < System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
	}
}
