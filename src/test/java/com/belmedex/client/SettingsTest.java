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

/** J23 settings: the engine's options, the proxy and server dialogs, and the local settings. */
public class SettingsTest extends AppRun {

    private static VOptions options() {
        return VDataStore.getInstance().obtainObject(VOptions.class);
    }

    /** The preference row of the network options screen shown in the settings container. */
    private static Preference networkPref(Activity settings, String key) {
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
                list.performItemClick(list.getChildCount() > i ? list.getChildAt(i) : null, i, list.getAdapter().getItemId(i));
                return follow();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsFromTheDrawerShowAndChangeTheEngineOptions() {
        Activity main = createProfile("alice", "pass1", "alpha beta");
        Activity a = clickText(main, main.getString(R.string.mmenu_item_options));
        assertTrue(a.toString(), a instanceof SettingsActivity);
        assertTrue(shows(a, a.getString(R.string.options)));
        assertEquals(a.getString(R.string.app_name) + " 2.1.3.1", text(a, R.id.version_view));
        assertEquals(VOptions.SyncPeriod.PERIOD_1_MONTH, options().sync_period);

        // Synchronization period: the engine keeps it and sends the options back.
        a = click(a, R.id.synchronization_view);
        AlertDialog sync = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        sync.getListView().setItemChecked(2, true);
        sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(VOptions.SyncPeriod.PERIOD_6_MONTH, options().sync_period);

        // Connection: the proxy through the socks5 dialog.
        a = click(a, R.id.connection_options_view);
        advance(300);
        assertEquals(a.getString(R.string.proxy_server_not_used), networkPref(a, "key_pref_proxy_settings").getSummary().toString());
        Activity proxy = tapPref(a, "key_pref_proxy_settings");
        assertTrue(proxy.toString(), proxy instanceof VSocks5DialogActivity);
        view(proxy, R.id.connect_to_server_via_socks5_proxy).performClick();
        type(proxy, R.id.host_edit, "proxy.lan");
        type(proxy, R.id.port_edit, "1088");
        type(proxy, R.id.user_edit, "me");
        a = click(proxy, R.id.actionbar_done);
        assertTrue(proxy.isFinishing() || proxy.isDestroyed());
        assertTrue(options().proxy_options.enable);
        assertEquals("me@proxy.lan:1088", networkPref(running(SettingsActivity.class), "key_pref_proxy_settings").getSummary().toString());
    }
}
