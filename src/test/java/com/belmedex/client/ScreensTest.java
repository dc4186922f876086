/*
 * Opens every screen name listed here inside Robolectric and checks that a new activity comes up
 * for it. Names in NAVIGATED are reached by posting a navigate command through CommandDispatcher.
 * Names in SHOWN are created, shown and later destroyed through Engine.get().proxy. Both loops go
 * through open(), which collects failures instead of stopping, so one assertion reports every
 * screen that failed. A second test feeds a progress event to the files copy dialog and reads its
 * two bars back.
 */
package com.belmedex.client;

import android.app.Activity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.core.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every screen that ActivityController maps opens with its layout, as the engine opens it. */
public class ScreensTest extends AppRun {

    /** Screens the app asks the engine for (vapplicationcontroller navigate). */
    private static final String[] NAVIGATED = {
            "vaccountinfo", "vaccountsecurity", "voptions", "vmemories", "vcalendarmanager", "vrecentfiles"};

    /** Screens the engine opens by itself (VProxyService create, then show). */
    private static final String[] SHOWN = {
            "vaskpassworddialog", "vserversettingsdialog", "vaddcontact", "vsearchcontacts", "vusersbrowser",
            "vasknewsecretdialog", "vfilescopy", "vunlockdialog", "vsocks5dialog", "vmultiplesend",
            "vasksmscodedialog", "vsetsmsphonedialog", "vcheckcertificates"};

    @Test
    public void everyMappedScreenOpens() {
        // The profile gives a running engine and makes main the activity left on top when a screen
        // fails to open.
        Activity main = createProfile("erin", "pw", "erin secret");
        List<String> failed = new ArrayList<>();
        for (String entity : NAVIGATED) {
            Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
            cmd.target = entity;
            CommandDispatcher.getInstance().sendCommand(cmd);
            open(main, entity, failed);
        }
        for (String entity : SHOWN) {
            Engine.get().proxy("create", entity, null);
            Engine.get().proxy("show", entity, null);
            open(main, entity, failed);
            // Destroying the screen and following again clears it away before the next entity, so
            // each check sees only its own screen.
            Engine.get().proxy("destroy", entity, null);
            follow();
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    /** The files copy screen shows the engine's progress against the maximums that come with it. */
    @Test
    public void filesCopyShowsTheProgressAgainstItsMaximums() {
        createProfile("erin", "pw", "erin secret");
        Engine.get().proxy("create", "vfilescopy", null);
        Engine.get().proxy("show", "vfilescopy", null);
        follow();
        // The maximums arrive in the same message as the progress, so the total bar must read 150
        // of 200 and the current bar 3000 of 5000.
        Engine.get().send("vfilescopy", "progress", Engine.obj("total_progress", 150, "total_max", 200,
                "current_progress", 3000, "current_max", 5000, "current_file", "notes.txt"));
        settle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ProgressBar total = d.findViewById(R.id.filescopy_totalprogress);
        android.widget.ProgressBar current = d.findViewById(R.id.filescopy_curprogress);
        assertEquals(200, total.getMax());
        assertEquals(150, total.getProgress());
        assertEquals(5000, current.getMax());
        assertEquals(3000, current.getProgress());
    }

    private void open(Activity main, String entity, List<String> failed) {
        try {
            // follow() gives the activity now on top, and getting main back, or null, means
            // nothing opened. A throwable is recorded against the entity rather than ending the
            // loop.
            Activity a = follow();
            if (a == main || a == null) {
                failed.add(entity + ": not opened");
            } else if (!a.isFinishing()) {
                a.finish();
                follow();
            }
        } catch (Throwable t) {
            failed.add(entity + ": " + t);
        }
    }
}
