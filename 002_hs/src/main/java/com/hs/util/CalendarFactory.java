/*
 * Builds GregorianCalendar instances for either a given locale or a shared default locale, which
 * starts as the JVM default and can be replaced through changeLocale.
 */
package com.hs.util;

import com.hs.erad.Helper;

import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarFactory {
    private static Locale locale = Locale.getDefault();

    private CalendarFactory() {

    }

    public static GregorianCalendar getGregorianCalendarInstance() {
        return getGregorianCalendarInstance(locale);
    }

    public static GregorianCalendar getGregorianCalendarInstance(Locale _locale) {
        return new GregorianCalendar(_locale);
    }

    public static synchronized void changeLocale(Locale _locale) {
        if (_locale != null) {
            // A null locale, or one equal to the current default, leaves the default unchanged and
            // logs no trace.
            if (! _locale.equals(locale)) {
                Helper.debugTrace("Locale changed from " + locale.getDisplayName() + " to " + _locale.getDisplayName());
                locale = _locale;
            }
        }
    }
}
