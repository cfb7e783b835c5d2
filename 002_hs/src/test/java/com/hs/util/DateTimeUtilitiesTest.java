/*
 * Pins the date and time conversions. These are the compact wire formats and their parsing, the
 * empty forms that parse to time 0, minute counts read from time strings, day arithmetic on local
 * calendar dates, and human-readable formats set from server-style patterns. The locale and
 * patterns set in the last test are static and stay in force for later callers.
 */
package com.hs.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeUtilitiesTest {

	@Test
	public void wireFormatsRoundTrip() throws Exception {
		long t = new GregorianCalendar(2024, Calendar.JANUARY, 15, 9, 30, 0).getTimeInMillis();
		assertEquals("20240115", DateTimeUtilities.formatDate(t));
		assertEquals("20240115_093000", DateTimeUtilities.formatDateTime(t));
		assertEquals(t, DateTimeUtilities.parseDateTime("20240115_093000").getTime());
		// Seconds may be left off.
		assertEquals(t, DateTimeUtilities.parseDateTime("20240115_0930").getTime());
		// parseDate yields local midnight, the same as extractDate of any time that day.
		assertEquals(DateTimeUtilities.extractDate(t), DateTimeUtilities.parseDate("20240115").getTime());
		// the month of the (int,int,int) forms is 0-based, as JCalendar gives it
		assertEquals("20240115", DateTimeUtilities.formatDate(2024, 0, 15));
	}

	@Test
	public void noValueIsTheDateOfZero() throws Exception {
		// An underscore alone, the empty date-time, reads as time 0.
		assertEquals(0, DateTimeUtilities.parseDateTime("_").getTime());
		assertEquals(0, DateTimeUtilities.parseDateTime("").getTime());
		assertEquals(0, DateTimeUtilities.parseDate(StringUtilities.NULL_STRING).getTime());
	}

	@Test(expected = java.text.ParseException.class)
	public void badDateIsRefused() throws Exception {
		DateTimeUtilities.parseDate("2024-01-15");
	}

	@Test
	public void parsePeriodReadsTimesAndMinutes() {
		// Four digits are HHmm, so 8*60+30 gives 510. Six digits are HHmmss, giving 1140 here. Two
		// digits are a plain count of minutes.
		assertEquals(8 * 60 + 30, DateTimeUtilities.parsePeriod("0830"));
		assertEquals(19 * 60, DateTimeUtilities.parsePeriod("190000"));
		assertEquals(45, DateTimeUtilities.parsePeriod("45"));
		assertEquals(-1, DateTimeUtilities.parsePeriod(StringUtilities.NULL_STRING));
		// 75 is no minute of an hour, so this reads as -1, as a missing value does.
		assertEquals(-1, DateTimeUtilities.parsePeriod("0875"));
	}

	@Test
	public void dayArithmeticIsLocal() {
		long t = new GregorianCalendar(2024, Calendar.MARCH, 30, 23, 0).getTimeInMillis();
		// Two calendar days from 30 March 23:00 is 1 April 23:00, a Monday. The local time of day
		// stays 23:00, which adding a plain 48 hours would miss where clocks change in between.
		long next = DateTimeUtilities.addDays(t, 2);
		assertEquals(1, DateTimeUtilities.getDay(next));
		assertEquals(Calendar.APRIL, DateTimeUtilities.getMonth(next));
		assertEquals(2, DateTimeUtilities.differenceInDay(next, t));
		assertEquals(23 * 60, DateTimeUtilities.minutes(next));
		assertEquals(Calendar.MONDAY, DateTimeUtilities.getDayOfWeek(next));
	}

	@Test
	public void humanFormatsFollowTheServer() {
		long t = new GregorianCalendar(2024, Calendar.JANUARY, 5, 14, 5).getTimeInMillis();
		DateTimeUtilities.setLocale(java.util.Locale.US);
		// The patterns are the server's: mm is the month, and hh gives 14, a 24-hour clock.
		DateTimeUtilities.setERadHumanDateFormat("mm/dd/yyyy");
		DateTimeUtilities.setERadHumanTimeFormat("hh:mm");
		assertEquals("01/05/2024 14:05", DateTimeUtilities.formatHumanReadableDateTime(t));
		// mmm is the short month name in the locale set, here Jan for US.
		DateTimeUtilities.setERadHumanDateFormat("mmm dd, yyyy");
		assertEquals("Jan 05, 2024", DateTimeUtilities.formatHumanReadableDate(2024, 0, 5));
	}
}
