package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.NoteEditorActivity;
import com.belmedex.client.activities.NotesActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J15 notes. */
public class NotesTest extends OrganizerRun {

    @Test
    public void saveANote() {
        Activity a = createProfile("nina", "pw", "note secret");
        a = clickText(a, a.getString(R.string.mmenu_item_memories));
        assertTrue(a.toString(), a instanceof NotesActivity);
        a = click(a, R.id.add_note_button);
        assertTrue(a.toString(), a instanceof NoteEditorActivity);
        type(a, R.id.note_title_editor, "Shopping");
        typeEditor(a, R.id.note_editor, "milk and bread");
        a = menu(a, R.id.menu_save);
        assertTrue(a.toString(), a instanceof NotesActivity);
        shot(a);
        assertTrue(shows(a, "Shopping"));
    }
}
