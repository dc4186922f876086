/*
 * Runs the sign-up flow against a RegistrationSite served on this machine, then the first login
 * that follows it. welcomePage starts the app, starts the site on the engine's store root and
 * points the "registration_root_url" setting at it; signUpPage and submit build on that page. The
 * site writes accounts to profiles.json under the store root, which the tests read to see whether
 * an account was made. stopSite stops the site after each test.
 */
package com.belmedex.client;

import android.app.Activity;
import android.content.Intent;

import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.NewProfileActivity;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.core.Engine;
import standin.web.RegistrationSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up on the registration web site (its stand-in on 127.0.0.1), then the first login. */
public class SignUpTest extends AppRun {

    /**
     * Set by welcomePage; it stays null when a test fails before that point, which stopSite
     * checks.
     */
    private RegistrationSite mSite;

    /** The welcome page, with the app's registration URL pointed at this machine's site. */
    private Activity welcomePage() throws Exception {
        Activity a = launch();
        mSite = new RegistrationSite(Engine.get().store.root, "chat.example",
                Files.createTempDirectory("registration-site").toFile());
        // Set before any page that talks to the site is opened, so those pages use this machine's
        // site.
        Settings.getInstance().setString("registration_root_url", mSite.rootUrl());
        return a;
    }

    private Activity signUpPage() throws Exception {
        return click(welcomePage(), R.id.signup_button);
    }

    /** Fills the form and taps OK, then waits for the site's answer. */
    private Activity submit(Activity a, String login, String password, String email) {
        type(a, R.id.registration_login_edit, login);
        type(a, R.id.registration_password_edit, password);
        type(a, R.id.registration_email_edit, email);
        a = click(a, R.id.registration_ok_button);
        // The OK button is disabled while the request runs; the loop advances 10 ms at a time
        // until it is enabled again, the button is gone, or 500 steps (5 s of looper time) pass.
        for (int i = 0; i < 500 && a.findViewById(R.id.registration_ok_button) != null
                && !a.findViewById(R.id.registration_ok_button).isEnabled(); i++) {
            advance(10);
        }
        return follow();
    }

    private void waitForSession(Activity a) {
        // Waits the same way, up to 500 steps of 10 ms, for the page to enable OK before any form
        // is sent.
        for (int i = 0; i < 500 && !view(a, R.id.registration_ok_button).isEnabled(); i++) {
            advance(10);
        }
    }

    @After
    public void stopSite() {
        if (mSite != null) {
            mSite.stop();
        }
    }

    @Test
    public void signedUpAccountLogsInAndGetsItsKeys() throws Exception {
        Activity reg = signUpPage();
        assertTrue(reg instanceof RegistrationActivity);
        waitForSession(reg);
        Activity a = submit(reg, "dave", "dave pass 1", "dave@mail.example");
        assertTrue(shows(a, String.format(a.getString(R.string.registration_success), "dave@mail.example")));
        String profiles = new String(Files.readAllBytes(new File(Engine.get().store.root, "profiles.json").toPath()), StandardCharsets.UTF_8);
        // The site writes the new account into profiles.json, so the login appearing there proves
        // the sign-up reached it.
        assertTrue(profiles, profiles.contains("\"login\":\"dave\""));

        // "Sign in": back on the welcome page with the result, then the login signs in by itself.
        a = click(a, R.id.signin_button);
        assertTrue(reg.isFinishing());
        MainActivity main = running(MainActivity.class);
        // The welcome page started registration for a result; the test hands reg's result code and
        // intent to main through Robolectric, since it does not deliver them by itself.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        a = follow();
        assertTrue(a instanceof NewProfileActivity);

        // Keys are made before the secret page; afterwards there is exactly one profile, for the
        // new login on the site's domain.
        makeKeys(a);
        a = click(a, R.id.newprofile_next);
        type(a, R.id.newprofile_secret1, "dave secret");
        type(a, R.id.newprofile_secret2, "dave secret");
        a = click(a, R.id.newprofile_next);
        assertTrue(a instanceof MainActivity);
        assertEquals("belmedex:dave@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
        assertEquals(1, Engine.get().store.profiles().size());
    }

    @Test
    public void loginMenuSignsUpAndOpensTheRestorePasswordPage() throws Exception {
        Activity a = click(welcomePage(), R.id.login_button);
        view(a, R.id.public_server_view).performClick();
        a = click(a, R.id.next_view);
        android.support.v7.widget.Toolbar bar = view(a, R.id.toolbar);
        // The forgot-password item starts an activity whose data is the site root plus
        // "en/restore_password"; it is read from the application's started activities.
        bar.getMenu().performIdentifierAction(R.id.menu_openprofile_forgotpwd, 0);
        settle();
        Intent page = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mSite.rootUrl() + "en/restore_password", page.getDataString());
        assertTrue(menu(a, R.id.menu_sign_up) instanceof RegistrationActivity);
    }

    @Test
    public void siteRefusesBadLoginsAndPasswords() throws Exception {
        Activity a = signUpPage();
        waitForSession(a);
        // Each refused form leaves the page open with the site's message: "ab" is too short, "Bad
        // Name" holds a space and capitals, and "12345" has only five characters.
        a = submit(a, "ab", "long enough", "ab@mail.example");
        assertEquals("The login must have 3 to 32 characters", text(a, R.id.registration_error));
        a = submit(a, "Bad Name", "long enough", "ab@mail.example");
        assertEquals("The login may hold only letters, digits, _ and -", text(a, R.id.registration_error));
        a = submit(a, "abe", "12345", "ab@mail.example");
        assertEquals("The password must have at least 6 characters", text(a, R.id.registration_error));
        // None of the refused forms creates profiles.json, so the site stored nothing for them.
        assertFalse(new File(Engine.get().store.root, "profiles.json").exists());
    }
}
