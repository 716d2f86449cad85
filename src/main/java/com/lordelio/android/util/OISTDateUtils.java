/*
 * Formats message dates for display, and a null date gives null.
 */
package com.lordelio.android.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class OISTDateUtils {

	/**
	 * The time for today's dates, the date otherwise; null for no date.
	 */
	public static String formatDate(Date date) {
		if (date == null) return null;
		// formatSameDayTime uses the SHORT time style when the date falls on today and the MEDIUM
		// date style otherwise.
		return DateUtils.formatSameDayTime(date.getTime(), System.currentTimeMillis(), DateFormat.MEDIUM,
				DateFormat.SHORT).toString();
	}
}
