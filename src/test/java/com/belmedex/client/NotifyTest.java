/*
 * Robolectric tests of how the app alerts a profile: chat notifications for messages from another
 * user, pushes fed to the messaging service and stored as sequence numbers, the news contact and
 * its page, and muting a single contact. notificationReading finds a posted notification by its
 * text or its expanded text, using the shadow NotificationManager's list of everything posted.
 * playerOf reads the sound controller's private map by reflection to see whether a bundled sound
 * got a player. push builds the data Bundle a push carries and hands it straight to a newly
 * created messaging service, so each test decides when a push lands.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.belmedex.client.fcmmessages.FCMMessagesDatabase;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNewsInfo;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;

import standin.core.OtherUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and notifications: chat notification, status icon, sound, push. */
public class NotifyTest extends AppRun {

    /**
     * The application's NotificationManager; shadowOf on it lists every notification posted so far
     * in the test.
     */
    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first posted notification whose EXTRA_TEXT or EXTRA_BIG_TEXT equals the text
     * exactly, or null; checking both also catches notifications that put the message only in the
     * expanded style, and contentEquals compares characters, so styled text still matches a plain
     * String.
     */
    static Notification notificationReading(String text) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if ((t != null && text.contentEquals(t)) || (big != null && text.contentEquals(big))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void messageWhileAwayShowsAChatNotificationThatOpensTheChat() throws Exception {
        // Logging out and back in with the secret puts the other user's message between two
        // sessions, so it is found waiting when the profile opens; the checks below depend on this
        // order.
        Activity a = createProfile("alice", "pass1", "alpha beta");
        String bob = OtherUser.writes("bob", "Lunch at noon?");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        type(a, R.id.login_secret_edit, "alpha beta");
        a = click(a, R.id.login_ok_button);

        // The status icon service shows the opened profile's status.
        MainIconNotificationsService icon = Robolectric.buildService(MainIconNotificationsService.class).get();
        assertNotNull(icon);

        // The chat notification for bob's message, with the incoming message sound.
        Notification n = notificationReading("Lunch at noon?");
        // The failure message carries the whole list of posted notifications, so a mismatch shows
        // what was posted instead.
        assertNotNull("a chat notification: " + shadowOf(manager()).getAllNotifications(), n);
        // From API 26 the chat sound is the notification channel's: the bundled one is not played.
        assertEquals(null, playerOf("incoming_message"));

        // Tapping it opens bob's chat through AppServiceReceiver.
        PendingIntent tap = n.contentIntent;
        // The tap must carry this exact action and a data URI made of the fixed scheme prefix and
        // the id that OtherUser.writes returned for the sender, so the receiver can tell which
        // chat to open.
        assertEquals("com.belmedex.action.shownotify", shadowOf(tap).getSavedIntent().getAction());
        assertEquals("belmedex://" + bob, shadowOf(tap).getSavedIntent().getDataString());
        // send() fires the pending intent the way a tap on the notification would; the activity
        // reached afterwards must be the sender's chat.
        tap.send();
        a = follow();
        assertTrue(a.toString(), a instanceof com.belmedex.client.activities.DialogActivity);
        assertTrue("bob's chat is open", shows(a, "bob"));
    }

    /** The player of the bundled sound (NotificationSoundController keeps one per sound). */
    static MediaPlayer playerOf(String name) throws Exception {
        NotificationSoundController c = AppService.getInstance().getSoundNotificationController();
        // mSounds is private, so it is read by reflection; renaming it, or the entry's public
        // mediaPlayer field, makes these helpers throw NoSuchFieldException instead of failing an
        // assertion.
        Field f = NotificationSoundController.class.getDeclaredField("mSounds");
        f.setAccessible(true);
        Object sn = ((Map<?, ?>) f.get(c)).get(name);
        // A sound with no entry yields null, which the first test uses to show the bundled chat
        // sound was never loaded.
        return sn == null ? null : (MediaPlayer) sn.getClass().getField("mediaPlayer").get(sn);
    }

    /** Lets Robolectric's player play the bundled sound for 2 s (it plays only sounds it was told the length of). */
    static void playable(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for an unknown raw name, so a misspelled name registers media
        // info for a URI ending in 0 and the real sound stays unplayable.
        Uri sound = Uri.parse("android.resource://com.belmedex.client/" + app.getResources().getIdentifier(name, "raw", app.getPackageName()));
        // MediaInfo(2000, 0) gives the shadow player a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Whether the bundled sound is playing. */
    static boolean playing(String name) throws Exception {
        MediaPlayer player = playerOf(name);
        // Only the STARTED state counts: a prepared, paused or completed player, or none at all,
        // reads as not playing.
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** A push for profile 5f2b9c, as the app's messaging service receives it. */
    private static void push(String seqnum, String channel) {
        Bundle data = new Bundle();
        // Every value is a string, as in push data; the seqnum is passed unchanged, so tests can
        // send padded or negative values.
        data.putString("seqnum", seqnum);
        data.putString("profile", "5f2b9c");
        data.putString("channel", channel);
        // A new service is created for every push and onMessageReceived runs directly on the test
        // thread.
        Robolectric.buildService(FbMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushMessageIsStoredAndProcessed() {
        Activity a = launch();
        // The padded " 42 " must still be stored as the number 42, while -1 on the calls channel
        // must not be stored at all.
        push(" 42 ", "chats");
        push("-1", "calls");
        // Advances the scheduler 21 s and then sleeps half a second of real time, giving both
        // scheduled work and work on real threads time to finish before the database is read.
        advance(21000);
        sleepQuietly(500);

        java.util.HashMap<String, java.util.HashMap<String, com.belmedex.client.fcmmessages.FCMSeqnumInfo>> stored =
                new FCMMessagesDatabase(RuntimeEnvironment.getApplication()).getMessages();
        // getMessages maps profile to channel to seqnum info; the keys are the profile and channel
        // that push sent.
        assertEquals(42, stored.get("5f2b9c").get("chats").seqnum);
        assertFalse("a negative seqnum is refused", stored.get("5f2b9c").containsKey("calls"));
        assertNotNull("the check for new messages is shown",
                notificationReading(a.getString(R.string.push_notifications_check_new_messages)));
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void newsArriveAsTheNewsContactAndOneOpensInNewsActivity() {
        Activity a = createProfile("alice", "pass1", "alpha beta");
        VCheckNews news = VDataStore.getInstance().obtainObject(VCheckNews.class);
        assertEquals(3, news.all_news.size());
        VNewsInfo welcome = news.getNewsById(1);
        assertEquals("Welcome", welcome.title);
        String name = a.getString(R.string.app_name) + " " + a.getString(R.string.news_title);
        assertEquals(name, news.getRecentContact().nick);
        // notify_code 1 on the news contact marks unread news; after the page is viewed and the
        // news chat is made active and inactive it must fall to 0.
        assertEquals("three unread news", 1, news.getRecentContact().notify_code);
        // The news chat's "show news" button opens one item.
        VCheckNews.showNews(a, 1);
        Activity page = follow();
        assertTrue(page.toString(), page instanceof com.belmedex.client.activities.NewsActivity);
        assertEquals(welcome.url, shadowOf((android.webkit.WebView) view(page, R.id.web_view)).getLastLoadedUrl());
        page = back(page);
        news.setActive(true);
        // Switching active on and then off is how the news chat is opened and left here; settle
        // lets the resulting update reach the contact before the check.
        news.setActive(false);
        settle();
        assertEquals(0, news.getRecentContact().notify_code);
    }

    @Test
    public void pushWhileRunningShowsTheMessageThatArrived() {
        createProfile("alice", "pass1", "alpha beta");
        OtherUser.writes("bob", "Are you there?");
        // Before the push nothing shows the message; it only appears once the push reaches the
        // service and the scheduler runs for a second.
        assertEquals(null, notificationReading("Are you there?"));
        push("1", "chats");
        advance(1000);
        assertNotNull("the chat notification", notificationReading("Are you there?"));
    }

    @Test
    public void aContactSetToDisabledBringsNoNotification() {
        Activity a = createProfile("alice", "pass1", "alpha beta");
        String bob = OtherUser.writes("bob", "Lunch at noon?");
        // The first push brings the other user's contact onto the list, which the long click below
        // needs.
        push("1", "chats");
        advance(1000);
        // The long click opens the contact's menu, from which notifications are set to disabled.
        contactRow(a.getWindow().getDecorView(), bob).performLongClick();
        advance(1000);
        clickText(a, a.getString(R.string.contact_notifications));
        chooseInDialog(R.id.disable_notifications);
        OtherUser.writes("bob", "Are you there?");
        push("2", "chats");
        advance(1000);
        // After disabling, a new message with a higher seqnum still yields no notification with
        // its text.
        assertEquals(null, notificationReading("Are you there?"));
    }
}
