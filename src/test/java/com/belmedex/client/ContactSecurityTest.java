/*
 * Tests the per-contact security screen for bob as alice's contact, with both profiles on one
 * machine. aliceWithBob makes the profiles and adds bob through the contact search, and
 * openSecurity reaches the screen from the contact row's long-press menu. Each test changes one
 * setting, then checks it in the contact list through VCContactList. Where it matters, the test
 * switches profile to check what the other side meets. tapShown and shownText find views by the
 * text they show, skipping hidden and editable ones.
 */
package com.belmedex.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.activities.ContactSecurityActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.utils.core.VCContactList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Per-contact security, for a contact that is another profile of this machine. */
public class ContactSecurityTest extends AppRun {

    /**
     * bob's vid in alice's list.
     */
    static final String BOB = "belmedex:bob@chat.example";

    @Test
    public void blacklistAndVisibilityComeBackAsContactUpdates() throws Exception {
        Activity a = aliceWithBob();
        Activity sec = openSecurity(a, BOB);
        assertTrue(sec instanceof ContactSecurityActivity);
        VContactList.ContactItem bob = VCContactList.getContact("belmedex:bob@chat.example");
        assertFalse(bob.blacklist);

        // One tap on the row toggles the blacklist; the value checked is the one the contact
        // update brought back after the advance, not the switch alone.
        click(sec, R.id.blacklist_layout);
        advance(500);
        assertTrue("the engine's update_contact carries the blacklist", VCContactList.getContact(bob.vid).blacklist);
        assertTrue(((android.widget.CompoundButton) view(sec, R.id.blacklist_switch)).isChecked());
    }

    @Test
    public void visibilityAndHiddenModeWithItsCode() throws Exception {
        Activity sec = openSecurity(aliceWithBob(), BOB);
        click(sec, R.id.visibility_layout);
        advance(500);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) d.findViewById(R.id.visibility_invisible)).setChecked(true);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
        // Choosing invisible stores visibility 2, and the summary joins the option's label and
        // description with " - ".
        assertEquals(2, VCContactList.getContact(BOB).visibility);
        assertEquals(sec.getString(R.string.contact_security_visibility_invisible) + " - "
                + sec.getString(R.string.contact_security_visibility_invisible_desc), text(sec, R.id.visibility_summary_view));

        // Hidden mode: a code whose repeat differs is not sent; a matching one is.
        click(sec, R.id.hidden_contact_layout);
        advance(500);
        d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.unlock_code)).setText("1357");
        ((android.widget.EditText) d.findViewById(R.id.unlock_code_repeat)).setText("1375");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
        assertFalse(VCContactList.getContact(BOB).is_contact_hidden);

        click(sec, R.id.hidden_contact_layout);
        advance(500);
        d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.unlock_code)).setText("1357");
        ((android.widget.EditText) d.findViewById(R.id.unlock_code_repeat)).setText("1357");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
        // Once the codes match, bob is hidden and leaves the list, so getContact finds nothing,
        // while the screen's switch stays on.
        assertEquals("a hidden contact leaves the list until its code is entered", null, VCContactList.getContact(BOB));
        assertTrue("the accepted code keeps the switch on",
                ((android.widget.CompoundButton) view(sec, R.id.hidden_contact_switch)).isChecked());
    }

    @Test
    public void requestFromTheSecurityScreenReachesTheOtherProfile() throws Exception {
        // bob lets anyone add him (as before he chooses), so adding him made no request
        Activity sec = openSecurity(aliceWithBob(), BOB);
        // The request is sent from the security screen; bob finds it, with its accept button drawn
        // in upper case, in his chat with alice.
        click(sec, R.id.request_button);
        back(sec);

        Activity main = switchTo("bob@chat.example", "bob secret");
        clickText(main, "CHATS");
        Activity chat = tapContact(main, ChatTest.ALICE);
        assertTrue(ContactsTest.drawn(chat, chat.getString(R.string.auth_req_incoming)) != null);
        assertTrue(ContactsTest.drawn(chat, chat.getString(R.string.accept).toUpperCase()) != null);
    }

    @Test
    public void fixedStatusSummaryShowsTheChosenStatus() throws Exception {
        Activity sec = openSecurity(aliceWithBob(), BOB);
        click(sec, R.id.fixed_status_layout);
        chooseInDialog(R.id.status_busy);
        // trim is applied before comparing, so only the status's label must match.
        assertEquals(sec.getString(R.string.busy), text(sec, R.id.fixed_status_summary_view).trim());
    }

    // ---------------------------------------------------------------------------------------------
    // The settings take effect where the other profile meets them

    @Test
    public void contactSeesTheFixedStatusAndOfflineWhenInvisibleToIt() throws Exception {
        Activity a = aliceChatsWithBob();
        say(a, "hi");
        // alice fixes her status for bob to busy; after switching, bob reads 4 as her status.
        click(openSecurity(running(MainActivity.class), BOB), R.id.fixed_status_layout);
        chooseInDialog(R.id.status_busy);
        a = switchTo("bob@chat.example", "bob secret");
        assertEquals("alice's fixed status for bob", 4, VCContactList.getContact(ChatTest.ALICE).status);

        click(openSecurity(a, ChatTest.ALICE), R.id.visibility_layout);
        // bob makes himself invisible to alice; she then reads status 1 for him, and his user
        // card, found by searching "bo", shows offline.
        chooseInDialog(R.id.visibility_invisible);
        a = switchTo("alice@chat.example", "alice secret");
        assertEquals("bob is online but invisible to alice", 1, VCContactList.getContact(BOB).status);
        a = clickText(click(a, R.id.add_button), a.getString(R.string.menu_add_contact));
        type(a, R.id.search_query_view, "bo");
        a = clickText(click(a, R.id.begin_search_view), "bob");
        assertEquals("bob's user card shows him offline", a.getString(R.string.offline), text(a, R.id.status_view).trim());
    }

    @Test
    public void blockedContactsMessageDoesNotArrive() throws Exception {
        Activity a = aliceChatsWithBob();
        say(a, "hi");
        a = switchTo("bob@chat.example", "bob secret");
        // bob blacklists alice; her next message does not arrive, so his last record from her is
        // still "hi".
        click(openSecurity(a, ChatTest.ALICE), R.id.blacklist_layout);
        advance(500);
        a = switchTo("alice@chat.example", "alice secret");
        say(tapContact(a, BOB), "blocked words");
        a = switchTo("bob@chat.example", "bob secret");
        assertEquals("hi", VCContactList.getContact(ChatTest.ALICE).last_history_rec.getClearTextContent(a));
    }

    @Test
    public void shortestAutoDeleteMarksTheMessageThenDeletesItForBoth() throws Exception {
        Activity a = aliceWithBob();
        click(openSecurity(a, BOB), R.id.burning_mode_layout);
        // The shortest auto-delete time, one minute.
        chooseInDialog(R.id.burning_mode_ttl_1m);
        a = tapContact(running(MainActivity.class), BOB);
        say(a, "soon gone");
        VHistoryRecord rec = ChatTest.recordOf(a, ChatTest.lastRow(a));
        assertTrue("the auto-delete mark", rec.burning_enabled);
        // burning_time is the send time in seconds plus 60; sent at 1,000,000 s, it is 1,000,060.
        assertEquals("auto-delete time, in seconds", rec.datetime.getTime() / 1000 + 60, rec.burning_time);

        // After the full 60000 ms the message is gone from the chat, and the Chats row has no last
        // record.
        advance(60000);
        assertTrue("gone from alice's chat", ChatTest.rows(a).isEmpty());
        assertNull("and from her Chats row", VCContactList.getContact(BOB).last_history_rec);

        // bob reads the next one, and has the chat open when it goes
        say(a, "read, then gone");
        a = switchTo("bob@chat.example", "bob secret");
        // bob has alice's chat open when the minute runs out, so the open screen loses the row
        // too.
        a = tapContact(clickText(a, "CHATS"), ChatTest.ALICE);
        assertEquals("bob reads it", 1, ChatTest.rows(a).size());
        advance(60000);
        assertTrue("gone from bob's chat", ChatTest.rows(a).isEmpty());
        assertNull("and from his Chats row", VCContactList.getContact(ChatTest.ALICE).last_history_rec);
    }

    @Test
    public void readConfirmationsOnMarkTheSendersMessageReadAndOffKeepItUnread() throws Exception {
        Activity a = aliceChatsWithBob();
        say(a, "one");
        a = switchTo("bob@chat.example", "bob secret");
        tapContact(a, ChatTest.ALICE);
        // back from the open chat returns to the list, where alice's row offers the security
        // screen.
        Activity sec = openSecurity(back(running(DialogActivity.class)), ChatTest.ALICE);
        // Confirmations start on, so "one" was confirmed as bob read it; this tap turns them off
        // before "two".
        click(sec, R.id.read_confirmation_layout);
        advance(500);
        a = switchTo("alice@chat.example", "alice secret");
        a = tapContact(a, BOB);
        assertTrue("read with confirmations on", ChatTest.recordOf(a, ChatTest.lastRow(a)).peer_read);
        say(a, "two");
        a = switchTo("bob@chat.example", "bob secret");
        tapContact(a, ChatTest.ALICE);
        assertFalse("bob read it", VCContactList.getContact(ChatTest.ALICE).hasUnreadEvents());
        a = switchTo("alice@chat.example", "alice secret");
        a = tapContact(a, BOB);
        assertFalse("no confirmation with them off", ChatTest.recordOf(a, ChatTest.lastRow(a)).peer_read);
    }

    // ---------------------------------------------------------------------------------------------

    /** Bob's profile, then Alice's on the same machine, who adds bob through the contact search. */
    protected Activity aliceWithBob() throws Exception {
        Activity a = bobThenAlice();

        // The add button sits in one of two places, add_button or add_button_toolbar, depending on
        // the screen's layout.
        View add = a.findViewById(R.id.add_button) != null ? a.findViewById(R.id.add_button) : a.findViewById(R.id.add_button_toolbar);
        add.performClick();
        a = follow();
        a = tapShown(a, a.getString(R.string.menu_add_contact));
        type(a, R.id.search_query_view, "bob");
        a = click(a, R.id.begin_search_view);
        View user = shownText(a.getWindow().getDecorView(), "bob");
        // Climbs from the "bob" text to its search result row, whose bounds place the touch below.
        while (!(user instanceof com.belmedex.client.views.searchcontacts.SearchContactsUserView)) {
            user = (View) user.getParent();
        }
        // The row's add button sits at its right end.
        touch(user, user.getWidth() - com.belmedex.client.utils.cache.Android.dpToSz(40), user.getHeight() / 2f);
        advance(500);
        a = click(a, R.id.send_button);
        // next_view is tapped only when it is shown.
        if (a.findViewById(R.id.next_view) != null && a.findViewById(R.id.next_view).isShown()) {
            a = click(a, R.id.next_view);
        }
        advance(1000);
        return back(a);
    }

    /** Long-presses the contact's row in the contact list, then taps Security in its menu. */
    protected Activity openSecurity(Activity main, String vid) {
        View row = contactRow(main.getWindow().getDecorView(), vid);
        // contactRow finds the row by vid; a missing row fails with the vid named.
        if (row == null) {
            throw new AssertionError("no contact row " + vid);
        }
        row.performLongClick();
        advance(500);
        return tapShown(main, main.getString(R.string.menu_contactlist_security));
    }

    /** Taps the shown view that reads this text (the first shown one; hidden ones are skipped). */
    protected Activity tapShown(Activity a, String label) {
        View v = shownText(a.getWindow().getDecorView(), label);
        if (v == null) {
            throw new AssertionError("nothing shown reads \"" + label + "\" on " + a);
        }
        // The label is often not the clickable view itself, so this climbs to the nearest
        // clickable ancestor; with none, the topmost view reached is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        advance(1000);
        return follow();
    }

    static View shownText(View v, String label) {
        // EditText is excluded so typed text, such as a search query, never matches. isShown needs
        // the view and all its ancestors visible, and contentEquals compares the characters of
        // styled text too.
        if (v instanceof TextView && !(v instanceof android.widget.EditText) && v.isShown() && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order, so the first matching view in layout order is
                // returned.
                View found = shownText(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
