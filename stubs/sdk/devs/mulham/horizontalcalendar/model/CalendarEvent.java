// Replacement for the horizontal-calendar library's CalendarEvent (not served by the registry), written from the
// app's callers: an event mark drawn under a day, in its colour.
package devs.mulham.horizontalcalendar.model;

public class CalendarEvent {
    private final int color;

    public CalendarEvent(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
