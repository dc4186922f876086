/*
 * Covers the app lock and the problem report. The first test locks from the main menu, checks the
 * static VAccount.sLocked flag and the closed screens, then unlocks through the UnlockDialog
 * fragment's EditText and OK button. The second starts an Apache FtpServer on loopback with the
 * app's report credentials and points the report settings at it. It then sends a report and polls
 * the server's home folder until the uploaded file appears.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.activities.SendReportActivity;
import com.belmedex.client.activities.UnlockActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.utils.Utils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock and unlock, problem report uploaded to this machine's FTP server. */
public class LockReportTest extends AppRun {

    /** Types the code into the unlock dialog and taps OK. */
    private Activity unlockWith(Activity unlock, String code) {
        // The unlock screen shows its code prompt as a support DialogFragment tagged
        // "UnlockDialog"; its AlertDialog holds the code field and the OK button.
        DialogFragment f = (DialogFragment) ((AppCompatActivity) unlock).getSupportFragmentManager().findFragmentByTag("UnlockDialog");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns whichever activity is on top after OK, which is the main screen once the code
        // matches.
        return follow();
    }

    @Test
    public void lockClosesTheScreensAndTheRightCodeUnlocks() {
        Activity main = createProfile("gina", "pw", "gina secret");
        Activity a = clickText(main, main.getString(R.string.mmenu_item_lock));
        assertTrue(VAccount.sLocked);
        // Locking must finish the screens behind it, not only cover them.
        assertTrue("the main screen closed", main.isFinishing() || main.isDestroyed());
        assertTrue(a instanceof UnlockActivity);

        // A wrong code keeps the app locked.
        a = unlockWith(a, "not it");
        // A wrong code gives a toast, and the unlock screen stays open with the lock flag still
        // set.
        assertEquals("Invalid unlock code", ShadowToast.getTextOfLatestToast());
        assertTrue(VAccount.sLocked);
        assertFalse(a.isFinishing());

        Activity back = unlockWith(a, "gina secret");
        assertFalse(VAccount.sLocked);
        assertTrue("the unlock screen closed", a.isFinishing() || a.isDestroyed());
        assertTrue(back instanceof MainActivity);
        // A fresh profile has no contacts, so the main screen shows a count of zero.
        assertTrue(shows(back, "Contacts - 0"));
    }

    @Test
    public void reportIsUploadedToTheFtpServer() throws Exception {
        File inbox = Files.createTempDirectory("ftp-inbox").toFile();
        int port;
        // Port 0 asks the system for a free port; the socket closes at the end of the try so the
        // FTP listener can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        // The server accepts the same user and password the app uploads with, with write
        // permission in a temporary home folder.
        user.setName(WConst.FTP_USER);
        user.setPassword(WConst.FTP_PASSWORD);
        user.setHomeDirectory(inbox.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            Activity main = createProfile("hank", "pw", "hank secret");
            // Host and port are set after the profile exists, and they send the upload to the
            // local server.
            Settings.getInstance().setString(Utils.KEY_REPORT_FTP_HOST, "127.0.0.1");
            Settings.getInstance().setInt(Utils.KEY_REPORT_FTP_PORT, port);
            Activity a = clickText(main, main.getString(R.string.mmenu_item_feedback));
            assertTrue(a instanceof SendReportActivity);
            a = click(a, R.id.ask_question_button);
            type(a, R.id.from, "hank@mail.example");

            // An empty report is refused and nothing is sent.
            menu(a, R.id.menu_report_send);
            // Sending with an empty message leaves the report screen open.
            assertFalse(a.isFinishing());

            // Typed a keystroke at a time, "Login fails" tries to open no log viewer (nor toasts that none can).
            int toasts = ShadowToast.shownToastCount();
            EditText message = view(a, R.id.report_message);
            message.requestFocus();
            // Appending a character at a time fires the text watchers once per keystroke, as
            // typing would.
            for (char c : "Login fails".toCharArray()) {
                message.append(String.valueOf(c));
            }
            settle();
            // Neither a started activity nor a new toast may follow from typing those words.
            assertNull("no log viewer started", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals("no toast from opening the log", toasts, ShadowToast.shownToastCount());
            assertEquals("Login fails", message.getText().toString());

            type(a, R.id.report_message, "The chat list does not scroll");
            menu(a, R.id.menu_report_send);
            // A successful send closes the screen, while the upload finishes in the background.
            assertTrue(a.isFinishing());

            File report = null;
            // Polls at most 500 times with 10 ms of clock each, so up to 5000 ms, for a file named
            // report_..._report_....txt.
            for (int i = 0; i < 500 && report == null; i++) {
                advance(10);
                File[] files = inbox.listFiles((d, n) -> n.startsWith("report_") && n.contains("_report_") && n.endsWith(".txt"));
                report = files != null && files.length > 0 ? files[0] : null;
            }
            assertNotNull("the report reached the FTP server", report);
            String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("From: 'hank@mail.example'"));
            assertTrue(text, text.contains("The chat list does not scroll"));
            // The profile line shows the login on the default chat.example server.
            assertTrue(text, text.contains("Profile: hank@chat.example"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            ftp.stop();
        }
    }
}
