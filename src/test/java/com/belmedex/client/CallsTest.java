/*
 * Exercises voice, video and dialer calls for a profile named alice and her contact bob, with UI
 * helpers inherited from AppRun. Setup creates the profiles in turn, adds bob through a contact
 * link intent, and starts bob's side of a call from the engine. Private widgets are reached by
 * walking the view tree depth-first and reading private fields and methods by reflection. They are
 * then driven with clicks or synthetic touch events. Outcomes are checked on screen and in the
 * VDataStore models: the VCalls state, the VVideoCall object and the last history record under
 * bob's vid.
 */
package com.belmedex.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.belmedex.client.activities.DialerActivity;
import com.belmedex.client.activities.IncomingCallsActivity;
import com.belmedex.client.activities.VideoCallActivity;
import com.belmedex.client.model.VVideoCall;
import com.belmedex.client.activities.VCallsActivity;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryView;

import standin.core.Calls;
import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Calls and conferences. */
public class CallsTest extends AppRun {

    /** Creates bob (and the others), logs out, and opens alice as a new profile; returns her main screen. */
    protected Activity aliceWith(String... others) throws Exception {
        // With no other users, alice is simply the first profile created, and no logout or restart
        // happens.
        if (others.length == 0) {
            return createProfile("alice", "pw", "secret alice");
        }
        Activity a = null;
        // The first other user is created on a fresh start, each later one through the new-profile
        // menu item of the screen the previous restart returned. For ("bob", "carol"): bob is
        // created, logged out, the app restarted, then carol is added from that screen and the
        // cycle repeats.
        for (int i = 0; i < others.length; i++) {
            a = i == 0 ? createProfile(others[i], "pw", "secret " + others[i])
                    : newProfile(menu(a, R.id.menu_openprofile_new_profile), others[i], "pw", "secret " + others[i]);
            // The screen returned by the logout is dropped; only the restarted app's screen is
            // used for the next step.
            clickText(a, a.getString(R.string.mmenu_item_logout));
            a = restartApp();
        }
        a = menu(a, R.id.menu_openprofile_new_profile);
        return newProfile(a, "alice", "pw", "secret alice");
    }

    /** Opens a contact link for login, as a tap on it would, and adds the user found. */
    protected Activity addByLink(String login) {
        // The login travels as a query parameter, and the class name makes the intent resolve to
        // OpenContactActivity directly rather than through intent filters.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("belmedex://localhost/contact?login=" + login + "&domain=chat.example"));
        link.setClassName(RuntimeEnvironment.getApplication(), "com.belmedex.client.activities.OpenContactActivity");
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(link);
        Activity a = follow();
        return click(a, R.id.addcontact_add);
    }

    /** The contact list row of login (the rows draw their text, so they are found by their contact). */
    protected static com.belmedex.client.views.custom.ContactListContactView row(android.view.View v, String login) {
        // Depth-first: a visible ContactListContactView matches when its private mContact has this
        // login; otherwise children are searched in index order, so the first match wins and null
        // means no such row is shown.
        if (v instanceof com.belmedex.client.views.custom.ContactListContactView && v.isShown()) {
            try {
                java.lang.reflect.Field f = com.belmedex.client.views.custom.ContactListContactView.class.getDeclaredField("mContact");
                f.setAccessible(true);
                com.belmedex.client.model.VContactList.ContactItem c = (com.belmedex.client.model.VContactList.ContactItem) f.get(v);
                if (c != null && login.equals(c.login)) {
                    return (com.belmedex.client.views.custom.ContactListContactView) v;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                com.belmedex.client.views.custom.ContactListContactView found = row(g.getChildAt(i), login);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the contact's row in the list: its chat opens. */
    protected Activity openChat(Activity a, String login) {
        com.belmedex.client.views.custom.ContactListContactView r = row(a.getWindow().getDecorView(), login);
        // Fails with the login in the message when the row is not on screen, rather than on the
        // click.
        if (r == null) {
            throw new AssertionError("no row for " + login);
        }
        r.performClick();
        // A second of looper time lets the click's work run before follow looks for the new
        // screen.
        advance(1000);
        return follow();
    }

    /** Taps the call button at the end of the contact's row. */
    protected Activity tapCallButton(Activity a, String login) throws Exception {
        com.belmedex.client.views.custom.ContactListContactView r = row(a.getWindow().getDecorView(), login);
        // The call button is a private child of the row, and its position comes from the row's
        // private getLeft(View) and getTop(View), called by reflection with the row as receiver.
        java.lang.reflect.Field f = com.belmedex.client.views.custom.ContactListContactView.class.getDeclaredField("mCallView");
        f.setAccessible(true);
        android.view.View button = (android.view.View) f.get(r);
        java.lang.reflect.Method left = com.belmedex.client.views.custom.CustomView.class.getDeclaredMethod("getLeft", android.view.View.class);
        java.lang.reflect.Method top = com.belmedex.client.views.custom.CustomView.class.getDeclaredMethod("getTop", android.view.View.class);
        left.setAccessible(true);
        top.setAccessible(true);
        // The touch point is the button's centre: a left of 600 and a measured width of 96 give x
        // = 600 + 48 = 648, and y is found the same way.
        float x = (Integer) left.invoke(r, button) + button.getMeasuredWidth() / 2f;
        float y = (Integer) top.invoke(r, button) + button.getMeasuredHeight() / 2f;
        touch(r, x, y);
        return follow();
    }

    /** The camera preview's surface comes up, as the system reports it to its holder's callbacks. */
    protected static void surfaceReady(Activity a) {
        android.view.SurfaceView sv = view(a, R.id.surface_view);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                org.robolectric.Shadows.shadowOf(sv).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that adds or removes holder callbacks while
        // handling surfaceCreated does not disturb the loop.
        for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        settle();
    }

    protected static void grantCallPermissions() {
        // Grants the four permissions a call asks for to the Robolectric application; every test
        // that places or answers a call calls this before doing so.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** Picks the item with this title from a shown toolbar's menu (the chat's items have no ids). */
    protected Activity menuTitled(Activity activity, String title) {
        // The toolbar is found by holding a visible item with this title, so items without ids can
        // still be picked.
        android.support.v7.widget.Toolbar bar = toolbarWith(activity.getWindow().getDecorView(), title);
        if (bar == null) {
            throw new AssertionError("no menu item " + title + " on " + activity);
        }
        android.view.Menu menu = bar.getMenu();
        ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(itemTitled(menu, title), 0);
        return follow();
    }

    protected static android.view.MenuItem findMenuItem(Activity activity, String title) {
        android.support.v7.widget.Toolbar bar = toolbarWith(activity.getWindow().getDecorView(), title);
        // Unlike menuTitled, returns null when no shown toolbar has the item, so a test can check
        // for its absence.
        return bar == null ? null : itemTitled(bar.getMenu(), title);
    }

    private static android.view.MenuItem itemTitled(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            // Only visible items with a title count; contentEquals compares against the
            // CharSequence title, so styled titles match by their text. The first match in menu
            // order wins.
            if (item.isVisible() && item.getTitle() != null && title.contentEquals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    private static android.support.v7.widget.Toolbar toolbarWith(android.view.View v, String title) {
        // Same depth-first walk as row: a toolbar matches only when shown and holding the item;
        // otherwise its children are searched.
        if (v instanceof android.support.v7.widget.Toolbar && v.isShown()
                && itemTitled(((android.support.v7.widget.Toolbar) v).getMenu(), title) != null) {
            return (android.support.v7.widget.Toolbar) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = toolbarWith(g.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * bob's vid, the key under which his video call and history records are looked up.
     */
    protected static final String BOB = "belmedex:bob@chat.example";

    /** The calls screen's own view (phone layout). */
    protected static com.belmedex.client.views.custom.activity.VCallsActivityView callsView(Activity a) {
        // Assumes the content frame's first child is the VCallsActivityView; any other layout
        // fails here with a ClassCastException.
        return (com.belmedex.client.views.custom.activity.VCallsActivityView)
                ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The one-to-one call view shown on the calls screen. */
    protected static com.belmedex.client.views.CallView callView(Activity a) {
        // The one-to-one CallView is the first child of that view's container.
        return (com.belmedex.client.views.CallView) callsView(a).getContainerLayout().getChildAt(0);
    }

    protected static VCalls calls() {
        return VDataStore.getInstance().obtainObject(VCalls.class);
    }

    /** The last record of the chat with vid as the app holds it: the open chat's, else the contact list's. */
    protected static VHistoryRecord lastRecord(String vid) {
        // The open chat's history view is preferred; when absent or empty, the contact list's last
        // record for vid is used, and null is returned if that contact is not listed either.
        VHistoryView h = VDataStore.getInstance().obtainObject(VHistoryView.class, vid);
        if (h != null && !h.records.isEmpty()) {
            return h.records.get(h.records.size() - 1);
        }
        com.belmedex.client.model.VContactList.ContactItem c = VDataStore.getInstance()
                .obtainObject(com.belmedex.client.model.VContactList.class).contacts.get(vid);
        return c == null ? null : c.last_history_rec;
    }

    /** alice's main screen with bob in her contacts, shown. */
    protected Activity aliceWithBob() throws Exception {
        // bob is created first, then alice, who adds him by link.
        Activity a = aliceWith("bob");
        a = addByLink("bob");
        // The list shows the new contact once redrawn: the group folds and unfolds.
        clickText(a, "Contacts - 0");
        clickText(a, "Contacts - 1");
        return a;
    }

    /** "The other user calls": bob's side is played by the engine, since one profile runs at a time. */
    protected Activity ring(String vid, boolean video) {
        final boolean[] rang = new boolean[1];
        // Calls.incoming reports whether the call rang; the test fails at once if not, before
        // follow looks for the incoming screen.
        rang[0] = Calls.incoming(Engine.get(), vid, video);
        assertTrue("the call rings", rang[0]);
        return follow();
    }

    /** Presses the incoming call's button and drags it to accept ("accept"), decline or video. */
    protected Activity swipe(Activity a, String target) throws Exception {
        com.belmedex.client.views.IncomingCallView v = find(a.getWindow().getDecorView(),
                com.belmedex.client.views.IncomingCallView.class);
        // The incoming view's buttons are a private child whose private Rects mark the drag's
        // start and target areas.
        java.lang.reflect.Field f = v.getClass().getDeclaredField("mButtonsView");
        f.setAccessible(true);
        android.view.View buttons = (android.view.View) f.get(v);
        android.graphics.Rect from = rect(buttons, "mCallBackgroundRect");
        // Any target other than "accept" or "decline" picks the accept-with-video area.
        android.graphics.Rect to = rect(buttons, "accept".equals(target) ? "mAcceptActiveRect"
                : "decline".equals(target) ? "mDeclineActiveRect" : "mAcceptWithVideoActiveRect");
        // Event times use uptime, the clock MotionEvent expects; down, move and up are 10 ms
        // apart, making a drag from the call button's centre to the target's centre and a release
        // there.
        long t = android.os.SystemClock.uptimeMillis();
        buttons.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        buttons.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
        buttons.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
        return follow();
    }

    private static android.graphics.Rect rect(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on o's own runtime class, not inherited ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (android.graphics.Rect) f.get(o);
    }

    @SuppressWarnings("unchecked")
    protected static <V extends android.view.View> V find(android.view.View v, Class<V> cls) {
        // Returns v itself or the first descendant, depth-first in child order, that is an
        // instance of cls; the cast matches the isInstance check.
        if (cls.isInstance(v)) {
            return (V) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void callAContactFromTheChat() throws Exception {
        Activity a = aliceWithBob();
        Activity chat = openChat(a, "bob");
        grantCallPermissions();
        // The call starts from the chat toolbar's item, found by its title since it has no id.
        a = menuTitled(chat, chat.getString(R.string.call));
        assertTrue(a instanceof VCallsActivity);
        assertEquals("bob", callView(a).getCallNumber().getText().toString());
        assertEquals("Connected", callView(a).getStatus().getText().toString());
        // The app and the engine count the duration on the wall clock, the looper on its own.
        advance(2500);
        // After 2.5 s the shown duration is still under ten seconds, matching 00:00 through 00:09.
        assertTrue(callView(a).getDuration().getText().toString().matches("00:0[0-9]"));

        // Hold adds the holding suffix to the status; the second click takes the call off hold
        // before the other toggles.
        callsView(a).getHoldButton().performClick();
        settle();
        assertEquals("Connected - " + a.getString(R.string.holding), callView(a).getStatus().getText().toString());
        callsView(a).getHoldButton().performClick();
        // Microphone mute, speaker mute and audio mode are each pressed once; after half a second
        // VCalls shows both muted and the speaker on.
        callsView(a).getMicrophoneButton().performClick();
        callsView(a).getSpeakerMuteView().performClick();
        callsView(a).getAudioModeView().performClick();
        advance(500);
        assertEquals("Connected", callView(a).getStatus().getText().toString());
        assertTrue(calls().isMicrophoneMuted());
        assertTrue(calls().isSpeakerMuted());
        assertTrue(calls().getSpeaker());
        // The keypad opens and its 5 key is pressed mid-call; no effect of the key is asserted.
        callsView(a).getKeyboardButton().performClick();
        clickText(a, "5");
        settle();

        // Ending the call closes the calls screen and leaves bob's last record finished, titled as
        // outgoing, with a two-digit minutes:seconds duration such as 00:02.
        callView(a).getDeclineView().performClick();
        follow();
        assertTrue(a.isFinishing() || a.isDestroyed());
        VHistoryRecord rec = lastRecord(BOB);
        assertEquals(VHistoryRecord.CallState.STATE_FINISHED, rec.getCallState());
        assertEquals("Outgoing call", rec.title);
        assertTrue(rec.duration, rec.duration.matches("00:[0-9][0-9]"));
        shot(chat);
    }

    @Test
    public void incomingCallIsAcceptedOnItsScreen() throws Exception {
        Activity a = aliceWithBob();
        grantCallPermissions();
        // NotifyTest is set up for the incoming_call sound before the ring, and its playing state
        // is asserted while ringing and after the answer.
        NotifyTest.playable("incoming_call");
        a = ring(BOB, false);
        assertTrue(a instanceof IncomingCallsActivity);
        assertTrue("the ring plays", NotifyTest.playing("incoming_call"));
        assertTrue(shows(a, a.getString(R.string.incoming_call)));
        assertTrue(shows(a, "bob"));
        // While it rings, bob's last record already exists in STATE_CALLING.
        assertEquals(VHistoryRecord.CallState.STATE_CALLING, lastRecord(BOB).getCallState());

        // Dragging to accept closes the incoming screen and opens the calls screen with an
        // incoming, connected call whose record turns active.
        Activity calls = swipe(a, "accept");
        assertTrue(a.isFinishing() || a.isDestroyed());
        assertTrue(calls instanceof VCallsActivity);
        assertFalse("answered, the ring stops", NotifyTest.playing("incoming_call"));
        assertEquals("Connected", callView(calls).getStatus().getText().toString());
        assertTrue(calls().getCall(0).incoming);
        assertEquals(VHistoryRecord.CallState.STATE_ACTIVE, lastRecord(BOB).getCallState());
        assertEquals("Incoming call", lastRecord(BOB).title);
    }

    /** The drawable the video call screen's camera button shows. */
    private static int cameraIcon(Activity a) {
        android.widget.ImageView button = view(a, R.id.camera_control_button);
        // Shadow drawables keep the resource id they were created from, which tells which camera
        // icon is shown.
        return org.robolectric.Shadows.shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoCallOpensItsScreenAndFinishes() throws Exception {
        Activity chat = openChat(aliceWithBob(), "bob");
        grantCallPermissions();
        // The device has a front camera (Robolectric's has none).
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        // The video call starts from the chat toolbar's video item; surfaceReady then brings up
        // the camera preview surface.
        Activity a = menuTitled(chat, chat.getString(R.string.video_call));
        assertTrue(String.valueOf(a), a instanceof VideoCallActivity);
        surfaceReady(a);
        VVideoCall video = VDataStore.getInstance().obtainObject(VVideoCall.class, BOB);
        assertTrue("the screen got its mixer", video.m_mixerId > 0);
        assertTrue(calls().getCall(0).withVideo);
        assertEquals("the own camera runs", R.drawable.vector_video_call_outline, cameraIcon(a));

        // The user turns the camera off, leaves the app and comes back: the camera stays off.
        click(a, R.id.camera_control_button);
        // The lifecycle is driven by hand in the order Android uses when the user leaves and
        // returns: pause, surface destroyed, stop, then restart, start, resume and a new surface.
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        android.view.SurfaceView sv = view(a, R.id.surface_view);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                org.robolectric.Shadows.shadowOf(sv).getFakeSurfaceHolder();
        // Copied first, as in surfaceReady, so callbacks may change the holder's list while
        // handling the destroy.
        for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(holder.getCallbacks())) {
            cb.surfaceDestroyed(holder);
        }
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
        surfaceReady(a);
        assertEquals("the camera stays off", R.drawable.vector_video_call_off_outline, cameraIcon(a));
        // Clears the camera info added above once the camera checks are done.
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();

        click(a, R.id.microphone_mute_view);
        // The microphone button sets the flag on the VVideoCall object read earlier.
        assertTrue(video.microphone_muted);
        click(a, R.id.finish_call_button);
        assertTrue(a.isFinishing() || a.isDestroyed());
        // A null VCalls is counted as zero calls.
        assertEquals(0, calls() == null ? 0 : calls().getCallsCount());
        assertEquals("Outgoing video call", lastRecord(BOB).title);
        assertEquals(VHistoryRecord.CallState.STATE_FINISHED, lastRecord(BOB).getCallState());
    }

    /**
     * The harmless mistake: calling bob from the contact list while already in a call with him
     * starts no second call and no second call record; the calls screen just shows again.
     */
    @Test
    public void callingAContactAlreadyInACallStartsNoSecondOne() throws Exception {
        Activity main = aliceWithBob();
        grantCallPermissions();
        // The first tap on the row's call button starts the call and creates bob's record, whose
        // guid is kept for comparison.
        Activity a = tapCallButton(main, "bob");
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        String first = lastRecord(BOB).guid;
        // Going back leaves the calls screen while the call goes on, so the second tap hits a
        // contact already in a call.
        back(a);

        a = tapCallButton(main, "bob");
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        // One call, still connected, and an unchanged last-record guid show that no second call or
        // record was made.
        assertEquals(1, calls().getCallsCount());
        assertEquals("Connected", callView(a).getStatus().getText().toString());
        assertEquals(first, lastRecord(BOB).guid);
    }

    @Test
    public void dialerCallsANumber() throws Exception {
        // Only alice is needed: the dialer places a number, not a contact.
        Activity a = aliceWith();
        grantCallPermissions();
        a = openDialer(a);
        a = click(a, R.id.dialer_button);
        // Keys are pressed by their shown digit, building the number 4042.
        for (String key : new String[]{"4", "0", "4", "2"}) {
            clickText(a, key);
        }
        a = click(a, R.id.dialer_call);
        assertTrue(String.valueOf(a), a instanceof VCallsActivity);
        assertEquals("4042", callView(a).getCallNumber().getText().toString());
        assertEquals("Connected", callView(a).getStatus().getText().toString());
        callView(a).getDeclineView().performClick();
        follow();
        assertTrue(a.isFinishing() || a.isDestroyed());
    }

    @Test
    public void aNumberCalledShowsInTheCallLog() throws Exception {
        Activity a = aliceWith();
        grantCallPermissions();
        // After dialing 7071 and ending the call, going back from the screen follow returns should
        // land on the dialer with the pad closed and the number in its call log.
        a = click(openDialer(a), R.id.dialer_button);
        for (String key : new String[]{"7", "0", "7", "1"}) {
            clickText(a, key);
        }
        shot(a);
        a = click(a, R.id.dialer_call);
        callView(a).getDeclineView().performClick();
        a = back(follow());
        advance(1000);
        shot(a);
        assertTrue("the dial pad is closed", a.findViewById(R.id.dialer_pad) == null);
        assertTrue("the number is in the call log", shows(a, "7071"));
        // start_call calls the logged number again, shown as the new call's number.
        a = click(a, R.id.start_call);
        assertEquals("7071", callView(a).getCallNumber().getText().toString());
    }

    /** The drawer's Dialer item, shown as this server places phone calls, opens the dialer. */
    private Activity openDialer(Activity main) {
        ((android.support.v4.widget.DrawerLayout) view(main, R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        advance(1000);
        assertTrue(shows(main, main.getString(R.string.dialer)));
        Activity a = clickText(main, main.getString(R.string.dialer));
        assertTrue(String.valueOf(a), a instanceof DialerActivity);
        return a;
    }

    @Test
    public void dialerAddsTheNumberToThePhonebook() throws Exception {
        Activity main = aliceWith();
        Activity a = click(openDialer(main), R.id.dialer_button);
        for (String key : new String[]{"2", "0", "2", "4"}) {
            clickText(a, key);
        }
        click(a, R.id.dialer_add_to_phonebook);
        // The dialer is finished by hand, and follow returns the screen it leaves to.
        a.finish();
        a = follow();
        advance(1000);
        shot(a);
        // The new contact's row is found by login, which equals the dialed digits 2024.
        assertTrue("the number is a contact", row(a.getWindow().getDecorView(), "2024") != null);
    }
}
