package com.hs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times of the scheduler: the wire formats shared with the server
 * (date yyyyMMdd, date and time yyyyMMdd_HHmmss, "_" or empty for no value),
 * the human readable formats the server names in eRad notation, and day
 * arithmetic in the local time zone. Months are 0-based, as in Calendar.
 */
public class DateTimeUtilities {
	public static final String DATEFORMAT = "yyyyMMdd";
	public static final String DATETIMEFORMAT = "yyyyMMdd_HHmmss";

	/**
	 * These settings are shared by all callers and changed only through the synchronized setters.
	 */
	private static Locale m_locale = Locale.getDefault();
	private static String m_humanDate = "MMM dd, yyyy";
	private static String m_humanTime = "HH:mm";

	private DateTimeUtilities() {
	}

	public static synchronized void setLocale(Locale locale) {
		if (locale != null)
			m_locale = locale;
	}

	/**
	 * @param format a date format in eRad notation, e.g. "mmm dd, yyyy"
	 */
	public static synchronized void setERadHumanDateFormat(String format) {
		if (format != null && format.trim().length() > 0)
			m_humanDate = format.trim().replace('m', 'M').replace('D', 'd').replace('Y', 'y');
	}

	/**
	 * @param format a time format in eRad notation, "hh:mm" or "hh:mm:ss" on a
	 *        24 hour clock; empty keeps the default
	 */
	public static synchronized void setERadHumanTimeFormat(String format) {
		if (format != null && format.trim().length() > 0)
			m_humanTime = format.trim().replace("hh", "HH");
	}

	private static synchronized SimpleDateFormat getFormat(String pattern) {
		// A new SimpleDateFormat is made on each call because an instance is not safe to share
		// between threads.
		return new SimpleDateFormat(pattern, m_locale);
	}

	private static Calendar getCalendar(long ms) {
		// The calendar uses the default time zone. The locale only sets calendar rules such as the
		// first day of the week.
		Calendar cal = Calendar.getInstance(m_locale);
		cal.setTimeInMillis(ms);
		return cal;
	}

	/**
	 * Returns local midnight of the same day.
	 */
	public static long extractDate(long ms) {
		Calendar cal = getCalendar(ms);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long addDays(long ms, int days) {
		Calendar cal = getCalendar(ms);
		// Adding days keeps the wall-clock time across DST changes and rolls over month and year
		// ends.
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTimeInMillis();
	}

	public static int differenceInDay(long a, long b) {
		Calendar ca = getCalendar(extractDate(a));
		Calendar cb = getCalendar(extractDate(b));
		// whole days, taking the DST hour away by rounding
		long diff = ca.getTimeInMillis() + ca.get(Calendar.DST_OFFSET)
				- cb.getTimeInMillis() - cb.get(Calendar.DST_OFFSET);
		return (int) Math.round(diff / 86400000.0);
	}

	public static int minutes(long ms) {
		Calendar cal = getCalendar(ms);
		// Minutes since local midnight: 14:30 gives 870.
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	public static long minutesTotal(long ms) {
		// These are minutes since the epoch, independent of time zone.
		return ms / 60000;
	}

	public static long setTimeInMinutes(int min) {
		// The 60000L keeps the multiplication in long, so large minute counts do not overflow an
		// int.
		return extractDate(System.currentTimeMillis()) + min * 60000L;
	}

	public static int getDayOfWeek(long ms) {
		return getCalendar(ms).get(Calendar.DAY_OF_WEEK);
	}

	public static int getDay(long ms) {
		return getCalendar(ms).get(Calendar.DAY_OF_MONTH);
	}

	public static int getMonth(long ms) {
		return getCalendar(ms).get(Calendar.MONTH);
	}

	public static int getYear(long ms) {
		return getCalendar(ms).get(Calendar.YEAR);
	}

	private static long toMillis(int year, int month, int day) {
		Calendar cal = getCalendar(0);
		// clear() drops the time fields, so the result is midnight. formatDate(2024, 1, 7) gives
		// "20240207".
		cal.clear();
		cal.set(year, month, day);
		return cal.getTimeInMillis();
	}

	public static String formatDate(long ms) {
		return getFormat(DATEFORMAT).format(new Date(ms));
	}

	public static String formatDate(int year, int month, int day) {
		return formatDate(toMillis(year, month, day));
	}

	public static String formatDateTime(long ms) {
		return getFormat(DATETIMEFORMAT).format(new Date(ms));
	}

	public static String formatHumanReadableDate(long ms) {
		return getFormat(m_humanDate).format(new Date(ms));
	}

	public static String formatHumanReadableDate(int year, int month, int day) {
		return formatHumanReadableDate(toMillis(year, month, day));
	}

	public static String formatHumanReadableTime(long ms) {
		return getFormat(m_humanTime).format(new Date(ms));
	}

	public static String formatHumanReadableDateTime(long ms) {
		return getFormat(m_humanDate + " " + m_humanTime).format(new Date(ms));
	}

	private static boolean isEmpty(String s) {
		// null, blank, "_" and NULL_STRING all mean no value.
		return s == null || s.trim().length() == 0 || s.trim().equals("_")
				|| s.equals(StringUtilities.NULL_STRING);
	}

	/**
	 * @param s yyyyMMdd
	 * @return the date, or the date of 0 for no value
	 */
	public static Date parseDate(String s) throws ParseException {
		if (isEmpty(s))
			return new Date(0);

		SimpleDateFormat f = getFormat(DATEFORMAT);
		// Non-lenient parsing makes "20240230" throw instead of becoming 1 March.
		f.setLenient(false);
		return f.parse(s.trim());
	}

	/**
	 * @param s yyyyMMdd_HHmmss or yyyyMMdd_HHmm
	 * @return the date and time, or the date of 0 for no value
	 */
	public static Date parseDateTime(String s) throws ParseException {
		if (isEmpty(s))
			return new Date(0);

		String v = s.trim();
		// 13 characters means yyyyMMdd_HHmm. Any other length is parsed as the full form.
		SimpleDateFormat f = getFormat(v.length() == 13 ? "yyyyMMdd_HHmm" : DATETIMEFORMAT);
		f.setLenient(false);
		return f.parse(v);
	}

	/**
	 * @param s HHMM[SS] (a ":" is allowed) or up to three digits of minutes
	 * @return the minutes, -1 if s can't be read
	 */
	public static int parsePeriod(String s) {
		if (s == null)
			return -1;

		String v = s.trim().replace(":", "");
		// Five digits are refused, as are more than six. "90" gives 90 minutes.
		if (v.length() == 0 || v.length() == 5 || v.length() > 6 || !isDigits(v))
			return -1;
		if (v.length() <= 3)
			return Integer.parseInt(v);

		int hours = Integer.parseInt(v.substring(0, 2));
		int min = Integer.parseInt(v.substring(2, 4));
		// Exactly 24:00 (1440) is allowed. Seconds are dropped without being checked, so "143015"
		// gives 870.
		if (min > 59 || hours * 60 + min > 24 * 60)
			return -1;
		return hours * 60 + min;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}
}
