/*
 * Caches calendar months keyed by year and month, fills them from calendar commands and tells
 * registered listeners what changed. The constructor registers the instance with the command
 * dispatcher and the data store, and destroy undoes both. dispatchCommand finds the target month
 * through getMonth, which creates missing months on demand. It then replaces or edits that month's
 * tasks, reminders or day events, or rebuilds the shared filter, and calls the matching callback
 * on each weakly held listener that is still alive. getAll merges a month's tasks and reminders
 * into one list sorted by date.
 */
package com.belmedex.client.model;

import android.util.SparseIntArray;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCNotificationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/*
 * Calendar class
 */

public class VCalendar extends VObject implements VDataChangeListener, CommandSubscriber {
    private final static String LOG_TAG = "VCalendar";
    private final boolean debug = false;
	// Display range values
	static public enum DisplayRange { DISPLAY_ALL, DISPLAY_YEAR, DISPLAY_3MONTHS, DISPLAY_MONTH, DISPLAY_WEEK, DISPLAY_DAY };

	// Display Events Types
	static public final int DISPLAY_TASKS = 0x01;
	static public final int DISPLAY_REMINDERS = 0x02;
	/**
	 * Bit mask combining both flags, 0x01 | 0x02 = 0x03, so each single flag can still be read
	 * from it with a bitwise AND.
	 */
	static public final int DISPLAY_ALL_EVENTS = DISPLAY_TASKS | DISPLAY_REMINDERS;

    // Reminders activated filter
    static public enum ReminderActivateFilter { ACTIVATE_ANY, ACTIVATE_ENABLED, ACTIVATE_DISABLED };

    // Reminders created own or other filter
    static public enum ReminderCreatedByFilter { CREATOR_ANY, CREATOR_SELF, CREATOR_OTHER };

    // Reminders type filter
    static public enum ReminderTypeFilter { TYPE_ANY, TYPE_FIXED, TYPE_PERIODICAL };

	
	/**
	 * Lock object that addListener and removeListener hold while changing mListeners.
	 */
	private final Object mListenersLock;
	/**
	 * Listeners are held weakly, so registering does not keep them alive; entries whose referent
	 * has been collected are skipped when notifying but stay in the list.
	 */
	public ArrayList<WeakReference<OnCalendarChangesListener> > mListeners = null;

	// Calendar filter description
	public class CalendarFilter {
		/**
		 * Stored as a plain int copied unchanged from the command, not as a DisplayRange value.
		 */
		public int display_range; // DisplayRange
		public int displayed_event_types; // DISPLAY_TASKS, DISPLAY_REMINDERS or DISPLAY_ALL_EVENTS
		
		// Task filters
		public String task_assigned_to_filter;
		public String task_assigned_by_filter;
		public int task_priority_filter;
		public int task_status_filter;
		
		// Reminder filters
		public int reminder_type_filter;
		public int reminder_activate_filter;
		public int reminder_creator_filter;
	}
	
	/**
	 * Month cache keyed by getKey(year, month); getMonth only adds missing entries, and the
	 * commands edit the cached Month objects in place.
	 */
	public HashMap <String, Month> calendarEvents = null;
	public CalendarFilter filter = null;
	
	@Override
	protected void construct(Command.VProxyServiceCommand cmd) {
	}

	/**
	 * Besides creating the empty containers, registers this instance as the data store's cache
	 * listener and as the dispatcher's subscriber for VCalendarCommand.
	 */
	VCalendar(){
		mListeners = new ArrayList<WeakReference<OnCalendarChangesListener> >();
		calendarEvents = new HashMap <String, VCalendar.Month>();
		filter = new CalendarFilter();
		mListenersLock = new Object();
		VDataStore.getInstance().setOnDataCacheListener(this);
		CommandDispatcher.getInstance().subscribe(Command.VCalendarCommand.class, this);
	}
	
	/**
	 * Joins year and month with an underscore and no padding, so month 3 of year Y gives "Y_3";
	 * getMonth normalizes the month first so each month maps to one key.
	 */
	private String getKey(int year, int month)
	{
		return String.valueOf(year) + "_" + String.valueOf(month);
	}
	
	/**
	 * Synchronized on this instance. The month is shifted by at most one step: any value above 12
	 * becomes month 1 of the next year, so 14 also gives 1, and any value below 1 becomes month 12
	 * of the previous year. A missing month is built by DateUtils.createMonthEvents, which takes
	 * the month before the year. It is cached, so later calls return the same Month object that
	 * dispatchCommand edits.
	 */
	synchronized public Month getMonth(int year, int month)
	{
		if (month> 12)
		{
			month = 1;
			year += 1;
		} else if (month < 1)
		{
			month = 12;
			year -= 1;
		}
		String key = getKey(year, month);
		if (!calendarEvents.containsKey(key))
		{
			calendarEvents.put(key, DateUtils.createMonthEvents(month, year));
		}
		return calendarEvents.get(key);
	}

	/**
	 * Recomputes each day's flag from scratch: it is cleared first, then set if any of the day's
	 * reminder guids is a key of m.reminders. For example, a day listing guids a and b gets true
	 * when only b is present. Tasks do not affect the flag, and null days are skipped.
	 */
	public static void updateDayEventsInfo(Month m)
	{
		for(DayEvent e : m.month_events)
		{
			if (e != null)
			{
				e.is_events_exists = false;
				for (String guid : e.reminders_guids)
				{
					if (m.reminders.containsKey(guid))
					{
						e.is_events_exists = true;
						break;
					}	
				}
			}
		}
	}
	
	@Override
	public void dispatchCommand(Command.CommandBase cmd) {
		if (cmd instanceof Command.VCalendarCommand) {
			Command.VCalendarCommand c = (Command.VCalendarCommand) cmd;

			// Replaces the month's task map wholesale rather than merging into it; records that
			// are null or whose guid fails Utils.checkString are dropped, and for a repeated guid
			// the later record wins.
			if (c.commandId == Command.CommandId.ciSetTasks) {
				Month month = getMonth( c.calendar_year, c.calendar_month);
				month.tasks = new HashMap<String, VTaskRecord>();
				if (c.tasks != null)
				{
					for (VTaskRecord r : c.tasks) 
					{
						if ((r == null) || (!Utils.checkString(r.guid))) continue;
						month.tasks.put(r.guid, r);
					}
				}
				for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
					if (ref != null && ref.get() != null) ref.get().resetTasks(this, month);
				}
			} else if (c.commandId == Command.CommandId.ciSetReminders) {
				// Same rebuild as for tasks, applied to reminders and reported through
				// resetReminders.
				Month month = getMonth( c.calendar_year, c.calendar_month);
				month.reminders = new HashMap<String, VReminderRecord>();
				if (c.reminders != null)
				{
					for (VReminderRecord r : c.reminders) 
					{
						if ((r == null) || (!Utils.checkString(r.guid))) continue;
						month.reminders.put(r.guid, r);
					}
				}
				for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
					if (ref != null && ref.get() != null) ref.get().resetReminders(this, month);
				}
			} else if (c.commandId == Command.CommandId.CiSetMonthModelData)
			{
				// Takes the command's day list as the month's events and reports it through
				// resetReminders; the listener interface has no callback for day events.
				Month month = getMonth( c.calendar_year, c.calendar_month);
				month.month_events = c.month_events;
				for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
					if (ref != null && ref.get() != null) ref.get().resetReminders(this, month);
				}				
			} 
			else if (c.commandId == Command.CommandId.CiEventRemoved)
			{
				// Only the month named in the command is searched. Listeners hear reminderRemoved
				// only when the guid was found there, but the reminder's notification is removed
				// whether or not it was found.
				Month month = getMonth( c.calendar_year, c.calendar_month);
				VReminderRecord r = reminderByGuid(month, c.guid);
				if (((r != null) && (month != null) && (month.reminders != null))) 
				{
					month.reminders.remove(c.guid);
					for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
						if (ref != null && ref.get() != null) ref.get().reminderRemoved(this, c.guid);
					}
				}

				VCNotificationManager.removeReminderNotification(c.guid);
			}
			else if (c.commandId == Command.CommandId.CiReminderInserted)
			{
				// The reminder is stored under its guid, so put overwrites any existing reminder
				// with that guid; listeners then receive the whole month again through
				// resetReminders.
				Month month = getMonth( c.calendar_year, c.calendar_month);
				if ( (c.reminder != null) && (month != null) && (month.reminders != null))
				{
					VReminderRecord r = reminderByGuid(month, c.reminder.guid);
					month.reminders.remove(r);
					month.reminders.put(c.reminder.guid, c.reminder);
					for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
						if (ref != null && ref.get() != null) ref.get().resetReminders(this, month);
					}
				}
			}
			else if (c.commandId == Command.CommandId.CiReminderChanged)
			{
				Month month = getMonth( c.calendar_year, c.calendar_month);				
				// Handled like an insertion, with an extra null check on the guid before it is
				// used as the map key.
				if ( (c.reminder != null) && (c.reminder.guid != null) && (month != null) && (month.reminders != null))
				{
					VReminderRecord r = reminderByGuid(month, c.reminder.guid);
					month.reminders.remove(r);
					month.reminders.put(c.reminder.guid, c.reminder);
					for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
						if (ref != null && ref.get() != null) ref.get().resetReminders(this, month);
					}
				}
			}
			else if (cmd.commandId == Command.CommandId.ciUpdate) {
				// Builds a new filter object instead of editing the old one, so a listener that
				// kept the previous reference still sees the old values; the new filter is then
				// pushed to every live listener.
				filter = new CalendarFilter();
				filter.display_range = c.display_range;
				filter.displayed_event_types = c.displayed_event_types;
				filter.reminder_activate_filter = c.reminder_activate_filter;
				filter.reminder_creator_filter = c.reminder_creator_filter;
				filter.reminder_type_filter = c.reminder_type_filter;
				filter.task_status_filter = c.task_status_filter;
				filter.task_priority_filter = c.task_priority_filter;
				filter.task_assigned_by_filter = c.task_assigned_by_filter;
				filter.task_assigned_to_filter = c.task_assigned_to_filter;
				for (WeakReference<OnCalendarChangesListener> ref : mListeners) {
					if (ref != null && ref.get() != null) ref.get().updateFilter(this, filter);
				}
			}
		}
	}
	
	/**
	 * Searches every cached month in HashMap iteration order and returns the first match, or null;
	 * if several months hold the same guid, which one is returned is not defined.
	 */
	public VReminderRecord reminderByGuid(String guid)
	{
		VReminderRecord res = null;
		for (Month m: calendarEvents.values())
		{
			res = reminderByGuid(m, guid);
			if (res != null) break;
		}
        return res;
	}
	
	/**
	 * Returns null when the guid fails Utils.checkString, when the month or its reminder map is
	 * null, or when the guid is absent.
	 */
	public VReminderRecord reminderByGuid(Month month, String guid)
	{
		VReminderRecord res = null;
		if (Utils.checkString(guid) && (month != null) && (month.reminders != null) && (month.reminders.containsKey(guid)))
		{
			res = month.reminders.get(guid);
		}
		return res;
	}
	
	public interface OnCalendarChangesListener {
		public void resetTasks(VCalendar sender, Month month);
		public void resetReminders(VCalendar sender, Month month);
		public void updateFilter(VCalendar sender, CalendarFilter new_filter);
		public void reminderRemoved(VCalendar sender, String guid);
	}

	/**
	 * Stores only a weak reference, so the caller must keep its own strong reference to go on
	 * receiving callbacks. Null is ignored, and a listener added twice is held twice and notified
	 * twice.
	 */
	public void addListener(OnCalendarChangesListener l) {
		try {
			synchronized (mListenersLock) {
				if (l != null)
					mListeners.add(new WeakReference<OnCalendarChangesListener>(l));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every entry whose live referent equals l, so a listener added twice is removed
	 * entirely; entries whose referent was already collected are left in place.
	 */
	public void removeListener(OnCalendarChangesListener l) {
		try {
			synchronized (mListenersLock) {
				if (l != null) {
					for (Iterator<WeakReference<OnCalendarChangesListener>> it = mListeners.iterator(); it.hasNext(); ) {
						WeakReference<OnCalendarChangesListener> ref = it.next();
						if (ref != null && ref.get() != null && ref.get().equals(l)) {
							it.remove();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the same command class that the constructor subscribes to.
	 */
	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[]{Command.VCalendarCommand.class};
	}

	/**
	 * Undoes the two registrations made in the constructor before the base class cleanup runs.
	 */
	@Override
	protected void destroy() {
		VDataStore.getInstance().removeOnDataCacheListener(this);
		CommandDispatcher.getInstance().unsubscribe(Command.VCalendarCommand.class, this);
		super.destroy();
	}

	// Month class
	// contains tasks and reminders
	static public class Month {
		public int year;
		public int month;
		public int firstWeekDay;
		public String monthLongName;
		public int daysInMonth;
		public HashMap<String, VTaskRecord> tasks;
		public HashMap<String, VReminderRecord> reminders;
		public ArrayList<DayEvent> month_events;
		public ArrayList<Week> weeks;
		
		/**
		 * Starts with empty collections so that getAll and updateDayEventsInfo can read them
		 * before any command arrives.
		 */
		public Month() {firstWeekDay = 0; daysInMonth = 0; tasks = new HashMap<String, VTaskRecord>(); reminders = new HashMap<String, VReminderRecord>(); month_events = new ArrayList<DayEvent>(); weeks = new ArrayList<VCalendar.Week>();}
	}
	
	static public class Week
	{
		public Day firstDay;
		public Day lastDay;
		public int weekOfYear;
		
		public Week()
		{
			firstDay = new Day();
			lastDay = new Day();
		}
		
		/**
		 * This works on a copy and leaves the caller's Calendar unchanged. firstDay gets Monday
		 * 00:00:00 and lastDay Sunday 23:59:00, each set through DAY_OF_WEEK within c's week,
		 * which starts on Monday whatever the locale, so Sunday comes after Monday. Milliseconds
		 * keep c's value.
		 */
		public void init(Calendar c)
		{
			Calendar wc = Calendar.getInstance();
			wc.setTime(c.getTime());
			// Read before setFirstDayOfWeek, so the week number follows the default locale's week
			// rules rather than the Monday start used below.
			weekOfYear = wc.get(Calendar.WEEK_OF_YEAR);
			wc.setFirstDayOfWeek(Calendar.MONDAY);
			
			wc.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			wc.set(Calendar.HOUR_OF_DAY, 0);
			wc.set(Calendar.MINUTE, 0);

			wc.set(Calendar.SECOND, 0);
			firstDay.init(wc);
			
			wc.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			wc.set(Calendar.HOUR_OF_DAY, 23);
			wc.set(Calendar.MINUTE, 59);

			wc.set(Calendar.SECOND, 0);
			lastDay.init(wc);
		}
	}
	
	static public class Day
	{
		public int year;
		public int month;
		public int day;
		public long time;
		public int offset;
		
		/**
		 * Month is shifted from Calendar's 0-based value to 1 to 12. offset is the zone's full
		 * offset in milliseconds at that instant, daylight saving included, so time + offset gives
		 * local wall-clock milliseconds.
		 */
		public void init(Calendar c)
		{
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			time = c.getTime().getTime();
			offset = c.getTimeZone().getOffset(time);
		}
		
		/**
		 * No zero padding: day 5 of month 3 prints as the year followed by ".3.5".
		 */
		public String toString()
		{
			return String.format(Locale.getDefault(), "%d.%d.%d", year, month, day);
		}
	}
	
	static public class DayEvent
	{
		public int year;
		public int dayOfYear;
		public int month;
		public int day;
		public Date date;
		public boolean is_events_exists;
		public ArrayList<String> reminders_guids;

		/**
		 * -1 marks the date fields as not yet computed, which init checks.
		 */
		public DayEvent()
		{
			year = -1;
			dayOfYear = -1;
			month = -1;
			day = -1;
			reminders_guids = new ArrayList<String>();
			is_events_exists = false;
		}
		
		/**
		 * Always stores d, but derives the date fields only while year or dayOfYear is still -1; a
		 * second init with another date keeps the fields from the first one, so they no longer
		 * match date.
		 */
		public void init(Date d)
		{
			date = d;
			if ((year == -1) || (dayOfYear == -1))
			{
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				year = c.get(Calendar.YEAR);
				dayOfYear = c.get(Calendar.DAY_OF_YEAR);
				month = c.get(Calendar.MONTH) + 1;
				day = c.get(Calendar.DAY_OF_MONTH);
			}
		}
	}
	
	static public class MonthEvent
	{
		public int year;
		public int month;
		public int day;
		public Date date;
		
		public VReminderRecord reminder;
		
		/**
		 * Unlike DayEvent.init, this recomputes day, month (1 to 12) and year on every call, using
		 * the default time zone.
		 */
		public void setDate(Date d)
		{
			date = d;
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			day = c.get(Calendar.DAY_OF_MONTH);
			month = c.get(Calendar.MONTH) + 1;
			year = c.get(Calendar.YEAR);
		}
	}

	/**
	 * Merges tasks and reminders as VHistoryRecord values and sorts them by datetime in ascending
	 * order; a null month gives an empty list.
	 */
	public ArrayList<VHistoryRecord> getAll(Month month)
	{
		ArrayList<VHistoryRecord> result = new ArrayList<VHistoryRecord>();
		if (month != null)
		{
			result.addAll(month.tasks.values());
			result.addAll(month.reminders.values());
		}
		Collections.sort(result, recordsByDateSort);
		return result;
	}

	// Sort comparator.
	public Comparator<VHistoryRecord> recordsByDateSort = new Comparator<VHistoryRecord>() {
		// A null left side returns -1 before the right side is checked, even when both are null; a
		// null right side returns 1.
		public int compare(VHistoryRecord lhs, VHistoryRecord rhs) {
			if(lhs == null) return -1;
			if(rhs == null) return 1;
			return lhs.datetime.compareTo(rhs.datetime);
		}
	};

	/**
	 * Registered with the data store in the constructor, but data store changes cause no work
	 * here.
	 */
	@Override
	public void onDataChange(Object sender) {

	}
	
	/**
	 * Maps prenotification codes 1 to 6 to string resource ids; SparseIntArray.get returns 0 for
	 * any other code unless a default is passed.
	 */
	public static final SparseIntArray sPrenotificationNames = new SparseIntArray();
	
	static {
			// Fill array of names of prenotifications
		
			// 15 min
			sPrenotificationNames.put(1, R.string.calendar_prenotice_15min);

			// 30 min
			sPrenotificationNames.put(2, R.string.calendar_prenotice_30min);

			// 1 Hour
			sPrenotificationNames.put(3, R.string.calendar_prenotice_1h);

			// 1 Day
			sPrenotificationNames.put(4, R.string.calendar_prenotice_1d);

			// 3 Days
			sPrenotificationNames.put(5, R.string.calendar_prenotice_3d);

			// 1 Week
			sPrenotificationNames.put(6, R.string.calendar_prenotice_1w);
	}

	/**
	 * Keyed by the ordinal of VReminderRecord.Period, so reordering that enum's constants changes
	 * which name each period gets.
	 */
	public static final SparseIntArray sRepeatNames = new SparseIntArray();
	
	static {
		// Fill array of names of repeats
	
		// daily
		sRepeatNames.put(VReminderRecord.Period.PERIOD_DAYS.ordinal(), R.string.calendar_repeate_day_interval);

		// weekly
		sRepeatNames.put(VReminderRecord.Period.PERIOD_WEEKS.ordinal(), R.string.calendar_repeate_days_in_week);
		
		// monthly
		sRepeatNames.put(VReminderRecord.Period.PERIOD_MONTHS.ordinal(),  R.string.calendar_repeate_days_in_month);

		// annual
		sRepeatNames.put(VReminderRecord.Period.PERIOD_YEARS.ordinal(), R.string.calendar_repeate_day_in_year);
	}
}
