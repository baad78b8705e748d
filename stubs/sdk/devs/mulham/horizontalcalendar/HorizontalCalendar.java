// Replacement for the horizontal-calendar library's HorizontalCalendar (not served by the registry), written from the
// app's callers: a strip of day cells in a RecyclerView, datesNumberOnScreen of them across, with datesNumberOnScreen/2
// disabled padding cells before the first day and after the last so every day can sit in the middle. Position
// p is the day (p - datesNumberOnScreen/2) of the range. The selected day is centred; a tap selects a day, and a
// scroll that comes to rest selects the day in the middle.
package devs.mulham.horizontalcalendar;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import devs.mulham.horizontalcalendar.model.CalendarEvent;
import devs.mulham.horizontalcalendar.utils.CalendarEventsPredicate;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;
import devs.mulham.horizontalcalendar.utils.Utils;

public final class HorizontalCalendar {
    private final HorizontalCalendarView calendarView;
    private final LinearLayoutManager layoutManager;
    private final DaysAdapter adapter = new DaysAdapter();
    private final Calendar startDate;
    private final int numberOfDates;
    private final int datesOnScreen;
    private final int offset;
    private final Locale locale;
    private final ConfigBuilder config;
    private final CalendarEventsPredicate eventsPredicate;
    private HorizontalCalendarListener calendarListener;
    private int selectedPosition;

    private HorizontalCalendar(Builder builder) {
        startDate = (Calendar) builder.startDate.clone();
        numberOfDates = Utils.daysBetween(builder.startDate, builder.endDate) + 1;
        datesOnScreen = builder.datesOnScreen;
        offset = datesOnScreen / 2;
        locale = builder.locale;
        config = builder.config;
        eventsPredicate = builder.eventsPredicate;
        int today = positionOfDate(Calendar.getInstance());
        selectedPosition = today == -1 ? offset : today;

        calendarView = bind(builder.rootView.findViewById(builder.viewId));
        layoutManager = new LinearLayoutManager(calendarView.getContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
                // Each cell takes an equal share of the strip's current width.
                params.width = getWidth() > 0 ? getWidth() / datesOnScreen : ViewGroup.LayoutParams.WRAP_CONTENT;
                return true;
            }
        };
        calendarView.setLayoutManager(layoutManager);
        calendarView.setAdapter(adapter);
        new LinearSnapHelper().attachToRecyclerView(calendarView);
        calendarView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (calendarListener != null) calendarListener.onCalendarScroll(calendarView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                int center = calendarView.getPositionOfCenterItem();
                if (center != RecyclerView.NO_POSITION && !isItemDisabled(center) && center != selectedPosition)
                    selectDate(getDateAt(center), false);
            }
        });
        layoutManager.scrollToPositionWithOffset(selectedPosition - offset, 0);
    }

    /** The strip's view; a plain RecyclerView in the layout is swapped for one in its place, with its id. */
    private static HorizontalCalendarView bind(View found) {
        if (found instanceof HorizontalCalendarView) return (HorizontalCalendarView) found;
        // Unlike the library, which casts the found view and so needs a HorizontalCalendarView in
        // the layout, this accepts a plain view; only its id, background and layout params carry
        // over, so its padding and other attributes are lost.
        ViewGroup parent = (ViewGroup) found.getParent();
        int index = parent.indexOfChild(found);
        HorizontalCalendarView view = new HorizontalCalendarView(found.getContext(), null);
        view.setId(found.getId());
        view.setBackground(found.getBackground());
        parent.removeViewAt(index);
        parent.addView(view, index, found.getLayoutParams());
        return view;
    }

    public HorizontalCalendarView getCalendarView() {
        return calendarView;
    }

    public HorizontalCalendarListener getCalendarListener() {
        return calendarListener;
    }

    public void setCalendarListener(HorizontalCalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public void goToday(boolean immediate) {
        selectDate(Calendar.getInstance(), immediate);
    }

    /** Selects and centres the date (a date outside the range is ignored) and tells the listener. */
    public void selectDate(Calendar date, boolean immediate) {
        int position = positionOfDate(date);
        if (position == -1) return;
        int previous = selectedPosition;
        selectedPosition = position;
        adapter.notifyItemChanged(previous);
        adapter.notifyItemChanged(position);
        int first = position - offset;
        if (immediate || calendarView.getWidth() == 0) {
            layoutManager.scrollToPositionWithOffset(first, 0);
        } else {
            LinearSmoothScroller scroller = new LinearSmoothScroller(calendarView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    // The selected cell goes to the middle, whichever way (left or right to left) the strip runs.
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(scroller);
        }
        if (calendarListener != null) calendarListener.onDateSelected(getDateAt(position), position);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public Calendar getDateAt(int position) {
        Calendar date = (Calendar) startDate.clone();
        date.add(Calendar.DATE, position - offset);
        return date;
    }

    public int getSelectedDatePosition() {
        return selectedPosition;
    }

    /** The position of the date's cell, or -1 when the date is outside the range. */
    public int positionOfDate(Calendar date) {
        int day = Utils.daysBetween(startDate, date);
        return day < 0 || day >= numberOfDates ? -1 : day + offset;
    }

    /** Padding cells, outside the range, cannot be selected. */
    public boolean isItemDisabled(int position) {
        return position < offset || position >= offset + numberOfDates;
    }

    private final class DaysAdapter extends RecyclerView.Adapter<DayHolder> {
        @NonNull
        @Override
        public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DayHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DayHolder holder, int position) {
            holder.events.removeAllViews();
            boolean disabled = isItemDisabled(position);
            holder.itemView.setEnabled(!disabled);
            holder.itemView.setSelected(!disabled && position == selectedPosition);
            holder.itemView.setBackground(holder.itemView.isSelected() ? holder.selectedBackground : null);
            if (disabled) {
                holder.top.setText(null);
                holder.middle.setText(null);
                holder.bottom.setText(null);
                return;
            }
            Calendar date = getDateAt(position);
            holder.top.setText(new SimpleDateFormat(config.formatTopText, locale).format(date.getTime()));
            holder.middle.setText(new SimpleDateFormat(config.formatMiddleText, locale).format(date.getTime()));
            holder.bottom.setText(new SimpleDateFormat(config.formatBottomText, locale).format(date.getTime()));
            holder.bottom.setVisibility(config.showBottomText ? View.VISIBLE : View.GONE);
            holder.middle.setTypeface(null, holder.itemView.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
            List<CalendarEvent> events = eventsPredicate == null ? null : eventsPredicate.events(date);
            if (events != null) for (CalendarEvent event : events) holder.events.addView(holder.dot(event.getColor()));
        }

        @Override
        public int getItemCount() {
            return numberOfDates + 2 * offset;
        }
    }

    private final class DayHolder extends RecyclerView.ViewHolder {
        final TextView top;
        final TextView middle;
        final TextView bottom;
        final LinearLayout events;
        final GradientDrawable selectedBackground = new GradientDrawable();

        DayHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout cell = (LinearLayout) itemView;
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            int pad = dp(4);
            cell.setPadding(0, pad, 0, pad);
            // Text sizes are fixed here at 12, 20 and 12 sp, where the library lets the
            // configuration set them.
            top = text(cell, 12);
            middle = text(cell, 20);
            bottom = text(cell, 12);
            events = new LinearLayout(parent.getContext());
            events.setGravity(Gravity.CENTER);
            events.setMinimumHeight(dp(6));
            cell.addView(events);
            // The selection highlight is a fixed translucent grey with rounded corners, where the
            // library takes the selected look from configurable colours.
            selectedBackground.setColor(0x33808080);
            selectedBackground.setCornerRadius(dp(8));
            cell.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && !isItemDisabled(position))
                    selectDate(getDateAt(position), false);
            });
            cell.setOnLongClickListener(v -> {
                int position = getBindingAdapterPosition();
                return position != RecyclerView.NO_POSITION && !isItemDisabled(position) && calendarListener != null
                        && calendarListener.onDateLongClicked(getDateAt(position), position);
            });
        }

        private TextView text(LinearLayout cell, int sizeSp) {
            TextView view = new TextView(cell.getContext());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            view.setGravity(Gravity.CENTER);
            view.setMaxLines(1);
            cell.addView(view);
            return view;
        }

        View dot(int color) {
            View dot = new View(itemView.getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.setMargins(dp(1), 0, dp(1), 0);
            dot.setLayoutParams(params);
            return dot;
        }

        private int dp(int value) {
            return Math.round(value * itemView.getResources().getDisplayMetrics().density);
        }
    }

    public static class Builder {
        final View rootView;
        final int viewId;
        final Locale locale;
        Calendar startDate;
        Calendar endDate;
        int datesOnScreen = 5;
        ConfigBuilder config = new ConfigBuilder(this);
        CalendarEventsPredicate eventsPredicate;

        public Builder(View rootView, int viewId, Locale locale) {
            this.rootView = rootView;
            this.viewId = viewId;
            this.locale = locale;
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int size) {
            datesOnScreen = size;
            return this;
        }

        public ConfigBuilder configure() {
            return config;
        }

        public Builder addEvents(CalendarEventsPredicate eventsPredicate) {
            this.eventsPredicate = eventsPredicate;
            return this;
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }

    public static class ConfigBuilder {
        private final Builder builder;
        String formatTopText = "MMM";
        String formatMiddleText = "dd";
        String formatBottomText = "EEE";
        boolean showBottomText = true;

        ConfigBuilder(Builder builder) {
            this.builder = builder;
        }

        public ConfigBuilder formatTopText(String format) {
            formatTopText = format;
            return this;
        }

        public ConfigBuilder formatMiddleText(String format) {
            formatMiddleText = format;
            return this;
        }

        public ConfigBuilder showBottomText(boolean show) {
            showBottomText = show;
            return this;
        }

        public Builder end() {
            return builder;
        }
    }
}
