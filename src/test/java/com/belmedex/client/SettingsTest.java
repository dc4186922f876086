/*
 * Exercises the options screens in Robolectric against the engine: the sync period dialog, the
 * proxy and server editors reached from the network preference list, the local chat, notification
 * and theme settings, and the server settings dialog on the login screen. Each step acts on a
 * view, then advances the looper or follows to the next activity. It then reads back either a
 * model object from VDataStore or what the screen shows. networkPref and tapPref find preference
 * rows by key in the list adapter, while dialogMessage and ShadowAlertDialogs.ok act on the latest
 * dialog Robolectric recorded.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.belmedex.client.activities.ServerOptionsActivity;
import com.belmedex.client.activities.ServerSettingsActivity;
import com.belmedex.client.activities.SettingsActivity;
import com.belmedex.client.activities.VSocks5DialogActivity;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.model.VServerSettings;
import com.belmedex.client.utils.UIUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the engine's options, the proxy and server dialogs, and the local settings. */
public class SettingsTest extends AppRun {

    /**
     * Fetched from VDataStore on every call rather than kept, so each assertion reads the object
     * the store holds at that moment.
     */
    private static VOptions options() {
        return VDataStore.getInstance().obtainObject(VOptions.class);
    }

    /** The preference row of the network options screen shown in the settings container. */
    private static Preference networkPref(Activity settings, String key) {
        // Scans the adapter's items, not the child views, so rows the list has not laid out are
        // still found; a key with no row fails the test with AssertionError.
        ListView list = view(settings, android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the preference row as the list would, then follows what the app opens. */
    private Activity tapPref(Activity settings, String key) {
        ListView list = view(settings, android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row view is passed when the list has laid out row i and null otherwise;
                // AdapterView.performItemClick still calls the item listener with the position and
                // id either way.
                list.performItemClick(list.getChildCount() > i ? list.getChildAt(i) : null, i, list.getAdapter().getItemId(i));
                return follow();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsFromTheDrawerShowAndChangeTheEngineOptions() throws Exception {
        Activity main = createProfile("alice", "pass1", "alpha beta");
        // The error sound is registered with ShadowMediaPlayer up front so the player made for the
        // port error can prepare and start; the MediaInfo gives it a 600000 ms duration and no
        // preparation delay.
        android.net.Uri errorSound = android.net.Uri.parse("android.resource://com.belmedex.client/" + R.raw.error);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                org.robolectric.RuntimeEnvironment.getApplication(), errorSound), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));
        Activity a = clickText(main, main.getString(R.string.mmenu_item_options));
        assertTrue(a.toString(), a instanceof SettingsActivity);
        assertTrue(shows(a, a.getString(R.string.options)));
        assertEquals(a.getString(R.string.app_name) + " 2.1.3.1", text(a, R.id.version_view));
        assertEquals(VOptions.SyncPeriod.PERIOD_1_MONTH, options().sync_period);

        // Synchronization period: the engine keeps it and sends the options back.
        a = click(a, R.id.synchronization_view);
        AlertDialog sync = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 in the list is the choice the following assertion expects as PERIOD_6_MONTH;
        // the positive button sends it and settle() lets the engine's reply reach VOptions.
        sync.getListView().setItemChecked(2, true);
        sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(VOptions.SyncPeriod.PERIOD_6_MONTH, options().sync_period);

        // Connection: the proxy through the socks5 dialog.
        a = click(a, R.id.connection_options_view);
        // The network options list needs the 300 ms advance before its rows and summaries can be
        // read.
        advance(300);
        assertEquals(a.getString(R.string.proxy_server_not_used), networkPref(a, "key_pref_proxy_settings").getSummary().toString());
        Activity proxy = tapPref(a, "key_pref_proxy_settings");
        assertTrue(proxy.toString(), proxy instanceof VSocks5DialogActivity);
        // The checkbox enables the proxy fields; user, host and port come back joined as
        // user@host:port in the summary checked below.
        view(proxy, R.id.connect_to_server_via_socks5_proxy).performClick();
        type(proxy, R.id.host_edit, "proxy.lan");
        type(proxy, R.id.port_edit, "1088");
        type(proxy, R.id.user_edit, "me");
        a = click(proxy, R.id.actionbar_done);
        assertTrue(proxy.isFinishing() || proxy.isDestroyed());
        assertTrue(options().proxy_options.enable);
        // After the proxy dialog finishes, the SettingsActivity now running is looked up again
        // rather than reusing a.
        a = running(SettingsActivity.class);
        assertEquals("me@proxy.lan:1088", networkPref(a, "key_pref_proxy_settings").getSummary().toString());

        // Server: a port out of range is refused, a good one is kept.
        Activity server = tapPref(a, "key_pref_server_settings");
        assertTrue(server.toString(), server instanceof ServerOptionsActivity);
        // Clicking the default checkbox lets a custom host and port be typed; is_default_server
        // stays true until a valid save goes through.
        view(server, R.id.use_default_checkbox).performClick();
        type(server, R.id.host_edit, "chat.lan");
        type(server, R.id.port_edit, "70000");
        // 70000 is above 65535, so the field refuses it and stays empty; saving with an empty port
        // then brings up the message box.
        assertEquals("the port field takes 0..65535 only", "", text(server, R.id.port_edit));
        Activity box = click(server, R.id.actionbar_done);
        assertTrue(box.toString(), box instanceof com.belmedex.client.activities.MessageBoxActivity);
        assertEquals("Enter the server address and a port from 1 to 65535", dialogMessage());
        assertTrue(options().network_options.is_default_server);
        // The player for the error sound must be in the started state, which works only because
        // its media info was registered at the top of the test.
        android.media.MediaPlayer player = NotifyTest.playerOf("error");
        assertTrue("the error sound plays from the raw resource", player != null
                && shadowOf(player).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.STARTED);
        // The box is dismissed through its positive button before the valid port is typed into the
        // same editor, which is still open.
        ShadowAlertDialogs.ok();
        follow();
        type(server, R.id.port_edit, "5222");
        click(server, R.id.actionbar_done);
        assertTrue("the editor closes", server.isFinishing() || server.isDestroyed());
        assertFalse(options().network_options.is_default_server);
        a = running(SettingsActivity.class);
        // The summary shows host:port once the engine has accepted the save, so it changes only
        // after the editor closes.
        assertEquals("chat.lan:5222", networkPref(a, "key_pref_server_settings").getSummary().toString());
        shot(a);
        a = back(a);
        assertTrue(a instanceof SettingsActivity);

        // Local settings: message text size, sounds and theme are kept in Settings.
        a = click(a, R.id.chats_view);
        shot(a);
        assertTrue(shows(a, a.getString(R.string.options_chats)));
        // A second "Options" text would mean the activity's bar is still shown above the page's
        // own bar.
        assertFalse("the page shows its own bar only", shows(a, a.getString(R.string.options)));
        clickText(a, a.getString(R.string.messages_text_size));
        // The size dialog's view is a NumberPicker; setting 19 and pressing the positive button
        // writes the value that chatMessagesTextSize reads.
        AlertDialog size = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(size).getView()).setValue(19);
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(19, Settings.chatMessagesTextSize());
        assertTrue(shows(a, "19"));
        a = back(a);
        assertTrue("back on the list with the activity's bar", shows(a, a.getString(R.string.options)));

        a = click(a, R.id.notifications_view);
        advance(300);
        // The switch state is read before and after the click through SettingsNotifications, so
        // the test holds whatever the starting value is.
        boolean outgoing = new SettingsNotifications(a).isNotificationsOutgoingSoundEnabled();
        view(a, R.id.outgoing_sound_switch).performClick();
        assertEquals(!outgoing, new SettingsNotifications(a).isNotificationsOutgoingSoundEnabled());
        a = back(a);

        assertFalse(UIUtils.isNight(a));
        // The theme change is checked on the SettingsActivity running after the 300 ms advance,
        // not on a: the stored flag, the switch and the night bits of the configuration's uiMode.
        view(a, R.id.theme_view).performClick();
        advance(300);
        a = follow();
        a = running(SettingsActivity.class);
        assertTrue(Settings.getInstance().getBoolean("is_dark_default_theme", false));
        assertTrue(((android.support.v7.widget.SwitchCompat) view(a, R.id.theme_switch_view)).isChecked());
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
                a.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        shot(a);
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        // Reads android.R.id.message of the latest dialog, so it throws NullPointerException when
        // no dialog was shown or it has no message view.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView m = d.findViewById(android.R.id.message);
        return m.getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    static final class ShadowAlertDialogs {
        static void ok() {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // button1 is the platform id of a dialog's positive button; settle() runs the work the
            // click posts before returning.
            android.view.View b = d.findViewById(android.R.id.button1);
            b.performClick();
            settle();
        }
    }

    @Test
    public void serverSettingsDialogRefusesABadPortUnknownServerAndWrongCodeThenLoadsTheServer() throws Exception {
        Activity a = publicServerLogin();
        // The private server with its access code is hosted only after the public server login is
        // reached, so the load requests below find it.
        FirstRunTest.hostPrivateServer("chat.lan", 5222, "K7Q2");
        a = menu(a, R.id.menu_advanced_settings);
        Activity dialog = click(a, R.id.load_server_settings_button);
        assertTrue(dialog.toString(), dialog instanceof ServerSettingsActivity);
        // The host is typed in mixed case; the loaded profile later holds it in lower case.
        type(dialog, R.id.server_edit, "Chat.Lan");
        type(dialog, R.id.port_edit, "0");
        // Port 0 is below 1..65535, so the error shows both in VServerSettings.error_message and
        // in the dialog's error view.
        click(dialog, R.id.load_button);
        assertEquals("Invalid port 0: use a port from 1 to 65535", VDataStore.getInstance().obtainObject(VServerSettings.class).error_message);
        assertTrue(view(dialog, R.id.error_message).isShown());
        assertTrue(shows(dialog, "Invalid port 0: use a port from 1 to 65535"));
        shot(dialog);

        // As the first run's private server: a server of this machine, with its access code.
        type(dialog, R.id.server_edit, "other.lan");
        type(dialog, R.id.port_edit, "5222");
        click(dialog, R.id.load_button);
        // An unknown host is reported before any access code is asked for; the next attempt keeps
        // port 5222 and adds a wrong code.
        assertTrue(shows(dialog, "Server other.lan:5222 not found"));
        type(dialog, R.id.server_edit, "Chat.Lan");
        type(dialog, R.id.access_code_edit, "1234");
        click(dialog, R.id.load_button);
        assertTrue(shows(dialog, "Invalid access code"));
        shot(dialog);

        type(dialog, R.id.access_code_edit, "K7Q2");
        click(dialog, R.id.load_button);
        // The right code closes the dialog and fills VOpenProfile, whose domain and port also
        // appear in the login fields of MainActivity.
        assertTrue("the dialog closes", dialog.isFinishing() || dialog.isDestroyed());
        com.belmedex.client.model.VOpenProfile profile = VDataStore.getInstance().obtainObject(com.belmedex.client.model.VOpenProfile.class);
        assertEquals("chat.lan", profile.domain);
        assertEquals(5222, profile.port);
        assertEquals("chat.lan", text(running(com.belmedex.client.activities.MainActivity.class), R.id.login_domain_edit));
        assertEquals("5222", text(running(com.belmedex.client.activities.MainActivity.class), R.id.login_port_edit));
    }
}
