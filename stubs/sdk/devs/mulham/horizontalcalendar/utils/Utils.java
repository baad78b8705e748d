// Replacement for the horizontal-calendar library's Utils (not served by the registry), written from the app's
// callers: calendar-day arithmetic that ignores the time of day (and leaves its arguments unchanged).
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;
import java.util.TimeZone;

public final class Utils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static boolean isSameDate(Calendar date1, Calendar date2) {
        return epochDay(date1) == epochDay(date2);
    }

    /** Whether date1's day comes before date2's day. */
    public static boolean isDateBefore(Calendar date1, Calendar date2) {
        return epochDay(date1) < epochDay(date2);
    }

    /** Days from startDate's day to endDate's day, negative when endDate's day comes first. */
    public static int daysBetween(Calendar startDate, Calendar endDate) {
        return (int) (epochDay(endDate) - epochDay(startDate));
    }

    /** The calendar day of a date, in its own time zone, counted in days since 1970-01-01. */
    private static long epochDay(Calendar date) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return Math.floorDiv(utc.getTimeInMillis(), DAY_MILLIS);
    }
}
