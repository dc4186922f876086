/*
 * Covers starting and ending the app in Robolectric: the welcome page on a first launch, creating
 * and opening a profile, the secret check on login, and quitting from the login screen or the
 * drawer. Quitting must end the engine, so that Engine.get() returns null, and must close every
 * screen. ShadowKilledProcess records the app's running flag at the first killProcess call. The
 * drawer test uses it to check that the flag was cleared before the process would end.
 */
package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start, create a profile, open it, quit and log out. */
public class StartTest extends AppRun {

    @Test
    public void firstStartShowsTheWelcomePage() {
        Activity a = launch();
        assertTrue(a instanceof MainActivity);
        assertTrue(view(a, R.id.login_button).isShown());
    }

    @Test
    public void newProfileOpensOnTheMainScreen() {
        Activity a = createProfile("alice", "pass1", "alpha beta");
        assertTrue(a instanceof MainActivity);
        assertEquals("belmedex:alice@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
        assertTrue(shows(a, "Contacts - 0"));
    }

    @Test
    public void differingSecretsKeepNextDisabled() {
        Activity a = secretPage(publicServerLogin(), "bob", "pw");
        type(a, R.id.newprofile_secret1, "one secret");
        type(a, R.id.newprofile_secret2, "another");
        // Both fields are filled and the phrases differ, so the state label shows the mismatch and
        // Next stays disabled.
        assertEquals("The secret phrases differ", text(a, R.id.state_panel_label));
        assertTrue(!view(a, R.id.newprofile_next).isEnabled());
    }

    @Test
    public void logoutThenOpenWithTheSecretOnly() throws Exception {
        Activity a = createProfile("carol", "pw", "my secret");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        // Logging out ends the engine; restartApp starts the app again, and the login screen then
        // offers the saved profile with only the secret field.
        assertNull("the engine ended", Engine.get());

        a = restartApp();
        assertEquals("carol@chat.example", text(a, R.id.profiles_textview));
        assertTrue(view(a, R.id.login_secret_edit).isShown());
        type(a, R.id.login_secret_edit, "wrong");
        a = click(a, R.id.login_ok_button);
        // A wrong secret leaves the screen open with state error and errCode S_ERROR_PASSPHRASE in
        // VOpenProfile; the right secret then opens the account.
        assertEquals("Invalid secret phrase", text(a, R.id.state_panel_label));
        com.belmedex.client.model.VOpenProfile login = VDataStore.getInstance().obtainObject(com.belmedex.client.model.VOpenProfile.class);
        assertEquals(com.belmedex.client.model.VOpenProfile.OpenProfileDialogState.error, login.state);
        assertEquals(com.belmedex.client.model.VOpenProfile.OpenProfileDialogErrCode.S_ERROR_PASSPHRASE, login.errCode);

        type(a, R.id.login_secret_edit, "my secret");
        a = click(a, R.id.login_ok_button);
        assertEquals("belmedex:carol@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
    }

    @Test
    public void quitFromTheLoginScreenEndsTheEngine() {
        Activity a = publicServerLogin();
        Activity top = menu(a, R.id.menu_openprofile_quit);
        assertNull(Engine.get());
        assertNull("every screen closed", top);
        assertTrue(a.isFinishing() || a.isDestroyed());
    }

    /** As on a device, where nothing runs after the process is killed: keeps the running flag of that moment. */
    @Implements(android.os.Process.class)
    public static class ShadowKilledProcess extends ShadowProcess {
        /**
         * Null until the first kill; the drawer test resets it first because a static field
         * outlives a single test in one JVM.
         */
        static Boolean sRunningAtKill;

        @Implementation
        protected static void killProcess(int pid) {
            // Only the first call records, so a later kill cannot overwrite the value seen when
            // the process first ended.
            if (sRunningAtKill == null) {
                sRunningAtKill = Settings.getInstance().getIsAppRunning();
            }
            // Delegating keeps Robolectric's own killProcess behaviour after the flag is recorded.
            ShadowProcess.killProcess(pid);
        }
    }

    @Test
    @Config(shadows = ShadowKilledProcess.class)
    public void quitFromTheDrawerEndsTheEngine() throws Exception {
        ShadowKilledProcess.sRunningAtKill = null;
        Activity main = createProfile("dave", "pw", "dave secret");
        ((android.support.v4.widget.DrawerLayout) view(main, R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        // With the drawer opened without animation, a second of looper time lets the Quit item lay
        // out so it can be found by its text.
        advance(1000);
        assertTrue("the drawer shows Quit", shows(main, main.getString(R.string.mmenu_item_quit)));
        Activity top = clickText(main, main.getString(R.string.mmenu_item_quit));
        assertNull(Engine.get());
        assertNull("every screen closed", top);
        assertTrue(main.isFinishing() || main.isDestroyed());
        // Joining the threads whose names begin with "StartCoreThread", up to 10 s each, lets any
        // killProcess they make run before the flag is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("StartCoreThread")) {
                t.join(10000);
            }
        }
        assertEquals("the running flag is cleared before the process ends", Boolean.FALSE, ShadowKilledProcess.sRunningAtKill);
    }
}
