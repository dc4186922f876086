/*
 * Browses, searches and clears chat history through the history screen, using OrganizerRun's
 * helpers to create the session and the contact and to deliver incoming messages with say. Each
 * test opens the history from the main menu or from a chat, then checks the visible screen text or
 * the shared VHistoryView object in VDataStore. dates fills the date-range dialog, and openChat
 * finds a contact's row to open its chat.
 */
package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.HistoryActivity;

import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;

import com.belmedex.client.views.AppCompatSpinnerReselect;
import com.belmedex.client.views.custom.ContactListContactView;
import com.belmedex.client.widgets.FromToDatesWidget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browse and search the history. */
public class HistoryTest extends OrganizerRun {

    /**
     * Full id used for say and for finding the contact row; addContact takes the bare address
     * instead.
     */
    private static final String BOB = "belmedex:bob@chat.example";

    @Test
    public void allHistoryShowsTheMessages() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        say(BOB, "first apple");
        say(BOB, "second pear");
        // Menu items are found by their localized label, so the click follows the string resource
        // and not a view id.
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        assertTrue(a.toString(), a instanceof HistoryActivity);
        shot(a);
        assertTrue(screenText(a), screenText(a).contains("first apple"));
        assertTrue(screenText(a).contains("second pear"));
    }

    @Test
    public void searchFindsTheWordAndTellsWhenNoRecordHoldsIt() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        say(BOB, "first apple");
        say(BOB, "second pear");
        say(BOB, "third plum");
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        // Search is a menu action; the prev and next buttons run the query typed into the search
        // line.
        a = menu(a, R.id.menu_history_search);
        type(a, R.id.history_search_line, "pear");
        a = click(a, R.id.history_search_result_prev);
        // The history view model is stored under this key, and its guid names the record the last
        // search landed on.
        VHistoryView view = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VHistory/");
        String found = view.guid;
        assertTrue(recordText(view, found).contains("second pear"));

        type(a, R.id.history_search_line, "banana");
        a = click(a, R.id.history_search_result_next);
        // A query that matches nothing shows a toast and leaves guid on the earlier hit, so the
        // view does not jump away from it.
        assertEquals("Not found: banana", ShadowToast.getTextOfLatestToast());
        assertEquals("the last record found stays", found, view.guid);
    }

    @Test
    public void oneContactsHistoryFromTheChatMenuAndClearingIt() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        say(BOB, "hello bob");
        a = openChat(a, BOB);
        // Opened from a chat's menu, the history shows that contact's messages.
        a = menuTitled(a, a.getString(R.string.history));
        assertTrue(a.toString(), a instanceof HistoryActivity);
        shot(a);
        assertTrue(screenText(a), screenText(a).contains("hello bob"));

        // One contact's "clear all" asks first, then clears.
        a = menu(a, R.id.menu_clear_history_for_period);
        ((CheckBox) windowView(R.id.clear_all_history_check_box)).performClick();
        // Two OKs: the first confirms the clear dialog with clear-all checked, the second answers
        // the extra confirmation that a single contact's clear-all asks for; the all-contacts case
        // further down needs only one.
        tap(a.getString(R.string.ok));
        tap(a.getString(R.string.ok));
        a = running(HistoryActivity.class);
        assertFalse(screenText(a), screenText(a).contains("hello bob"));
    }

    @Test
    public void aPeriodFilterAndDeletingARangeThenEverything() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        say(BOB, "first apple");
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        // One day in milliseconds is 86 400 000, so lastWeek is 604 800 000 ms before now.
        long day = 24L * 3600 * 1000;
        Date lastWeek = new Date(System.currentTimeMillis() - 7 * day);
        Date yesterday = new Date(System.currentTimeMillis() - day);
        Date today = new Date();

        // A range that ends yesterday shows nothing; the day period shows today's message again.
        AppCompatSpinnerReselect periods = view(a, R.id.period_spinner);
        // After this selection, follow brings up the dates dialog that dates() fills.
        periods.setSelection(6);
        follow();
        dates(lastWeek, yesterday);
        a = running(HistoryActivity.class);
        assertFalse(screenText(a), screenText(a).contains("first apple"));
        ((AppCompatSpinnerReselect) view(a, R.id.period_spinner)).setSelection(0);
        // Lets the reload after the spinner change run before the screen is read.
        advance(1000);
        a = running(HistoryActivity.class);
        assertTrue(screenText(a), screenText(a).contains("first apple"));

        // Deleting a range without the message keeps it; today's range deletes it.
        a = menu(a, R.id.menu_clear_history_for_period);
        dates(lastWeek, yesterday);
        a = running(HistoryActivity.class);
        assertTrue(screenText(a), screenText(a).contains("first apple"));
        a = menu(a, R.id.menu_clear_history_for_period);
        // A from-today-to-today range removes a message sent earlier today, so the range reaches
        // back to the start of the from day.
        dates(today, today);
        a = running(HistoryActivity.class);
        assertFalse(screenText(a), screenText(a).contains("first apple"));

        // Clear all, in the all-contacts history, goes at once.
        say(BOB, "second pear");
        // Going back to the main screen and reopening the history from its menu gives the
        // all-contacts history instead of a filtered one.
        back(a);
        a = running(com.belmedex.client.activities.MainActivity.class);
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        assertTrue(screenText(a), screenText(a).contains("second pear"));
        a = menu(a, R.id.menu_clear_history_for_period);
        ((CheckBox) windowView(R.id.clear_all_history_check_box)).performClick();
        tap(a.getString(R.string.ok));
        a = running(HistoryActivity.class);
        assertFalse(screenText(a), screenText(a).contains("second pear"));
    }

    /** Types both dates into the shown dates dialog and confirms it. */
    private void dates(Date from, Date to) {
        // Dates are typed with the widget's own formatter, so the text is in the format the dialog
        // parses.
        typeInWindow(R.id.date_from, FromToDatesWidget.dateToString(from));
        typeInWindow(R.id.date_to, FromToDatesWidget.dateToString(to));
        tap(RuntimeEnvironment.getApplication().getString(R.string.ok));
    }

    /** Taps the contact's row on the main screen, which opens the chat. */
    private Activity openChat(Activity a, String vid) {
        // Advancing the clock and following first lets the new contact's row appear before it is
        // searched for.
        advance(1000);
        a = follow();
        View row = contactRow(a.getWindow().getDecorView(), vid);
        if (row == null) {
            // The error carries the whole screen text, so a failing run shows what was visible
            // instead of the row.
            throw new AssertionError("no row of " + vid + " on " + a + ": " + screenText(a));
        }
        row.performClick();
        advance(1000);
        return follow();
    }

    /**
     * Scans every loaded page for the guid; an empty string when no page holds it makes the later
     * contains check fail with a message instead of throwing.
     */
    private static String recordText(VHistoryView view, String guid) {
        for (java.util.List<VHistoryRecord> page : view.pageRecords.values()) {
            for (VHistoryRecord r : page) {
                if (r.guid.equals(guid)) {
                    return r.getClearTextContent(RuntimeEnvironment.getApplication());
                }
            }
        }
        return "";
    }
}
