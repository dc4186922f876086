/*
 * Drives the main screen and contact management end to end under Robolectric. Each test builds one
 * or more profiles, works the app through clicks, typed text, dialogs and synthetic touches, then
 * checks both the views shown and the models held in the VDataStore singleton. The helpers chain
 * together: openSearch and search reach the results, a tap on a row's visible button selects a
 * user, and the send and next steps finish an add; longPress and bobMenu open a contact's bottom
 * sheet, and answerDialog answers the dialog shown last. After most actions a test calls advance
 * and takes the activity that the step opened from follow(). Several tests log out, restart the
 * app or switch accounts so that one account's settings can be seen from another.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedex.client.activities.AddContactActivity;
import com.belmedex.client.activities.ContactInfoActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.OpenContactActivity;
import com.belmedex.client.activities.SearchContactsActivity;
import com.belmedex.client.activities.UserInfoViewActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen (contacts, own status, recent chats) and managing contacts. */
public class ContactsTest extends AppRun {

    /**
     * The contact id that the contact list is keyed by: a scheme prefix, then the login and the
     * domain. bobShownAs, bobMenu and the chat lookups all match on this exact string.
     */
    private static final String BOB = "belmedex:bob@chat.example";

    /** From the main screen: the add sheet, then "Add contact", which opens the search screen. */
    protected Activity openSearch(Activity main) {
        // The add sheet's item is found by its localized text, so the string resource has to match
        // what the sheet draws.
        Activity a = click(main, R.id.add_button);
        return clickText(a, a.getString(R.string.menu_add_contact));
    }

    /** On the search screen: types the query and taps Search. */
    protected Activity search(Activity a, String query) {
        type(a, R.id.search_query_view, query);
        a = click(a, R.id.begin_search_view);
        // Lets the results come in before callers look up rows; rowOf fails at once if no row
        // reads the label yet.
        advance(1000);
        return a;
    }

    /** Searches for bob, ticks him, taps the add button and sends no message: back on the main screen. */
    protected Activity addBobBySearch(Activity main) {
        // "bo" is only a prefix, so this relies on partial matching; the row is then found by the
        // exact text "bob".
        Activity a = search(openSearch(main), "bo");
        View row = rowOf(a, "bob");
        // Tapping the row's visible button selects bob; searchForNothingUnknownOrOneselfAddsNobody
        // shows the receiver counter going to 1 on such a tap.
        tap(row, shownButton((ViewGroup) row));
        a = click(a, R.id.send_button);
        // With no question or authorization set on bob's side, these two steps finish the add;
        // other tests show the extra screens that appear in place of this plain path.
        a = click(a, R.id.next_view);
        advance(1000);
        return follow();
    }

    /** Long-presses the contact row that reads this name: the contact's bottom sheet opens. */
    protected Activity longPress(Activity a, String name) {
        // rowOf gives the parent of the name text, which may not itself take long clicks.
        View v = rowOf(a, name);
        // Walks up until it reaches a long-clickable ancestor. If none is found it stops at the
        // topmost View, and that view receives the long click.
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        advance(1000);
        return follow();
    }

    /** The shown view that reads label (fails if none). */
    protected static View rowOf(Activity a, String label) {
        // Only this activity's window is searched, so text inside a separate dialog window is not
        // found here.
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull("nothing reads " + label, v);
        // Returns the label's parent, which for contact and search rows is the row layout; the
        // label is returned itself only when its parent is not a View.
        return v.getParent() instanceof View ? (View) v.getParent() : v;
    }

    /**
     * Depth-first, parent before children, in child order; the first match wins, so when two views
     * read the same label the earlier one in the tree is returned. EditTexts are skipped so that
     * typed text never counts, isShown skips views that are hidden or sit under a hidden ancestor,
     * and contentEquals compares plain characters, so spanned text still matches.
     */
    protected static View find(View v, String label) {
        if (v instanceof TextView && !(v instanceof EditText) && v.isShown() && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row's shown button (the ADD of a user row that is not yet in the list). */
    private static View shownButton(ViewGroup row) {
        // Only direct children are checked, and the first visible TextLayoutView is taken; if a
        // row showed two of them, the earlier child would be picked.
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            if (c instanceof com.belmedex.client.views.custom.TextLayoutView && c.getVisibility() == View.VISIBLE) {
                return c;
            }
        }
        // With no visible button this returns null, and tap then fails on its assertNotNull.
        return null;
    }

    /** A finger down and up on target, sent to the row that handles its touches. */
    protected static void tap(View row, View target) {
        assertNotNull(target);
        // The centre of target in its parent's coordinates.
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        // Adds each ancestor's left and top, stopping at row, which turns the point into row
        // coordinates. Example: a target at left 10 and width 40, inside a container at left 200
        // whose parent is row, gives x = 10 + 20 + 200 = 230. getLeft ignores scrolling and
        // translation.
        for (View p = (View) target.getParent(); p != row && p != null; p = (View) p.getParent()) {
            x += p.getLeft();
            y += p.getTop();
        }
        touch(row, x, y);
        settle();
    }

    /** The dialog shown last: types text into its field (if given) and presses its button. */
    protected Activity answerDialog(String text, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        if (text != null) {
            // Text goes into the first EditText in tree order; a dialog without one makes field
            // null and setText throws.
            EditText field = firstEdit(d.getWindow().getDecorView());
            field.setText(text);
        }
        // The app shows both support and framework AlertDialogs, and each class has its own
        // getButton; button is a DialogInterface constant such as BUTTON_POSITIVE.
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        }
        advance(1000);
        return follow();
    }

    /**
     * The same depth-first order as find, but it takes the first EditText whatever its visibility.
     */
    private static EditText firstEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The contact list model that the app keeps in the VDataStore singleton; tests read it to
     * check state behind the rows.
     */
    private static VContactList list() {
        return VDataStore.getInstance().obtainObject(VContactList.class);
    }

    /** The name bob's row shows, or null when the list shows no row of his. */
    protected static String bobShownAs(Activity a) {
        // A row has to be found first, so a contact kept in the model but not shown in the list
        // gives null; hiddenContactShowsOnlyWithItsCode depends on this.
        if (contactRow(a.getWindow().getDecorView(), BOB) == null) {
            return null;
        }
        // The name comes from the model's formatNickName, not from the row's drawn text, so a
        // saved custom nick such as "Bobby" is what is returned.
        VContactList.ContactItem bob = list().getContact(BOB);
        return bob == null ? null : bob.formatNickName();
    }

    /** Long-presses bob's row and picks the bottom-sheet item that reads label. */
    protected Activity bobMenu(Activity a, int label) {
        View row = contactRow(a.getWindow().getDecorView(), BOB);
        assertNotNull("bob's row", row);
        row.performLongClick();
        advance(1000);
        // The bottom-sheet item is clicked by the text of the string resource label.
        return clickText(a, a.getString(label));
    }

    @Test
    public void mainScreenShowsContactsOwnStatusAndRecentChats() throws Exception {
        Activity a = bobThenAlice();
        assertTrue(a instanceof MainActivity);
        // The group header carries the count of its contacts, so it reads "Contacts - 1" after the
        // add.
        assertTrue(shows(a, "Contacts - 0"));
        a = addBobBySearch(a);
        assertTrue(shows(a, "Contacts - 1"));
        assertEquals("bob", bobShownAs(a));

        // own status: Away picked from the status picker comes back from the engine and shows
        android.widget.Spinner status = view(a, R.id.status_picker);
        // Picker position 1; after the round trip the account model's status is 6 and the spinner
        // still shows position 1.
        status.setSelection(1);
        advance(1000);
        assertEquals(6, VDataStore.getInstance().obtainObject(VAccount.class).status);
        assertEquals(1, status.getSelectedItemPosition());

        // recent chats: a message written to bob puts him on the Chats tab
        View row = contactRow(a.getWindow().getDecorView(), BOB);
        // A plain click on the row opens the chat with bob.
        row.performClick();
        advance(1000);
        Activity chat = follow();
        ((com.belmedex.client.views.vedittext.VEditTextView) ofClass(chat.getWindow().getDecorView(),
                com.belmedex.client.views.vedittext.VEditTextView.class)).setText("hello bob", true);
        ((com.belmedex.client.views.custom.fragment.DialogFragmentView) ofClass(chat.getWindow().getDecorView(),
                com.belmedex.client.views.custom.fragment.DialogFragmentView.class)).getSendButton().performClick();
        advance(1000);
        a = back(chat);
        advance(1000);
        // The Chats tab is found by its uppercase label.
        clickText(a, "CHATS");
        assertNotNull(contactRow(a.getWindow().getDecorView(), BOB));
        // The model's last history record for bob holds the sent text as its first content item.
        assertEquals("hello bob", list().getContact(BOB).last_history_rec.content.get(0).data);
    }

    /** The text a contact row draws as its name (mNickNameView) or second line (mDetailsView). */
    private static String rowText(View row, String part) throws Exception {
        // Reflection reads the row's private TextLayoutView fields; these views draw their text
        // themselves and are not TextViews, so find cannot read them.
        java.lang.reflect.Field f = com.belmedex.client.views.custom.ContactListContactView.class.getDeclaredField(part);
        f.setAccessible(true);
        // Throws if the field holds no TextLayoutView or if it has no layout yet.
        return ((com.belmedex.client.views.custom.TextLayoutView) f.get(row)).getLayout().getText().toString();
    }

    @Test
    public void contactRowShowsTheFullNameAndStatus() throws Exception {
        // bob picks status position 1 before he logs out, so alice later sees that status on his
        // row.
        Activity a = createProfile("bob", "pw", "bob secret");
        ((android.widget.Spinner) view(a, R.id.status_picker)).setSelection(1);
        advance(1000);
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        // After the restart a second profile is made from the profile menu, and alice adds bob to
        // it.
        a = addBobBySearch(newProfile(menu(a, R.id.menu_openprofile_new_profile), "alice", "pw", "alice secret"));
        a = back(a);
        // folding and unfolding the group binds its rows again
        clickText(a, "Contacts - 1");
        clickText(a, "Contacts - 1");
        shot(a);
        View row = contactRow(a.getWindow().getDecorView(), BOB);
        // The name line reads "bob" and the second line "Away", the status bob picked at position
        // 1.
        assertEquals("bob", rowText(row, "mNickNameView"));
        assertEquals("Away", rowText(row, "mDetailsView"));
    }

    /**
     * Under a status bar (the chat's panes start below the window's top), a swipe on the open
     * smiles panel, near its top edge, stays with the panel; on the records it slides the chat aside.
     */
    @Test
    public void swipeOnTheSmilesUnderAStatusBarLeavesTheChatInPlace() throws Exception {
        // The status bar set on Robolectric's SystemUi outlasts this test, so the finally block
        // always resets it.
        statusBar("STANDARD_STATUS_BAR");
        try {
            Activity chat = aliceChatsWithBob();
            ChatTest.chat(chat).getSmileView().performClick();
            advance(1000);
            View decor = chat.getWindow().getDecorView();
            // Child 1 of the sliding pane layout is the pane that moves; its left edge stays at 0
            // while the chat is in place.
            View pane = ((ViewGroup) ofClass(decor, com.belmedex.client.views.VSlidingPaneLayout.class)).getChildAt(1);
            android.graphics.Rect smiles = new android.graphics.Rect();
            ofClass(decor, com.belmedex.client.views.SmilesView.class).getGlobalVisibleRect(smiles);
            // Ten pixels below the top of the smiles panel, in window coordinates from
            // getGlobalVisibleRect; under a status bar, window coordinates and pane coordinates
            // differ.
            swipe(decor, smiles.top + 10);
            assertEquals("the smiles keep the swipe", 0, pane.getLeft());
            android.graphics.Rect records = new android.graphics.Rect();
            ChatTest.chat(chat).getRecyclerView().getGlobalVisibleRect(records);
            // The vertical centre of the records list, where the same swipe is expected to move
            // the pane.
            swipe(decor, records.centerY());
            assertTrue("the chat slides aside", pane.getLeft() > 0);
        } finally {
            statusBar("NO_STATUS_BAR");
        }
    }

    /** Robolectric shows a status bar only when asked, through its SystemUi, which is not public. */
    private static void statusBar(String behavior) throws Exception {
        // Reflection is needed because SystemUi is not public; behavior names one of its static
        // fields, for example "NO_STATUS_BAR".
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        java.lang.reflect.Method forDisplay = ui.getDeclaredMethod("systemUiForDefaultDisplay");
        java.lang.reflect.Field value = ui.getDeclaredField(behavior);
        // The setter is looked up by the field's own type, so that type never has to be named
        // here.
        java.lang.reflect.Method set = ui.getDeclaredMethod("setStatusBarBehavior", value.getType());
        forDisplay.setAccessible(true);
        value.setAccessible(true);
        set.setAccessible(true);
        // Both systemUiForDefaultDisplay and the behaviour field are static, hence the null
        // receivers.
        set.invoke(forDisplay.invoke(null), value.get(null));
    }

    /** A finger's swipe to the right across the window at height y. */
    private static void swipe(View decor, float y) {
        // Every event shares the down time t, and the event times step by 10 ms.
        long t = android.os.SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 40, y, 0));
        // Twenty moves of 12 px from x = 40 reach x = 280, where the up event lands: 240 px in 300
        // ms.
        for (int i = 1; i <= 20; i++) {
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 40 + i * 12, y, 0));
        }
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 280, y, 0));
        advance(1000);
    }

    /**
     * The same depth-first search as find, but by class; instances of subclasses match too.
     */
    private static View ofClass(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = ofClass(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addByLoginOnTheUserCard() throws Exception {
        // The uppercase "BO" still finds bob, which the test takes to mean that search ignores
        // case.
        Activity a = search(openSearch(bobThenAlice()), "BO");
        a = clickText(a, "bob");
        assertTrue(a instanceof UserInfoViewActivity);
        assertEquals("bob@chat.example", text(a, R.id.login_view));
        a = click(a, R.id.add_to_contacts_button);
        // The add button hides once bob is in the list.
        assertFalse(view(a, R.id.add_to_contacts_button).isShown());
        a = back(a);
        advance(1000);
        a = follow();
        assertTrue(a instanceof MainActivity);
        assertEquals("bob", bobShownAs(a));
    }

    @Test
    public void searchForNothingUnknownOrOneselfAddsNobody() throws Exception {
        Activity a = openSearch(bobThenAlice());
        a = search(a, "zed");
        advance(1000);
        // An unknown query shows the no-results text with the query put into it.
        assertTrue(shows(a, a.getString(R.string.search_contacts_no_results_found_for, "zed")));
        a = search(a, "");
        advance(1000);
        // An empty query also shows the no-results text, formatted with the empty string.
        assertTrue(shows(a, a.getString(R.string.search_contacts_no_results_found_for, "")));
        // the own account is found, but its button (YOU) selects nothing to add
        a = search(a, "alice");
        View own = rowOf(a, "alice");
        // Tapping alice's own button leaves the counter at 0, and the tap opens her card instead.
        tap(own, shownButton((ViewGroup) own));
        assertEquals("0", text(a, R.id.receiver_counter));
        Activity card = follow();
        assertTrue("a tap off the add button opens the card", card instanceof UserInfoViewActivity);
        assertEquals("alice@chat.example", text(card, R.id.login_view));
        // The card for one's own account shows no add button.
        assertFalse(view(card, R.id.add_to_contacts_button).isShown());
        back(card);
        a = search(a, "bob");
        View bob = rowOf(a, "bob");
        tap(bob, shownButton((ViewGroup) bob));
        // The counter counts the users selected; bob's tap raises it to 1 and the search screen
        // stays open.
        assertEquals("1", text(a, R.id.receiver_counter));
        assertTrue(a instanceof SearchContactsActivity);
    }

    @Test
    public void contactInfoEditorRenameMoveAndDelete() throws Exception {
        Activity main = addBobBySearch(bobThenAlice());
        // contact info, then its editor: a custom nick shows on the card and in the list
        Activity a = bobMenu(main, R.string.menu_contactlist_info);
        assertTrue(a instanceof ContactInfoActivity);
        // The editor opens from the contact info card's menu.
        a = menu(a, R.id.menu_contactinfo_edit);
        type(a, R.id.nickname_edit_text, "Bobby");
        // a photo picked from the gallery and confirmed in the photo editor shows at once
        pickAndConfirmPhoto(a, "bob.png");
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) view(a, R.id.contact_avatar)).getDrawable();
        // The message on failure is the drawable's description; a bitmap is expected, with a green
        // top-left pixel.
        assertTrue(String.valueOf(avatar), avatar instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals("the picked photo shows", android.graphics.Color.GREEN, ((android.graphics.drawable.BitmapDrawable) avatar).getBitmap().getPixel(0, 0));
        shot(a);
        a = menu(a, R.id.menu_save);
        advance(1000);
        // After saving, back from the info card; main is still the main screen that bobShownAs
        // checks.
        a = back(follow());
        advance(1000);
        assertEquals("Bobby", bobShownAs(main));

        // rename from the contact menu; an empty name is refused and nothing is sent
        bobMenu(main, R.string.menu_contactlist_rename_contact);
        // An empty name is refused, so the nick stays "Bobby" in the model.
        answerDialog("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bobby", list().getContact(BOB).formatNickName());
        answerDialog("Robert", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Robert", bobShownAs(main));

        // a new group, then bob moved into it
        click(main, R.id.add_button);
        clickText(main, main.getString(R.string.add_group));
        // The new group starts empty, so its header reads "Work - 0".
        answerDialog("Work", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(main, "Work - 0"));
        bobMenu(main, R.string.menu_contactlist_move_to_group);
        // The move dialog is a framework AlertDialog with a list. Checking the last item picks
        // "Work", the newest group, as the asserts below show.
        android.app.AlertDialog groups = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        groups.getListView().setItemChecked(groups.getListView().getCount() - 1, true);
        // No text is passed because the choice was made through the list.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(main, "Work - 1"));
        assertTrue(shows(main, "Contacts - 0"));

        // delete, after the confirmation
        bobMenu(main, R.string.menu_contactlist_remove_contact);
        // The confirmation's positive button removes bob; afterwards no row of his is shown and
        // "Work" falls back to 0.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(bobShownAs(main));
        assertTrue(shows(main, "Work - 0"));
    }

    @Test
    public void hiddenContactShowsOnlyWithItsCode() throws Exception {
        Activity main = addBobBySearch(bobThenAlice());
        Activity a = bobMenu(main, R.string.menu_contactlist_security);
        // Turning the switch on opens a dialog where the unlock code is set twice.
        view(a, R.id.hidden_contact_switch).performClick();
        advance(1000);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.unlock_code)).setText("1234");
        ((EditText) d.findViewById(R.id.unlock_code_repeat)).setText("1234");
        // No text is passed because both code fields were filled by id above.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        back(a);
        advance(1000);
        assertNull("hidden", bobShownAs(main));

        clickText(main, main.getString(R.string.show_hidden_contacts));
        // A wrong code leaves bob hidden; the right code shows him, and hiding makes him vanish
        // again.
        answerDialog("9999", DialogInterface.BUTTON_POSITIVE);
        assertNull("a wrong code shows nothing", bobShownAs(main));
        clickText(main, main.getString(R.string.show_hidden_contacts));
        answerDialog("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals("bob", bobShownAs(main));
        clickText(main, main.getString(R.string.hide_hidden_contacts));
        assertNull(bobShownAs(main));
    }

    /** Opens a contact link as the browser would hand it to the app. */
    protected Activity openLink(String login) {
        // The link gives the login and the domain as separate query parameters of a belmedex URI.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("belmedex://localhost/contact?login=" + login + "&domain=chat.example"));
        // setup takes the activity through create, start and resume; the screen it opens is then
        // taken from follow.
        Robolectric.buildActivity(OpenContactActivity.class, link).setup();
        return follow();
    }

    @Test
    public void addByLinkFindsTheUserOrSaysNotFound() throws Exception {
        bobThenAlice();
        Activity a = openLink("nobody");
        assertTrue(a instanceof AddContactActivity);
        // An unknown login gets a message that names the full login@domain.
        assertTrue(shows(a, "User nobody@chat.example was not found"));
        a = back(a);
        a = openLink("bob");
        assertTrue(a instanceof AddContactActivity);
        assertTrue(shows(a, a.getString(R.string.found_user)));
        a = click(a, R.id.addcontact_add);
        advance(1000);
        a = follow();
        assertTrue(a instanceof MainActivity);
        assertEquals("bob", bobShownAs(a));
    }

    @Test
    public void invisibleShowsOfflineToOthersUntilAStatusIsChosen() throws Exception {
        Activity a = createProfile("bob", "pw", "bob secret");
        android.widget.Spinner status = view(a, R.id.status_picker);
        // Picker position 5 sets the account's visibility to 2.
        status.setSelection(5);
        advance(1000);
        assertEquals(2, VDataStore.getInstance().obtainObject(VAccount.class).visibility);
        // A status chosen afterwards makes the profile visible again.
        status.setSelection(1);
        advance(1000);
        assertEquals(0, VDataStore.getInstance().obtainObject(VAccount.class).visibility);
        assertEquals(1, status.getSelectedItemPosition());
        // Picker position 5 is chosen again before logout, so bob stays at that setting while
        // alice adds him.
        status.setSelection(5);
        advance(1000);
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        a = newProfile(menu(a, R.id.menu_openprofile_new_profile), "alice", "pw", "alice secret");
        addBobBySearch(a);
        // alice's contact model holds bob with status 1.
        assertEquals("alice sees the invisible bob offline", 1, list().getContact(BOB).status);
    }

    // ---------------------------------------------------------------------------------------------
    // Who can add me, its question, authorization requests and who can send messages to me

    /**
     * On the main screen of login (secret "login secret"): its account security setting title set
     * to the dialog's row (with the question and answer of the question's row); then logged out:
     * returns the login screen for a new profile.
     */
    protected Activity withSetting(Activity main, String login, int title, int row, String... questionAndAnswer) throws Exception {
        // Opens the Security screen; pref returns the dialog of the setting whose title is given.
        Activity a = clickText(main, "Security");
        android.app.AlertDialog d = (android.app.AlertDialog) pref(a, a.getString(title));
        row(d, row);
        // Fills the question and answer fields; with no varargs nothing is typed.
        AccountSecurityTest.fill(AccountSecurityTest.edits(d), questionAndAnswer);
        ok(d);
        // After OK a second dialog asks for the account's secret, "login secret" by the convention
        // of these tests.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AccountSecurityTest.fill(AccountSecurityTest.edits(ask), login + " secret");
        ok(ask);
        main = back(a);
        clickText(main, main.getString(R.string.mmenu_item_logout));
        // Logs out and restarts, then returns the new-profile screen that newProfile goes on to
        // fill.
        return menu(restartApp(), R.id.menu_openprofile_new_profile);
    }

    /** Opens the chat with vid from the Chats tab of the main screen. */
    protected Activity chatFromChats(Activity main, String vid) {
        clickText(main, "CHATS");
        // The contact is tapped on the Chats tab, not in the contact list.
        return tapContact(main, vid);
    }

    /** The chat row and its drawn text (a TextLayoutView the row draws itself) that reads label, or null. */
    protected static View[] drawn(Activity chat, String label) throws Exception {
        // Walks the class of each row and its superclasses, since the drawn-text fields may be
        // declared in a base class. The first visible TextLayoutView whose text equals label wins,
        // in row order and then in field order.
        for (View row : ChatTest.rows(chat)) {
            for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getType() == com.belmedex.client.views.custom.TextLayoutView.class) {
                        f.setAccessible(true);
                        View t = (View) f.get(row);
                        if (t != null && t.getVisibility() == View.VISIBLE && label.equals(ChatTest.textOf(t))) {
                            // Both the row and the text are returned, because tapDrawn needs the
                            // row to receive the touch and the text to give its position.
                            return new View[]{row, t};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Taps the chat's drawn text (a button) that reads label. */
    protected static void tapDrawn(Activity chat, String label) throws Exception {
        View[] found = drawn(chat, label);
        assertNotNull(label, found);
        // CustomView's getLeft and getTop give the drawn text's place within the row, and half of
        // its measured size moves the touch to its centre.
        touch(found[0], com.belmedex.client.views.custom.CustomView.getLeft(found[1]) + found[1].getMeasuredWidth() / 2f,
                com.belmedex.client.views.custom.CustomView.getTop(found[1]) + found[1].getMeasuredHeight() / 2f);
        advance(1000);
    }

    @Test
    public void aQuestionIsAskedAndOnlyTheRightAnswerAdds() throws Exception {
        // bob picks row 2 of the adding setting with a question and its answer, then alice's
        // profile is created on the login screen that withSetting returns.
        Activity main = newProfile(withSetting(createProfile("bob", "pw", "bob secret"), "bob",
                R.string.account_security_grant_adding_to_contactlist, 2, "Capital of France?", "Paris"), "alice", "pw", "alice secret");
        Activity a = search(openSearch(main), "bo");
        View row = rowOf(a, "bob");
        tap(row, shownButton((ViewGroup) row));
        a = click(a, R.id.send_button);
        // Sending opens the question screen in place of the plain add.
        assertEquals("Capital of France?", text(a, R.id.question_view));
        type(a, R.id.answer_view_edit_text, "Lyon");
        click(a, R.id.question_next_view);
        // The wrong answer "Lyon" shows an error on the answer field and does not add bob.
        assertEquals(a.getString(R.string.search_contacts_wrong_answer),
                String.valueOf(((android.support.design.widget.TextInputLayout) view(a, R.id.answer_textinput_layout)).getError()));
        type(a, R.id.answer_view_edit_text, "Paris");
        click(a, R.id.question_next_view);
        // After the right answer the next step finishes the add.
        click(a, R.id.next_view);
        advance(1000);
        assertEquals("bob", bobShownAs(follow()));
    }

    @Test
    public void neverRefusesAdding() throws Exception {
        // With row 3 the add is refused, and a message dialog says so.
        Activity main = newProfile(withSetting(createProfile("bob", "pw", "bob secret"), "bob",
                R.string.account_security_grant_adding_to_contactlist, 3), "alice", "pw", "alice secret");
        addBobBySearch(main);
        assertEquals("bob does not allow adding to contact lists", SettingsTest.dialogMessage());
        assertNull(bobShownAs(main));
    }

    @Test
    public void authorizationRequestShowsItsMessageAcceptedOnceDeclinedOnce() throws Exception {
        int title = R.string.account_security_grant_adding_to_contactlist;
        // bob and carol both pick row 1, which has each of them approve alice's request.
        Activity a = withSetting(createProfile("bob", "pw", "bob secret"), "bob", title, 1);
        a = withSetting(newProfile(a, "carol", "pw", "carol secret"), "carol", title, 1);
        a = newProfile(a, "alice", "pw", "alice secret");
        // alice adds bob and carol, who require their authorization, with one message
        a = search(openSearch(a), "o");
        for (String login : new String[]{"bob", "carol"}) {
            View row = rowOf(a, login);
            tap(row, shownButton((ViewGroup) row));
        }
        a = click(a, R.id.send_button);
        // One authorization message is sent to both.
        type(a, R.id.auth_message, "Alice from work");
        click(a, R.id.next_view);
        advance(1000);

        // The accept and decline buttons are drawn in upper case, so the labels are upper-cased
        // before they are compared.
        String[][] answers = {{"bob", a.getString(R.string.accept).toUpperCase()}, {"carol", a.getString(R.string.decline).toUpperCase()}};
        for (String[] answer : answers) {
            // Each contact switches to their own account and opens alice's chat to answer.
            Activity chat = chatFromChats(switchTo(answer[0] + "@chat.example", answer[0] + " secret"), ChatTest.ALICE);
            assertNotNull("the request's message", drawn(chat, "Alice from work"));
            tapDrawn(chat, answer[1]);
            // Once answered, the button is no longer drawn.
            assertNull("answered once", drawn(chat, answer[1]));
            back(chat);
        }
        Activity main = switchTo("alice@chat.example", "alice secret");
        Activity chat = chatFromChats(main, BOB);
        // alice sees an accept note in bob's chat and a decline note in carol's.
        assertNotNull(drawn(chat, a.getString(R.string.auth_req_was_accept)));
        back(chat);
        chat = chatFromChats(main, "belmedex:carol@chat.example");
        assertNotNull(drawn(chat, a.getString(R.string.auth_rec_was_decline)));
    }

    @Test
    public void authorizationAcceptedFromTheAllContactsHistory() throws Exception {
        addBobBySearch(newProfile(withSetting(createProfile("bob", "pw", "bob secret"), "bob",
                R.string.account_security_grant_adding_to_contactlist, 1), "alice", "pw", "alice secret"));
        Activity main = switchTo("bob@chat.example", "bob secret");
        // bob's history screen is opened from the main menu.
        Activity history = clickText(main, main.getString(R.string.mmenu_item_history));
        shot(history);
        tapDrawn(history, history.getString(R.string.accept).toUpperCase());
        // After accept the button is gone, and alice's chat with bob shows the accept note.
        assertNull("answered once", drawn(history, history.getString(R.string.accept).toUpperCase()));
        Activity chat = chatFromChats(switchTo("alice@chat.example", "alice secret"), BOB);
        assertNotNull(drawn(chat, chat.getString(R.string.auth_req_was_accept)));
    }

    @Test
    public void onlyAuthorizedContactsHoldsAMessageUntilTheRequestIsAccepted() throws Exception {
        // alice sets row 1 of who can send messages to her; then bob's profile is made.
        Activity main = newProfile(withSetting(createProfile("alice", "pw", "alice secret"), "alice",
                R.string.account_security_who_can_send_messages_to_me, 1), "bob", "pw", "bob secret");
        // bob writes to alice from her card, without adding her
        Activity a = search(openSearch(main), "alice");
        ((ViewGroup) view(a, R.id.contacts_list)).getChildAt(0).performClick();
        // The card's "Chat" opens a chat with alice without adding her.
        Activity chat = clickText(follow(), "Chat");
        ((com.belmedex.client.views.vedittext.VEditTextView) ofClass(chat.getWindow().getDecorView(),
                com.belmedex.client.views.vedittext.VEditTextView.class)).setText("are you there", true);
        ChatTest.chat(chat).getSendButton().performClick();
        advance(1000);
        // bob asks for authorization from the chat.
        tapDrawn(chat, chat.getString(R.string.request_authorisation).toUpperCase());
        back(chat);

        chat = chatFromChats(switchTo("alice@chat.example", "alice secret"), BOB);
        // alice does not see the message until she accepts.
        assertNull("held back", drawn(chat, "are you there"));
        tapDrawn(chat, chat.getString(R.string.accept).toUpperCase());
        assertNotNull("arrives once authorized", drawn(chat, "are you there"));
    }

    @Test
    public void privateServerListBrowsesItsUsers() throws Exception {
        // The private server flow: the host and its access code are entered before bob's profile
        // is created.
        Activity a = click(launch(), R.id.login_button);
        view(a, R.id.private_server_view).performClick();
        a = click(a, R.id.next_view);
        // Sets up the host, port 5223 and access code that the next steps type in.
        FirstRunTest.hostPrivateServer("corp.example", 5223, "K7Q2");
        type(a, R.id.login_view, "corp.example");
        a = click(a, R.id.next_view);
        type(a, R.id.access_code_view, "K7Q2");
        a = newProfile(click(a, R.id.next_view), "bob", "pw", "bob secret");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        a = newProfile(menu(a, R.id.menu_openprofile_new_profile), "alice", "pw", "alice secret");

        // The list's "search for users" row opens the server's users browser.
        View row = ofClass(a.getWindow().getDecorView(), com.belmedex.client.views.custom.SearchForUsersView.class);
        assertNotNull("the search for users row", row);
        assertTrue(row.isShown());
        row.performClick();
        advance(1000);
        a = follow();
        assertTrue(a.toString(), a instanceof com.belmedex.client.activities.UsersBrowserActivity);
        type(a, R.id.search_query_view, "bo");
        advance(1000);
        shot(a);
        com.belmedex.client.model.VUsersBrowser users = VDataStore.getInstance().obtainObject(com.belmedex.client.model.VUsersBrowser.class);
        // Only bob matches "bo" among this server's users.
        assertEquals(1, users.users.size());
        assertEquals("bob", users.users.get(0).name);

        // A search that finds more than a page (the server's 100): scrolling down appends the next
        // page after the rows shown.
        java.util.List<standin.core.Store.Profile> profiles = standin.core.Engine.get().store.profiles();
        for (int i = 1; i <= 120; i++) {
            standin.core.Store.Profile p = new standin.core.Store.Profile();
            p.login = "user" + i;
            p.domain = "corp.example";
            p.nick = "user " + i;
            profiles.add(p);
        }
        standin.core.Engine.get().store.saveProfiles(profiles);
        type(a, R.id.search_query_view, "user");
        advance(1000);
        android.support.v7.widget.RecyclerView list = view(a, R.id.contacts_list);
        // inserted[0] starts at -1 to mean that no insertion was seen; an array lets the anonymous
        // observer write to it.
        final int[] inserted = {-1, 0};
        list.getAdapter().registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });
        // The observer is registered after the first page has loaded, so only later insertions are
        // recorded.
        advance(100);
        // Scrolls far past the end so that the next page is requested.
        list.scrollBy(0, 100000);
        advance(1000);
        assertEquals(120, users.users.size());
        // 120 found less the 100 of the first page leaves 20 rows, inserted at position 100 or
        // later.
        assertEquals("the next page's rows are inserted", 20, inserted[1]);
        assertTrue("after the first page's", inserted[0] >= 100);
    }
}
