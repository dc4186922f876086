/*
 * Robolectric UI tests that drive the chat client through two local profiles, bob and alice, on
 * one device. Each test builds its state through the screens: twoProfiles or teamWithBob first,
 * then tapContact, write and send, then switchTo to read the other profile's side. Outcomes are
 * checked in two places: the drawn rows, found by walking the view tree and mapping rows back to
 * adapter items, and the shared static contact storage (VCContactList, VDataStore). The suite
 * covers message delivery, the send sound, editing and deleting records, content shared in from
 * other apps, group-chat roles, and deleting text that holds quoted names.
 */
package com.belmedex.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedex.client.views.custom.ContactListContactView;
import com.belmedex.client.views.custom.ForumUserView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;

import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.GroupChatInfoActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.RecordEditorActivity;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.chat.ChatFileView;
import com.belmedex.client.views.custom.chat.ChatSmsView;
import com.belmedex.client.views.custom.chat.ChatView;
import com.belmedex.client.views.vedittext.VEditTextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, group chats, share into the app. */
public class ChatTest extends AppRun {

    /**
     * Full contact ids. They are used as keys for VCContactList.getContact and compared against
     * VForumUser.vid, while switchTo logs in with the bare part after the prefix plus a password.
     */
    static final String BOB = "belmedex:bob@chat.example";
    static final String ALICE = "belmedex:alice@chat.example";

    /** bob, then alice on the same machine, alice with bob in her list; returns alice's main screen. */
    protected Activity twoProfiles() throws Exception {
        Activity a = bobThenAlice();
        // The other helpers expect bob to already exist when alice's main screen opens, so this
        // fails early if bobThenAlice ends anywhere else.
        assertTrue(a instanceof MainActivity);
        // alice finds bob through the add-contact search and adds him.
        a = click(a, R.id.add_button);
        // Add-contact flow: the search for "bob" shows a drawn add label, and tapLabel matches it
        // with equals, so the uppercase form must be exactly what the row draws.
        a = clickText(a, a.getString(R.string.add_contact));
        type(a, R.id.search_query_view, "bob");
        a = click(a, R.id.begin_search_view);
        a = tapLabel(a, a.getString(R.string.search_contacts_add).toUpperCase());
        a = click(a, R.id.send_button);
        click(a, R.id.next_view);
        // The activity returned by the click on next_view is ignored; the running MainActivity is
        // read again instead.
        a = running(MainActivity.class);
        back(a);
        advance(1000);
        return a;
    }

    /** The shown view of this class on the activity's screen whose text reads label (any, for null). */
    protected static <V extends View> V find(View v, Class<V> cls, String label) {
        // Depth-first, pre-order search, so the root itself is tested first and the first match in
        // tree order wins. A null label accepts any text, including views whose textOf is null.
        if (cls.isInstance(v) && v.isShown() && (label == null || label.equals(textOf(v)))) {
            return cls.cast(v);
        }
        // Only ViewGroups have children to search; any other view that did not match ends this
        // branch with null.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a TextView or a drawn text view (TextLayoutView) shows. */
    protected static String textOf(View v) {
        // A TextLayoutView without a layout yet yields null, so a search for a label can never
        // match one that has not been laid out.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof TextLayoutView && ((TextLayoutView) v).getLayout() != null) {
            return ((TextLayoutView) v).getLayout().getText().toString();
        }
        return null;
    }

    /** Taps a drawn label (a TextLayoutView that its row hit-tests), then follows. */
    protected Activity tapLabel(Activity a, String label) {
        // Throws instead of returning null, so a missing label names itself in the failure.
        View v = find(a.getWindow().getDecorView(), TextLayoutView.class, label);
        if (v == null) {
            throw new AssertionError("no label " + label);
        }
        ViewGroup row = (ViewGroup) v.getParent();
        // getLeft and getTop are relative to the parent, so this centre point lies in the row's
        // own coordinates. For example, a label with left 40, width 100, top 10 and height 20 is
        // touched at (90, 20). The cast above assumes the label's direct parent is the hit-testing
        // row.
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        touch(row, x, y);
        advance(1000);
        return follow();
    }

    /** The open chat's screen (DialogFragmentView) on the activity. */
    protected static DialogFragmentView chat(Activity a) {
        // Uses the first chat screen in tree order and fails with the activity's name when there
        // is none.
        DialogFragmentView v = find(a.getWindow().getDecorView(), DialogFragmentView.class, null);
        if (v == null) {
            throw new AssertionError("no chat on " + a);
        }
        return v;
    }

    /** The records list of the open chat, else of the shown history page. */
    private static RecyclerView records(Activity a) {
        DialogFragmentView v = find(a.getWindow().getDecorView(), DialogFragmentView.class, null);
        // With no chat open, falls back to the first shown RecyclerView, which rows and recordOf
        // then read as a history page.
        return v != null ? v.getRecyclerView() : find(a.getWindow().getDecorView(), RecyclerView.class, null);
    }

    /** Types the text into the open chat's message editor, as the keyboard would. */
    protected void write(Activity a, String text) {
        // Focus is taken before the text changes, and the cursor is put at the end. The activity
        // that follow returns is ignored, so callers keep using a.
        EditText editor = (EditText) chat(a).getMessageView().getTextView();
        editor.requestFocus();
        editor.setText(text);
        editor.setSelection(text.length());
        follow();
    }

    /** Taps the open chat's send button. */
    protected Activity send(Activity a) {
        View button = chat(a).getSendButton();
        // A hidden send button fails the test here. The empty-message test clicks the button
        // directly when it wants to press a hidden one.
        if (!button.isShown()) {
            throw new AssertionError("the send button is not shown");
        }
        button.performClick();
        advance(1000);
        return follow();
    }

    /** The chat rows on screen that show a record, oldest first. */
    protected static List<View> rows(Activity a) {
        RecyclerView list = records(a);
        // Measures and lays out again at the current size, so the children reflect adapter changes
        // without waiting for a frame. EXACTLY with the current width and height leaves the bounds
        // unchanged.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps only ChatView children whose adapter item is non-null, in child order, which
            // is top to bottom on screen.
            if (list.getChildAt(i) instanceof ChatView && recordOf(a, list.getChildAt(i)) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    protected static VHistoryRecord recordOf(Activity a, View row) {
        RecyclerView list = records(a);
        // Maps the row to its adapter position and casts the item. This assumes the list's adapter
        // is a ContactPageAdapter and the item is a VHistoryRecord.
        return (VHistoryRecord) ((ContactPageAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(row));
    }

    /** The text a text-message row draws. */
    protected static String smsText(View row) {
        // Casts without checking, so callers test for ChatSmsView first when the row kind is not
        // certain.
        return ((ChatSmsView) row).getTextLayoutView().getLayout().getText().toString();
    }

    protected static View lastRow(Activity a) {
        List<View> rows = rows(a);
        // An empty list fails with a message instead of an index error.
        assertFalse("the chat shows no record", rows.isEmpty());
        return rows.get(rows.size() - 1);
    }

    /** Long-presses the chat row (starts selection), then picks the selection toolbar's item. */
    protected Activity selectAndPick(Activity a, View row, int titleRes) {
        // The row's bounds are relative to this list, so the centre point is already in the
        // coordinates the list dispatches.
        RecyclerView list = chat(a).getRecyclerView();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Simulated long press: DOWN, then 1000 ms of idle main-looper time, longer than the
        // platform long-press timeout, then UP at the same point with the same down time t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        // The long press opens the selection toolbar. Its item is matched by title and run through
        // MenuBuilder.performItemAction with flags 0.
        Menu menu = chat(a).getCABToolbar().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the String with the title as a CharSequence, so a styled
            // title still matches its text.
            if (a.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                advance(1000);
                return follow();
            }
        }
        // Reached only when no toolbar item has the title, which fails the test with the title
        // named.
        throw new AssertionError("no selection item " + a.getString(titleRes));
    }

    /** Taps the positive button of the dialog shown last. */
    protected Activity confirm() {
        // Casts the most recent dialog, so it throws ClassCastException when that dialog is not an
        // AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(1000);
        return follow();
    }

    // ---------------------------------------------------------------------------------------------
    // Chat

    @Test
    public void messageReachesTheOtherProfile() throws Exception {
        // Sender side first: the chat should open with the message field in the focused window,
        // and the sent text should appear as an outgoing sms row and as bob's last record.
        Activity a = twoProfiles();
        a = tapContact(a, BOB);
        assertTrue(a instanceof DialogActivity);
        // stateSetMatches succeeds when the field's drawable state holds state_window_focused.
        assertTrue("the message field takes in the window's focus", android.util.StateSet.stateSetMatches(
                new int[] {android.R.attr.state_window_focused}, chat(a).getMessageView().getTextView().getDrawableState()));
        write(a, "Hello bob");
        a = send(a);

        View row = lastRow(a);
        assertTrue("a text record is drawn by the sms row view", row instanceof ChatSmsView);
        assertEquals("Hello bob", smsText(row));
        assertFalse(recordOf(a, row).incoming);
        // With only one message, the button that offers a scroll down to new messages stays GONE.
        assertEquals("no scroll-down button over a short chat", View.GONE, chat(a).getNewMessagesView().getVisibility());
        assertEquals("Hello bob", VCContactList.getContact(BOB).last_history_rec.getClearTextContent(a));

        // Receiver side: the same text must arrive as alice's last record, marked unread, and be
        // drawn as an incoming row.
        a = switchTo("bob@chat.example", "bob secret");
        VContactList.ContactItem alice = VCContactList.getContact(ALICE);
        assertEquals("Hello bob", alice.last_history_rec.getClearTextContent(a));
        assertTrue("unread for bob", alice.hasUnreadEvents());
        a = tapContact(a, ALICE);
        row = lastRow(a);
        assertTrue(row instanceof ChatSmsView);
        assertEquals("Hello bob", smsText(row));
        assertTrue(recordOf(a, row).incoming);
    }

    /** A sent message asks for its sound, which the app plays unless its outgoing sound is off. */
    @Test
    public void sentMessageSoundsUnlessTheOutgoingSoundIsOff() throws Exception {
        // Marks the "send_message" sound as playable, so NotifyTest.playing can later report
        // whether the app started it.
        NotifyTest.playable("send_message");
        Activity a = tapContact(twoProfiles(), BOB);
        write(a, "Hello bob");
        a = send(a);
        assertTrue("the sent message sound plays", NotifyTest.playing("send_message"));

        // Main menu, options, notifications, then the outgoing sound switch. The switch is
        // expected to start on, so one click turns it off, and two backs return to the contact
        // list.
        a = clickText(back(a), a.getString(R.string.mmenu_item_options));
        a = click(a, R.id.notifications_view);
        advance(300);
        view(a, R.id.outgoing_sound_switch).performClick();
        a = tapContact(back(back(a)), BOB);
        write(a, "Still there?");
        send(a);
        assertFalse("no sound with the outgoing sound off", NotifyTest.playing("send_message"));
    }

    @Test
    public void emptyMessageIsNotSentAndOwnRecordsAreEditedAndDeleted() throws Exception {
        // "Hi" and then "" takes the editor from non-empty to empty, which is the change that
        // should hide the send button.
        Activity a = tapContact(twoProfiles(), BOB);
        write(a, "Hi");
        write(a, "");
        assertFalse("no send button for an empty message", chat(a).getSendButton().isShown());
        // performClick still runs on a hidden view, so this checks that the send action itself
        // refuses empty text, not only that the button is hidden.
        chat(a).getSendButton().performClick();
        advance(1000);
        assertTrue("nothing sent", rows(a).isEmpty());
        // Nothing sent means bob's contact has no last record at all.
        assertNull(VCContactList.getContact(BOB).last_history_rec);

        write(a, "Helo");
        a = send(a);
        // Editing runs from the row's selection toolbar. The editor must show the old text, and
        // after saving, the chat row and the contact's last record both show the new text.
        Activity editor = selectAndPick(a, lastRow(a), R.string.menu_dialog_edit);
        assertTrue(editor instanceof RecordEditorActivity);
        EditText field = (EditText) ((VEditTextView) view(editor, R.id.content)).getTextView();
        assertEquals("Helo", field.getText().toString());
        field.setText("Hello");
        click(editor, R.id.save_button);
        // Saving returns to the chat, so the running DialogActivity is read again before checking
        // the rows.
        a = running(DialogActivity.class);
        assertEquals("Hello", smsText(lastRow(a)));
        assertEquals("Hello", VCContactList.getContact(BOB).last_history_rec.getClearTextContent(a));

        // Deleting needs a confirmation dialog. The record's row stays in the list with its
        // deleted flag set.
        selectAndPick(a, lastRow(a), R.string.menu_dialog_delete);
        a = confirm();
        assertTrue(recordOf(a, lastRow(a)).deleted);
    }

    // ---------------------------------------------------------------------------------------------
    // Share into the app (and sending a file)

    /** Another app shares into this one: the intent reaches AllContactsActivity (the share target). */
    protected Activity shareIn(Intent share) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK. The
        // explicit class name sends the intent straight to the share target.
        share.setClassName(app, AllContactsActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(share);
        return follow();
    }

    @Test
    public void sharedTextAndFileGoToTheChosenContact() throws Exception {
        Activity a = twoProfiles();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The user allows storage access when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Shared text: the picker opens, bob is chosen, and Send closes the picker.
        Activity picker = shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
        assertTrue(picker instanceof AllContactsActivity);
        clickText(picker, "bob");
        click(picker, R.id.send_button);
        assertTrue("the picker closes", picker.isFinishing() || picker.isDestroyed());

        // A file in the cache directory, shared by file URI, should become a file record that
        // keeps the file's name.
        File report = new File(app.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        picker = shareIn(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(report)));
        clickText(picker, "bob");
        click(picker, R.id.send_button);

        a = tapContact(running(MainActivity.class), BOB);
        List<View> rows = rows(a);
        // Both shares land in bob's chat in order: the text row first, then the file row.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0) instanceof ChatSmsView);
        assertEquals("Look at this", smsText(rows.get(0)));
        assertTrue("a file record is drawn by the file row view", rows.get(1) instanceof ChatFileView);
        VHistoryRecord file = recordOf(a, rows.get(1));
        assertEquals(VHistoryRecord.VTypeRecord.VFileRecord, file.type);
        assertEquals("report.txt", file.files.get(0).name);

        // One shared photo goes to the photo editor first. The screen turns while the photo is
        // copied (its relaunch is queued before the copy ends): the turned screen offers Send again.
        picker = shareIn(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, VoiceTest.photo("snap.png", android.graphics.Color.RED)));
        // The first Send goes to the picker object that was recreated. The later Send on the
        // running picker is the one expected to open the photo editor.
        clickText(picker, "bob");
        picker.recreate();
        view(picker, R.id.send_button).performClick();
        follow();
        picker = running(AllContactsActivity.class);
        Activity editor = click(picker, R.id.send_button);
        assertTrue(editor instanceof com.belmedex.client.activities.GalleryImageEditorActivity);
        // Waits until the editor has put its editable image view on screen before pressing back.
        FilesTest.waitFor(() -> FilesTest.find(editor.getWindow().getDecorView(), com.belmedex.client.activities.GalleryImageEditorActivity.GalleryEditableImageView.class) != null);
        // Back in the editor sends nothing and gives the send button back.
        back(editor);
        // The editor's result is delivered to the picker by hand through receiveResult, then
        // settle lets the picker react to it.
        shadowOf(picker).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertFalse("the picker stays open", picker.isFinishing());
        assertTrue("Send can be tapped again", view(picker, R.id.send_button).isShown() && view(picker, R.id.send_button).isEnabled());
        // The picker must not be left stuck in its loading state after the editor is cancelled.
        assertEquals(View.GONE, view(picker, R.id.loading_indicator_layout).getVisibility());
        shot(picker);
    }

    // ---------------------------------------------------------------------------------------------
    // Group chats

    /**
     * Hands the result a finished picker set back to the activity that started it, as the system
     * does: the caller was paused under the picker, gets the result, then resumes.
     */
    protected Activity deliverResult(Activity caller, Activity picker) {
        // getNextStartedActivityForResult removes the caller's oldest recorded start-for-result,
        // so this must be called once for each picker started that way. With none recorded,
        // started is null and this throws.
        ShadowActivity sp = shadowOf(picker);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, result, resume follows the platform order, where a result arrives before the
        // caller resumes.
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(started.intent, sp.getResultCode(), sp.getResultIntent());
        instrumentation.callActivityOnResume(caller);
        return follow();
    }

    /** The shown member row of vid in the group chat's member list. */
    protected static ForumUserView memberRow(View root, String vid) {
        // Throws with the id named instead of returning null.
        ForumUserView row = findMember(root, vid);
        if (row == null) {
            throw new AssertionError("no member row of " + vid);
        }
        return row;
    }

    private static ForumUserView findMember(View v, String vid) {
        // Rows with no user yet are skipped, and the first shown row whose user id equals vid
        // wins.
        if (v instanceof ForumUserView && v.isShown() && ((ForumUserView) v).getUser() != null
                && vid.equals(((ForumUserView) v).getUser().vid)) {
            return (ForumUserView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ForumUserView found = findMember(((ViewGroup) v).getChildAt(i), vid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static VContactList.ContactItem chatNamed(String name) {
        // Scans every contact in the stored VContactList and returns the first group chat whose
        // nick equals name, or null when there is none. Among duplicate names, the one found first
        // in values() iteration order is returned.
        for (VContactList.ContactItem c : VDataStore.getInstance().obtainObject(VContactList.class).contacts.values()) {
            if (c.is_forum && name.equals(c.nick)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void groupChatOwnerInvitesAMemberAndMakesHimModerator() throws Exception {
        Activity a = twoProfiles();
        a = click(a, R.id.add_button);
        a = clickText(a, a.getString(R.string.menu_add_chat));
        // The new-chat name is typed into the dialog's edittext before confirm taps its positive
        // button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText("Team");
        a = confirm();
        VContactList.ContactItem team = chatNamed("Team");
        // The null check keeps a missing chat a failed assertion rather than a
        // NullPointerException.
        assertTrue("alice owns the new chat", team != null && team.is_forum_owner);

        a = tapContact(running(MainActivity.class), team.vid);
        a = click(a, R.id.nickname_layout);
        assertTrue(a instanceof GroupChatInfoActivity);
        Activity info = a;
        Activity picker = menu(info, R.id.menu_group_chat_invite);
        assertTrue(picker instanceof AllContactsActivity);
        clickText(picker, "bob");
        click(picker, R.id.send_button);
        // The invite picker's result reaches the info screen before the member list is read.
        deliverResult(info, picker);
        advance(1000);

        VForumUser bob = null;
        // Keeps the last member with bob's id. That member must exist and must not start as a
        // moderator.
        for (VForumUser u : VCContactList.getContactPage(team.vid).forumUsers) {
            if (BOB.equals(u.vid)) {
                bob = u;
            }
        }
        assertTrue("bob is a member", bob != null);
        assertFalse(bob.is_moderator);
        // Tapping bob's member row opens a sheet whose toggle-moderator item is then picked by
        // text.
        memberRow(info.getWindow().getDecorView(), BOB).performClick();
        advance(1000);
        clickText(info, info.getString(R.string.menu_contact_toggle_moderator));
        advance(1000);
        for (VForumUser u : VCContactList.getContactPage(team.vid).forumUsers) {
            if (BOB.equals(u.vid)) {
                assertTrue("bob is a moderator now", u.is_moderator);
            }
        }

        // Bob's own list must show the same chat as a group chat that he moderates but does not
        // own.
        a = switchTo("bob@chat.example", "bob secret");
        VContactList.ContactItem bobsTeam = VCContactList.getContact(team.vid);
        assertTrue("bob has the chat in his list", bobsTeam != null && bobsTeam.is_forum);
        assertFalse(bobsTeam.is_forum_owner);
        assertTrue(bobsTeam.is_forum_moderator);
    }

    /** alice creates the group chat Team and invites bob from its info screen; returns that screen. */
    protected Activity teamWithBob() throws Exception {
        // Same setup steps as the previous test. It returns the chat info screen, which stays
        // valid for bobsSheet.
        Activity a = twoProfiles();
        a = click(a, R.id.add_button);
        a = clickText(a, a.getString(R.string.menu_add_chat));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("Team");
        confirm();
        a = tapContact(running(MainActivity.class), chatNamed("Team").vid);
        Activity info = click(a, R.id.nickname_layout);
        Activity picker = menu(info, R.id.menu_group_chat_invite);
        clickText(picker, "bob");
        click(picker, R.id.send_button);
        deliverResult(info, picker);
        advance(1000);
        return info;
    }

    /** Taps bob's member row on the chat info screen and picks the sheet's item that reads label. */
    protected void bobsSheet(Activity info, int label) {
        // Each step is followed by advance so the sheet is on screen before its item is picked.
        memberRow(info.getWindow().getDecorView(), BOB).performClick();
        advance(1000);
        clickText(info, info.getString(label));
        advance(1000);
    }

    protected static VForumUser member(String chat, String vid) {
        // Returns the first member with the id, or null when the chat has no such member, which
        // removal tests rely on.
        for (VForumUser u : VCContactList.getContactPage(chat).forumUsers) {
            if (vid.equals(u.vid)) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void memberDeniedWritingCannotSendAndIsRemoved() throws Exception {
        Activity info = teamWithBob();
        String team = chatNamed("Team").vid;
        // The sending-permission dialog is answered by checking the deny radio button before the
        // positive button.
        bobsSheet(info, R.string.permission_to_send_messages);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) d.findViewById(R.id.deny_sending_messages)).setChecked(true);
        confirm();
        assertEquals(8192, member(team, BOB).write_permission);

        // bob writes into the chat: nothing is posted, the chat shows no message of his.
        Activity a = switchTo("bob@chat.example", "bob secret");
        a = tapContact(a, team);
        write(a, "may I?");
        a = send(a);
        // Bob's denied text must appear neither as a drawn row nor as the chat's last record in
        // his storage.
        for (View row : rows(a)) {
            assertFalse("a denied message is shown", row instanceof ChatSmsView && "may I?".equals(smsText(row)));
        }
        VHistoryRecord last = VCContactList.getContact(team).last_history_rec;
        assertTrue(last == null || !"may I?".equals(last.getClearTextContent(a)));

        // alice removes bob: he leaves the members and bob's list.
        a = back(a);
        // Back in alice's profile, removing bob through his sheet drops him from the members and
        // then from his own contact list.
        a = switchTo("alice@chat.example", "alice secret");
        a = tapContact(a, team);
        info = click(a, R.id.nickname_layout);
        bobsSheet(info, R.string.menu_remove);
        assertNull(member(team, BOB));
        switchTo("bob@chat.example", "bob secret");
        assertNull("the chat left bob's list", VCContactList.getContact(team));
    }

    @Test
    public void ownerRenamesTheChatThenHandsItOver() throws Exception {
        Activity info = teamWithBob();
        String team = chatNamed("Team").vid;
        // Back from the info screen and from the chat; the running MainActivity is read again
        // because back's result is not relied on.
        back(info);
        Activity main = back(running(DialogActivity.class));
        main = running(MainActivity.class);
        // A long press on the chat's row in the contact list offers its info card, and the card's
        // edit menu opens the group chat editor.
        ContactListContactView row = contactRow(main.getWindow().getDecorView(), team);
        row.performLongClick();
        advance(1000);
        Activity card = clickText(main, main.getString(R.string.menu_contactlist_info));
        Activity editor = menu(card, R.id.menu_contactinfo_edit);
        assertTrue(editor instanceof com.belmedex.client.activities.GroupChatInfoEditorActivity);
        type(editor, R.id.nickname_view, "Team Two");
        menu(editor, R.id.menu_save);
        advance(1000);
        // The rename is checked in storage, not on screen.
        assertEquals("Team Two", VCContactList.getContact(team).nick);

        Activity a = tapContact(running(MainActivity.class), team);
        info = click(a, R.id.nickname_layout);
        // After the handover alice stays a moderator but not the owner, bob becomes a moderator,
        // and his profile shows him as owner.
        bobsSheet(info, R.string.transfer_ownership_of_this_chat);
        assertFalse("alice no longer owns the chat", VCContactList.getContact(team).is_forum_owner);
        assertTrue(member(team, BOB).is_moderator);

        assertTrue("the former owner stays a moderator", VCContactList.getContact(team).is_forum_moderator);

        switchTo("bob@chat.example", "bob secret");
        assertTrue("bob owns it now", VCContactList.getContact(team).is_forum_owner);
    }

    /** Two quotes put their author's name in as links; deleting from inside one name into the other drops both names. */
    @Test
    public void deletingAcrossTwoQuotedNamesDropsBothNames() throws Exception {
        Activity a = tapContact(twoProfiles(), BOB);
        write(a, "Hi");
        a = send(a);
        // Quoting twice inserts two author names into the editor, each as a URLSpan.
        a = selectAndPick(a, lastRow(a), R.string.menu_quote_text);
        a = selectAndPick(a, lastRow(a), R.string.menu_quote_text);
        android.text.Editable text = ((EditText) chat(a).getMessageView().getTextView()).getText();
        android.text.style.URLSpan[] names = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
        assertEquals(2, names.length);
        // first is the earlier name's start, second the later name's start, and secondEnd the
        // later name's end. This assumes the two names do not overlap.
        int first = Math.min(text.getSpanStart(names[0]), text.getSpanStart(names[1]));
        int second = Math.max(text.getSpanStart(names[0]), text.getSpanStart(names[1]));
        int secondEnd = Math.max(text.getSpanEnd(names[0]), text.getSpanEnd(names[1]));
        // The expected text keeps everything before the first name and after the second, so both
        // names are gone whole.
        String expected = text.subSequence(0, first) + text.subSequence(secondEnd, text.length()).toString();
        // Deletes from one character inside the first name to one character inside the second. For
        // example, with names at 0–5 and 10–15, this deletes 1–11, and the text must still lose
        // 0–15.
        text.delete(first + 1, second + 1);
        assertEquals(expected, text.toString());
    }
}
