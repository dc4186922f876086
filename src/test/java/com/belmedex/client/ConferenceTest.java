/*
 * Tests group-chat conferences and the group chat's rules by driving the app's screens as a user
 * would, under Robolectric. team creates three profiles on one machine: bob, carol, then alice. It
 * adds bob and carol to alice's list through contact links and makes alice's group chat "Team".
 * invite then adds members from the chat's info screen through the contact picker, and teamChat
 * chains the two. Tests reach the chat's actions by their toolbar titles (menuTitled) and read
 * call state from the VCalls and VMediaConference objects in VDataStore. They switch profiles to
 * see what the other members meet. Most helpers return the activity left in front, so calls chain.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belmedex.client.activities.AllContactsActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.VCallsActivity;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.views.ConferenceView;
import com.belmedex.client.views.MediaConferenceView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.core.Calls;
import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conferences: the voice conference of a group chat and its media conference. */
public class ConferenceTest extends AppRun {

    /**
     * Vids of the other two profiles; addByLink builds its links from the same logins and the
     * chat.example domain.
     */
    static final String BOB = "belmedex:bob@chat.example";
    static final String CAROL = "belmedex:carol@chat.example";

    /** bob and carol, then alice with both in her list and a group chat "Team" with them; returns the chat. */
    protected Activity teamChat() throws Exception {
        // team must run first, because invite starts from the open chat that team returns.
        return invite(team(), "bob", "carol");
    }

    /** bob and carol, then alice with both in her list and her group chat "Team", opened; returns the chat. */
    protected Activity team() throws Exception {
        // Each profile is created and logged out, and the app restarted, so the next one starts
        // from the open-profile menu. alice comes last, so she is the profile logged in when the
        // chat is made.
        Activity a = createProfile("bob", "pw", "secret bob");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        a = newProfile(menu(a, R.id.menu_openprofile_new_profile), "carol", "pw", "secret carol");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        a = newProfile(menu(a, R.id.menu_openprofile_new_profile), "alice", "pw", "secret alice");
        // bob and carol must be in alice's list before invite, whose picker selects them by name.
        addByLink("bob");
        addByLink("carol");
        a = running(MainActivity.class);
        a = click(a, R.id.add_button);
        a = clickText(a, a.getString(R.string.menu_add_chat));
        // The add-chat dialog is the latest one shown; its edittext takes the chat's name, and the
        // positive button creates the chat.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText("Team");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(1000);
        follow();
        // Must come after the chat has reached the contact list, since chatVid throws when no
        // forum has this nick.
        String team = chatVid("Team");
        return tapContact(running(MainActivity.class), team);
    }

    /** From the open chat's info screen, invites the profiles of these names; returns the chat. */
    protected Activity invite(Activity chat, String... names) {
        // The nickname row opens the chat's info screen, whose menu holds the invite item.
        Activity info = click(chat, R.id.nickname_layout);
        Activity picker = menu(info, R.id.menu_group_chat_invite);
        assertTrue(picker instanceof AllContactsActivity);
        // Each clickText selects one named profile; send_button confirms them all at once.
        for (String name : names) {
            clickText(picker, name);
        }
        click(picker, R.id.send_button);
        // The picker's result is handed to info by deliverResult before back returns to the chat.
        deliverResult(info, picker);
        advance(1000);
        back(info);
        // back finishes info, so the chat in front is the running DialogActivity.
        return running(DialogActivity.class);
    }

    protected Activity addByLink(String login) {
        // An explicit VIEW intent with the contact link for this login at chat.example, aimed at
        // OpenContactActivity.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("belmedex://localhost/contact?login=" + login + "&domain=chat.example"));
        link.setClassName(RuntimeEnvironment.getApplication(), "com.belmedex.client.activities.OpenContactActivity");
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(link);
        return click(follow(), R.id.addcontact_add);
    }

    protected static String chatVid(String name) {
        // Scans every contact, and the first forum whose nick matches wins. With two chats of one
        // name, the result depends on the map's iteration order.
        for (VContactList.ContactItem c : VDataStore.getInstance().obtainObject(VContactList.class).contacts.values()) {
            if (c.is_forum && name.equals(c.nick)) {
                return c.vid;
            }
        }
        throw new AssertionError("no chat " + name);
    }

    /** Hands the picker's result back to its caller, as the system does (see ChatTest). */
    protected Activity deliverResult(Activity caller, Activity picker) {
        ShadowActivity sp = shadowOf(picker);
        // The caller must already have started an activity for result; this takes that recorded
        // request, whose intent goes back with the picker's code and data.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, deliver, resume: the order the system keeps around onActivityResult, so the
        // caller handles the result as it would on a device.
        in.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(started.intent, sp.getResultCode(), sp.getResultIntent());
        in.callActivityOnResume(caller);
        return follow();
    }

    /** Picks the item with this title from a shown toolbar's menu (the chat's items have no ids). */
    protected Activity menuTitled(Activity a, String title) {
        // Records each item's title with "+" if visible or "-" if hidden, e.g. "Call+ Security- ",
        // so a failed search says what was there.
        StringBuilder seen = new StringBuilder();
        // Every toolbar in the window is searched; the items of hidden bars are recorded but never
        // picked.
        for (android.support.v7.widget.Toolbar bar : toolbars(a.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            android.view.Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                seen.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isVisible() ? "+ " : "- ");
                if (bar.isShown() && menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                    ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                    advance(1000);
                    return follow();
                }
            }
        }
        throw new AssertionError("no menu item " + title + " in " + seen);
    }

    /**
     * Pre-order walk that adds each Toolbar it meets and descends into every ViewGroup, a Toolbar
     * included. It returns the same list it was given, so the call can sit in a for loop.
     */
    private static java.util.List<android.support.v7.widget.Toolbar> toolbars(View v, java.util.List<android.support.v7.widget.Toolbar> out) {
        if (v instanceof android.support.v7.widget.Toolbar) {
            out.add((android.support.v7.widget.Toolbar) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                toolbars(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    protected static void grantCallPermissions() {
        // Granted on the application's shadow; tests call this before any call starts, so the call
        // screens do not stop to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    protected static VCalls calls() {
        // May return null once no calls remain, which is why the assertions map a null VCalls to a
        // count of 0.
        return VDataStore.getInstance().obtainObject(VCalls.class);
    }

    /** The shown screen view of this class under the calls screen. */
    protected static <V extends View> V shown(Activity a, Class<V> cls) {
        // The view found by ChatTest.find under the window's decor; a missing view fails with the
        // class and the activity named.
        V v = ChatTest.find(a.getWindow().getDecorView(), cls, null);
        assertNotNull("no " + cls.getSimpleName() + " on " + a, v);
        return v;
    }

    @Test
    public void callingTheGroupChatStartsItsVoiceConferenceAndLeavingEndsIt() throws Exception {
        Activity chat = teamChat();
        grantCallPermissions();
        Activity a = menuTitled(chat, chat.getString(R.string.call));
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        // With bob and carol invited, calling the chat counts one conference call per member, 2
        // here.
        assertEquals(2, calls().getConferenceCallsCount());
        ConferenceView conf = shown(a, ConferenceView.class);
        assertEquals("Conference, 2 participants", conf.getStatus().getText().toString());
        assertTrue(shows(a, "bob"));
        assertTrue(shows(a, "carol"));
        shot(a);

        // The video button opens the conference's video screen (VConferenceCallUI, no selector).
        conf.getShowVideoView().performClick();
        advance(1000);
        Activity video = follow();
        assertTrue(String.valueOf(video), video instanceof com.belmedex.client.activities.VideoConferenceCallActivity);
        assertTrue(VDataStore.getInstance().obtainObject(com.belmedex.client.model.VVideoConferenceCall.class) != null);
        shot(video);
        back(video);
        a = running(VCallsActivity.class);
        conf = shown(a, ConferenceView.class);

        // Decline leaves the conference: the calls screen finishes, no conference calls remain,
        // and the chat's calling_mode is cleared.
        conf.getDeclineView().performClick();
        advance(1000);
        follow();
        assertTrue(a.isFinishing() || a.isDestroyed());
        assertEquals(0, calls() == null ? 0 : calls().getConferenceCallsCount());
        assertFalse(VDataStore.getInstance().obtainObject(VContactList.class).contacts.get(chatVid("Team")).calling_mode);
    }

    /**
     * bob, already in a call with alice, is not called a second time when she calls the group
     * chat: his call moves into the conference, which carol joins too.
     */
    @Test
    public void aMemberAlreadyInACallMovesIntoTheConference() throws Exception {
        teamChat();
        grantCallPermissions();
        Activity withBob = tapContact(running(MainActivity.class), BOB);
        Activity a = menuTitled(withBob, withBob.getString(R.string.call));
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        // A plain call with bob counts as 1 call, not a conference.
        assertEquals(1, calls().getCallsCount());
        // back only leaves the calls screen; the call with bob is still counted when the chat is
        // called below.
        back(a);

        Activity team = tapContact(running(MainActivity.class), chatVid("Team"));
        menuTitled(team, team.getString(R.string.call));
        // Calling the chat takes bob's existing call into the conference: plain calls drop to 0
        // and bob has a conference call, with 2 in all.
        assertEquals(0, calls().getCallsCount());
        assertEquals(2, calls().getConferenceCallsCount());
        assertNotNull(calls().getConferenceCall(BOB));
        assertEquals("Conference, 2 participants", shown(running(VCallsActivity.class), ConferenceView.class)
                .getStatus().getText().toString());
    }

    /** Joined and left, it asks for the call sounds as a call does (no ring: it has no incoming screen). */
    @Test
    public void mediaConferenceIsJoinedFromTheChatAndLeft() throws Exception {
        Activity chat = teamChat();
        String team = chatVid("Team");
        grantCallPermissions();
        // Both sounds are made playable before anything starts, so playing can report them later.
        NotifyTest.playable("start_conversation");
        NotifyTest.playable("end_conversation");
        // bob starts the chat's media conference (his side is played by the engine).
        assertTrue(Calls.mediaStarted(Engine.get(), team, BOB));
        advance(1000);
        View bar = ChatTest.chat(chat).getActiveCalls();
        assertTrue("the chat shows the running conference", bar.isShown());
        bar.performClick();
        advance(1000);
        Activity a = follow();
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        assertTrue("joined, the conversation starts", NotifyTest.playing("start_conversation"));
        VMediaConference m = VDataStore.getInstance().obtainObject(VMediaConference.class);
        // Joined, the conference lists 3 participants, and bob, who started it, is active.
        assertEquals(3, m.participants.size());
        assertEquals(VMediaConference.MediaConferenceParticipantState.StateActive, m.participants.get(BOB).state);
        MediaConferenceView v = shown(a, MediaConferenceView.class);
        assertEquals("Team", v.getToolbar().getTitle().toString());
        assertEquals(a.getString(R.string.conference_on_air), v.getMediaConferenceState().getText().toString());
        shot(a);

        // Tapping alice's own status row switches her from on air to listening.
        v.getConferenceSelfStatusLayout().performClick();
        advance(500);
        assertEquals(a.getString(R.string.conference_listening), v.getMediaConferenceState().getText().toString());

        // Leaving plays end_conversation and removes the VMediaConference object from the store.
        v.getDeclineView().performClick();
        advance(1000);
        follow();
        assertTrue(a.isFinishing() || a.isDestroyed());
        assertTrue("left, the conversation ends", NotifyTest.playing("end_conversation"));
        assertEquals(null, VDataStore.getInstance().obtainObject(VMediaConference.class));
    }

    // ---------------------------------------------------------------------------------------------
    // The group chat's rules, where the other members meet them

    /** From the open chat, its security screen: taps the rule's row, picks the option in its dialog; returns to the chat. */
    protected Activity rule(Activity chat, int row, int option) {
        // option 0 means the row is a toggle with no dialog, as hide_old_history is used below;
        // otherwise the option is chosen in the row's dialog.
        Activity sec = menuTitled(chat, chat.getString(R.string.menu_contactlist_security));
        click(sec, row);
        advance(500);
        if (option != 0) {
            chooseInDialog(option);
        }
        shot(sec);
        return back(sec);
    }

    @Test
    public void onlyModeratorsAndSelectedMembersWrite() throws Exception {
        Activity chat = rule(teamChat(), R.id.who_can_write_messages_to_chat_layout, R.id.moderators_and_selected_members_only);
        String team = chatVid("Team");
        chat = say(chat, "Rules apply");
        // alice owns the chat, so as a moderator she may still post.
        assertEquals("the owner, a moderator, posts", "Rules apply", ChatTest.smsText(ChatTest.lastRow(chat)));
        Activity a = say(tapContact(switchTo("bob@chat.example", "secret bob"), team), "May I?");
        shot(a);
        // bob's message is refused, so the chat's last row is still alice's.
        assertEquals("bob's message is refused", "Rules apply", ChatTest.smsText(ChatTest.lastRow(a)));
    }

    @Test
    public void onlyModeratorsSeeWhoReadAMessage() throws Exception {
        Activity chat = rule(teamChat(), R.id.who_can_see_read_confirmations_layout, R.id.moderators_only);
        String team = chatVid("Team");
        say(chat, "Read me");
        // carol, then bob, opens the chat and so reads "Read me" before alice counts readers.
        tapContact(switchTo("carol@chat.example", "secret carol"), team);
        Activity a = tapContact(switchTo("bob@chat.example", "secret bob"), team);
        // Under moderators-only, bob's copy shows 0 readers, while alice, a moderator, sees both.
        assertEquals("bob is no moderator", 0, ChatTest.recordOf(a, ChatTest.lastRow(a)).peer_read_count);
        a = tapContact(switchTo("alice@chat.example", "secret alice"), team);
        assertEquals("alice sees that carol and bob read it", 2, ChatTest.recordOf(a, ChatTest.lastRow(a)).peer_read_count);
    }

    @Test
    public void aMemberWhoMayNotStartAConferenceIsRefused() throws Exception {
        rule(teamChat(), R.id.start_conference_layout, R.id.moderators_only);
        String team = chatVid("Team");
        Activity a = tapContact(switchTo("bob@chat.example", "secret bob"), team);
        grantCallPermissions();
        a = menuTitled(a, a.getString(R.string.call));
        // The call is refused: no calls screen opens and no conference call exists.
        assertFalse(String.valueOf(a), a instanceof VCallsActivity);
        assertEquals(0, calls() == null ? 0 : calls().getConferenceCallsCount());
    }

    @Test
    public void aMemberInvitedAfterHideOldHistorySeesOnlyLaterRecords() throws Exception {
        // bob is invited and "Before carol" posted before hide-old-history is turned on; only then
        // is carol invited, so she sees just the later record.
        Activity chat = say(invite(team(), "bob"), "Before carol");
        chat = rule(chat, R.id.hide_old_history_layout, 0);
        chat = say(invite(chat, "carol"), "Welcome carol");
        Activity a = tapContact(switchTo("carol@chat.example", "secret carol"), chatVid("Team"));
        java.util.List<View> rows = ChatTest.rows(a);
        assertEquals(1, rows.size());
        assertEquals("Welcome carol", ChatTest.smsText(rows.get(0)));
    }

    @Test
    public void onlyMessagesAddressedToBobNotifyHim() throws Exception {
        teamChat();
        String team = chatVid("Team");
        Activity a = tapContact(switchTo("bob@chat.example", "secret bob"), team);
        menuTitled(a, a.getString(R.string.contact_notifications));
        // bob sets the chat's notifications to direct ones, so only messages that address him
        // notify him.
        chooseInDialog(R.id.direct_notifications);

        a = tapContact(switchTo("carol@chat.example", "secret carol"), team);
        // carol mentions bob, as the member picked for a mention lands in her editor.
        ChatTest.chat(a).getMessageView().insertBelmeDexContact(BOB, "bob");
        a = say(a, " lunch?");
        a = say(a, "Anyone?");
        switchTo("bob@chat.example", "secret bob");
        // Only the message naming bob raises a notification for him; "Anyone?" does not.
        assertNotNull("the message naming bob", NotifyTest.notificationReading("bob lunch?"));
        assertEquals(null, NotifyTest.notificationReading("Anyone?"));
    }
}
