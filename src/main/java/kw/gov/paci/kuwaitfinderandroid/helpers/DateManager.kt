/*
 * Formats and parses dates with the shared server date format and converts seconds or minutes into
 * the next larger unit, rounded.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

object DateManager {
    fun getCurrentDateAsString(): String {
        return Storage.serverDateFormat.format(Calendar.getInstance().time)
    }

    fun getDateFromString(dateText: String): Date {
        return Storage.serverDateFormat.parse(dateText) ?: Date()
    }

    /**
     * Rounds to the nearest whole unit, so 89 seconds gives 1 minute and 90 seconds gives 2;
     * getHours works the same way on minutes.
     */
    fun getMinutes(seconds: Int): Int {
        return (seconds / 60.0).roundToInt()
    }

    fun getHours(minutes: Int): Int {
        return (minutes / 60.0).roundToInt()
    }
}
