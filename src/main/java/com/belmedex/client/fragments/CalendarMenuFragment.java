/*
 * Builds the calendar's side menu: four display-range buttons, reminder and task checkboxes, and
 * filter spinners, and passes each user choice to a weakly held OnCalendarFilterChangedListener.
 * While started, the fragment is registered with the shared VCalendar, whose updateFilter callback
 * pushes the stored CalendarFilter back into the widgets. Every programmatic update runs between
 * setListenersEnabled(false) and setListenersEnabled(true), so restoring state is not echoed back
 * as a user change. Spinner rows come from static tables that map filter ordinals to string
 * resources. FilterSpinnerAdapter feeds those rows to the spinners and marks the row matching the
 * current filter with a check icon.
 */
package com.belmedex.client.fragments;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.CalendarActivity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.model.VTaskRecord;
import com.belmedex.client.views.AppCompatSpinnerReselect;

import java.lang.ref.WeakReference;

/**
 * As a VCalendar.OnCalendarChangesListener it gets calendar callbacks, but only updateFilter does
 * any work here.
 */
public class CalendarMenuFragment extends Fragment implements VCalendar.OnCalendarChangesListener{
	private final boolean D = VEnvironment.isDebuggable();
	
	/**
	 * Tags which filter a FilterSpinnerAdapter serves; the adapter keeps it in mType.
	 */
	private enum FilterType{
		RemindersStateFilter,
		RemindersTypeFilter,
		RemindersCreatedByFilter,
		TasksStatusFilter,
		TasksPriorityFilter
	}
	/**
	 * Receives the user's menu choices. Reminder filters arrive as VCalendar enum constants. Task
	 * filters arrive as the int code found in VTaskRecord.statuses or priorities at the chosen
	 * row.
	 */
	public interface OnCalendarFilterChangedListener{
		void onDisplayRangeChanged(VCalendar.DisplayRange displayRange);
		/**
		 * Sent with both checkbox states whenever either box changes, so the receiver needn't
		 * track the other box.
		 */
		void onDisplayedEventsTypes(boolean reminders_checked, boolean task_checked);

		void onRemindersActivateFilterChanged(VCalendar.ReminderActivateFilter filter);
		void onRemindersTypeFilterChanged(VCalendar.ReminderTypeFilter filter);
		void onRemindersCreatedByFilterChanged(VCalendar.ReminderCreatedByFilter filter);

		void onTaskStatusFilterChanged(int filter);
		void onTaskPriorityFilterChanged(int filter);
	}
	
	/**
	 * Shared by all instances and filled once in the static block at the end. Each maps an enum
	 * ordinal (key) to the string resource shown for that row (value). SparseIntArray keeps keys
	 * sorted, so row order follows ascending ordinal.
	 */
	private static SparseIntArray mReminderStateFilterData;
	private static SparseIntArray mReminderTypeFilterData;
	private static SparseIntArray mReminderCreatedByFilterData;
	private static SparseIntArray mTaskStatusFilterData;
	private static SparseIntArray mTaskPriorityFilterData;
	
	/**
	 * Weak, so the menu does not keep its receiver alive. Every send checks both the reference and
	 * its target, and events are dropped while either is null, for example before setListener is
	 * called.
	 */
	private WeakReference<OnCalendarFilterChangedListener> mListener;
	
	private CheckBox mRemindersCheckBox;
	private CheckBox mTasksCheckBox;
	private View	 mRemindersTitle;
	private View	 mRemindersLayout;
	private View	 mTasksTitle;
	private View	 mTasksLayout;
	private AppCompatSpinnerReselect mRemindersStateFilterSpinner;
	private AppCompatSpinnerReselect mRemindersTypeFilterSpinner;
	private AppCompatSpinnerReselect mRemindersCreatedByFilterSpinner;
	private AppCompatSpinnerReselect mTasksStatusFilterSpinner;
	private AppCompatSpinnerReselect mTasksPriorityFilterSpinner;
	private AppCompatSpinnerReselect mTasksAssignedToFilterSpinner;
	private AppCompatSpinnerReselect mTasksSupervizorFilterSpinner;
	private View	 mTasksFiltersLayout;
	private FrameLayout mRangeAllLayout;
	private ImageView  mRangeAllImageView;
	private TextView   mRangeAllTextView;
	private FrameLayout mRangeMonthLayout;
	private ImageView  mRangeMonthImageView;
	private TextView   mRangeMonthTextView;
	private FrameLayout mRangeWeekLayout;
	private ImageView  mRangeWeekImageView;
	private TextView   mRangeWeekTextView;
	private FrameLayout mRangeDayLayout;
	private ImageView  mRangeDayImageView;
	private TextView   mRangeDayTextView;
	
	/**
	 * Last filter received by updateFilter. The adapters' updateIconVisibility overrides read it
	 * to decide which row gets the check mark, and show none while it is null.
	 */
	private VCalendar.CalendarFilter mCalendarFilter;
	
	/**
	 * Lets a tap on the reminders title or row toggle the checkbox; performClick flips its state,
	 * which triggers the checked-change listener below when it is attached.
	 */
	private View.OnClickListener mOnRemindersLayoutClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {mRemindersCheckBox.performClick();}
	};
	private CompoundButton.OnCheckedChangeListener mOnRemindersCheckBoxCheckedChangeClickListener = new CompoundButton.OnCheckedChangeListener() {
		// Toggling reminders first shows or hides their spinners, then reports both checkbox
		// states. This listener is not attached while setListenersEnabled(false) is in effect, so
		// updateFilter's setChecked calls reach neither step.
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateReminderFiltersVisibility();
			if (mListener != null && mListener.get() != null){
				mListener.get().onDisplayedEventsTypes(mRemindersCheckBox.isChecked(), mTasksCheckBox.isChecked());
			}
		}
	};
	private View.OnClickListener mOnTasksLayoutClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {mTasksCheckBox.performClick();}
	};
	private CompoundButton.OnCheckedChangeListener mOnTasksCheckBoxCheckedChangeClickListener = new CompoundButton.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateTaskFiltersVisibility();
			if (mListener != null && mListener.get() != null){
				mListener.get().onDisplayedEventsTypes(mRemindersCheckBox.isChecked(), mTasksCheckBox.isChecked());
			}
		}
	};
	
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mReminderStateFilterItemSelected = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
		@Override public void itemSelected(int position) {
			// The spinner position is taken as an ordinal of VCalendar.ReminderActivateFilter:
			// position 1 sends values()[1]. Positions outside 0..length-1 are ignored, as are
			// selections made while no listener is set.
			if (mListener != null && mListener.get() != null && position >= 0 && position < VCalendar.ReminderActivateFilter.values().length){
				final VCalendar.ReminderActivateFilter filter = VCalendar.ReminderActivateFilter.values()[position];
				mListener.get().onRemindersActivateFilterChanged(filter);
			}
		}
	};
	
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mReminderTypeFilterItemSelected = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
		@Override public void itemSelected(int position) {
			if (mListener != null && mListener.get() != null && position >= 0 && position < VCalendar.ReminderTypeFilter.values().length){
				final VCalendar.ReminderTypeFilter filter = VCalendar.ReminderTypeFilter.values()[position];
				mListener.get().onRemindersTypeFilterChanged(filter);
			}
		}
	};
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mReminderCreatedByFilterItemSelected = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
		@Override public void itemSelected(int position) {
			if (mListener != null && mListener.get() != null && position >= 0 && position < VCalendar.ReminderCreatedByFilter.values().length){
				final VCalendar.ReminderCreatedByFilter filter = VCalendar.ReminderCreatedByFilter.values()[position];
				mListener.get().onRemindersCreatedByFilterChanged(filter);
			}
		}
	};
	
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mTaskStatusFilterItemSelected = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
		@Override public void itemSelected(int position) {
			// Here the position indexes VTaskRecord.statuses, and the code stored there is sent
			// rather than the position itself. A position at or past the list's size is dropped.
			if (mListener != null && mListener.get() != null && position >= 0 && position < VTaskRecord.statuses.size()){
				final int filter = VTaskRecord.statuses.get(position);
				mListener.get().onTaskStatusFilterChanged(filter);
			}
		}
	};
	private AppCompatSpinnerReselect.OnItemSetSelectionListener mTaskPriorityFilterItemSelected = new AppCompatSpinnerReselect.OnItemSetSelectionListener() {
		@Override public void itemSelected(int position) {
			// Same scheme as the status listener, over VTaskRecord.priorities.
			if (mListener != null && mListener.get() != null && position >= 0 && position < VTaskRecord.priorities.size()){
				final int filter = VTaskRecord.priorities.get(position);
				mListener.get().onTaskPriorityFilterChanged(filter);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_calendar_menu, container, false);
		
		// A clickable root consumes touches that land on empty parts of the menu, so they don't
		// fall through to views behind it.
		view.setClickable(true);
		view.findViewById(R.id.close_calendar_view).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Closing works only when the host is CalendarActivity; under any other activity
				// the close button does nothing.
				if (getActivity() instanceof CalendarActivity) {
					((CalendarActivity) getActivity()).forceBackPressed();
				}
			}
		});
		
		mRangeAllLayout = (FrameLayout)view.findViewById(R.id.all_layout);
		mRangeAllImageView = (ImageView) view.findViewById(R.id.all_image);
		mRangeAllTextView = (TextView) view.findViewById(R.id.all_title);
		
		mRangeMonthLayout = (FrameLayout)view.findViewById(R.id.month_layout);
		mRangeMonthImageView = (ImageView) view.findViewById(R.id.month_image);
		mRangeMonthTextView =  (TextView) view.findViewById(R.id.month_title);
		
		mRangeWeekLayout = (FrameLayout)view.findViewById(R.id.week_layout);
		mRangeWeekImageView = (ImageView) view.findViewById(R.id.week_image);
		mRangeWeekTextView =  (TextView) view.findViewById(R.id.week_title);
		
		mRangeDayLayout = (FrameLayout)view.findViewById(R.id.day_layout);
		mRangeDayImageView = (ImageView) view.findViewById(R.id.day_image);
		mRangeDayTextView =  (TextView) view.findViewById(R.id.day_title);
		
		mRemindersCheckBox = view.findViewById(R.id.reminders_checkbox);
		mRemindersTitle = view.findViewById(R.id.reminders_title);
		mRemindersLayout = view.findViewById(R.id.reminders_layout);
		mRemindersTitle.setOnClickListener(mOnRemindersLayoutClickListener);
		mRemindersLayout.setOnClickListener(mOnRemindersLayoutClickListener);
		mRemindersStateFilterSpinner = view.findViewById(R.id.reminders_state_filter_spinner);
		mRemindersTypeFilterSpinner = view.findViewById(R.id.reminders_type_filter_spinner);
		mRemindersCreatedByFilterSpinner = view.findViewById(R.id.reminders_created_by_filter_spinner);
		
		mTasksCheckBox =  view.findViewById(R.id.tasks_checkbox);
		mTasksTitle = view.findViewById(R.id.tasks_title);
		mTasksLayout = view.findViewById(R.id.tasks_layout);
		mTasksTitle.setOnClickListener(mOnTasksLayoutClickListener);
		mTasksLayout.setOnClickListener(mOnTasksLayoutClickListener);
		mTasksStatusFilterSpinner = view.findViewById(R.id.tasks_status_filter_spinner);
		mTasksPriorityFilterSpinner = view.findViewById(R.id.tasks_priority_filter_spinner);
		mTasksAssignedToFilterSpinner = view.findViewById(R.id.tasks_assigned_to_filter_spinner);
		mTasksSupervizorFilterSpinner = view.findViewById(R.id.tasks_supervizor_filter_spinner);
		
		mTasksFiltersLayout = view.findViewById(R.id.tasks_filters_layout);
		
		// Listeners are detached before the widgets are set up; initSpinners detaches them again
		// and re-attaches them all at its end.
		setListenersEnabled(false);
		initRangeLayouts();
		initSpinners();
		
		// Runs after initSpinners has re-attached listeners. If the tasks box starts checked,
		// unchecking it here fires the tasks listener: the task spinners hide, and both states are
		// reported if a listener is set.
		hideFromRelease();
		
		return view;
	}
	
	private void hideFromRelease() {
		VEnvironment.isDebuggable();
		// GONE also removes the section from layout, so the rest of the menu closes up over its
		// space.
		mTasksFiltersLayout.setVisibility(View.GONE);
		mTasksCheckBox.setChecked(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registers only while started and syncs at once from the calendar's current filter, since
		// changes made while stopped were not received. With no VCalendar in the store, the
		// widgets keep their inflated state.
		final VCalendar calendar = VDataStore.getInstance().obtainObject(VCalendar.class);
		if(calendar != null) {
			calendar.addListener(this);
			updateFilter(calendar, calendar.filter);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		final VCalendar calendar = VDataStore.getInstance().obtainObject(VCalendar.class);
		if(calendar != null) {
			// Paired with onStart's addListener, so a stopped fragment gets no callbacks.
			calendar.removeListener(this);
		}
	}
	
	public void setListener(OnCalendarFilterChangedListener listener) {
		// Replaces any earlier listener. The fragment holds it only weakly, so the caller must
		// keep its own reference.
		mListener = new WeakReference<>(listener);
	}
	
	private void setDisplayRange(VCalendar.DisplayRange displayRange){
		if (mListener != null && mListener.get() != null){
			mListener.get().onDisplayRangeChanged(displayRange);
		}
	}
	
	/**
	 * Each of the four range buttons reports its range, then highlights itself and clears the
	 * other three, so exactly one looks selected after any tap.
	 */
	private void initRangeLayouts(){
		
		mRangeAllLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDisplayRange(VCalendar.DisplayRange.DISPLAY_ALL);
				setAllRangeSelected(true);
				setMonthRangeSelected(false);
				setWeekRangeSelected(false);
				setDayRangeSelected(false);
			}
		});
		
		mRangeMonthLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDisplayRange(VCalendar.DisplayRange.DISPLAY_MONTH);
				setAllRangeSelected(false);
				setMonthRangeSelected(true);
				setWeekRangeSelected(false);
				setDayRangeSelected(false);
			}
		});
		
		mRangeWeekLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setDisplayRange(VCalendar.DisplayRange.DISPLAY_WEEK);
				setAllRangeSelected(false);
				setMonthRangeSelected(false);
				setWeekRangeSelected(true);
				setDayRangeSelected(false);
			}
		});
		
		mRangeDayLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setDisplayRange(VCalendar.DisplayRange.DISPLAY_DAY);
				setAllRangeSelected(false);
				setMonthRangeSelected(false);
				setWeekRangeSelected(false);
				setDayRangeSelected(true);
			}
		});
	}
	
	private void updateReminderFiltersVisibility() {
		// GONE rather than INVISIBLE, so hidden spinners take no space. Called from the checkbox
		// listener and from updateFilter.
		mRemindersStateFilterSpinner.setVisibility(mRemindersCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		mRemindersTypeFilterSpinner.setVisibility(mRemindersCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		mRemindersCreatedByFilterSpinner.setVisibility(mRemindersCheckBox.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	private void updateTaskFiltersVisibility() {
		// Covers all four task spinners, including assigned-to and supervisor, which get no
		// adapter or selection listener in this class.
		mTasksStatusFilterSpinner.setVisibility(mTasksCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		mTasksPriorityFilterSpinner.setVisibility(mTasksCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		mTasksAssignedToFilterSpinner.setVisibility(mTasksCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		mTasksSupervizorFilterSpinner.setVisibility(mTasksCheckBox.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	private void initSpinners() {
		setListenersEnabled(false);
		
		// Each adapter shows its own table and overrides updateIconVisibility to check the row
		// matching the current filter. Reminder rows compare the position directly with the stored
		// value: reminder_activate_filter 2 checks row 2.
		mRemindersStateFilterSpinner.setAdapter(new FilterSpinnerAdapter(FilterType.RemindersStateFilter,
				getString(R.string.calendar_reminders_state_filter), mReminderStateFilterData){

			@Override
			void updateIconVisibility(int position, ImageView iconView) {
				iconView.setVisibility(mCalendarFilter != null && position == mCalendarFilter.reminder_activate_filter ? View.VISIBLE : View.GONE);
			}
		});
		
		mRemindersTypeFilterSpinner.setAdapter(new FilterSpinnerAdapter(FilterType.RemindersTypeFilter,
				getString(R.string.calendar_reminders_type_filter), mReminderTypeFilterData){

			@Override
			void updateIconVisibility(int position, ImageView iconView) {
				iconView.setVisibility(mCalendarFilter != null && position == mCalendarFilter.reminder_type_filter ? View.VISIBLE : View.GONE);
			}
		});
		
		mRemindersCreatedByFilterSpinner.setAdapter(new FilterSpinnerAdapter(FilterType.RemindersCreatedByFilter,
				getString(R.string.calendar_reminders_created_by_filter), mReminderCreatedByFilterData){

			@Override
			void updateIconVisibility(int position, ImageView iconView) {
				iconView.setVisibility(mCalendarFilter != null && position == mCalendarFilter.reminder_creator_filter ? View.VISIBLE : View.GONE);
			}
		});
		
		mTasksStatusFilterSpinner.setAdapter(new FilterSpinnerAdapter(FilterType.TasksStatusFilter,
				getString(R.string.calendar_tasks_status_filter), mTaskStatusFilterData){

			@Override
			void updateIconVisibility(int position, ImageView iconView) {
				// Task filters store a code, so the row is found by the code's index in
				// VTaskRecord.statuses. A code not in the list gives indexOf -1, which matches no
				// row.
				iconView.setVisibility(mCalendarFilter != null && position == VTaskRecord.statuses.indexOf(mCalendarFilter.task_status_filter) ? View.VISIBLE : View.GONE);
			}
		});
		
		mTasksPriorityFilterSpinner.setAdapter(new FilterSpinnerAdapter(FilterType.TasksPriorityFilter,
				getString(R.string.calendar_tasks_priority_filter), mTaskPriorityFilterData){

			@Override
			void updateIconVisibility(int position, ImageView iconView) {
				iconView.setVisibility(mCalendarFilter != null && position == VTaskRecord.priorities.indexOf(mCalendarFilter.task_priority_filter) ? View.VISIBLE : View.GONE);
			}
		});
		
		// Listeners go back on only after all adapters are set, so any selection callback raised
		// while an adapter is installed finds no listener.
		setListenersEnabled(true);
	}
	
	private void setListenersEnabled(boolean enabled) {
		// Detaching sets each listener to null rather than checking a flag, so the same handler
		// objects can be re-attached. Only the five spinners with adapters and the two checkboxes
		// are covered.
		if (enabled) {
			mRemindersStateFilterSpinner.setSelectionListener(mReminderStateFilterItemSelected);
			mRemindersTypeFilterSpinner.setSelectionListener(mReminderTypeFilterItemSelected);
			mRemindersCreatedByFilterSpinner.setSelectionListener(mReminderCreatedByFilterItemSelected);
			
			mTasksStatusFilterSpinner.setSelectionListener(mTaskStatusFilterItemSelected);
			mTasksPriorityFilterSpinner.setSelectionListener(mTaskPriorityFilterItemSelected);
			
			mTasksCheckBox.setOnCheckedChangeListener(mOnTasksCheckBoxCheckedChangeClickListener);
			mRemindersCheckBox.setOnCheckedChangeListener(mOnRemindersCheckBoxCheckedChangeClickListener);
			
		} else {
			mRemindersStateFilterSpinner.setSelectionListener(null);
			mRemindersTypeFilterSpinner.setSelectionListener(null);
			mRemindersCreatedByFilterSpinner.setSelectionListener(null);
			
			mTasksStatusFilterSpinner.setSelectionListener(null);
			mTasksPriorityFilterSpinner.setSelectionListener(null);
			
			mTasksCheckBox.setOnCheckedChangeListener(null);
			mRemindersCheckBox.setOnCheckedChangeListener(null);
		}
	}
	
	private void setDisplayRangeSelected(boolean selected, ViewGroup container, ImageView image, TextView text) {
		// Does nothing if any of the three views is missing.
		if (container != null && image != null && text != null) {
			// ARGB colours: alpha 0x11 (17 of 255) over black gives a faint shade behind the
			// selected range; 0x00000000 is fully transparent.
			container.setBackgroundColor(selected ? 0x11000000 : 0x00000000);
			// DrawableCompat.wrap yields a drawable that accepts a tint on older platform versions
			// too. It is set back into the view so the tinted wrapper is what draws.
			final Drawable drawableImage = DrawableCompat.wrap(image.getDrawable());
			DrawableCompat.setTint(drawableImage, selected ?
					getActivity().getResources().getColor(R.color.primary_color):
					getActivity().getResources().getColor(R.color.tint_757575));
			image.setImageDrawable(drawableImage);
			text.setTextColor(selected ?
					getActivity().getResources().getColor(R.color.primary_color):
					getActivity().getResources().getColor(R.color.text_color_primary));
		}
	}
	
	/**
	 * These four helpers each pass one range's container, icon and label to
	 * setDisplayRangeSelected.
	 */
	private void setAllRangeSelected(boolean selected){
		setDisplayRangeSelected(selected, mRangeAllLayout, mRangeAllImageView, mRangeAllTextView);
	}
	
	private void setMonthRangeSelected(boolean selected){
		setDisplayRangeSelected(selected, mRangeMonthLayout, mRangeMonthImageView, mRangeMonthTextView);
	}
	
	private void setWeekRangeSelected(boolean selected){
		setDisplayRangeSelected(selected, mRangeWeekLayout, mRangeWeekImageView, mRangeWeekTextView);
	}
	
	private void setDayRangeSelected(boolean selected){
		setDisplayRangeSelected(selected, mRangeDayLayout, mRangeDayImageView, mRangeDayTextView);
	}
	
	@Override
	public void updateFilter(VCalendar vCalendar, VCalendar.CalendarFilter filter) {
		this.mCalendarFilter = filter;
		
		setListenersEnabled(false);
		// display_range is stored as an int and compared with each DisplayRange ordinal. A value
		// matching none of them, or a null filter, leaves all four ranges unhighlighted.
		setAllRangeSelected((filter != null && filter.display_range == VCalendar.DisplayRange.DISPLAY_ALL.ordinal()));
		setMonthRangeSelected((filter != null && filter.display_range == VCalendar.DisplayRange.DISPLAY_MONTH.ordinal()));
		setWeekRangeSelected((filter != null && filter.display_range == VCalendar.DisplayRange.DISPLAY_WEEK.ordinal()));
		setDayRangeSelected((filter != null && filter.display_range == VCalendar.DisplayRange.DISPLAY_DAY.ordinal()));
		
		// event type bits: 2 = reminders, 1 = tasks
		mRemindersCheckBox.setChecked((filter.displayed_event_types & 2) != 0);
		mTasksCheckBox.setChecked((filter.displayed_event_types & 1) != 0);
		// Called directly because the checkbox listeners that normally update visibility are
		// detached at this point.
		updateReminderFiltersVisibility();
		updateTaskFiltersVisibility();
		// The stored reminder filter values are used directly as spinner positions. This holds only
		// while row order matches the ordinals, as the static tables below arrange.
		mRemindersStateFilterSpinner.setSelection(mCalendarFilter.reminder_activate_filter);
		mRemindersTypeFilterSpinner.setSelection(mCalendarFilter.reminder_type_filter);
		mRemindersCreatedByFilterSpinner.setSelection(mCalendarFilter.reminder_creator_filter);
		
		// Task selections turn the stored code back into a row with indexOf, the reverse of the
		// lookup in the item-selected listeners.
		mTasksStatusFilterSpinner.setSelection(VTaskRecord.statuses.indexOf(mCalendarFilter.task_status_filter));
		mTasksPriorityFilterSpinner.setSelection(VTaskRecord.priorities.indexOf(mCalendarFilter.task_priority_filter));
		
		setListenersEnabled(true);
	}
	
	/**
	 * The menu depends only on the filter delivered to updateFilter, so the event-data callbacks
	 * here and below have empty bodies.
	 */
	@Override
	public void resetReminders(VCalendar vCalendar, VCalendar.Month month) {
	
	}
	
	@Override
	public void resetTasks(VCalendar vCalendar, VCalendar.Month month) {
	
	}
	
	@Override
	public void reminderRemoved(VCalendar vCalendar, String guid) {
	
	}
	
	/**
	 * Implements SpinnerAdapter directly over one SparseIntArray: row i is the i-th key in
	 * ascending order, paired with its string resource. The closed spinner shows the filter title
	 * over the chosen value. The drop-down shows each value with a check icon, which the
	 * subclasses show only for the current filter.
	 */
	private class FilterSpinnerAdapter implements SpinnerAdapter{
		/**
		 * One row: key is the filter ordinal, and value is the string resource id for its label.
		 */
		public class Item{
			public Item(int k, int v){
				key = k;
				value = v;
			}
			int key = 0;
			int value = 0;
		}
		private SparseIntArray mData;
		private String mTitle;
		private FilterType mType;
		
		public FilterSpinnerAdapter(FilterType type, String title, SparseIntArray data){
			mType = type;
			mTitle = title;
			mData = data;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates a new row only when no recycled view is passed in; otherwise the
				// recycled row is refilled.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_icon, parent, false);
			}
			final Item item = (Item) getItem(position);
			if (item != null) {
				final TextView titleView = convertView.findViewById(R.id.label);
				// value is a resource id, so the int overload of setText loads the string.
				titleView.setText(item.value);
				convertView.setTag(item);
				
				final ImageView iconView = convertView.findViewById(R.id.icon);
				setIcon(position, iconView);
			}
			return convertView;
		}
		/**
		 * Loads the check drawable, tints it green through a DrawableCompat wrapper, and leaves
		 * the choice of showing it to updateIconVisibility.
		 */
		void setIcon(int position, ImageView iconView) {
			iconView.setImageResource(R.drawable.ic_check_white);
			final Drawable drawableImage = DrawableCompat.wrap(iconView.getDrawable());
			DrawableCompat.setTint(drawableImage,getActivity().getResources().getColor(R.color.primary_color_green));
			iconView.setImageDrawable(drawableImage);
			
			updateIconVisibility(position, iconView);
		}
		
		/**
		 * No-op default that leaves the icon's visibility as inflated; every adapter built in
		 * initSpinners overrides it.
		 */
		void updateIconVisibility(int position, ImageView iconView) { }
		
		@Override
		public boolean isEmpty() {
			return false;
		}
		@Override
		public void registerDataSetObserver(DataSetObserver observer) { }
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }
		@Override
		public int getCount() {
			// A null table gives a spinner with no rows.
			return mData != null ? mData.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, and getView and getDropDownView then leave the
			// row unfilled.
			if(position < 0 || position >= mData.size()) {
				return null;
			}
			// Builds a new Item on each call from the key and value at that index.
			return new Item(mData.keyAt(position), mData.valueAt(position));
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as its id. The tables are fixed, so positions never shift,
			// which is what hasStableIds reports.
			return position;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_two_lines, parent, false);
			}
			final Item item = (Item)getItem(position);
			// Closed-spinner view: the first line names the filter and the second shows the chosen
			// value.
			if (item != null){
				((TextView)convertView.findViewById(R.id.title_view)).setText(mTitle);
				((TextView)convertView.findViewById(R.id.text_view)).setText(item.value);
				convertView.setTag(item);
			}
			return convertView;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	static {
		// Runs once when the class loads, before any instance's onCreateView, so the tables are
		// ready for initSpinners. Keys are ordinals of VReminderRecord's filter enums, and values
		// are the label resources.
		mReminderStateFilterData = new SparseIntArray();
		// Entries are added in enum order. If Any, NotDone and Done have ordinals 0, 1 and 2,
		// spinner rows 0 to 2 line up with those ordinals, which updateFilter's direct
		// setSelection relies on.
		mReminderStateFilterData.append(VReminderRecord.ReminderStateFilter.Any.ordinal(), R.string.calendar_reminder_filter_any);
		mReminderStateFilterData.append(VReminderRecord.ReminderStateFilter.NotDone.ordinal(), R.string.calendar_reminder_filter_not_done);
		mReminderStateFilterData.append(VReminderRecord.ReminderStateFilter.Done.ordinal(), R.string.calendar_reminder_filter_done);

		mReminderTypeFilterData = new SparseIntArray();
		mReminderTypeFilterData.append(VReminderRecord.ReminderTypeFilter.Any.ordinal(), R.string.calendar_reminder_filter_any);
		mReminderTypeFilterData.append(VReminderRecord.ReminderTypeFilter.FixedDate.ordinal(), R.string.calendar_reminder_filter_fixed_date);
		mReminderTypeFilterData.append(VReminderRecord.ReminderTypeFilter.Periodical.ordinal(), R.string.calendar_reminder_filter_fixed_periodical);

		mReminderCreatedByFilterData = new SparseIntArray();
		mReminderCreatedByFilterData.append(VReminderRecord.ReminderCreatedByFilter.Any.ordinal(), R.string.calendar_reminder_filter_any);
		mReminderCreatedByFilterData.append(VReminderRecord.ReminderCreatedByFilter.MySelf.ordinal(), R.string.calendar_reminder_filter_fixed_myself);
		mReminderCreatedByFilterData.append(VReminderRecord.ReminderCreatedByFilter.Other.ordinal(), R.string.calendar_reminder_filter_fixed_other);
		
		mTaskStatusFilterData = new SparseIntArray();
		// Eleven status rows, ending with the grouping choices Inactive, Active and All. The
		// listeners turn a row's position into a code through VTaskRecord.statuses, not through
		// these keys.
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.New.ordinal(), R.string.calendar_task_filter_new);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Assigned.ordinal(), R.string.calendar_task_filter_assigned);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.InProgress.ordinal(), R.string.calendar_task_filter_in_progress);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Feedback.ordinal(), R.string.calendar_task_filter_feedback);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Paused.ordinal(), R.string.calendar_task_filter_paused);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Finished.ordinal(), R.string.calendar_task_filter_finished);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Closed.ordinal(), R.string.calendar_task_filter_closed);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Dismissed.ordinal(), R.string.calendar_task_filter_dismissed);
		
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Inactive.ordinal(), R.string.calendar_task_filter_inactive);
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.Active.ordinal(), R.string.calendar_task_filter_active);
		
		mTaskStatusFilterData.append(VReminderRecord.TaskStatusFilter.All.ordinal(), R.string.calendar_task_filter_all);
		
		mTaskPriorityFilterData = new SparseIntArray();
		// Priority rows follow the same layout, six levels then All, and their positions are
		// turned into codes through VTaskRecord.priorities.
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.Lowest.ordinal(), R.string.calendar_task_filter_lowest);
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.Low.ordinal(), R.string.calendar_task_filter_low);
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.Normal.ordinal(), R.string.calendar_task_filter_normal);
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.High.ordinal(), R.string.calendar_task_filter_high);
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.Highest.ordinal(), R.string.calendar_task_filter_highest);
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.Urgent.ordinal(), R.string.calendar_task_filter_urgent);
		
		mTaskPriorityFilterData.append(VReminderRecord.TaskPriorityFilter.All.ordinal(), R.string.calendar_task_filter_all);
	}
}
