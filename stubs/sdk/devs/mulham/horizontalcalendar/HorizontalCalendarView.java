// Replacement for the horizontal-calendar library's HorizontalCalendarView (not served by the registry), written from
// the app's callers: the RecyclerView that shows the day strip.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalCalendarView extends RecyclerView {
    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The adapter position of the cell under the middle of the strip, or NO_POSITION. */
    public int getPositionOfCenterItem() {
        View child = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }
}
