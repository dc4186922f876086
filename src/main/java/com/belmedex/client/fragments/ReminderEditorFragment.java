/*
 * Edits a single reminder record through a form with title, description, date, time, repeat rule,
 * pre-notifications and a done switch. onCreateView takes the working ReminderEditorState from a
 * retained StateFragment or builds a default one, may ask VCRemindersHandler to load the reminder
 * named by the intent's guid, and then bind() copies the record into the views. Pickers, popup
 * menus and selection dialogs write directly into mState.mNewRecord, while title, description,
 * time and the done switch are copied back only by updateRecordByGuiValues. Commands received
 * between onStart and onStop finish the activity after a save or close, or rebind the form once a
 * requested reminder is loaded.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.DayIntervalSelectionDialog;
import com.belmedex.client.dialogs.MonthDaysSelectionDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.WeekDaysSelectionDialog;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.utils.CalendarUtils;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCCalendar;
import com.belmedex.client.utils.core.VCRemindersHandler;
import com.belmedex.client.views.ExpandableLayout;
import com.belmedex.client.views.StateFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment that owns the editor screen and answers back presses through OnBackPressed, where
 * returning true means the press was consumed here.
 */
public class ReminderEditorFragment extends Fragment implements CommandSubscriber, OnBackPressed {
  private static final String LOG_TAG = "ReminderEditorFragment";

  private static final boolean D = false;

  /**
   * Intent extra key. When its value is a non-empty guid, that reminder is edited instead of a new
   * one. bindFromHandler removes the extra once the record is bound, so later calls cannot
   * overwrite the user's edits with the handler's copy.
   */
  public static final String REMINDER_GUID = "reminder_guid";
  /**
   * Intent extra key whose value prefills the description, applied on first creation only when no
   * reminder load is pending.
   */
  public static final String REMINDER_DESCRIPTION = "reminder_description";

  private EditText mTitleEditView;
  private EditText mDescriptionEditView;
  private TextView mAddPrenotificationView;
  private ExpandableLayout mPrenotificationsContainer;
  private TextView mMarkAsDoneTitle;
  private SwitchCompat mMarkAsDone;
  private TextView mDateView;
  private TextView mTimeView;
  private TextView mRepeatView;
  private TextView mRepeatDetailsView;
  private Toolbar mToolbar;

  /**
   * Working state shared with the retained StateFragment. A null mNewRecord means a reminder load
   * was requested and has not been bound yet, and bind() then blanks the form.
   */
  private ReminderEditorState mState;
  private static final String STATE_TAG = "reminder_editor_state";
  private StateFragment mStateFragment;


  /**
   * Set only on first creation and cleared by the first onResume, so the keyboard pops up for the
   * title once and not on later resumes.
   */
  private boolean mSetTitleFocused = false;

  /**
   * Holds the record being edited plus the chosen hour and minute. The record's time field is
   * recomputed from these two as milliseconds since midnight whenever GUI values are collected.
   */
  public static class ReminderEditorState {
    public VReminderRecord mNewRecord = new VReminderRecord();
    public int mHourOfDay;
    public int mMinute;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_reminder_editor, container, false);
    // onSaveInstanceState parks mState in this fragment's mObject, so a recreated editor picks up
    // unsaved edits here instead of building defaults.
    mStateFragment = StateFragment.findOrCreateRetainFragment(getActivity().getSupportFragmentManager(), STATE_TAG);

    if(mStateFragment.mObject instanceof ReminderEditorState) {
      mState = (ReminderEditorState) mStateFragment.mObject;
    } else {
      mState = new ReminderEditorState();
      // The default reminder time is 30 minutes from now. At 14:45 this gives 15:15, and at 23:50
      // it gives 00:20 with the calendar already moved to the next day, so the date below is that
      // next day.
      final Calendar c = Calendar.getInstance();
      c.add(Calendar.MINUTE, 30);
      mState.mHourOfDay = c.get(Calendar.HOUR_OF_DAY);
      mState.mMinute = c.get(Calendar.MINUTE);

      // Hour, minute, seconds and milliseconds are cleared so date holds the day and time holds
      // the offset within it.
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      mState.mNewRecord.date = new Date(c.getTime().getTime());
      // Offset in milliseconds from midnight. For 15:15 this is 15*3600000 + 15*60000 = 54900000.
      mState.mNewRecord.time = mState.mHourOfDay * 60 * 60 * 1000 + mState.mMinute * 60 * 1000;

      // init default value
      mState.mNewRecord.fixedDate = new Date(c.getTime().getTime());
      // Mode and Period values are stored as enum ordinals, and all later comparisons use
      // ordinal() as well.
      mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_FIXED_DATE.ordinal();
      mState.mNewRecord.pre_notification_mask = 0;
      mState.mNewRecord.enabled = true;
    }

    mTitleEditView = (EditText) view.findViewById(R.id.reminder_title_editor);
    mDescriptionEditView = (EditText) view.findViewById(R.id.description_editor);
    mAddPrenotificationView = (TextView) view.findViewById(R.id.add_prenotification_view);
    mPrenotificationsContainer = (ExpandableLayout) view.findViewById(R.id.prenotifications_container);
    mMarkAsDone = (SwitchCompat) view.findViewById(R.id.mark_as_done_switch_view);
    mMarkAsDoneTitle = (TextView) view.findViewById(R.id.mark_as_done_text_view);
    mMarkAsDone.setOnCheckedChangeListener(mDoneListener);
    mTimeView = (TextView) view.findViewById(R.id.time_view);
    mDateView = (TextView) view.findViewById(R.id.date_view);
    mRepeatView = (TextView) view.findViewById(R.id.repeate_view);
    mRepeatDetailsView = (TextView) view.findViewById(R.id.repeate_details_view);

    mDateView.setOnClickListener(mOnDateViewClickListener);
    mRepeatView.setOnClickListener(mOnRepeateViewClickListener);
    mRepeatDetailsView.setOnClickListener(mOnRepeateViewClickListener);
    mTimeView.setOnClickListener(mOnTimeViewClickListener);
    mAddPrenotificationView.setOnClickListener(mOnAddPrenotificationClickListener);

    mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
    mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });
    mToolbar.inflateMenu(R.menu.options_reminder_editor);
    mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);

    // Intent extras are read only on first creation. After recreation, the retained state already
    // holds the record or the pending load.
    if (savedInstanceState == null) {
      mSetTitleFocused = true;
      if (getActivity().getIntent().getExtras() != null) {
        if (getActivity().getIntent().getExtras().getString(REMINDER_GUID) != null) {
          String guid = getActivity().getIntent().getExtras().getString(REMINDER_GUID);
          if (Utils.checkString(guid)) {
            // If the handler already holds this guid, the record is bound at once. Otherwise a
            // load is requested and the record is set to null until CiReminderLoaded or onStart
            // binds it.
            if (VCRemindersHandler.handler().reminder != null &&
                guid.equals(VCRemindersHandler.handler().reminder.guid)) {
              bindFromHandler();
            } else {
              VCRemindersHandler.getReminder(guid);
              mState.mNewRecord = null;
            }
          }
        }

        // bindFromHandler may have removed the only extra, and the intent then has no extras.
        if (mState.mNewRecord != null && getActivity().getIntent().getExtras() != null
            && getActivity().getIntent().getExtras().getString(REMINDER_DESCRIPTION) != null) {
          // Applied to the new default record or to a reminder that was just bound, overriding its
          // stored description.
          mState.mNewRecord.description = getActivity().getIntent().getExtras().getString(REMINDER_DESCRIPTION);
        }
      }
    } else {
      //restore listeners
      Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("MonthDaysSelectionDialog");
      if (fragment instanceof MonthDaysSelectionDialog) {
        ((MonthDaysSelectionDialog) fragment).setListener(mOnDaysSelectionListener);
      }

      fragment = getActivity().getSupportFragmentManager().findFragmentByTag("WeekDaysSelectionDialog");
      if (fragment instanceof WeekDaysSelectionDialog) {
        ((WeekDaysSelectionDialog) fragment).setListener(mOnWeekDaysSelectionListener);
      }

      fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DayIntervalSelectionDialog");
      if (fragment instanceof DayIntervalSelectionDialog) {
        ((DayIntervalSelectionDialog) fragment).setListener(mOnDaySelectionListener);
      }
    }

    // Runs on every path. With a pending load it only blanks the fields.
    bind();
    return view;
  }

  /**
   * Sets the working record to record.getCopy() and derives the hour and minute from date plus the
   * time offset. For example, midnight plus 54900000 ms gives 15:15. When date is null, the
   * previous hour and minute stay unchanged.
   */
  private void setRecord(VReminderRecord record) {
    mState.mNewRecord = record.getCopy();

    if (mState.mNewRecord.date != null) {
      Date d = new Date();
      d.setTime(mState.mNewRecord.date.getTime() + mState.mNewRecord.time);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(d);
      mState.mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
      mState.mMinute = calendar.get(Calendar.MINUTE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // GUI values are copied into the record before the state is handed to the retained fragment.
    // This keeps typed title and description text across recreation.
    super.onSaveInstanceState(outState);
    updateRecordByGuiValues();
    mStateFragment.mObject = mState;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only the first resume after fresh creation focuses the title with the keyboard shown. Every
    // later resume clears focus and hides the keyboard.
    if(mSetTitleFocused) {
      mTitleEditView.requestFocus();
      Utils.showInputMethod(mTitleEditView);
      mSetTitleFocused = false;
    } else {
      mTitleEditView.clearFocus();
      Utils.hideInputMethod(mTitleEditView);
    }

    // Places the cursor after any existing title text.
    if(mTitleEditView.getText().toString().length()>0) {
      mTitleEditView.setSelection(mTitleEditView.getText().toString().length());
    }

    // Re-enables save in case the activity left while a save was pending and the delayed runnable
    // did not get to run.
    enableSaveButton();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Commands are received only while started. A load that finished while stopped is caught by
    // the pending-record check below.
    CommandDispatcher.getInstance().subscribe(Command.VCalendarCommand.class, this);
    CommandDispatcher.getInstance().subscribe(Command.VRemindersHandlerCommand.class, this);
    // A pending load may have completed while unsubscribed, so binding is retried whenever the
    // handler now holds the guid.
    if(mState.mNewRecord == null) {
      bindFromHandler();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Matches the subscriptions made in onStart, so no commands reach a stopped fragment.
    CommandDispatcher.getInstance().unsubscribe(Command.VCalendarCommand.class, this);
    CommandDispatcher.getInstance().unsubscribe(Command.VRemindersHandlerCommand.class, this);
  }

  /**
   * Checked means the record is disabled (done), so the label offers the opposite action.
   */
  private void updateMarkAsDoneTitle() {
    mMarkAsDoneTitle.setText(mMarkAsDone.isChecked()?R.string.calendar_reminder_mark_as_not_done:
                R.string.calendar_reminder_mark_as_done);
  }

  private void bind() {
    // A pending load shows an empty form and leaves the pre-notifications and done label
    // untouched.
    if(mState.mNewRecord == null) {
      mDateView.setText("");
      mTimeView.setText("");
      mTitleEditView.setText("");
      mDescriptionEditView.setText("");
      mRepeatDetailsView.setVisibility(View.GONE);
      return;
    }

    // The date view shows fixedDate. The time view is built from date plus the offset and is left
    // unchanged when date is null.
    mDateView.setText(Utils.dateToString(mState.mNewRecord.fixedDate));
    if (mState.mNewRecord.date != null) {
      Date d = new Date();
      d.setTime(mState.mNewRecord.date.getTime() + mState.mNewRecord.time);
      mTimeView.setText(DateUtils.dateToTime(d));
    }

    mTitleEditView.setText(mState.mNewRecord.title);
    if(mTitleEditView.getText().toString().length()>0) {
      mTitleEditView.setSelection(mTitleEditView.getText().toString().length());
    }

    if (Utils.checkString(mState.mNewRecord.description)) {
      mDescriptionEditView.setText(Html.fromHtml(mState.mNewRecord.description));
    } else {
      mDescriptionEditView.setText("");
    }

    // The listener is detached so the programmatic change does not run mDoneListener. The title is
    // refreshed at the end of bind instead.
    mMarkAsDone.setOnCheckedChangeListener(null);
    mMarkAsDone.setChecked(!mState.mNewRecord.enabled);
    mMarkAsDone.setOnCheckedChangeListener(mDoneListener);

    mRepeatDetailsView.setVisibility(View.GONE);
    // The repeat label is set only for periodic records whose periodType has an entry in
    // sRepeatNames, with -1 marking a missing entry.
    if (mState.mNewRecord.periodical == VReminderRecord.Mode.MODE_PERIODICAL.ordinal() &&
        VCalendar.sRepeatNames.get(mState.mNewRecord.periodType, -1) != -1) {
      // getString can throw when the stored value is not a valid string resource. The failure is
      // printed and the label is left as it was.
      try {
        mRepeatView.setText(getString(VCalendar.sRepeatNames.get(mState.mNewRecord.periodType, -1)));
      } catch (Exception e) {
        e.printStackTrace();
      }

      String details = null;
      // Interval repeats replace the label and build the details from string resources: every, the
      // day count, days, start from, and dayStartFrom formatted as day, short month and year.
      if (VReminderRecord.Period.PERIOD_DAYS.ordinal() == mState.mNewRecord.periodType) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        mRepeatView.setText(getString(R.string.calendar_repeate_day_interval));
        details = getString(R.string.calendar_every) + " " +
            String.valueOf(mState.mNewRecord.dayPeriod) + " " +
            getString(R.string.calendar_days) + " " +
            getString(R.string.calendar_start_from) + " " +
            formatter.format(mState.mNewRecord.dayStartFrom);

      }else if (VReminderRecord.Period.PERIOD_WEEKS.ordinal() == mState.mNewRecord.periodType) {
        details = CalendarUtils.weekDaysMaskToString(mState.mNewRecord.weekDayMask);
      } else if (VReminderRecord.Period.PERIOD_MONTHS.ordinal() == mState.mNewRecord.periodType) {
        details = CalendarUtils.monthDaysMaskToString(mState.mNewRecord.monthDayMask);
      }

      // The details line stays hidden unless the chosen rule produced non-empty text, for example
      // yearly repeats, which set no details.
      if (Utils.checkString(details)) {
        mRepeatDetailsView.setVisibility(View.VISIBLE);
        mRepeatDetailsView.setText(details);
      }
    }

    bindPrenotifications();
    updateMarkAsDoneTitle();
  }

  /**
   * Rebuilds the pre-notification rows from the mask, where each key of sPrenotificationNames is a
   * bit index. With a mask of 10 (binary 1010), keys 1 and 3 are shown. Unset keys count as free
   * slots, and the add button is hidden when none remain.
   */
  private void bindPrenotifications() {
    mPrenotificationsContainer.removeAllViews();
    int freeSlots = 0;
    for (int i = 0; i < VCalendar.sPrenotificationNames.size(); i++) {
      int key = VCalendar.sPrenotificationNames.keyAt(i);
      if ((mState.mNewRecord.pre_notification_mask & (0x1 << key)) != 0) { // add notification to view
        // Setting an already-set bit changes nothing, so the mask is unaffected. Only the row view
        // is added.
        addPrenotification(key);
        addPrenotificationView(key);
      } else {
        freeSlots++;
      }
    }

    mAddPrenotificationView.setVisibility(freeSlots == 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Maps a pre-notification bit index to its popup menu item id. The add popup uses it to hide
   * entries whose bit is already set. The indices match the ones in the popup's switch.
   */
  final public static SparseIntArray mPrenotificationMenu = new SparseIntArray();
  static {
    mPrenotificationMenu.put(1,R.id.menu_calendar_prenotice_15min);
    mPrenotificationMenu.put(2,R.id.menu_calendar_prenotice_30min);
    mPrenotificationMenu.put(3,R.id.menu_calendar_prenotice_1h);
    mPrenotificationMenu.put(4,R.id.menu_calendar_prenotice_1d);
    mPrenotificationMenu.put(5,R.id.menu_calendar_prenotice_3d);
    mPrenotificationMenu.put(6,R.id.menu_calendar_prenotice_1w);
  }

  /**
   * Drops focus and the keyboard from both text fields before a picker or dialog opens.
   */
  private void hideSoftKeyboard() {
    mTitleEditView.clearFocus();
    Utils.hideInputMethod(mTitleEditView);
    mDescriptionEditView.clearFocus();
    Utils.hideInputMethod(mDescriptionEditView);
  }

  /**
   * ORs in the bit, so repeated calls are harmless. Bit 3 gives 1 << 3 = 8.
   */
  private void addPrenotification(int bit) {
    mState.mNewRecord.pre_notification_mask |= 0x1 << bit;
  }

  /**
   * Keys missing from sPrenotificationNames, or mapped to resource 0, get no row. Both the row and
   * its remove button are tagged with the key, so removal can find the row by tag.
   */
  private void addPrenotificationView(int key) {
    // add notification to view
    int keyIndex = VCalendar.sPrenotificationNames.indexOfKey(key);
    if (keyIndex<0) {
      return;
    }
    int valueRes = VCalendar.sPrenotificationNames.valueAt(keyIndex);
    if (valueRes == 0) {
      return;
    }

    View itemView = LayoutInflater.from(getContext())
        .inflate(R.layout.item_calendar_prenotification, mPrenotificationsContainer, false);

    TextView textView = (TextView)itemView.findViewById(R.id.text_view);
    View removeButton = itemView.findViewById(R.id.remove_item_button);
    textView.setText(valueRes);
    itemView.setTag(key);
    removeButton.setTag(key);
    removeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removal clears the bit, drops the row with the same tag, and shows the add button
        // because at least one slot is now free.
        if (v.getTag() != null) {
          int key = (int) v.getTag();
          removePrenotification(key);
          if (v.getParent() != null) {
            mPrenotificationsContainer.removeViewByTag(v.getTag());
            mAddPrenotificationView.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    mPrenotificationsContainer.addViewToLayout(itemView);
  }

  /**
   * Clears one bit. For example, mask 10 with bit 3 removed becomes 10 & ~8 = 2.
   */
  private void removePrenotification(int bit) {
    mState.mNewRecord.pre_notification_mask &= ~(0x1 << bit);
  }

  private void updateFixedDate() {
    // Uses a longer pattern than bind, with an abbreviated weekday, so the date text differs
    // between the first bind and a later pick.
    SimpleDateFormat formatter = new SimpleDateFormat("EE dd MMM yyyy", Locale.getDefault());
    mDateView.setText(formatter.format(mState.mNewRecord.fixedDate));
  }

  /**
   * Does nothing while a load is pending. Otherwise it copies the text fields, the time and the
   * done switch into the record. title and description take whatever text the fields hold, so a
   * description bound from HTML comes back as plain text.
   */
  private void updateRecordByGuiValues() {
    if (mState.mNewRecord == null) {
      return;
    }
    // A fresh tag on every call lets dispatchCommand recognise the CiReminderSaved for this record
    // even when it has no guid yet.
    mState.mNewRecord.tag = Android.getStrUUID();

    mState.mNewRecord.title = mTitleEditView.getText().toString();
    mState.mNewRecord.description = mDescriptionEditView.getText().toString();
    mState.mNewRecord.time = mState.mHourOfDay * 60 * 60 * 1000 + mState.mMinute * 60 * 1000;
    // The switch shows done, which is stored as the inverse of enabled.
    mState.mNewRecord.enabled = !mMarkAsDone.isChecked();
  }

  /**
   * Compares the edited record with its source, preferring the handler's reminder when the guid
   * matches and otherwise looking it up in the calendar by guid. With no source found, for example
   * for a new reminder, it reports a change. A pending load reports none. It first writes the GUI
   * values, and a new tag, into the record.
   */
  private boolean isReminderChanged() {
    if (mState.mNewRecord == null) {
      return false;
    }
    updateRecordByGuiValues();
    boolean changed = true;
    VReminderRecord sourceRecord = null;
    if (VCRemindersHandler.handler().reminder != null &&
        mState.mNewRecord.guid != null &&
        mState.mNewRecord.guid.equals(VCRemindersHandler.handler().reminder.guid)) {
      sourceRecord = VCRemindersHandler.handler().reminder;
    }

    if (sourceRecord == null && VCCalendar.getCalendar() != null) {
      sourceRecord = VCCalendar.getCalendar().reminderByGuid(mState.mNewRecord.guid);
    }

    if (sourceRecord != null) {
      // Only these fields are compared. dayStartFrom and the year day are not part of the check.
      changed = !Utils.isStringsEquals(sourceRecord.title, mState.mNewRecord.title) ||
          !Utils.isStringsEquals(sourceRecord.description, mState.mNewRecord.description) ||
          !(sourceRecord.enabled == mState.mNewRecord.enabled) ||
          !(sourceRecord.pre_notification_mask == mState.mNewRecord.pre_notification_mask) ||
          !(sourceRecord.time == mState.mNewRecord.time) ||
          !(sourceRecord.periodType == mState.mNewRecord.periodType) ||
          !(sourceRecord.periodical == mState.mNewRecord.periodical) ||
          !(sourceRecord.weekDayMask == mState.mNewRecord.weekDayMask) ||
          !(sourceRecord.monthDayMask == mState.mNewRecord.monthDayMask) ||
          !(sourceRecord.dayPeriod == mState.mNewRecord.dayPeriod) ||
          !Utils.isDatesEquals(sourceRecord.date, mState.mNewRecord.date) ||
          !Utils.isDatesEquals(sourceRecord.fixedDate, mState.mNewRecord.fixedDate);
    }

    return changed;
  }

  /**
   * Only refreshes the done label. The enabled value is read from the switch when GUI values are
   * collected.
   */
  public CompoundButton.OnCheckedChangeListener mDoneListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      updateMarkAsDoneTitle();
    }
  };

  /**
   * Popup for adding a pre-notification. Each entry sets its bit and then rebuilds all rows, which
   * also hides the add button when no slot is left.
   */
  private View.OnClickListener mOnAddPrenotificationClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      PopupMenu popupMenu = new PopupMenu(getContext(), mAddPrenotificationView);
      popupMenu.inflate(R.menu.popup_calendar_prenotification);
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.menu_calendar_prenotice_15min:
              addPrenotification(1);
              bindPrenotifications();
              return true;

            case R.id.menu_calendar_prenotice_30min:
              addPrenotification(2);
              bindPrenotifications();
              return true;

            case R.id.menu_calendar_prenotice_1h:
              addPrenotification(3);
              bindPrenotifications();
              return true;

            case R.id.menu_calendar_prenotice_1d:
              addPrenotification(4);
              bindPrenotifications();
              return true;

            case R.id.menu_calendar_prenotice_3d:
              addPrenotification(5);
              bindPrenotifications();
              return true;

            case R.id.menu_calendar_prenotice_1w:
              addPrenotification(6);
              bindPrenotifications();
              return true;
          }
          return false;
        }
      });

      // Entries whose bit is already in the mask are hidden, so the same pre-notification cannot
      // be picked twice.
      for (int i = 0; i<mPrenotificationMenu.size(); i++) {
        int key = mPrenotificationMenu.keyAt(i);
        Integer value = mPrenotificationMenu.valueAt(i);

        if((0x1 << key & mState.mNewRecord.pre_notification_mask) != 0) {
          MenuItem item = popupMenu.getMenu().findItem(value);
          if (item != null) item.setVisible(false);
        }
      }
      popupMenu.show();
    }
  };

  private View.OnClickListener mOnRepeateViewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // Keyboard is hidden first so it does not cover the popup and its dialogs.
      hideSoftKeyboard();
      PopupMenu popupMenu = new PopupMenu(getContext(), mRepeatView);
      popupMenu.inflate(R.menu.popup_calendar_repeate);
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          switch (item.getItemId()) {
            case R.id.menu_calendar_doesnot_repeat:
              // Switches to a fixed date but leaves periodType and the masks as they are. The
              // label then shows the menu item title.
              mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_FIXED_DATE.ordinal();
              mRepeatView.setText(item.getTitle());
              mRepeatDetailsView.setVisibility(View.GONE);
              return true;

            case R.id.menu_calendar_day_in_year: {
              Calendar c = Calendar.getInstance();
              // The yearly picker opens on the current fixedDate.
              c.setTime(mState.mNewRecord.fixedDate);
              DatePickerDialog datePickerDialog =
                  new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                      // Calendar.getInstance() starts at the current moment, so the new fixedDate
                      // keeps the current hour, minute and seconds. Only year, month and day come
                      // from the picker.
                      Calendar calendar = Calendar.getInstance();
                      calendar.set(Calendar.YEAR, year);
                      calendar.set(Calendar.MONTH, monthOfYear);
                      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                      mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_PERIODICAL.ordinal();

                      mState.mNewRecord.periodType = VReminderRecord.Period.PERIOD_YEARS.ordinal();
                      // Day of month and zero-based month define the yearly repeat, and fixedDate
                      // also moves to the picked date.
                      mState.mNewRecord.yearDay = calendar.get(Calendar.DAY_OF_MONTH);
                      mState.mNewRecord.yearMonth = calendar.get(Calendar.MONTH);
                      mState.mNewRecord.fixedDate = calendar.getTime();
                      updateFixedDate();
                      mRepeatView.setText(item.getTitle());
                      hideSoftKeyboard();
                    }
                  }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
              datePickerDialog.show();
            }
            return true;

            case R.id.menu_calendar_repeate_days_in_week:
              WeekDaysSelectionDialog weekDaysSelectionDialog = new WeekDaysSelectionDialog();
              // The dialog starts from the record's current week-day mask. The tag matches the
              // lookup in onCreateView that restores the listener.
              weekDaysSelectionDialog.setWeekDaysMask(mState.mNewRecord.weekDayMask);
              weekDaysSelectionDialog.setListener(mOnWeekDaysSelectionListener);
              weekDaysSelectionDialog.show(getActivity().getSupportFragmentManager(), "WeekDaysSelectionDialog");
              return true;

            case R.id.menu_calendar_repeate_days_in_month:
              MonthDaysSelectionDialog monthDaysSelectionDialog = new MonthDaysSelectionDialog();
              // Same pattern for month days: current mask preloaded, and the tag matches the
              // restore lookup.
              monthDaysSelectionDialog.setMonthDaysMask(mState.mNewRecord.monthDayMask);
              monthDaysSelectionDialog.setListener(mOnDaysSelectionListener);
              monthDaysSelectionDialog.show(getActivity().getSupportFragmentManager(), "MonthDaysSelectionDialog");
              return true;

            case R.id.menu_calendar_repeate_day_interval:
              DayIntervalSelectionDialog dayIntervalSelectionDialog = new DayIntervalSelectionDialog();
              dayIntervalSelectionDialog.setDayStartFrom(mState.mNewRecord.dayPeriod);
              dayIntervalSelectionDialog.setListener(mOnDaySelectionListener);
              // Shown under the tag that onCreateView uses to restore the interval listener after
              // recreation.
              dayIntervalSelectionDialog.show(getActivity().getSupportFragmentManager(), "DayIntervalSelectionDialog");

              return true;
          }
          return false;
        }
      });
      popupMenu.show();
    }
  };

  /**
   * Interval repeat: the count of days comes from the dialog, and the start is the currently
   * chosen fixedDate. The details text is built the same way as in bind.
   */
  private DayIntervalSelectionDialog.OnDaySetListener mOnDaySelectionListener = new DayIntervalSelectionDialog.OnDaySetListener() {
    @Override
    public void onDaySet(int dayPeriod) {
      mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_PERIODICAL.ordinal();
      mState.mNewRecord.periodType = VReminderRecord.Period.PERIOD_DAYS.ordinal();
      mState.mNewRecord.dayStartFrom = mState.mNewRecord.fixedDate;
      mState.mNewRecord.dayPeriod = dayPeriod;

      SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
      mRepeatView.setText(getString(R.string.calendar_repeate_day_interval));
      String details = getString(R.string.calendar_every) + " " +
          String.valueOf(mState.mNewRecord.dayPeriod) + " " +
          getString(R.string.calendar_days) + " " +
          getString(R.string.calendar_start_from) + " " +
          formatter.format(mState.mNewRecord.dayStartFrom);
      mRepeatDetailsView.setText(details);
      mRepeatDetailsView.setVisibility(View.VISIBLE);
      hideSoftKeyboard();
    }
  };

  /**
   * days is the bitmask returned by the week-day dialog. It is stored as is and turned into text
   * by CalendarUtils.
   */
  private WeekDaysSelectionDialog.OnDaysSetListener mOnWeekDaysSelectionListener = new WeekDaysSelectionDialog.OnDaysSetListener() {
    @Override
    public void updateDays(int days) {
      mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_PERIODICAL.ordinal();
      mState.mNewRecord.periodType = VReminderRecord.Period.PERIOD_WEEKS.ordinal();
      mState.mNewRecord.weekDayMask = days;
      mRepeatView.setText(getString(R.string.calendar_repeate_days_in_week));
      mRepeatDetailsView.setText(CalendarUtils.weekDaysMaskToString(days));
      mRepeatDetailsView.setVisibility(View.VISIBLE);
      hideSoftKeyboard();
    }
  };

  /**
   * Month-day counterpart of the week listener, storing the dialog's bitmask in monthDayMask.
   */
  private MonthDaysSelectionDialog.OnDaysSetListener mOnDaysSelectionListener = new MonthDaysSelectionDialog.OnDaysSetListener() {
    @Override
    public void updateDays(int days) {
      mState.mNewRecord.periodical = VReminderRecord.Mode.MODE_PERIODICAL.ordinal();
      mState.mNewRecord.periodType = VReminderRecord.Period.PERIOD_MONTHS.ordinal();
      mState.mNewRecord.monthDayMask = days;
      mRepeatView.setText(getString(R.string.calendar_repeate_days_in_month));
      mRepeatDetailsView.setText(CalendarUtils.monthDaysMaskToString(days));
      mRepeatDetailsView.setVisibility(View.VISIBLE);
      hideSoftKeyboard();
    }
  };

  /**
   * Changes only fixedDate. date, which feeds the time display and the change check, is left
   * alone. As with the yearly picker, the new value keeps the current clock time.
   */
  private View.OnClickListener mOnDateViewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Calendar c = Calendar.getInstance();
      c.setTime(mState.mNewRecord.fixedDate);
      DatePickerDialog datePickerDialog =
          new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              Calendar calendar = Calendar.getInstance();
              calendar.set(Calendar.YEAR, year);
              calendar.set(Calendar.MONTH, monthOfYear);
              calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

              mState.mNewRecord.fixedDate = calendar.getTime();
              updateFixedDate();
            }
          }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
      datePickerDialog.show();
    }
  };

  private View.OnClickListener mOnTimeViewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      Calendar c = Calendar.getInstance();
      // The dialog is built with the current clock time and then moved to the stored hour and
      // minute by updateTime. It uses 24-hour mode.
      TimePickerDialog timePickerDialog =
          new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
              // Only the state's hour and minute change here. The record's time is recomputed from
              // them when GUI values are collected.
              mState.mHourOfDay = hourOfDay;
              mState.mMinute = minute;

              // This calendar only feeds the HH:mm text. Its date part is irrelevant.
              Calendar calendar = Calendar.getInstance();
              calendar.set(Calendar.HOUR_OF_DAY, mState.mHourOfDay);
              calendar.set(Calendar.MINUTE, mState.mMinute);

              SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
              mTimeView.setText(formatter.format(calendar.getTime()));
            }
          }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);

      timePickerDialog.updateTime(mState.mHourOfDay, mState.mMinute);
      timePickerDialog.show();
    }
  };

  /**
   * Guards against a missing menu or save item, because this runs from onResume and from a delayed
   * runnable.
   */
  private void enableSaveButton() {
    if (mToolbar != null && mToolbar.getMenu() != null &&
        mToolbar.getMenu().findItem(R.id.menu_save) != null) {
      mToolbar.getMenu().findItem(R.id.menu_save).setEnabled(true);
    }
  }

  /**
   * Re-enables save after the delay posted by the save action.
   */
  private Handler mHandler = new Handler();
  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      enableSaveButton();
    }
  };

  Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {

      switch (item.getItemId()) {
        case R.id.menu_save:
          // Save is disabled against repeated taps until the 2000 ms runnable or the next onResume
          // turns it back on. The editor closes only when a matching CiReminderSaved arrives.
          item.setEnabled(false);
          updateRecordByGuiValues();
          VCRemindersHandler.saveReminder(mState.mNewRecord);
          mHandler.postDelayed(mRunnable, 2*1000);
          return true;
      }

      return false;
    }
  };

  /**
   * Does nothing when the intent has no extras.
   */
  private void bindFromHandler() {
    // Binds only when the handler currently holds the reminder with the intent's guid. Removing
    // the extra afterwards makes later calls from onStart or CiReminderLoaded no-ops.
    if (getActivity().getIntent().getExtras() != null &&
        getActivity().getIntent().getExtras().getString(REMINDER_GUID) != null) {
      String guid = getActivity().getIntent().getExtras().getString(REMINDER_GUID);
      if (Utils.checkString(guid) && VCRemindersHandler.handler().reminder != null &&
          guid.equals(VCRemindersHandler.handler().reminder.guid)) {
        setRecord(VCRemindersHandler.handler().reminder);
        bind();
        getActivity().getIntent().removeExtra(REMINDER_GUID);
        mTitleEditView.clearFocus();
        Utils.hideInputMethod(mTitleEditView);
      }
    }
  }

  /**
   * Runs only between onStart and onStop, while the fragment is subscribed.
   */
  @Override
  public void dispatchCommand(Command.CommandBase commandBase) {
    if (commandBase instanceof Command.VCalendarCommand) {
      Command.VCalendarCommand command = (Command.VCalendarCommand) commandBase;
      if (Command.CommandId.CiReminderSaved.equals(command.commandId)) {
        // A save matches by guid, or by the tag set in updateRecordByGuiValues, which covers
        // records that had no guid when saved.
        boolean isReminderSelected = mState.mNewRecord != null &&
            ((Utils.checkString(command.guid) && command.guid.equals(mState.mNewRecord.guid)) ||
                (Utils.checkString(command.tag) && command.tag.equals(mState.mNewRecord.tag)));
        if (isReminderSelected) {
          getActivity().finish();
        }
      }
    } else if (commandBase instanceof Command.VRemindersHandlerCommand) {
      Command.VRemindersHandlerCommand command = (Command.VRemindersHandlerCommand) commandBase;

      if (Command.CommandId.CiCloseEditor.equals(command.commandId)) {
        // A close matches the same guid. When the edited record has no guid, any close command
        // matches.
        boolean isReminderSelected = mState.mNewRecord != null &&
            ((Utils.checkString(command.guid) && command.guid.equals(mState.mNewRecord.guid)) ||
                !Utils.checkString(mState.mNewRecord.guid));

        if (isReminderSelected) {
          getActivity().finish();
        }
      } else if (Command.CommandId.CiReminderLoaded.equals(command.commandId)) {
        // A loaded reminder is bound only if it carries the guid the intent still asks for.
        bindFromHandler();
      }
    }
  }

  @Override
  public boolean onFragmentBackPressed() {
    // When changes are detected, the press is consumed and a discard confirmation is shown. OK
    // finishes the activity and Cancel keeps editing. Returning false lets the activity handle
    // back itself.
    if (isReminderChanged()) {
      AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
      builder.setTitle(R.string.confirmation);
      builder.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
      builder.setPositiveButton(R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              forceBackPressed();
            }
          });

      builder.setNegativeButton(R.string.cancel,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

      builder.show();
      return true;
    }
    return false;
  }

  /**
   * Finishes the activity directly, with no change check.
   */
  void forceBackPressed() {
    getActivity().finish();
  }
}
