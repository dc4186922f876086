package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.HistoryActivity;

import org.junit.Test;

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
}
