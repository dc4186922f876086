package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.CalendarActivity;
import com.belmedex.client.activities.ReminderEditorActivity;
import com.belmedex.client.model.VCalendar;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17 calendar and reminders. */
public class CalendarTest extends OrganizerRun {

    @Test
    public void aReminderShowsInTheMonth() {
        Activity a = createProfile("carl", "pw", "carl secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        assertTrue(a.toString(), a instanceof CalendarActivity);
        java.util.Calendar now = java.util.Calendar.getInstance();
        assertEquals(new SimpleDateFormat("LLLL", Locale.getDefault()).format(now.getTime()), text(a, R.id.month_name_view));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        assertTrue(a.toString(), a instanceof ReminderEditorActivity);
        type(a, R.id.reminder_title_editor, "Dentist");
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        VCalendar.Month month = VDataStore.getInstance().obtainObject(VCalendar.class)
                .getMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        assertEquals(1, month.reminders.size());
        assertEquals("Dentist", month.reminders.values().iterator().next().title);
    }

    @Test
    public void aReminderWithoutATitleIsStillKept() {
        Activity a = createProfile("cora", "pw", "cora secret");
        a = clickText(a, a.getString(R.string.calendar_title));
        a = click(a, R.id.add_button);
        a = click(a, R.id.add_reminder_layout);
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof CalendarActivity);
        java.util.Calendar now = java.util.Calendar.getInstance();
        VCalendar.Month month = VDataStore.getInstance().obtainObject(VCalendar.class)
                .getMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        assertEquals(1, month.reminders.size());
        assertEquals("", month.reminders.values().iterator().next().title);
    }
}
