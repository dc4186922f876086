/*
 * Shows one reminder's details (title, description, date and time, repeat rule, pre-notifications
 * and done state) for the guid passed in the "reminder_guid" intent extra, and lets the user edit
 * it, delete it or toggle it as done. bind() finds the record, either from the reminders handler's
 * current reminder or from the cached calendar. If neither has it, bind() asks for a load and
 * waits; otherwise it fills every view. Between onStart and onStop the fragment receives calendar
 * commands, reminder-handler commands and data-store changes. These rebind the views when the
 * reminder changes or loads, and finish the activity when the reminder is removed or its editor
 * closes with this guid.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.activities.ReminderEditorActivity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.model.VRemindersHandler;
import com.belmedex.client.utils.AnimationUtils;
import com.belmedex.client.utils.CalendarUtils;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCRemindersHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @brief reminder details fragment
 */
public class ReminderPreviewFragment extends Fragment implements CommandSubscriber, VDataChangeListener {

	private static final boolean D = false;
	private static final String LOG_TAG = ReminderPreviewFragment.class.getSimpleName();

	/** reminder object */
	private VReminderRecord mRecord;

	/** ui elements */
	private View mParentView;
	private TextView mTitleView;
	private TextView mDetailsView;
	private TextView mPrenotificationsView;
	private ViewGroup mPrenotificationsContainer;
	private TextView mTimeView;
	private TextView mDateView;
	private TextView mRepeatView;
	private TextView mRepeatDetailsView;
	private View mEditView;
	private SwitchCompat mMarkAsDone;
	private TextView mMarkAsDoneTitle;
	private Toolbar mToolbar;

	public ReminderPreviewFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {

		View view = inflater.inflate(R.layout.fragment_reminder_preview, container, false);
		mParentView = (View)view.findViewById(R.id.parent_view);
		mTitleView = (TextView)view.findViewById(R.id.reminder_title_view);
		mDetailsView= (TextView)view.findViewById(R.id.details_view);
		mPrenotificationsView = (TextView)view.findViewById(R.id.prenotifications_view);
		mPrenotificationsContainer= (ViewGroup) view.findViewById(R.id.prenotifications_container);
		mTimeView = (TextView)view.findViewById(R.id.time_view);
		mDateView = (TextView)view.findViewById(R.id.date_view);
		mRepeatView = (TextView)view.findViewById(R.id.repeate_view);
		mRepeatDetailsView = (TextView)view.findViewById(R.id.repeate_details_view);
		mEditView = view.findViewById(R.id.edit_reminder_view);
		mEditView.setOnClickListener(mEditViewClickListener);

		mMarkAsDone = (SwitchCompat)view.findViewById(R.id.mark_as_done_switch_view);
		mMarkAsDoneTitle = (TextView)view.findViewById(R.id.mark_as_done_text_view);
		mMarkAsDone.setOnCheckedChangeListener(mDoneListener);

		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() after onBackPressed ends the activity even if the back press only
				// popped something else.
				getActivity().onBackPressed();
				getActivity().finish();
			}
		});
		mToolbar.inflateMenu(R.menu.options_reminder_preview);

		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Toolbar menu clicks go through onOptionsItemSelected so delete is handled in one
				// place; returning false reports the click as not consumed.
				onOptionsItemSelected(item);
				return false;
			}
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.menu_delete:
				if (mRecord != null) {
					// The screen is not closed here; dispatchCommand finishes the activity only
					// when a CiEventRemoved command carrying this guid arrives.
					VCRemindersHandler.removeReminder(mRecord.guid);
				}
				return true;
			default:
				break;
		}
		return false;
	}


	@Override
	public void onStart() {
		super.onStart();
		// These subscriptions are undone in onStop, so commands and data changes only reach a
		// started fragment.
		CommandDispatcher.getInstance().subscribe(Command.VCalendarCommand.class, this);
		CommandDispatcher.getInstance().subscribe(Command.VRemindersHandlerCommand.class, this);
		VDataStore.getInstance().setOnDataCacheListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		CommandDispatcher.getInstance().unsubscribe(Command.VCalendarCommand.class, this);
		CommandDispatcher.getInstance().unsubscribe(Command.VRemindersHandlerCommand.class, this);
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A record known from an earlier bind is reloaded by guid; the reply comes back through
		// dispatchCommand or onDataChange into updateFromHandler, while bind below shows the data
		// already at hand.
		if(mRecord!=null) {
			VCRemindersHandler.getReminder(mRecord.guid);
		}

		bind();
		AnimationUtils.Android.scaleIn(mEditView, 300);
	}

	/**
	 * Lookup order matters: the handler's reminder is taken first, then a calendar copy with the
	 * same guid replaces it. If no guid extra exists, only an already held mRecord can be shown.
	 */
	private void bind() {
		String guid = null;
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().getString("reminder_guid") != null) {

			guid = getActivity().getIntent().getExtras().getString("reminder_guid");

			VCalendar calendar = VDataStore.getInstance().obtainObject(VCalendar.class);

			//get from handler
			if(VCRemindersHandler.handler() != null && VCRemindersHandler.handler().reminder != null) {
				// The handler's reminder is used only for the guid this screen was opened with,
				// not whichever reminder the handler last loaded.
				if (Utils.checkString(guid) && guid.equals(VCRemindersHandler.handler().reminder.guid)) {
					mRecord = VCRemindersHandler.handler().reminder;
				}
			}

			// This runs after the handler check, so a cached calendar overrides the handler's
			// copy when it holds this reminder.
			if (calendar != null && guid != null) {
				VReminderRecord calendarRecord = calendar.reminderByGuid(guid);
				if (calendarRecord != null) {
					mRecord = calendarRecord;
				}
			}

			if (mRecord == null) {
				// Views stay unfilled for now; the load reply reaches bind again through
				// updateFromHandler.
				VCRemindersHandler.getReminder(guid);
				return;
			}

			// mRecord is non-null here, so the parent view is made visible.
			mParentView.setVisibility(mRecord == null ? View.GONE : View.VISIBLE);
		}

		// Reached with null only when the intent has no guid and no record was found before, so
		// there is nothing to show.
		if(mRecord == null) {
			this.getActivity().finish();
			return;
		}

		// The listener is detached while setting the state so filling the view does not send
		// markAsDone or markAsNotDone; checked means done, which is a record that is not enabled.
		mMarkAsDone.setOnCheckedChangeListener(null);
		mMarkAsDone.setChecked(!mRecord.enabled);
		mMarkAsDone.setOnCheckedChangeListener(mDoneListener);

		mDateView.setText(Utils.dateToString(mRecord.fixedDate));

		Date date = new Date();
		// mRecord.time is added as milliseconds to the date, e.g. 32400000 added to a
		// local-midnight date shows 09:00.
		date.setTime(mRecord.date.getTime() + mRecord.time);
		mTimeView.setText(DateUtils.dateToTime(date));

		mTitleView.setText(mRecord.title);
		// Non-empty descriptions are rendered as HTML; otherwise the raw value, possibly null,
		// clears the view.
		if (Utils.checkString(mRecord.description)) {
			mDetailsView.setText(Html.fromHtml(mRecord.description));
		} else {
			mDetailsView.setText(mRecord.description);
		}

		String repeate = null;

		// Repeat views are reset first so a rebind of a non-periodic reminder does not keep text
		// from the previous bind.
		mRepeatDetailsView.setVisibility(View.GONE);
		mRepeatView.setText("");
		// Only periodical reminders whose periodType has an entry in sRepeatNames get repeat text;
		// -1 marks a missing entry.
		if (mRecord.periodical == VReminderRecord.Mode.MODE_PERIODICAL.ordinal()
				&& VCalendar.sRepeatNames.get(mRecord.periodType, -1) != -1) {

			try {
				mRepeatView.setText(getString(VCalendar.sRepeatNames.get(mRecord.periodType, -1)));
			} catch (Exception e) {
				// A failed lookup only leaves the repeat title empty; the details line below is
				// still built.
				e.printStackTrace();
			}

			if (VReminderRecord.Period.PERIOD_DAYS.ordinal() == mRecord.periodType) {

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				// Builds "every N days start from" followed by the start date as day, short month
				// and year, e.g. dayPeriod 3 puts "3" after the "every" string.
				repeate = getString(R.string.calendar_every) + " " + String.valueOf(mRecord.dayPeriod) + " "
						+ getString(R.string.calendar_days) + " " + getString(R.string.calendar_start_from)
						+ " " + simpleDateFormat.format(mRecord.dayStartFrom);

			} else if (VReminderRecord.Period.PERIOD_WEEKS.ordinal() == mRecord.periodType) {

				repeate = CalendarUtils.weekDaysMaskToString(mRecord.weekDayMask);

			} else if (VReminderRecord.Period.PERIOD_MONTHS.ordinal() == mRecord.periodType) {

				repeate = CalendarUtils.monthDaysMaskToString(mRecord.monthDayMask);

			} else {
				repeate = null;
			}

			// The details line is shown only for a non-empty result; week and month masks are
			// turned into text by CalendarUtils.
			if (Utils.checkString(repeate)) {
				mRepeatDetailsView.setVisibility(View.VISIBLE);
				mRepeatDetailsView.setText(repeate);
			}
		}

		String prenotifications = null;
		// Each key id in sPrenotificationNames selects bit (1 << id) of pre_notification_mask;
		// e.g. mask 5 (binary 101) picks ids 0 and 2, joined as "name0, name2" in the collection's
		// index order.
		for (int i = 0; i < VCalendar.sPrenotificationNames.size(); i++) {
			int id = VCalendar.sPrenotificationNames.keyAt(i);
			String name = getResources().getString(VCalendar.sPrenotificationNames.valueAt(i));
			if ((1 << id & mRecord.pre_notification_mask) != 0) {
				if (prenotifications == null || !Utils.checkString(prenotifications)) {
					prenotifications = name;
					continue;
				}

				prenotifications += ", " + name;
			}
		}


		// Runs after the switch state was set above, so the label and strike-through match the
		// record.
		updateMarkAsDoneTitle();

		if (Utils.checkString(prenotifications)) {
			mPrenotificationsView.setText(prenotifications);
		} else {
			// An empty selection shows the fixed "no pre-notifications" text instead of a blank
			// line.
			mPrenotificationsView.setText(R.string.calendar_no_pre_notifications);
		}
	}


	/** set "mark as done" option */
	private void updateMarkAsDoneTitle() {
		// The label offers the opposite action of the current state, and a done reminder gets a
		// struck-through title; the bit operations keep the title's other paint flags.
		mMarkAsDoneTitle.setText(mMarkAsDone.isChecked()
				? R.string.calendar_reminder_mark_as_not_done : R.string.calendar_reminder_mark_as_done);

		if (this.mMarkAsDone.isChecked()) {
			mTitleView.setPaintFlags(mTitleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			mTitleView.setPaintFlags(mTitleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}


	/** on event data changed handler */
	@Override
	public void dispatchCommand(Command.CommandBase command) {
		if (command instanceof Command.VCalendarCommand) {
			Command.VCalendarCommand c = (Command.VCalendarCommand)command;
			if (c.commandId == Command.CommandId.CiEventRemoved) {
				// Only removals of the reminder on screen close it; a null mRecord ignores every
				// removal.
				if (mRecord != null && Utils.checkString(c.guid) && c.guid.equals(mRecord.guid)) {
					this.getActivity().finish();
				}
			} else if (c.commandId == Command.CommandId.CiReminderChanged) {
				if (mRecord != null && c.reminder != null && Utils.checkString(c.reminder.guid) && c.reminder.guid.equals(mRecord.guid)) {
					bind();
				}

			}
		} else if (command instanceof Command.VRemindersHandlerCommand) {
			Command.VRemindersHandlerCommand c = (Command.VRemindersHandlerCommand)command;
			// Closing the editor with this guid also closes the preview, so the user does not come
			// back to this screen.
			if (Command.CommandId.CiCloseEditor.equals(c.commandId)) {
				boolean isOK = mRecord !=null && Utils.checkString(c.guid)
						&& c.guid.equals(mRecord.guid);
				if (isOK) { //close with success
					this.getActivity().finish();
				}
			}
			else if (Command.CommandId.CiReminderLoaded.equals(c.commandId)) {
				// The guid is not checked here; updateFromHandler only adopts the handler's
				// reminder when it matches mRecord.
				updateFromHandler();
			}
		}
	}

	/**
	 * With mRecord null nothing is adopted, and bind then looks the record up again from the
	 * intent guid; bind may still swap the handler copy for a calendar copy.
	 */
	private void updateFromHandler() {
		if(mRecord !=null && mRecord.guid!=null && VCRemindersHandler.handler() != null
				&& VCRemindersHandler.handler().reminder != null
				&& mRecord.guid.equals(VCRemindersHandler.handler().reminder.guid)) {
			mRecord = VCRemindersHandler.handler().reminder;
		}

		bind();
	}


	@Override
	public void onDataChange(Object data) {
		// Only reminder-handler data that holds a loaded reminder triggers a refresh.
		if(data instanceof VRemindersHandler && VCRemindersHandler.handler().reminder !=null) {
			updateFromHandler();
		}
	}

	/***** ACTION HANDLERS *****/

	/** start {@link ReminderEditorActivity} activity on "Edit" button click */
	private View.OnClickListener mEditViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRecord == null) {
				return;
			}

			Intent intent = new Intent(getActivity(), ReminderEditorActivity.class);
			// The editor reads the same "reminder_guid" extra key that bind reads here.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("reminder_guid", mRecord.guid);
			startActivity(intent);
		}
	};


	/** toggle "mark as done" option state on every switch update*/
	public CompoundButton.OnCheckedChangeListener mDoneListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The label updates even without a record, but no state change is sent for a null
			// record.
			updateMarkAsDoneTitle();

			if (mRecord == null) {
				return;
			}

			if (mMarkAsDone.isChecked()) {
				VCRemindersHandler.markAsDone(mRecord.guid);
			} else {
				VCRemindersHandler.markAsNotDone(mRecord.guid);
			}
		}
	};

}
