/*
 * Drives the calendar screens of a new profile with the UI helpers inherited from OrganizerRun,
 * and checks each result both on screen and in the VCalendar month held by VDataStore. Each test
 * creates its own profile, opens the calendar from the main screen and adds a reminder with the
 * add button and the editor's save item. From there it edits, marks done and deletes the reminder,
 * lets its time pass for a notification, repeats it on weekdays, or saves it untitled. The private
 * helpers read back the current month, its reminder and the posted reminder notification, so
 * assertions can see stored state as well as rendered text.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belmedex.client.activities.CalendarActivity;
import com.belmedex.client.activities.CalendarNotificationsActivity;
import com.belmedex.client.activities.ReminderEditorActivity;
import com.belmedex.client.activities.ReminderPreviewActivity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VReminderRecord;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.core.ReminderClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar and reminders. */
public class CalendarTest extends OrganizerRun {

    @Test
    public void aReminderShowsInTheMonth() {
        Activity a = createProfile("carl", "pw", "carl secret");
        // The calendar entry is found by its visible text, taken from resources, so the lookup
        // follows the current locale.
        a = clickText(a, a.getString(R.string.calendar_title));
        assertTrue(a.toString(), a instanceof CalendarActivity);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // LLLL is the stand-alone full month name in the default locale, e.g. "March" for a March
        // clock, and it must equal the header text exactly.
        assertEquals(new SimpleDateFormat("LLLL", Locale.getDefault()).format(now.getTime()), text(a, R.id.month_name_view));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        assertTrue(a.toString(), a instanceof ReminderEditorActivity);
        type(a, R.id.reminder_title_editor, "Dentist");
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        // Calendar.MONTH counts from 0, so the +1 gives 1..12: in January now.get(MONTH) is 0 and
        // getMonth receives 1.
        VCalendar.Month month = VDataStore.getInstance().obtainObject(VCalendar.class)
                .getMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        assertEquals(1, month.reminders.size());
        assertEquals("Dentist", month.reminders.values().iterator().next().title);
        // The week list shows the reminder; the month name opens the month grid.
        assertTrue(screenText(a), screenText(a).contains("Dentist\n"));
        a = click(a, R.id.month_name_layout);
        // The last day number, e.g. "30\n" in a 30-day month, shows the full month is drawn;
        // "MON\n" checks the weekday header.
        String days = now.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) + "\n";
        assertTrue(screenText(a), screenText(a).contains("MON\n") && screenText(a).contains(days));
    }

    @Test
    public void aReminderIsEditedMarkedDoneAndRemoved() {
        Activity a = createProfile("cleo", "pw", "cleo secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        type(a, R.id.reminder_title_editor, "Dentist");
        a = menu(a, R.id.menu_save);
        a = tap("Dentist");
        assertTrue(a.toString(), a instanceof ReminderPreviewActivity);
        a = click(a, R.id.edit_reminder_view);
        assertTrue(a.toString(), a instanceof ReminderEditorActivity);
        // The editor opens on the stored reminder, not a blank one.
        assertEquals("Dentist", text(a, R.id.reminder_title_editor));
        type(a, R.id.reminder_title_editor, "Doctor");
        a = menu(a, R.id.menu_save);
        // Saving an edit returns to the preview rather than the calendar, and the preview already
        // shows the new title.
        assertTrue(a.toString(), a instanceof ReminderPreviewActivity);
        assertEquals("Doctor", text(a, R.id.reminder_title_view));
        // Marking done is stored as enabled == false on the reminder.
        a = click(a, R.id.mark_as_done_switch_view);
        assertFalse(reminder().enabled);
        a = back(a);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        assertTrue(screenText(a), screenText(a).contains("Doctor\n") && !screenText(a).contains("Dentist"));
        a = tap("Doctor");
        // Deleting from the preview returns to the calendar and empties this month's reminder map.
        a = menu(a, R.id.menu_delete);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        assertFalse(screenText(a), screenText(a).contains("Doctor"));
        assertEquals(0, thisMonth().reminders.size());
    }

    @Test
    public void aReminderWhoseTimeComesIsNotified() throws Exception {
        Activity a = createProfile("codi", "pw", "codi secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        type(a, R.id.reminder_title_editor, "Dentist");
        a = menu(a, R.id.menu_save);
        // The reminder's stored time is the reference for both checks below.
        long at = reminder().datetime.getTime();
        // One minute (60000 ms) before that time no reminder notification may be posted; one
        // second after it, one must be.
        ReminderClock.checkAt(at - 60000);
        settle();
        assertNull("not before its time", reminderNotification());
        ReminderClock.checkAt(at + 1000);
        settle();
        Notification n = reminderNotification();
        assertNotNull(n);
        // Sending the content intent acts as a tap on the notification; follow returns the screen
        // it starts.
        n.contentIntent.send();
        a = follow();
        assertTrue(a.toString(), a instanceof CalendarNotificationsActivity);
        assertTrue(screenText(a), screenText(a).contains("Dentist\n"));
    }

    @Test
    public void changingOnlyTheWeekDaysAsksBeforeDiscarding() {
        java.util.Calendar day = java.util.Calendar.getInstance();
        // EEE is the short weekday name in the default locale, the form tapped in the repeat
        // dialog and compared with the details view.
        SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
        String today = weekDay.format(day.getTime());
        // add carries into the next month or year, so the day after any date yields the next
        // weekday's name.
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        String tomorrow = weekDay.format(day.getTime());
        Activity a = createProfile("cody", "pw", "cody secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        a = click(a, R.id.add_button);
        // The editor is kept apart from a, which stays the calendar; a is used below only for
        // resource strings.
        Activity editor = click(a, R.id.add_reminder_layout);
        type(editor, R.id.reminder_title_editor, "Gym");
        click(editor, R.id.repeate_view);
        tap(a.getString(R.string.calendar_repeate_days_in_week));
        tap(today);
        tap(a.getString(R.string.ok));
        a = menu(editor, R.id.menu_save);
        a = tap("Gym");
        editor = click(a, R.id.edit_reminder_view);
        assertTrue(editor.toString(), editor instanceof ReminderEditorActivity);
        assertEquals(today, text(editor, R.id.repeate_details_view));
        // Only the days change: the reminder still repeats weekly, on one day more.
        click(editor, R.id.repeate_details_view);
        tap(a.getString(R.string.calendar_repeate_days_in_week));
        tap(tomorrow);
        tap(a.getString(R.string.ok));
        // back's result is ignored: with an unsaved day change the editor must not finish but ask
        // first.
        back(editor);
        assertFalse("the editor stays open", editor.isFinishing());
        assertTrue(showsAnywhere(a.getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
    }

    /**
     * Returns the first posted notification whose content intent carries the
     * reminders-notifications action, or null when none is; notifications without a content intent
     * are passed over.
     */
    private static Notification reminderNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.contentIntent != null && "com.belmedex.action.reminders_notifications".equals(shadowOf(n.contentIntent).getSavedIntent().getAction())) {
                return n;
            }
        }
        return null;
    }

    private static VCalendar.Month thisMonth() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        return VDataStore.getInstance().obtainObject(VCalendar.class)
                .getMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
    }

    /**
     * The first reminder of this month; callers create one first, since next() throws
     * NoSuchElementException on an empty map.
     */
    private static VReminderRecord reminder() {
        return thisMonth().reminders.values().iterator().next();
    }

    @Test
    public void aReminderWithoutATitleIsStillKept() {
        Activity a = createProfile("cora", "pw", "cora secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        // Saves at once, without typing a title.
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        java.util.Calendar now = java.util.Calendar.getInstance();
        VCalendar.Month month = VDataStore.getInstance().obtainObject(VCalendar.class)
                .getMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        assertEquals(1, month.reminders.size());
        // The missing title is stored as the empty string, not null.
        assertEquals("", month.reminders.values().iterator().next().title);
    }
}
