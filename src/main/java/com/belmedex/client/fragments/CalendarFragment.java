/*
 * Shows a calendar screen with two linked views: a three-page pager of month grids, and below it a
 * list of the centre month's weeks and reminders. A floating add button opens an actions overlay,
 * and a drawer holds the filter menu. Calendar data from VDataStore or VCCalendar goes into
 * CalendarAdapter.resetData, which flattens weeks and reminders into one list and records where
 * the "now" red line and today fall. Calendar callbacks and settled pager swipes both rebuild that
 * list. startUpdate and endUpdate bracket each rebuild so that programmatic scrolling does not
 * move the button or select days.
 */
package com.belmedex.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ReminderEditorActivity;
import com.belmedex.client.activities.ReminderPreviewActivity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.model.VTaskRecord;
import com.belmedex.client.utils.AnimationUtils;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCCalendar;
import com.belmedex.client.views.CalendarMonthEventsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the calendar's change listener, the data store's listener, a command subscriber, the
 * menu fragment's filter listener and a back-press handler, so its registrations must be paired
 * across onStart and onStop.
 */
public class CalendarFragment extends Fragment implements VCalendar.OnCalendarChangesListener, VDataChangeListener,
        CommandSubscriber, CalendarMenuFragment.OnCalendarFilterChangedListener,
        OnBackPressed{

    /**
     * Gates every debug log call in this class.
     */
    private final boolean D = VEnvironment.isDebuggable();
    private static final String LOG_TAG = CalendarFragment.class.getSimpleName();

    private FloatingActionButton mAddButton;
    private DrawerLayout mDrawerLayout;
    private LinearLayoutManager mLayoutManager;
    private View mActionsView;

    private RecyclerView mRecyclerView;
    private View mMonthNameLayout;
    private View mShadowPagerView;
    private TextView mTitleMonthView;
    private ImageView mTitleCollapseExpandView;
    /**
     * Bundle keys read back in onCreateView when the fragment is restored.
     */
    private static final String SCROLL_POSITION = "scroll_position";
    private static final String IS_PAGER_VISIBLE = "is_pager_visible";
    /**
     * Scroll target for the list: -1 means scroll to the red line, -2 means scroll to today, and 0
     * or more is a restored adapter position applied in onStart.
     */
    private int mScrollPosition = -1;
    private CalendarAdapter mCalendarAdapter;

    private MonthsPagerAdapter mAdapter;
    private ViewPager mPager;

    /**
     * Records which slide animation of the add button is running, so repeated scroll events in the
     * same direction do not restart it.
     */
    private enum SlideState{
        In,
        Out,
        None
    }

    private SlideState mSlideState = SlideState.None;
    /**
     * Created only on JELLY_BEAN and later; on older platforms it stays null, and the slide
     * methods do nothing because they check the same version.
     */
    private AnimatorListenerAdapter mSlideAnimationEnd;

    public CalendarFragment() {
    }

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        // The pager always holds previous, current and next month, and it starts on item 1 so that
        // there is a page to swipe to on each side.
        mPager = (ViewPager) view.findViewById(R.id.pager_view);
        mAdapter = new MonthsPagerAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(1);
        mPager.setOnPageChangeListener(mOnMonthChangeListener);
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (VEnvironment.isPhone()) {
            // On phones the pager needs an opaque background because it sits above the list.
            mPager.setBackgroundColor(getContext().getResources().getColor(R.color.window_background));
        }

        mShadowPagerView = view.findViewById(R.id.shadow_pager_view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        UIUtils.initRecyclerViewAnimator(mRecyclerView);

        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Calendar.MONTH is zero-based, so 1 is added; in March the list adapter gets month 3. The
        // adapter is attached in onViewCreated and filled in onStart.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        mCalendarAdapter = new CalendarAdapter(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);

        mRecyclerView.setHasFixedSize(false);

        mActionsView = view.findViewById(R.id.actions_layout);
        mActionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionsView();
            }
        });

        // Closes the actions overlay and resets the button's rotation before leaving for the
        // editor.
        view.findViewById(R.id.add_reminder_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionsView();
                addReminder();
            }
        });

        mAddButton = (FloatingActionButton) view.findViewById(R.id.add_button);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionsView();
            }
        });

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon toggles the filter drawer open or shut.
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        mMonthNameLayout = toolbar.findViewById(R.id.month_name_layout);
        if (mMonthNameLayout != null) {
            mMonthNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On tablets in landscape the pager stays open, so tapping the title does
                    // nothing; the expand arrow is hidden for the same case further down.
                    if (!VEnvironment.isPhone() && Android.isLandscape())
                        return;
                    boolean isPagerVisible = mPager.getVisibility() == View.VISIBLE;
                    setPagerVisibility(!isPagerVisible);
                }
            });
        }
        View jumpToTodayView = toolbar.findViewById(R.id.jump_to_today_view);
        if (jumpToTodayView != null) {
            jumpToTodayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToToday();
                }
            });
        }
        TextView todayView = (TextView) toolbar.findViewById(R.id.today_view);
        // Shows today's day-of-month number on the jump-to-today button.
        todayView.setText(String.valueOf(String.valueOf(c.get(Calendar.DAY_OF_MONTH))));

        mTitleMonthView = (TextView) toolbar.findViewById(R.id.month_name_view);
        mTitleMonthView.setText(DateUtils.getMonthName(c.getTime()));
        mTitleCollapseExpandView = (ImageView) toolbar.findViewById(R.id.expand_collapse_view);
        mTitleCollapseExpandView.setVisibility(!VEnvironment.isPhone() && Android.isLandscape() ? View.GONE : View.VISIBLE);

        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        // Filter changes made in the child menu fragment come back through the on...Changed
        // callbacks near the end of this class.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.fragment_calendar_menu);
        if (f instanceof CalendarMenuFragment) {
            ((CalendarMenuFragment)f).setListener(this);
        }

        // The saved pager state is restored only on phones; on other devices the layout's initial
        // visibility is left as it is.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SCROLL_POSITION)) {
                mScrollPosition = savedInstanceState.getInt(SCROLL_POSITION, -1);
            }
            if (VEnvironment.isPhone() && savedInstanceState.containsKey(IS_PAGER_VISIBLE)) {
                boolean isPagerVisible = savedInstanceState.getBoolean(IS_PAGER_VISIBLE, false);
                setPagerVisibility(isPagerVisible);
            }
        } else {
            // On a fresh start the month pager is open only on tablets in landscape.
            if (Android.isLandscape() && !VEnvironment.isPhone())
                setPagerVisibility(true);
            else
                setPagerVisibility(false);
        }
        mRecyclerView.setOnScrollListener(mOnScrollListener);
        updateTitle();

        // Both end and cancel clear the slide state, so the next scroll direction can start a new
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mSlideAnimationEnd = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSlideState = SlideState.None;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mSlideState = SlideState.None;
                }
            };

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached only after the view exists; its rows are built later, in onStart
        // or in a calendar callback.
        mRecyclerView.setAdapter(mCalendarAdapter);
    }

    /**
     * When no row is fully visible, LinearLayoutManager returns RecyclerView.NO_POSITION (-1), so
     * a restore then falls back to scrolling to the red line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (D) Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (mRecyclerView.getLayoutManager() != null)
            mScrollPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        outState.putInt(SCROLL_POSITION, mScrollPosition);
        outState.putBoolean(IS_PAGER_VISIBLE, mPager.getVisibility() == View.VISIBLE);
    }

    /**
     * Keeps the pager, its shadow and the title arrow in step; the arrow shows "expand less" while
     * the pager is open.
     */
    private void setPagerVisibility(boolean visible) {
        mPager.setVisibility(visible ? View.VISIBLE : View.GONE);
        mShadowPagerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mTitleCollapseExpandView.setImageResource(visible ? R.drawable.vector_ic_expand_less_black_24dp : R.drawable.vector_ic_expand_more_black_24dp);

    }

    /**
     * Reads the overlay's visibility before showHideWithAlpha flips it. Opening rotates the button
     * from 0 to 45 degrees and closing rotates it back. Older platforms swap the icon instead.
     */
    private void toggleActionsView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mActionsView.getVisibility() == View.VISIBLE) {
                AnimationUtils.rotate(mAddButton, 45, 0);
            } else {
                AnimationUtils.rotate(mAddButton, 0, 45);
            }
        } else {
            mAddButton.setImageResource(mActionsView.getVisibility() == View.VISIBLE? R.drawable.ic_add_black : R.drawable.vector_ic_close);
        }
        AnimationUtils.showHideWithAlpha(mActionsView, 300);
        mAddButton.show();
    }

    /**
     * The state guard lets only the first of many same-direction scroll events start an animation;
     * mSlideAnimationEnd sets the state back to None.
     */
    private void addButtonSlideIn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mSlideState != SlideState.In) {
            mSlideState = SlideState.In;
            AnimationUtils.slideInByY(mAddButton, mSlideAnimationEnd);
        }
    }

    private void addButtonSlideOut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mSlideState != SlideState.Out) {
            mSlideState = SlideState.Out;
            AnimationUtils.slideOutByY(mAddButton, mSlideAnimationEnd);
        }
    }

    /**
     * Opens the reminder editor with no extras, which gives it nothing to edit.
     */
    private void addReminder() {
        Intent i = new Intent(getContext(), ReminderEditorActivity.class);
        startActivity(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) { }

    @Override
    public void updateFilter(VCalendar calendar, VCalendar.CalendarFilter filter) { }

    /**
     * The month argument is used only for logging; the whole list is rebuilt from the calendar and
     * then scrolled to the red line.
     */
    @Override
    public void resetTasks(VCalendar calendar, VCalendar.Month month) {
        if (D) Log.d(LOG_TAG, "[calendar] resetTasks sz - " + month.tasks.size());
        if (mCalendarAdapter != null) {
            mCalendarAdapter.resetData(calendar);
            scrollToRedLine();
        }
    }

    /**
     * The pager gets the new month only if it is one of its three pages. The list is rebuilt, and
     * then it is scrolled according to mScrollPosition when the centre page is the current month,
     * or to the top otherwise. The scroll listener stays detached throughout, so these jumps do
     * not slide the button or select a day.
     */
    @Override
    public void resetReminders(VCalendar calendar, VCalendar.Month month) {
        if (D) Log.d(LOG_TAG, "[calendar] resetReminders sz - " + month.month + " " + month.year + " " + month.month_events.size() + " " + month.reminders.size());
        startUpdate();
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        if (mCalendarAdapter != null) {
            mAdapter.updateMonthData(month);
            mCalendarAdapter.resetData(calendar);

            if (mAdapter.mMonthsData.size() == 3 && mAdapter.mMonthsData.get(1) != null
                    && mAdapter.mMonthsData.get(1).month == c.get(Calendar.MONTH) + 1
                    && mAdapter.mMonthsData.get(1).year == c.get(Calendar.YEAR)) {
                if (mScrollPosition == -1) {
                    scrollToRedLine();
                } else if (mScrollPosition == -2) {
                    scrollToToday();
                }
            } else {
                mLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }
        endUpdate();
    }

    @Override
    public void reminderRemoved(VCalendar calendar, String guid) {
        if (mCalendarAdapter != null) {
            mCalendarAdapter.reminderRemoved(guid);
        }
    }

    @Override
    public void onDataChange(Object event) {
    }

    /**
     * Registers with the data store, the command dispatcher and the calendar, mirroring onStop. If
     * the store has no calendar yet, only a restored position of 0 or more is applied.
     */
    @Override
    public void onStart() {
        if (D) Log.d(LOG_TAG, "onStart");
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
        CommandDispatcher.getInstance().subscribe(Command.VProxyServiceCommand.class, this);
        startUpdate();

        VCalendar calendar = VDataStore.getInstance().obtainObject(VCalendar.class);
        if (calendar != null) {
            calendar.addListener(this);
            mCalendarAdapter.resetData(calendar);
            if (mScrollPosition == -1) {
                scrollToRedLine();
            } else if (mScrollPosition == -2) {
                scrollToToday();
            }
        }
        // A restored position overrides the red-line or today scroll done above.
        if (mScrollPosition >= 0) {
            mRecyclerView.scrollToPosition(mScrollPosition);
        }

        endUpdate();
        AnimationUtils.Android.scaleIn(mAddButton, 300);
    }

    /**
     * Unregisters everything onStart registered, so callbacks stop while the fragment is not
     * visible.
     */
    @Override
    public void onStop() {
        if (D) Log.d(LOG_TAG, "onStop");
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VProxyServiceCommand.class, this);
        VCalendar calendar = VDataStore.getInstance().obtainObject(VCalendar.class);
        if (calendar != null) {
            calendar.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if (D) Log.d(LOG_TAG, "onPause");
        super.onPause();
    }

    /**
     * Does nothing outside the current month or when resetData found no red-line row. The offset
     * call leaves a 20-pixel gap above the target row.
     */
    private void scrollToRedLine() {
        if (mCalendarAdapter.isCurrentMonth && mCalendarAdapter.itemWithRedLine >= 0) {
            mRecyclerView.scrollToPosition(mCalendarAdapter.itemWithRedLine);
            mLayoutManager.scrollToPositionWithOffset(mCalendarAdapter.itemWithRedLine, 20);
        }
    }

    /**
     * Outside the current month the pager is rebuilt around today instead. Inside it, when no
     * today row exists, the list goes to its last position, which is the footer.
     */
    private void scrollToToday() {
        if (mCalendarAdapter.isCurrentMonth) {
            if (mCalendarAdapter.itemToday >= 0) {
                mRecyclerView.scrollToPosition(mCalendarAdapter.itemToday);
                mLayoutManager.scrollToPositionWithOffset(mCalendarAdapter.itemToday, 20);
            } else {
                mLayoutManager.scrollToPositionWithOffset(mCalendarAdapter.getItemCount() - 1, 20);
            }
        } else {
            resetMonthsAdapter();
        }
    }

    /**
     * Builds a fresh three-month pager centred on the current month. The runnable runs at once
     * rather than being posted, so the list is rebuilt for that month right away. mScrollPosition
     * -2 makes the next resetReminders or onStart scroll to today.
     */
    private void resetMonthsAdapter() {
        mAdapter = new MonthsPagerAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(1);
        mResetAdapterRunnable.run();
        mScrollPosition = -2;
    }

    /**
     * Adapter for entry views
     */
    public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

        private static final String LOG_TAG = "CalendarAdapter";

        /**
         * Dataset
         **/
        private ArrayList<VCalendar.MonthEvent> mRecords;


        /**
         * getItemViewType gives the footer type to the last position, the reminder type to rows
         * carrying a reminder, and the week type to week header rows.
         */
        private final int NOT_VIEW_TYPE = 0;
        private final int WEEK_VIEW_TYPE = 1;
        private final int TASK_VIEW_TYPE = 2;
        private final int REMINDER_VIEW_TYPE = 3;
        private final int FOOTER_VIEW_TYPE = 4;

        /**
         * itemWithRedLine is the index of the first reminder in the current week that is still to
         * come, or the index just after that week's rows; -1 when there is none. itemToday is the
         * first reminder due today, or else the current week's header.
         */
        public int itemWithRedLine = -1;
        public int itemToday = -1;
        /**
         * Fixed when the adapter is built; a new adapter is made whenever the centre month
         * changes.
         */
        public boolean isCurrentMonth = false;

        /**
         * mMonth is 1-based, matching VCalendar month numbers.
         */
        public int mYear;
        public int mMonth;

        /**
         * bind also receives the previous row, which is null at position 0, so a row can compare
         * its date with the one above it.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void bind(VCalendar.MonthEvent prevItem, VCalendar.MonthEvent currentItem);
        }

        /**
         * The footer row is bound to no record; onBindViewHolder returns before reaching it.
         */
        public class FooterViewHolder extends ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(VCalendar.MonthEvent prevItem, VCalendar.MonthEvent currentItem) {

            }

        }

        public class WeekViewHolder extends ViewHolder {

            public final TextView mWeekTitleText;
            public final View mRedLineBeforeWeek;
            public final View mRedLineBeforeDay;


            public WeekViewHolder(View itemView) {
                super(itemView);
                mWeekTitleText = (TextView) itemView.findViewById(R.id.week_title_view);
                mRedLineBeforeWeek = itemView.findViewById(R.id.now_line_view_before_week);
                mRedLineBeforeDay = itemView.findViewById(R.id.now_line_view_before_day);
            }

            @Override
            public void bind(VCalendar.MonthEvent prevItem, VCalendar.MonthEvent currentItem) {
                mWeekTitleText.setText(DateUtils.getWeekTitleForDate(currentItem.date));
                // A header gets the red line when resetData placed the line just after the
                // previous week's rows. The header's week is compared with the current week: a
                // later week, say 11 when today is in week 10, draws the line above the week
                // title; otherwise it is drawn above the day.
                if (mRecords.indexOf(currentItem) == itemWithRedLine) {

                    final Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    int currentWeekOfYear = c.get(Calendar.WEEK_OF_YEAR);
                    c.setTime(currentItem.date);
                    c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);

                    boolean isFirstDayOfWeek = currentWeekOfYear < weekOfYear;
                    mRedLineBeforeWeek.setVisibility(!isCurrentMonth || !isFirstDayOfWeek ? View.GONE : View.VISIBLE);
                    mRedLineBeforeDay.setVisibility(!isCurrentMonth || isFirstDayOfWeek ? View.GONE : View.VISIBLE);
                } else {
                    mRedLineBeforeWeek.setVisibility(View.GONE);
                    mRedLineBeforeDay.setVisibility(View.GONE);
                }
            }

        }

        public class TaskViewHolder extends ViewHolder {

            public VTaskRecord mRecordItem;
            public TextView mTimeView;
            public final TextView mTitle;
            public final TextView mDateText;
            public final View mTopLine;
            public final View mAfterNowLine;


            public TaskViewHolder(View itemView) {
                super(itemView);
                // The click forwards whatever mRecordItem holds at the time of the click.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskClicked(mRecordItem);
                    }
                });
                mTitle = (TextView) itemView.findViewById(R.id.title_text);
                mDateText = (TextView) itemView.findViewById(R.id.date_view);
                mTopLine = itemView.findViewById(R.id.top_line);
                mTimeView = (TextView) itemView.findViewById(R.id.time_view);
                mAfterNowLine = itemView.findViewById(R.id.now_line_view);
            }

            @Override
            public void bind(VCalendar.MonthEvent prevItem, VCalendar.MonthEvent currentItem) {

            }

        }

        public class ReminderViewHolder extends ViewHolder {

            public VCalendar.MonthEvent mRecordItem;
            public final View reminderBodyView;
            public final TextView mTitle;
            public final TextView mDescriptionView;
            public final TextView mTimeView;
            public final TextView mDayText;
            public final TextView mWeekText;
            public final View mTopLine;
            public final View mRedLineBeforeDay;
            public final View mRedLineInDay;
            public final ImageView mTimeImage;
            public final ImageView mRepeateImage;
            public final ImageView mPrenotifyImage;
            public final ImageView mDoneImage;

            /**
             * The click reads mRecordItem when it happens, so it follows whichever record bind set
             * last on this recycled holder.
             */
            public ReminderViewHolder(View itemView) {
                super(itemView);
                reminderBodyView = itemView.findViewById(R.id.reminder_body_view);
                reminderBodyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reminderClicked(mRecordItem);
                    }
                });
                mTitle = (TextView) itemView.findViewById(R.id.title_text);
                mDescriptionView = (TextView) itemView.findViewById(R.id.description_view);
                mTimeView = (TextView) itemView.findViewById(R.id.time_view);
                mDayText = (TextView) itemView.findViewById(R.id.day_textview);
                mWeekText = (TextView) itemView.findViewById(R.id.week_textview);
                mTopLine = itemView.findViewById(R.id.top_line);
                mRedLineBeforeDay = itemView.findViewById(R.id.now_line_view_before_day);
                mRedLineInDay = itemView.findViewById(R.id.now_line_view);
                mTimeImage = (ImageView) itemView.findViewById(R.id.time_image);
                mRepeateImage = (ImageView) itemView.findViewById(R.id.repeate_image);
                mPrenotifyImage = (ImageView) itemView.findViewById(R.id.prenotify_image);
                mDoneImage = (ImageView) itemView.findViewById(R.id.done_image);

            }

            @Override
            public void bind(VCalendar.MonthEvent prevItem, VCalendar.MonthEvent currentItem) {
                // A row with no reminder collapses its body rather than showing stale content from
                // a previous binding.
                if (currentItem != null && currentItem.reminder != null) {
                    reminderBodyView.setVisibility(View.VISIBLE);
                    mRecordItem = currentItem;
                    // Disabled reminders are drawn as done, with a check icon and struck-through
                    // title; enabled ones show the clock icon instead.
                    mDoneImage.setVisibility( !mRecordItem.reminder.enabled ? View.VISIBLE : View.GONE);
                    mTimeImage.setVisibility(mRecordItem.reminder.enabled ? View.VISIBLE: View.GONE);
                    // The repeat icon shows for any periodical value other than the fixed-date
                    // mode's ordinal.
                    mRepeateImage.setVisibility(mRecordItem.reminder.periodical != VReminderRecord.Mode.MODE_FIXED_DATE.ordinal() ? View.VISIBLE: View.GONE);
                    mPrenotifyImage.setVisibility(mRecordItem.reminder.pre_notification_mask != 0 ? View.VISIBLE: View.GONE);

                    if (mRecordItem.reminder.enabled) {
                        // The strike flag is both set and cleared because holders are reused
                        // between enabled and disabled reminders.
                        mTitle.setPaintFlags(mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        mTitle.setPaintFlags(mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    mTitle.setText(mRecordItem.reminder.title);
                    if (Utils.checkString(mRecordItem.reminder.description)) {
                        if (Utils.checkString(mRecordItem.reminder.description)) {
                            mDescriptionView.setText(Html.fromHtml(mRecordItem.reminder.description));
                        } else {
                            mDescriptionView.setText("");
                        }
                        mDescriptionView.setVisibility(View.VISIBLE);
                    } else {
                        mDescriptionView.setVisibility(View.GONE);
                    }
                    // The row's time is the day's date plus the reminder's time offset.
                    final Date time = getTimeForReminder(mRecordItem);
                    mTimeView.setText(DateUtils.dateToTime(time));

                    boolean isReminderWithRedLine = mRecords.indexOf(currentItem) == itemWithRedLine;

                    boolean isSameDay = DateUtils.isNowDate(currentItem.date);
                    boolean isFirstDayOfWeek = DateUtils.isDateInCurrentWeek(currentItem.date);

                    // When the previous row is a reminder on the same day, the day and weekday
                    // labels become INVISIBLE, not GONE, so the column keeps its width. The first
                    // reminder after a week header always shows its labels, because the header has
                    // no reminder.
                    boolean isOneDay = prevItem != null ? prevItem.reminder != null && currentItem.reminder != null && DateUtils.isOneDay(prevItem.date, currentItem.date) : false;
                    boolean isOneWeek = prevItem != null ? DateUtils.isOneWeek(prevItem.date, currentItem.date) : false;

                    boolean showRedLineInDay = false;
                    boolean showRedLineBeforeDay = false;

                    if (isReminderWithRedLine) {
                        // On the red-line row, a reminder dated today draws the line inside its
                        // day; otherwise the line goes above the day when the row starts a new
                        // week relative to the previous row or is in the current week.
                        showRedLineBeforeDay = (isOneWeek || isFirstDayOfWeek) && !isSameDay;
                        showRedLineInDay = isSameDay;
                    }

                    mRedLineBeforeDay.setVisibility(!isCurrentMonth || !showRedLineBeforeDay ? View.GONE : View.VISIBLE);
                    mRedLineInDay.setVisibility(!isCurrentMonth || !showRedLineInDay ? View.GONE : View.VISIBLE);

                    mDayText.setVisibility(!isOneDay ? View.VISIBLE : View.INVISIBLE);
                    mWeekText.setVisibility(!isOneDay ? View.VISIBLE : View.INVISIBLE);
                    mTopLine.setVisibility( View.VISIBLE);
                    if (!isOneDay) {
                        mDayText.setText(DateUtils.dateToDayString(getTimeForReminder(currentItem)));
                        mWeekText.setText(DateUtils.dateToWeekString(getTimeForReminder(currentItem)));
                    }
                    final int primaryActiveColor = getContext().getResources().getColor(R.color.primary_color);
                    // Packed ARGB grey used for labels of days other than today.
                    final int primaryColor = 0xEE858585;
                    mDayText.setTextColor(isSameDay ? primaryActiveColor : primaryColor);
                    mWeekText.setTextColor(!isSameDay ? primaryColor : primaryActiveColor);
                } else {
                    reminderBodyView.setVisibility(View.GONE);
                }
            }

        }

        /**
         * month is 1-based; isCurrentMonth compares it with today's zero-based Calendar.MONTH plus
         * one.
         */
        public CalendarAdapter(int year, int month) {
            mYear = year;
            mMonth = month;
            final Calendar c = Calendar.getInstance();
            isCurrentMonth = c.get(Calendar.YEAR) == mYear && c.get(Calendar.MONTH) + 1 == mMonth;
        }

        /**
         * For each week of the month it adds a header row and then one row per reminder on that
         * week's days, so rows stay in date order. The display-range filter may keep only today's
         * reminders or only the current week's. itemWithRedLine and itemToday are worked out along
         * the way.
         */
        public void resetData(VCalendar calendar) {

            mRecords =
                    new ArrayList<VCalendar.MonthEvent>();

            // Both markers are reset on each rebuild, since indices from an older list would point
            // at the wrong rows.
            Date today = new Date();
            final Calendar c = Calendar.getInstance();
            c.setTime(today);

            if (D) Log.d(LOG_TAG, "[calendar] resetReminders - " + mMonth + " " + mYear + " " + calendar.getMonth(mYear, mMonth).month_events.size() + " " + calendar.getMonth(mYear, mMonth).reminders.size());
            itemWithRedLine = -1;
            itemToday = -1;
            VCalendar.Month month = calendar.getMonth(mYear, mMonth);
            for (VCalendar.Week week:month.weeks) {
                VCalendar.MonthEvent event = new VCalendar.MonthEvent();
                event.setDate(new Date(week.firstDay.time));
                mRecords.add(event);

                // Remembers this week's header index as the fallback for itemToday.
                int itemTodayByWeek = mRecords.size() - 1;
                boolean isCurrentWeek = c.get(Calendar.WEEK_OF_YEAR) == week.weekOfYear;

                for (VCalendar.DayEvent day:month.month_events) {
                    if (day == null) {
                        continue;
                    }
                    // A day belongs to this week when its timestamp lies between the first and
                    // last day's times, both shifted by the first day's offset.
                    boolean showInWeek = day.date.getTime() >= week.firstDay.time - week.firstDay.offset && day.date.getTime() <= week.lastDay.time - week.firstDay.offset;
                    if (showInWeek) {
                        for (String guid:day.reminders_guids) {
                            // A guid with no matching reminder record in this month is skipped.
                            VReminderRecord reminderRecord = month.reminders.get(guid);
                            if (reminderRecord == null) {
                                continue;
                            }
                            if (calendar.filter.display_range == VCalendar.DisplayRange.DISPLAY_DAY.ordinal() && !DateUtils.isNowDate(day.date)) {
                                continue;
                            }
                            if (calendar.filter.display_range == VCalendar.DisplayRange.DISPLAY_WEEK.ordinal() && !isCurrentWeek) {
                                continue;
                            }
                            VCalendar.MonthEvent monthEvent = new VCalendar.MonthEvent();
                            monthEvent.setDate(day.date);
                            monthEvent.reminder = reminderRecord;
                            mRecords.add(monthEvent);
                            // Within the current week, a reminder still to come today claims the
                            // red line, as does one for which DateUtils.compare returns 1. The
                            // first such row wins.
                            if (isCurrentWeek) {
                                if (DateUtils.isNowDate(getTimeForReminder(monthEvent))) {
                                    if (getTimeForReminder(monthEvent).getTime() > today.getTime()) {
                                        if (itemWithRedLine == -1) itemWithRedLine = mRecords.size() - 1;
                                    }
                                } else if (DateUtils.compare(getTimeForReminder(monthEvent)) == 1) {
                                    if (itemWithRedLine == -1) itemWithRedLine = mRecords.size() - 1;
                                }
                                if (DateUtils.isNowDate(getTimeForReminder(monthEvent))) {
                                    if (itemToday == -1) itemToday = mRecords.size() - 1;
                                }
                            }
                        }
                    }
                }
                // Fallback when nothing in the current week is still to come. For a header at 4
                // with past reminders at 5 and 6, the line goes to 7, which is the next header or
                // the footer, and itemToday becomes 4.
                if (isCurrentWeek && isCurrentMonth) {
                    if (itemWithRedLine == -1) {
                        itemWithRedLine = mRecords.size();
                    }
                    if (itemToday == -1) itemToday = itemTodayByWeek;
                }
            }
            if (D) Log.d(LOG_TAG, "[calendar] resetReminders after - " + mRecords.size() + "; itemToday - " + itemToday + "; itemWithRedLine - " + itemWithRedLine);

            notifyDataSetChanged();
        }

        /**
         * Only the first row carrying the guid is removed and animated out; further rows for the
         * same reminder stay until the next resetData.
         */
        public void reminderRemoved(String guid) {
            if (D) Log.d(LOG_TAG, "reminderRemoved - " + guid);
            int index = -1;
            for (VCalendar.MonthEvent record:mRecords) {
                if (record.reminder != null && Utils.isStringsEquals(((VReminderRecord)record.reminder).guid, guid)) {
                    index = mRecords.indexOf(record);
                    break;
                }
            }
            if (index >= 0 && index < mRecords.size()) {
                mRecords.remove(index);
                notifyItemRemoved(index);
            }
        }

        /**
         * Rows are in date order, so this finds the first row of the given month on or after the
         * given day; it returns -1 when none qualifies.
         */
        public int getPosition(int month, int day) {
            for (VCalendar.MonthEvent monthEvent:mRecords) {
                if (monthEvent != null && monthEvent.month == month && monthEvent.day >= day) {
                    return mRecords.indexOf(monthEvent);
                }
            }
            return -1;
        }

        /**
         * Each supported view type inflates its own layout; a type outside these gets a null
         * holder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;

            if (REMINDER_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_calendar_reminder, parent, false);

                holder = new ReminderViewHolder(view);
            } else
            if (TASK_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_calendar_task, parent, false);

                holder = new TaskViewHolder(view);
            } else if (FOOTER_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.include_notes_footer, parent, false);

                holder = new FooterViewHolder(view);
            } else if (WEEK_VIEW_TYPE == viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_calendar_week, parent, false);

                holder = new WeekViewHolder(view);
            }
            return holder;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer's position equals mRecords.size(), so it returns here and is never bound.
            if (holder == null || mRecords == null || position < 0 || position >= mRecords.size()) return;
            VCalendar.MonthEvent record = getItem(position);

            if (record != null) {
                // getItem(position - 1) returns null at position 0, which bind treats as "no
                // previous row".
                holder.bind(getItem(position - 1), getItem(position));
            }
        }

        /**
         * One extra slot for the footer, so an empty or unset list still reports 1.
         */
        @Override
        public int getItemCount() {
            int size = 0;
            if (mRecords != null)
                size += mRecords.size();
            return size + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getItemCount() - 1) return FOOTER_VIEW_TYPE;
            VCalendar.MonthEvent record = getItem(position);
            if (record != null) {
                if (record.reminder != null) {
                    return REMINDER_VIEW_TYPE;
                } else {
                    return WEEK_VIEW_TYPE;
                }
            }
            return NOT_VIEW_TYPE;
        }

        VCalendar.MonthEvent getItem(int position) {
            if (mRecords != null && position >= 0 && position < mRecords.size()) {
                return mRecords.get(position);
            }
            return null;
        }
    }

    /**
     * Only records typed as reminders open the preview, which is given the guid under
     * "reminder_guid".
     */
    public void reminderClicked(VCalendar.MonthEvent item) {
        if (item != null && item.reminder != null && item.reminder.type == VHistoryRecord.VTypeRecord.VReminderRecord) {
            final Intent intent = new Intent(getContext(), ReminderPreviewActivity.class);
            intent.putExtra("reminder_guid", item.reminder.guid);
            startActivity(intent);
        }
    }

    public void taskClicked(VHistoryRecord item) {
        if (item != null && item.type == VHistoryRecord.VTypeRecord.VTaskRecord) {


        }
    }

    /**
     * Returns null when the event has no reminder. A date value of T with a reminder time of
     * 32,400,000 ms gives T plus nine hours.
     */
    private Date getTimeForReminder(VCalendar.MonthEvent monthEvent) {
        Date time = null;
        if (monthEvent != null && monthEvent.reminder != null) {
            time = new Date(monthEvent.date.getTime() + monthEvent.reminder.time);
        }
        return time;
    }

    /**
     * Holds three pages: previous, current and next month. Each page's view is built once and
     * cached by slot, and movePrev and moveNext shift the month data so the user always lands back
     * on page 1.
     */
    class MonthsPagerAdapter extends PagerAdapter {

        public ArrayList<CalendarMonthEventsView> mViews = new ArrayList<>();
        public ArrayList<VCalendar.Month> mMonthsData = new ArrayList<>();

        /**
         * Starts one month back and steps forward; Calendar.add rolls the year, so in January the
         * pages are the previous December, January and February.
         */
        MonthsPagerAdapter () {
            final Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.MONTH, -1);
            for (int i = 0; i < 3; i++) {
                mMonthsData.add(VCCalendar.getCalendar().getMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
                c.add(Calendar.MONTH, 1);
            }
            // Null placeholders let instantiateItem and updateView address slots 0 to 2 before any
            // view exists.
            mViews.add(null);
            mViews.add(null);
            mViews.add(null);
        }

        /**
         * Pushes the slot's month data into its cached view; an empty slot is skipped and gets its
         * data when created.
         */
        public void updateView(int position) {
            if (position >= 0 && position < mViews.size()) {
                CalendarMonthEventsView view = mViews.get(position);
                if (view != null) {
                    dataToView(view, mViews.indexOf(view));
                }
            }
        }

        /**
         * Called once the pager has settled on page 0. The shown month is copied into the centre
         * view first, so snapping back to page 1 without animation shows the same month; the
         * neighbours are then refilled. The month number passed for the new previous page is one
         * less than that month's and is not adjusted here.
         */
        public void movePrev() {
            VCalendar.Month prevMonth = mAdapter.mMonthsData.get(0);
            VCalendar.Month centerMonth = mAdapter.mMonthsData.get(1);
            mMonthsData.set(1, prevMonth);
            updateView(1);
            mPager.setCurrentItem(1, false);
            mMonthsData.set(0, VCCalendar.getCalendar().getMonth(prevMonth.year, prevMonth.month - 1));
            mMonthsData.set(2, centerMonth);
            updateView(0);
            updateView(2);
        }

        /**
         * Mirror of movePrev for a settle on page 2; the month number passed for the new next page
         * is one more than that month's and is not adjusted here.
         */
        public void moveNext() {
            VCalendar.Month centerMonth = mAdapter.mMonthsData.get(1);
            VCalendar.Month nextMonth = mAdapter.mMonthsData.get(2);
            mMonthsData.set(1, nextMonth);
            updateView(1);
            mPager.setCurrentItem(1, false);
            mMonthsData.set(0, centerMonth);
            mMonthsData.set(2, VCCalendar.getCalendar().getMonth(nextMonth.year, nextMonth.month + 1));
            updateView(0);
            updateView(2);
        }

        private void dataToView(CalendarMonthEventsView view, int position) {
            view.setMonthData(mMonthsData.get(position));
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * A cached view may still be attached, so it is removed before adding. Any exception from
         * this is swallowed and the view is still returned.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CalendarMonthEventsView view = mViews.get(position);
            if (view == null) {
                view = new CalendarMonthEventsView(getContext());
                view.setListener(mOnDayClickedListener);
                dataToView(view, position);
                mViews.set(position, view);
            }
            try {
                container.removeView(view);
                container.addView(view);
            } catch (Exception e) {


            }

            return view;
        }

        /**
         * Stores the pager's measured height. The first time that height is non-zero, all three
         * views are refreshed; when it drops to 0, for example while the pager is GONE, the value
         * resets so the refresh repeats once it is shown again.
         */
        private int mPrev = 0;
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (mPrev == 0 && mPager.getMeasuredHeight() != 0) {
                mPrev = mPager.getMeasuredHeight();
                updateView(0);
                updateView(1);
                updateView(2);
            }
            if (mPager.getMeasuredHeight() == 0) {
                mPrev = 0;
            }
        }

        /**
         * Replaces the page whose month and year match; data for a month not among the three pages
         * is ignored.
         */
        public void updateMonthData(VCalendar.Month monthData) {
            if (monthData == null) return;
            for (VCalendar.Month month:mMonthsData) {
                if (month != null && month.month == monthData.month && month.year == monthData.year) {
                    int index = mMonthsData.indexOf(month);
                    if (index >= 0 && index < mMonthsData.size()) {
                        mMonthsData.set(index, monthData);
                        updateView(index);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Filter changes are only passed on to VCCalendar here; the list is rebuilt only when a
     * calendar callback arrives.
     */
    @Override
    public void onDisplayedEventsTypes(boolean events, boolean tasks) {
        VCCalendar.setDisplayedEventTypes(events, tasks);
    }

    @Override
    public void onDisplayRangeChanged(VCalendar.DisplayRange range) {
        VCCalendar.setDisplayRange(range);
    }

    @Override
    public void onRemindersActivateFilterChanged(VCalendar.ReminderActivateFilter filter) {
        VCCalendar.setReminderActivateFilter(filter);
    }

    @Override
    public void onRemindersTypeFilterChanged(VCalendar.ReminderTypeFilter filter) {
        VCCalendar.setReminderTypeFilter(filter);
    }

    @Override
    public void onRemindersCreatedByFilterChanged(VCalendar.ReminderCreatedByFilter filter) {
        VCCalendar.setReminderCreatedByFilter(filter);
    }

    @Override
    public void onTaskStatusFilterChanged(int filter) {
        VCCalendar.setTaskStatusFilter(filter);
    }

    @Override
    public void onTaskPriorityFilterChanged(int filter) {
        VCCalendar.setTaskPriorityFilter(filter);
    }

    /**
     * Subscribe on onBackPressed from parent and do something here
     *
     * @return true, if call don't need to propagate for other interested parties (fragments)
     * false, otherwise
     */
    @Override
    public boolean onFragmentBackPressed() {
        // Handles back presses in order: close the actions overlay, then close the drawer, then
        // collapse the pager, stopping at the first that applies. The pager step is skipped on
        // tablets in landscape, where the pager stays open.
        if (mActionsView.getVisibility() == View.VISIBLE) {
            toggleActionsView();
            return true;
        }
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            addButtonSlideIn();
            return true;
        }
        if (mPager.getVisibility() == View.VISIBLE && (VEnvironment.isPhone() || !Android.isLandscape())) {
            // Reuses the title's click handler, which hides the open pager.
            mMonthNameLayout.performClick();
            addButtonSlideIn();
            return true;
        }
        return false;
    }

    /**
     * Marks the centre month view's selected day from the first fully visible reminder row. It
     * also slides the add button out when dy is positive and back in when dy is negative.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int firstCompletelyPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (CalendarFragment.this.mCalendarAdapter != null) {
                VCalendar.MonthEvent monthEvent = CalendarFragment.this.mCalendarAdapter.getItem(firstCompletelyPosition);
                if (monthEvent != null && mAdapter.mViews.size() > 1) {
                    if (monthEvent.reminder != null && mAdapter.mViews.get(1) != null)
                        mAdapter.mViews.get(1).setDaySelected(monthEvent.month, monthEvent.day);
                }
            }
            if (dy > 0) {
                addButtonSlideOut();
            } else if (dy < 0) {
                addButtonSlideIn();
            }
        }
    };

    /**
     * The listener is detached during rebuilds and programmatic scrolls; endUpdate reattaches it
     * and always brings the button back in.
     */
    private void startUpdate() {
        mRecyclerView.setOnScrollListener(null);
    }

    private void endUpdate() {
        mRecyclerView.setOnScrollListener(mOnScrollListener);
        addButtonSlideIn();
    }


    private ViewPager.OnPageChangeListener mOnMonthChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTitle();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // When a swipe settles, the listener is detached while the pages are re-centred, so
            // setCurrentItem(1) does not feed back into this handler. The list rebuild is then
            // scheduled. A new drag cancels a pending rebuild, so quick successive swipes rebuild
            // only once, for the final month.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mPager.setOnPageChangeListener(null);
                if (mPager.getCurrentItem() == 0) {
                    mAdapter.movePrev();
                } else if (mPager.getCurrentItem() == 2) {
                    mAdapter.moveNext();
                }
                mPager.setOnPageChangeListener(mOnMonthChangeListener);

                resetAdapterData();
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mResetAdapterHandler.removeCallbacks(mResetAdapterRunnable);
            }
        }
    };

    /**
     * The title shows the centre month's long name, with the year appended only when it differs
     * from the current year.
     */
    private void updateTitle() {
        VCalendar.Month month = mAdapter.mMonthsData.get(mPager.getCurrentItem());
        if (month != null) {
            final Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            String monthName = month.monthLongName + (c.get(Calendar.YEAR) == month.year ? "" : " " + month.year);
            mTitleMonthView.setText(monthName);
        }
    }

    /**
     * Debounces list rebuilds by 200 ms after the pager settles.
     */
    private void resetAdapterData() {
        mResetAdapterHandler.removeCallbacks(mResetAdapterRunnable);
        mResetAdapterHandler.postDelayed(mResetAdapterRunnable, 200);
    }

    /**
     * Created with the fragment, so posted runnables run on the thread that created it.
     */
    private Handler mResetAdapterHandler = new Handler();

    /**
     * Builds a fresh list adapter for the pager's centre month, fills it from VCCalendar's
     * calendar and tells VCCalendar which month is now shown.
     */
    private Runnable mResetAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAdapter.mMonthsData.size() == 3) {
                startUpdate();
                final VCalendar.Month centerMonth = mAdapter.mMonthsData.get(1);
                mCalendarAdapter = new CalendarAdapter(centerMonth.year, centerMonth.month);
                mRecyclerView.setAdapter(mCalendarAdapter);
                mCalendarAdapter.resetData(VCCalendar.getCalendar());
                VCCalendar.setCalendarMonth(centerMonth.year, centerMonth.month);
                endUpdate();
            }
        }
    };

    /**
     * Scrolls to the first row on or after the tapped day; positions outside the rows, including
     * -1 and the footer, are ignored.
     */
    private CalendarMonthEventsView.OnDayClickedListener mOnDayClickedListener = new CalendarMonthEventsView.OnDayClickedListener() {
        @Override
        public void onDayClicked(int month, int day) {
            if (CalendarFragment.this.mCalendarAdapter != null) {
                int cPosition = CalendarFragment.this.mCalendarAdapter.getPosition(month, day);
                if (cPosition >= 0 && cPosition < CalendarFragment.this.mCalendarAdapter.getItemCount() - 1) {
                    mLayoutManager.scrollToPositionWithOffset(cPosition, 20);
                }
            }
        }
    };
}
