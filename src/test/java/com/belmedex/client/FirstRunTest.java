/*
 * Drives the first-run server setup through real activities, using AppRun's launch, click, type
 * and view helpers. A servers.json written into the engine store plays the server side. The
 * activity under test reads it when Next submits an address or a configuration file. Each test
 * picks a server kind with choose, checks the error text at each wrong step, and ends by reading
 * the account's full id from VDataStore, which newProfile fills.
 */
package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** First-run server setup: public, private server with access code, configuration file. */
public class FirstRunTest extends AppRun {

    /** As the administrator of this machine's server would: a private server and its access code. */
    static void hostPrivateServer(String domain, int port, String code) throws Exception {
        // Overwrites servers.json with a one-entry JSON array built by string concatenation, so
        // domain and code must hold no quote or backslash; ("corp.example", 5223, "K7Q2") writes
        // [{"domain":"corp.example","port":5223,"access_code":"K7Q2"}].
        Files.write(new File(Engine.get().store.root, "servers.json").toPath(),
                ("[{\"domain\":\"" + domain + "\",\"port\":" + port + ",\"access_code\":\"" + code + "\"}]")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** From the welcome page to the server page, with this server kind chosen, then Next. */
    private Activity choose(int radio) {
        // The login button leads from the welcome page to the server page; the radio is clicked on
        // that same activity, and Next returns whatever activity follows.
        Activity a = launch();
        a = click(a, R.id.login_button);
        view(a, radio).performClick();
        return click(a, R.id.next_view);
    }

    @Test
    public void privateServerWithItsAccessCodeLeadsToTheLogin() throws Exception {
        Activity a = choose(R.id.private_server_view);
        // The server list is written after the server page is already shown, so the steps below
        // depend on it being looked up only when an address is submitted.
        hostPrivateServer("corp.example", 5223, "K7Q2");
        assertTrue(view(a, R.id.login_view).isShown());
        assertFalse(view(a, R.id.public_server_view).isShown());

        // Harmless mistake: no address.
        a = click(a, R.id.next_view);
        // An empty address keeps the user on the same page with a visible error instead of moving
        // on.
        assertEquals("Enter the server address", text(a, R.id.error_view));
        assertTrue(view(a, R.id.error_view).isShown());

        type(a, R.id.login_view, "corp.example");
        a = click(a, R.id.next_view);
        // A listed domain reveals the access-code field and hides the earlier error.
        assertTrue(view(a, R.id.access_code_view).isShown());
        assertFalse(view(a, R.id.error_view).isShown());

        type(a, R.id.access_code_view, "1234");
        a = click(a, R.id.next_view);
        assertEquals("Invalid access code", text(a, R.id.error_view));
        shot(a);

        type(a, R.id.access_code_view, "K7Q2");
        a = click(a, R.id.next_view);
        assertTrue(view(a, R.id.profiles_textview).isShown());
        a = newProfile(a, "erin", "pw", "erin secret");
        assertTrue(a instanceof MainActivity);
        assertEquals("belmedex:erin@corp.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
    }

    @Test
    public void unknownPrivateServerIsRefused() throws Exception {
        Activity a = choose(R.id.private_server_view);
        hostPrivateServer("corp.example", 5223, "K7Q2");
        type(a, R.id.login_view, "other.example");
        a = click(a, R.id.next_view);
        // The error names the typed domain, and the address field stays shown so it can be
        // corrected.
        assertEquals("Server other.example not found", text(a, R.id.error_view));
        assertTrue(view(a, R.id.login_view).isShown());
    }

    @Test
    public void localConfigurationFileSetsTheServer() throws Exception {
        Activity a = choose(R.id.load_conf_file_view);
        hostPrivateServer("lab.example", 5300, "ZX9");
        assertTrue(view(a, R.id.local_file_view).isShown());
        view(a, R.id.local_file_view).performClick();
        a = click(a, R.id.next_view);
        assertTrue(view(a, R.id.local_file_edit_view).isShown());

        // A file that names the server with a stale code, then the right one.
        File conf = new File(RuntimeEnvironmentFiles.dir(), "lab.conf");
        // Same domain and port as the hosted server but with a stale code, so the flow reaches the
        // code check rather than a "not found" error.
        Files.write(conf.toPath(), "{\"domain\":\"lab.example\",\"port\":5300,\"access_code\":\"OLD\"}".getBytes(StandardCharsets.UTF_8));
        // The file path is handed over through the view's tag, which takes the place of a file
        // picker.
        view(a, R.id.local_file_edit_view).setTag(conf.getAbsolutePath());
        a = click(a, R.id.next_view);
        assertEquals("Invalid access code", text(a, R.id.error_view));

        // Only the file is rewritten and the tag is left as it was, so the next Next reads the
        // file again.
        Files.write(conf.toPath(), "{\"domain\":\"lab.example\",\"port\":5300,\"access_code\":\"ZX9\"}".getBytes(StandardCharsets.UTF_8));
        a = click(a, R.id.next_view);
        a = newProfile(a, "finn", "pw", "finn secret");
        assertEquals("belmedex:finn@lab.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
    }

    /** A folder for files the user has on the device. */
    static final class RuntimeEnvironmentFiles {
        static File dir() {
            // The app-specific external files folder; mkdirs creates it when absent, and its
            // result is ignored when the folder already exists.
            File d = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            d.mkdirs();
            return d;
        }
    }
}
