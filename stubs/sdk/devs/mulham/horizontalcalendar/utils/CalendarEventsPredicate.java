// Replacement for the horizontal-calendar library's events predicate (not served by the registry), written from the
// app's callers: the events to mark on a day.
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;
import java.util.List;

import devs.mulham.horizontalcalendar.model.CalendarEvent;

public interface CalendarEventsPredicate {
    List<CalendarEvent> events(Calendar date);
}
