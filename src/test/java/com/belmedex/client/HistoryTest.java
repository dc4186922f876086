package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.HistoryActivity;

import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14 browse and search the history. */
public class HistoryTest extends OrganizerRun {

    private static final String BOB = "belmedex:bob@chat.example";

    @Test
    public void allHistoryShowsTheMessages() throws Exception {
        Activity a = aliceAndBob();
        addContact("bob@chat.example");
        say(BOB, "first apple");
        say(BOB, "second pear");
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        assertTrue(a.toString(), a instanceof HistoryActivity);
        shot(a);
        assertTrue(screenText(a), screenText(a).contains("first apple"));
        assertTrue(screenText(a).contains("second pear"));
    }

    @Test
    public void searchFindsTheWordAndTellsWhenNoRecordHoldsIt() throws Exception {
        Activity a = aliceAndBob();
        addContact("bob@chat.example");
        say(BOB, "first apple");
        say(BOB, "second pear");
        say(BOB, "third plum");
        a = clickText(a, a.getString(R.string.mmenu_item_history));
        a = menu(a, R.id.menu_history_search);
        type(a, R.id.history_search_line, "pear");
        a = click(a, R.id.history_search_result_prev);
        VHistoryView view = VDataStore.getInstance().obtainObject(VHistoryView.class, "belmedex::VHistory/");
        String found = view.guid;
        assertTrue(recordText(view, found).contains("second pear"));

        type(a, R.id.history_search_line, "banana");
        a = click(a, R.id.history_search_result_next);
        assertEquals("Not found: banana", ShadowToast.getTextOfLatestToast());
        assertEquals("the last record found stays", found, view.guid);
    }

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
