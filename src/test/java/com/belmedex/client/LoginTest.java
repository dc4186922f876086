/*
 * Exercises the login screen's menu actions: forgotten secret via an SMS code, removing and
 * reloading a profile, starting a new profile, and resetting server parameters. Most tests create
 * a profile, log out and restart the app to reach the login screen. They then pick a menu item
 * with confirmed, which accepts the warning dialog, and finally check the field texts, the state
 * panel's error text or the profiles kept in VDataStore.
 */
package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.AskSmsCodeActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOpenProfile;

import org.junit.Test;

import java.util.Collections;

import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The login screen's own actions: forgot secret, remove profile, new profile, server parameters. */
public class LoginTest extends AppRun {

    /** The login screen of the next start, after this profile was created and logged out. */
    private Activity loggedOut(String login, String password, String secret) throws Exception {
        // Create, log out, then restart, so the login screen is the one shown at a fresh start
        // with the profile remembered.
        Activity a = createProfile(login, password, secret);
        clickText(a, a.getString(R.string.mmenu_item_logout));
        return restartApp();
    }

    /** Picks the login menu's item and confirms its warning. */
    private Activity confirmed(Activity login, int itemId) {
        menu(login, itemId);
        // Accepts the warning that the menu item raises before the app acts on it.
        SettingsTest.ShadowAlertDialogs.ok();
        return follow();
    }

    @Test
    public void forgotSecretAsksTheSmsCodeThenNewKeysAndSecretOpenTheProfile() throws Exception {
        Activity a = createProfile("fred", "fred pw", "old secret");
        // Storing a phone number in the account's record gives the forgot-secret flow a number to
        // send the SMS code to.
        Engine.get().store.write("account/fred@chat.example.json", Collections.singletonMap("smsPhone", "+491701234567"));
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = confirmed(restartApp(), R.id.menu_openprofile_forgotsecret);
        assertTrue(a instanceof AskSmsCodeActivity);
        a = click(a, R.id.request_sms_code);
        // Appending a digit makes a code that differs from the one sent, which must be refused.
        type(a, R.id.sms_code_edit_text, AccountSecurityTest.lastSmsCode() + "9");
        a = click(a, R.id.ask_sms_code_check_button);
        assertEquals("Invalid code", text(a, R.id.state_panel_label));
        type(a, R.id.sms_code_edit_text, AccountSecurityTest.lastSmsCode());
        a = click(a, R.id.ask_sms_code_check_button);

        assertTrue(a instanceof MainActivity);
        // After the code is checked, the login screen returns with the profile's id filled in and
        // a password field shown.
        assertEquals("fred@chat.example", text(a, R.id.profiles_textview));
        assertTrue(view(a, R.id.login_password_edit).isShown());
        a = newProfile(a, "fred@chat.example", "fred pw", "new secret");
        assertEquals("belmedex:fred@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());

        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        // Once new keys and a new secret are set, the old secret no longer opens the profile.
        type(a, R.id.login_secret_edit, "old secret");
        a = click(a, R.id.login_ok_button);
        assertEquals("Invalid secret phrase", text(a, R.id.state_panel_label));
    }

    @Test
    public void removedProfileLeavesTheListAndItsAccountIsAddedAgain() throws Exception {
        Activity a = confirmed(loggedOut("gina", "gina pw", "gina secret"), R.id.menu_openprofile_removeprofile);
        assertTrue(VDataStore.getInstance().obtainObject(VOpenProfile.class).profiles.isEmpty());
        // Removal empties both the stored profile list and the id field.
        assertEquals("", text(a, R.id.profiles_textview));

        type(a, R.id.profiles_textview, "gina");
        type(a, R.id.login_password_edit, "wrong");
        a = click(a, R.id.login_ok_button);
        // The account still exists on the server, so a wrong password is rejected as such, and the
        // right one leads to a new profile for the same id.
        assertEquals("Invalid password", text(a, R.id.state_panel_label));
        a = newProfile(a, "gina", "gina pw", "another secret");
        assertEquals("belmedex:gina@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
    }

    @Test
    public void reloadKeepsTheLoginOnItsProfile() throws Exception {
        Activity a = confirmed(loggedOut("jim", "pw", "jim secret"), R.id.menu_openprofile_reloadprofile);
        shot(a);
        // Reloading keeps the id in the field, and removal still works afterwards.
        assertEquals("jim@chat.example", text(a, R.id.profiles_textview));
        confirmed(a, R.id.menu_openprofile_removeprofile);
        assertTrue(VDataStore.getInstance().obtainObject(VOpenProfile.class).profiles.isEmpty());
    }

    @Test
    public void newProfileClearsTheIdAndAnExistingIdStays() throws Exception {
        Activity a = menu(loggedOut("hal", "pw", "hal secret"), R.id.menu_openprofile_new_profile);
        // New profile clears the id; typing an existing id then brings up the secret field.
        assertEquals("", text(a, R.id.profiles_textview));
        assertTrue(view(a, R.id.login_password_edit).isShown());
        type(a, R.id.profiles_textview, "hal@chat.example");
        assertEquals("hal@chat.example", text(a, R.id.profiles_textview));
        assertTrue(view(a, R.id.login_secret_edit).isShown());
    }

    @Test
    public void resetServerSettingsShowsTheDefaultServer() {
        Activity a = menu(publicServerLogin(), R.id.menu_advanced_settings);
        type(a, R.id.login_domain_edit, "other.example");
        type(a, R.id.login_port_edit, "1");
        a = click(a, R.id.reset_server_settings_to_default_button);
        // The reset button restores the default server, chat.example on port 5222, over the typed
        // values.
        assertEquals("chat.example", text(a, R.id.login_domain_edit));
        assertEquals("5222", text(a, R.id.login_port_edit));
    }

    @Test
    public void backFromTheSecretPageClearsTheError() {
        Activity a = secretPage(publicServerLogin(), "ivy", "pw");
        type(a, R.id.newprofile_secret1, "one secret");
        // With only the first secret typed, Next stays disabled.
        assertFalse(view(a, R.id.newprofile_next).isEnabled());
        a = click(a, R.id.newprofile_back);
        makeKeys(a);
        // After going back and making keys again, Next is enabled, so the earlier state did not
        // carry over.
        assertTrue(view(a, R.id.newprofile_next).isEnabled());
    }
}
