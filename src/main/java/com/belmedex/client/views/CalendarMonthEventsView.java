/*
 * Shows one month as a 7-column grid: a header row of short weekday names above 42 day cells in
 * six rows, with today in bold and a dot on days flagged as having events. initGridLayout builds
 * the grid once the view has a width. setMonthData then writes the month into the day cells by
 * child index, starting at child 7, after the header row. Clicking a day marks it selected through
 * setDaySelected and passes its month and day to the listener, if that listener is still
 * reachable. mNowYear and mNowDayOfYear are refreshed by each setMonthData call and decide which
 * cell is drawn as today.
 */
package com.belmedex.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarMonthEventsView extends FrameLayout {

    /**
     * Day numbers as text, indexed by day minus one, so setDayEvents can label a cell without
     * formatting an int; only days 1 to 31 have an entry.
     */
    private static String[] sDays = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25",
            "26", "27", "28", "29", "30", "31"};

    private GridLayout mGridLayout;
    /**
     * Width in pixels of one grid column, set by initGridLayout; setMonthData builds the grid
     * first while this is still zero.
     */
    private int mColumnWidth = 0;
    /**
     * Last measured width, so onMeasure rebuilds the grid only when the width changes.
     */
    private int mCurrentWidth = 0;
    /**
     * Month last shown, kept so the cells made by a rebuild can be filled again.
     */
    private VCalendar.Month mMonth;
    /**
     * Today's year and day of year, taken on each setMonthData call; both are -1 until then, so
     * isToday is false for every cell before the first call.
     */
    private int mNowYear = -1;
    private int mNowDayOfYear = -1;
    private int mDayEventColor;
    private int mPrimaryColor;
    /**
     * Held weakly so this view doesn't keep the listener alive; clicks simply stop being reported
     * once it is collected.
     */
    private WeakReference<OnDayClickedListener> mListener;
    private Drawable mRemindersEventsDrawable;

    public void setListener(OnDayClickedListener listener) {
        mListener = new WeakReference<OnDayClickedListener>(listener);
    }

    /**
     * Receives the month and day stored in the clicked cell's DayEvent.
     */
    public interface OnDayClickedListener {
        void onDayClicked(int month, int day);
    }

    public CalendarMonthEventsView(Context context) {
        super(context);
        init();
    }

    public CalendarMonthEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarMonthEventsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CalendarMonthEventsView(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Loads the colors and the event-dot drawable shared by all day cells, then adds the single
     * GridLayout child; the cells themselves are added later by initGridLayout, once a width is
     * known.
     */
    private void init() {
        mRemindersEventsDrawable = getContext().getResources().getDrawable(R.drawable.calendar_reminder_events);
        mPrimaryColor = getContext().getResources().getColor(R.color.primary_color);
        mDayEventColor = getContext().getResources().getColor(R.color.text_color_primary);
        mGridLayout = new GridLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        mGridLayout.setLayoutParams(layoutParams);
        // On a phone the grid gets 4dp top and 8dp bottom padding and none at the sides; otherwise
        // it gets 8dp at the sides and 16dp at top and bottom.
        int paddingLeft = Android.dpToSz(0);
        int paddingTop = Android.dpToSz(4);
        int paddingRight = Android.dpToSz(0);
        int paddingBottom = Android.dpToSz(8);
        if (!VEnvironment.isPhone()) {
            paddingLeft = Android.dpToSz(8);
            paddingTop = Android.dpToSz(16);
            paddingRight = Android.dpToSz(8);
            paddingBottom = Android.dpToSz(16);
        }
        addView(mGridLayout);
        mGridLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so that getMeasuredWidth, which initGridLayout reads, already
        // holds the new width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Rebuilds only when the width changes. Rebuilt cells show today's date again, so the
        // month data last set is set again (the pager sets it before its pages are measured).
        if (mCurrentWidth != w) {
            mCurrentWidth = w;
            initGridLayout();
            if (mMonth != null) setMonthData(mMonth);
        }
    }

    /**
     * Clears and refills the grid. Row 0 gets one bold, upper-case short weekday name per entry of
     * DateUtils.sWeekDays, in that list's order. Rows 1 to 6 get 42 DayRowView cells, each set to
     * today's date until setMonthData overwrites it.
     */
    private void initGridLayout() {
        mGridLayout.removeAllViews();
        mGridLayout.setColumnCount(7);
        mGridLayout.setRowCount(7);
        int rowNumber = 0;
        int columnNumber = 0;
        Calendar cal = Calendar.getInstance();

        // The width inside the grid's side padding is split seven ways with integer division. For
        // example, a 720 px view with no padding gives 102 px columns. Every header and day cell
        // gets this width.
        mColumnWidth = (getMeasuredWidth() - mGridLayout.getPaddingLeft() -
                mGridLayout.getPaddingRight()) / 7;
        // rowNumber serves here as the index into sWeekDays; every header goes in row 0, and
        // columnNumber supplies the column.
        for (rowNumber = 0; rowNumber < DateUtils.sWeekDays.size(); rowNumber++) {
            TextView tw = new TextView(getContext());
            tw.setGravity(Gravity.CENTER_HORIZONTAL);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tw.setTextColor(getContext().getResources().getColor(R.color.text_color_secondary));
            tw.setTypeface(null, Typeface.BOLD);
            if (VEnvironment.isPhone()) {
                tw.setPadding(0, 0, 0, Android.dpToSz(8));
            } else {
                tw.setPadding(0, Android.dpToSz(4), 0, Android.dpToSz(8));
            }
            // Moving the shared Calendar to each weekday lets getDisplayName return that day's
            // short name in the default locale.
            cal.set(Calendar.DAY_OF_WEEK, DateUtils.sWeekDays.get(rowNumber));
            tw.setText(
                    cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                            Locale.getDefault()
                    ).toUpperCase()
            );
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.width = mColumnWidth;
            layoutParams.setGravity(Gravity.CENTER);
            layoutParams.columnSpec = GridLayout.spec(columnNumber);
            layoutParams.rowSpec = GridLayout.spec(0);
            tw.setLayoutParams(layoutParams);
            mGridLayout.addView(tw);
            columnNumber++;
        }

        // Day cells fill row by row from row 1: after column 6 the column resets to 0 and the row
        // advances, so cell i lands in row 1 + i / 7, column i % 7.
        rowNumber = 1;
        columnNumber = 0;
        for (int i = 0; i < 42; i++) {

            DayRowView dayRowView = new DayRowView(getContext());
            // Each cell starts on today's date so that it has a DayEvent before setMonthData runs;
            // getDay, getMonth and the click handler all read it.
            VCalendar.DayEvent dayEvent = new VCalendar.DayEvent();
            dayEvent.init(new Date());
            dayRowView.setDayEvents(dayEvent);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            // Cells are square, as tall as the column is wide, only when VEnvironment.isPhone() is
            // false and the screen is landscape; in every other case they wrap their content.
            if (VEnvironment.isPhone() || !Android.isLandscape()) {
                layoutParams.height = LayoutParams.WRAP_CONTENT;
            } else {
                if (Android.isLandscape()) {
                    layoutParams.height = mColumnWidth;
                } else {
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                }
            }
            layoutParams.width = mColumnWidth;
            layoutParams.setGravity(Gravity.CENTER);
            layoutParams.columnSpec = GridLayout.spec(columnNumber++);
            layoutParams.rowSpec = GridLayout.spec(rowNumber);
            dayRowView.setLayoutParams(layoutParams);
            if (columnNumber == 7) {
                columnNumber = 0;
                rowNumber++;
            }
            mGridLayout.addView(dayRowView);
        }
    }

    /**
     * A cell is today when its year and day of year match the values taken in setMonthData; a null
     * event is never today.
     */
    private boolean isToday(VCalendar.DayEvent dayEvent) {
        if (dayEvent != null) {
            return dayEvent.year == mNowYear && dayEvent.dayOfYear == mNowDayOfYear;
        }
        return false;
    }

    /**
     * Fills the day cells for monthItem.month (1 to 12) of monthItem.year. Cells before the first
     * weekday and after the last day are made invisible, so they keep their space. Each day in
     * between gets a new DayEvent for its date, plus the is_events_exists flag copied from
     * monthItem.month_events.
     */
    public void setMonthData(VCalendar.Month monthItem) {
        mMonth = monthItem;

        // Builds the grid if it hasn't been built yet, so the children read by index below exist.
        if (mColumnWidth == 0) {
            initGridLayout();
        }

        Calendar cal = Calendar.getInstance();
        // startOffset counts the leading non-null entries of month_events whose date falls outside
        // the shown month and year, and stops at the first entry inside it; null entries are
        // skipped without being counted.
        int startOffset = 0;
        for (VCalendar.DayEvent dayEvent : monthItem.month_events) {
            if (dayEvent == null) {
                continue;
            }
            cal.setTime(dayEvent.date);
            if ((cal.get(Calendar.MONTH) + 1) == monthItem.month &&
                    cal.get(Calendar.YEAR) == monthItem.year) {
                break;
            }
            startOffset++;
        }

        // Only an offset of exactly 7 is kept; any other count, for example 3 leading days,
        // becomes 0.
        if (startOffset != 7) {
            startOffset = 0;
        }

        // Runs before the flags are copied out of month_events below.
        VCalendar.updateDayEventsInfo(monthItem);

        // Today is read from the current clock on every call, so a page filled after midnight
        // marks the new day.
        cal.setTime(new Date());

        mNowYear = cal.get(Calendar.YEAR);
        mNowDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        // Calendar counts months from 0 and the model counts from 1, so month 3 is set as 2; the
        // day of the month is set for each cell below, before each getTime.
        cal.set(Calendar.MONTH, monthItem.month - 1);
        cal.set(Calendar.YEAR, monthItem.year);

        int childIndex = 0;

        // firstWeekDay is the column of day 1. For example, with firstWeekDay 3, children 7, 8 and
        // 9 become blank and day 1 falls at child 10.
        for (childIndex = 7; childIndex < monthItem.firstWeekDay + 7; childIndex++) {
            mGridLayout.getChildAt(childIndex).setVisibility(View.INVISIBLE);
        }

        // The bound stops after the month's last day and never passes the child count.
        for (;
             childIndex < Math.min(
                     monthItem.firstWeekDay + 7 + monthItem.daysInMonth,
                     mGridLayout.getChildCount()
             );
             childIndex++) {

            View child = mGridLayout.getChildAt(childIndex);
            if (child != null) {
                if (child instanceof DayRowView) {
                    DayRowView dayRowView = (DayRowView) child;
                    // The day number is the cell's position after the blanks plus one: with
                    // firstWeekDay 3, child 10 is day 1 and child 40 is day 31.
                    cal.set(Calendar.DATE, childIndex - 7 - monthItem.firstWeekDay + 1);
                    VCalendar.DayEvent dayEvent = new VCalendar.DayEvent();
                    dayEvent.init(cal.getTime());
                    // The month_events index counts from the first day cell plus startOffset. For
                    // example, child 10 reads entry 3 with offset 0, or entry 10 with offset 7. An
                    // index outside the list leaves the new DayEvent's own flag unchanged.
                    if (startOffset + childIndex - 7 >= 0 &&
                            startOffset + childIndex - 7 <
                                    monthItem.month_events.size()) {
                        dayEvent.is_events_exists
                                = monthItem.month_events.get(
                                        startOffset + childIndex - 7
                        ).is_events_exists;
                    }
                    dayRowView.setDayEvents(dayEvent);
                    // Clears any earlier selection and shows the event dot again.
                    dayRowView.setSelected(false);
                    dayRowView.setVisibility(View.VISIBLE);
                } else {
                    // A child in the day range that isn't a day cell is removed from the layout
                    // with GONE instead of being kept as blank space.
                    child.setVisibility(View.GONE);
                }
            }
        }

        // Cells after the last day are blanked but keep their space, so the grid stays six rows
        // high.
        for (; childIndex < mGridLayout.getChildCount(); childIndex++) {
            mGridLayout.getChildAt(childIndex).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects the cell whose DayEvent has this month and day and unselects every other day cell;
     * each click calls it, and it is public so callers can set a selection too.
     */
    public void setDaySelected(int month, int day) {
        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            View child = mGridLayout.getChildAt(i);
            if (child instanceof DayRowView) {
                DayRowView dayRowView = (DayRowView) child;
                child.setSelected(dayRowView.getDay() == day && dayRowView.getMonth() == month);
            }
        }
    }

    /**
     * A non-static inner class, so each cell can read the outer view's colors, drawable, listener
     * and isToday. It stacks a circular day label in the center over a row for the event dot at
     * the bottom.
     */
    public class DayRowView extends FrameLayout {

        private TextView mTextView;
        private LinearLayout mEventsLayout;
        private VCalendar.DayEvent mDayEvents;

        public DayRowView(Context context) {
            super(context);
            init();
        }

        public DayRowView(Context context,
                          AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public DayRowView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public DayRowView(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        /**
         * setBackground exists only from API 16, so older versions set the circle_day_selection
         * background through setBackgroundDrawable.
         */
        private void init() {
            mTextView = new TextView(getContext());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mTextView.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.circle_day_selection)
                );
            } else {
                mTextView.setBackground(
                        getResources().getDrawable(R.drawable.circle_day_selection)
                );
            }

            // A click selects this day in the month and then notifies the listener; mDayEvents
            // must be set before any click, which initGridLayout does for each cell.
            mTextView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setDaySelected(mDayEvents.month, mDayEvents.day);
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().onDayClicked(mDayEvents.month, mDayEvents.day);
                            }
                        }
                    }
            );

            mTextView.setGravity(Gravity.CENTER);
            // The label is 40dp square at 16sp, or 36dp at 12sp on phones; setDayEvents later
            // replaces the text size with 14sp for today and 12sp for other days.
            int textViewWH = 40;
            int sz = 16;
            if (VEnvironment.isPhone()) {
                textViewWH = 36;
                sz = 12;
            }
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
            FrameLayout.LayoutParams params = new LayoutParams(Android.dpToSz(textViewWH),
                    Android.dpToSz(textViewWH)
            );
            params.gravity = Gravity.CENTER;
            // 8dp vertical margins are added only when not on a phone and in landscape, the same
            // case in which initGridLayout makes cells square.
            if (VEnvironment.isPhone()) {
                params.setMargins(
                        Android.dpToSz(4), 0, Android.dpToSz(4), 0
                );
            } else {
                if (!Android.isLandscape()) {
                    params.setMargins(
                            Android.dpToSz(4), 0, Android.dpToSz(4), 0
                    );
                } else {
                    params.setMargins(
                            Android.dpToSz(4), Android.dpToSz(8), Android.dpToSz(4),
                            Android.dpToSz(8)
                    );
                }
            }
            mTextView.setLayoutParams(params);
            addView(mTextView);

            // A transparent row, centered and 2dp above the cell's bottom edge, that holds at most
            // one event dot.
            mEventsLayout = new LinearLayout(getContext());
            mEventsLayout.setBackgroundColor(Color.TRANSPARENT);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, 0, 0, Android.dpToSz(2));
            mEventsLayout.setLayoutParams(params);
            addView(mEventsLayout);
        }

        /**
         * Replaces the cell's day, label and dot. dayEvents must not be null, and its day must be
         * 1 to 31, the range of sDays.
         */
        public void setDayEvents(VCalendar.DayEvent dayEvents) {
            mDayEvents = dayEvents;
            setVisibility(View.VISIBLE);
            if (mTextView != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mDayEvents.date);
                mTextView.setText(sDays[mDayEvents.day - 1]);
            }

            // Today gets 14sp bold text in the primary color; every other day gets 12sp normal
            // text in the primary text color.
            final boolean isToday = isToday(mDayEvents);

            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (isToday ? 14 : 12));
            mTextView.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
            mTextView.setTextColor(isToday ? mPrimaryColor : mDayEventColor);

            // The dot row is emptied first so a cell refilled for another day never keeps an old
            // dot; a single 4dp dot is added when the day has events.
            mEventsLayout.removeAllViews();
            if (mDayEvents.is_events_exists) {
                View child = new View(getContext());
                child.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                Android.dpToSz(4), Android.dpToSz(4)
                        )
                );
                child.setBackgroundDrawable(mRemindersEventsDrawable);
                mEventsLayout.addView(child);
            }
        }

        /**
         * Both getters need setDayEvents to have run and return fields of the cell's current
         * DayEvent.
         */
        public int getDay() {
            return mDayEvents.day;
        }

        public int getMonth() {
            return mDayEvents.month;
        }

        /**
         * Changes only the label's selected state, not this frame's, and does nothing before a
         * DayEvent is set. Selected cells get white text and hide the dot row with INVISIBLE, so
         * the layout doesn't shift. Unselected cells go back to today's color or the normal color.
         */
        @Override
        public void setSelected(boolean selected) {
            if (mDayEvents != null) {
                final boolean isToday = isToday(mDayEvents);
                if (mTextView.isSelected() != selected) {
                    mTextView.setSelected(selected);
                }
                mTextView.setTextColor(
                        selected ? Color.WHITE :
                                isToday ?
                                        mPrimaryColor :
                                        mDayEventColor
                );
                mEventsLayout.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }
}
