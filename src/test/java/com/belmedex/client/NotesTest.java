/*
 * Creates, edits, searches, deletes and sends notes through the notes list and the note editor,
 * using OrganizerRun's helpers. addNote and noteAction drive a note's row and its actions button.
 * Search reads the VHistoryView stored under the notes key, and titleOf maps the found guid to a
 * title. Sending a note opens a contact picker whose result deliverResult hands back to the notes
 * screen, as the system would. The sent text is then read from the contact's last history record.
 */
package com.belmedex.client;

import android.app.Activity;
import android.view.View;

import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.NoteEditorActivity;
import com.belmedex.client.activities.NotesActivity;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes. */
public class NotesTest extends OrganizerRun {

    @Test
    public void saveANote() {
        Activity a = createProfile("nina", "pw", "note secret");
        // The notes list is reached from the main menu by its label.
        a = clickText(a, a.getString(R.string.mmenu_item_memories));
        assertTrue(a.toString(), a instanceof NotesActivity);
        a = click(a, R.id.add_note_button);
        assertTrue(a.toString(), a instanceof NoteEditorActivity);
        type(a, R.id.note_title_editor, "Shopping");
        // The note body goes through typeEditor, not type, which fills plain EditText fields such
        // as the title.
        typeEditor(a, R.id.note_editor, "milk and bread");
        // Saving goes back to the notes list, where the title is shown.
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof NotesActivity);
        shot(a);
        assertTrue(shows(a, "Shopping"));
    }

    @Test
    public void editSearchAndDeleteNotes() {
        Activity a = createProfile("nina", "pw", "note secret");
        a = clickText(a, a.getString(R.string.mmenu_item_memories));
        a = addNote(a, "Shopping", "milk and bread");
        a = addNote(a, "Trip", "train tickets");

        // Edit: the editor opens with the note and saves it under its new title.
        a = noteAction(a, "Shopping", R.string.menu_edit_record);
        assertTrue(a.toString(), a instanceof NoteEditorActivity);
        shot(a);
        type(a, R.id.note_title_editor, "Groceries");
        a = menu(a, R.id.menu_save);
        // The edited note keeps its place under the new title, and the old title is gone.
        assertTrue(screenText(a), shows(a, "Groceries"));
        assertFalse(shows(a, "Shopping"));

        // Search finds the note holding the word; a word no note holds leaves the last one found.
        a = menu(a, R.id.menu_history_search);
        type(a, R.id.history_search_line, "tickets");
        a = click(a, R.id.history_search_result_prev);
        // Notes are searched through the same history view model, stored under its own key.
        VHistoryView view = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VMemories/");
        String found = view.guid;
        assertEquals("Trip", titleOf(view, found));
        type(a, R.id.history_search_line, "banana");
        a = click(a, R.id.history_search_result_next);
        assertEquals(found, view.guid);
        assertEquals("Not found: banana", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Delete, after the confirmation.
        a = noteAction(a, "Trip", R.string.menu_delete_record);
        // Deleting asks first, and OK confirms it.
        tap(a.getString(R.string.ok));
        a = running(NotesActivity.class);
        assertFalse(screenText(a), shows(a, "Trip"));
        assertTrue(shows(a, "Groceries"));
    }

    @Test
    public void sendANoteToAContact() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        a = clickText(a, a.getString(R.string.mmenu_item_memories));
        a = addNote(a, "Door code", "4711");
        Activity notes = a;
        Activity picker = noteAction(a, "Door code", R.string.resend_to_contact);
        assertTrue(picker.toString(), picker instanceof AllContactsActivity);
        // A contact is chosen in the picker, then sent; the picker's result still has to reach the
        // notes screen.
        clickText(picker, "bob");
        click(picker, R.id.send_button);
        deliverResult(notes, picker);
        settle();
        VContactList list = VDataStore.getInstance().obtainObject(VContactList.class);
        // The sent message is Bob's last history record, and it carries both the note's title and
        // its text.
        String sent = list.getContact("belmedex:bob@chat.example").last_history_rec.getClearTextContent(notes);
        assertTrue(sent, sent.contains("Door code") && sent.contains("4711"));
    }

    /**
     * Returns null when no loaded page holds the guid, so the equality check fails with null.
     */
    private static String titleOf(VHistoryView view, String guid) {
        for (java.util.List<com.belmedex.client.model.VHistoryRecord> page : view.pageRecords.values()) {
            for (com.belmedex.client.model.VHistoryRecord r : page) {
                if (r.guid.equals(guid)) {
                    return r.title;
                }
            }
        }
        return null;
    }

    private Activity addNote(Activity a, String title, String text) {
        a = click(a, R.id.add_note_button);
        type(a, R.id.note_title_editor, title);
        typeEditor(a, R.id.note_editor, text);
        return menu(a, R.id.menu_save);
    }

    /** Opens the actions of the note with this title and picks one. */
    private Activity noteAction(Activity a, String title, int action) {
        // findShown locates a visible view with this text; climbing its parents reaches the row
        // that holds the actions button.
        View v = findShown(title);
        if (v == null) {
            throw new AssertionError("no note " + title + ": " + screenText(a));
        }
        while (v.findViewById(R.id.note_actions) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.note_actions).performClick();
        // follow lets the actions popup appear, then the action is tapped by its label.
        follow();
        return tap(a.getString(action));
    }

    /** Hands the picker's result back to the activity that started it, as the system does. */
    private Activity deliverResult(Activity caller, Activity picker) {
        // The picker's shadow holds the result code and intent it set, and the caller's shadow
        // holds the intent that started the picker.
        ShadowActivity sp = shadowOf(picker);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing, then delivering the result, then resuming follows the order in which the system
        // returns a result to an activity.
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(started.intent, sp.getResultCode(), sp.getResultIntent());
        instrumentation.callActivityOnResume(caller);
        return follow();
    }
}
