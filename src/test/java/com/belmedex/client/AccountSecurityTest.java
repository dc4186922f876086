/*
 * Drives the account security screen end to end through the AppRun helpers, as a user would. Each
 * test creates a profile from the launcher and opens Security from the drawer. It then works the
 * preference rows and the dialogs or activities they open, checking toasts, summaries and state
 * labels after every step. Protected settings ask for the secret phrase in a second dialog, which
 * the tests take as the latest dialog. The helpers at the end walk the view tree to find a
 * preference's summary and a dialog's shown edit fields, and fill settles so the app sees typed
 * text before OK is tapped.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belmedex.client.activities.AccountSecurityActivity;
import com.belmedex.client.activities.ChooseACountryActivity;
import com.belmedex.client.activities.NewProfileActivity;
import com.belmedex.client.activities.SetSmsPhoneActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.core.Engine;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Account security: password, secret (change keys), lock code, SMS phone. */
public class AccountSecurityTest extends AppRun {

    @Test
    public void changePasswordRefusesWrongOldPasswordAndDifferingRepeat() {
        Activity main = createProfile("erin", "first pw", "erin secret");
        Activity a = clickText(main, "Security");
        assertTrue(a instanceof AccountSecurityActivity);

        AlertDialog d = (AlertDialog) pref(a, "Change password");
        // The fields come in view-tree order: current password, new password, repeat; the list
        // stays valid while this dialog stays open.
        List<EditText> edits = edits(d);
        // The harmless mistake: the repeat differs from the new password; nothing is sent.
        fill(edits, "first pw", "second pw", "second pv");
        ok(d);
        assertEquals(a.getString(R.string.new_entered_password_and_check_password_do_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // The repeat now matches, so the check moves on to the current password.
        fill(edits, "wrong pw", "second pw", "second pw");
        ok(d);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
        // After a refusal the same dialog and its fields are reused for the next try.
        assertTrue("the dialog stays open for another try", d.isShowing());

        fill(edits, "first pw", "second pw", "second pw");
        ok(d);
        assertEquals("The password is changed", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());

        // The old password no longer changes it.
        d = (AlertDialog) pref(a, "Change password");
        fill(edits(d), "first pw", "third pw", "third pw");
        ok(d);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeSecretThroughChangeKeysThenOpenWithTheNewOne() throws Exception {
        Activity main = createProfile("fred", "pw", "old secret");
        Activity a = clickText(main, "Security");
        // pref returns null here because the tap opened no new dialog: it starts the new-profile
        // screen instead, fetched below with running.
        assertEquals(null, pref(a, "Private secret"));
        Activity keys = running(NewProfileActivity.class);
        assertTrue(keys != null && !keys.isFinishing());
        type(keys, R.id.newprofile_actualsecret, "not it");
        // Next stays disabled until the typed current secret is the right one.
        assertFalse("Next waits for the current secret", view(keys, R.id.newprofile_next).isEnabled());
        type(keys, R.id.newprofile_actualsecret, "old secret");
        // The first Next leads to the keys page; makeKeys drags across the whole progress range,
        // and the second Next opens the new-secret page.
        click(keys, R.id.newprofile_next);
        makeKeys(keys);
        click(keys, R.id.newprofile_next);
        type(keys, R.id.newprofile_secret1, "new secret");
        type(keys, R.id.newprofile_secret2, "new secret");
        click(keys, R.id.newprofile_next);
        // Confirming the new secret twice ends the screen and brings back Security.
        assertTrue(keys.isFinishing() || keys.isDestroyed());

        // A protected setting asks for the secret (checked against VAccount.eps): the old one is
        // refused, the new one accepted and the setting comes back from the engine.
        AlertDialog choice = (AlertDialog) pref(a, a.getString(R.string.account_security_hide_ip_during_calls));
        row(choice, 1);
        ok(choice);
        // After OK, the newest dialog is the secret prompt for the protected setting.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(edits(ask), "old secret");
        ok(ask);
        assertEquals(a.getString(R.string.invalid_secret), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        fill(edits(ask), "new secret");
        ok(ask);
        assertFalse(ask.isShowing());
        assertEquals(a.getString(R.string.account_security_hide_ip_for_all_contacts),
                summary(a, a.getString(R.string.account_security_hide_ip_during_calls)));

        // Logging out and restarting as a new process shows that the stored profile opens only
        // with the new secret.
        main = back(a);
        clickText(main, main.getString(R.string.mmenu_item_logout));
        a = restartApp();
        type(a, R.id.login_secret_edit, "old secret");
        a = click(a, R.id.login_ok_button);
        assertEquals("Invalid secret phrase", text(a, R.id.state_panel_label));
        type(a, R.id.login_secret_edit, "new secret");
        a = click(a, R.id.login_ok_button);
        // The opened account's full id is the login under the server's domain.
        assertEquals("belmedex:fred@chat.example", VDataStore.getInstance().obtainObject(VAccount.class).vid.fullID());
    }

    @Test
    public void backFromTheNewSecretPageClearsTheError() {
        // Typing only the first new secret leaves Next disabled. Back returns to the keys page,
        // which needs keys made again. Then Next must be enabled again, so the disabled state from
        // the secret page is not carried back.
        Activity a = clickText(createProfile("hank", "pw", "hank secret"), "Security");
        pref(a, "Private secret");
        Activity keys = running(NewProfileActivity.class);
        type(keys, R.id.newprofile_actualsecret, "hank secret");
        click(keys, R.id.newprofile_next);
        makeKeys(keys);
        click(keys, R.id.newprofile_next);
        type(keys, R.id.newprofile_secret1, "one secret");
        assertFalse(view(keys, R.id.newprofile_next).isEnabled());
        click(keys, R.id.newprofile_back);
        makeKeys(keys);
        shot(keys);
        assertTrue(view(keys, R.id.newprofile_next).isEnabled());
    }

    @Test
    public void lockCodeAndSmsPhoneSetUp() {
        Activity main = createProfile("gina", "pw", "gina secret");
        Activity a = clickText(main, "Security");

        AlertDialog d = (AlertDialog) pref(a, "Use for unlock");
        // Row 2 of the unlock choice shows two code fields: the code and its repeat.
        row(d, 2);
        fill(edits(d), "2468", "2486");
        // Mismatched codes give a toast and keep the dialog open; the fields are filled again
        // below.
        ok(d);
        assertEquals(a.getString(R.string.codes_didn_t_match), ShadowToast.getTextOfLatestToast());
        fill(edits(d), "2468", "2468");
        ok(d);
        // Matching codes lead to the secret prompt before the choice is stored.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(edits(ask), "gina secret");
        ok(ask);
        assertEquals("Unlock code", summary(a, "Use for unlock"));

        // The SMS row first asks for the secret; only then is SetSmsPhoneActivity started.
        pref(a, "SMS confirmation");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(edits(ask), "gina secret");
        ok(ask);
        Activity sms = running(SetSmsPhoneActivity.class);
        assertTrue(view(sms, R.id.set_sms_phone_waiting_for_phone).isShown());
        View country = view(sms, R.id.choose_a_country_view);
        long t = android.os.SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the country view is enough here to start the chooser for a
        // result.
        country.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The request is peeked before follow takes it, so the chooser's result can later be
        // delivered for this same intent.
        Intent request = shadowOf(sms).peekNextStartedActivityForResult().intent;
        Activity chooser = follow();
        assertTrue(chooser instanceof ChooseACountryActivity);
        // The country list fills after a delay, so the clock is run on before the rows are
        // searched.
        advance(1000);
        shot(chooser);
        android.support.v7.widget.RecyclerView list = view(chooser, R.id.countries_list);
        pickCountry(list, "+49");
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to the SMS screen by hand, and follow lets it react.
        shadowOf(sms).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        follow();
        // The chosen "+49" shows as its digits alone.
        assertEquals("49", text(sms, R.id.country_code_view));
        type(sms, R.id.national_number_view, "1701234567");
        click(sms, R.id.set_sms_phone_next);
        assertTrue(view(sms, R.id.set_sms_phone_waiting_for_code).isShown());

        // The confirmation code is read back from the local gateway's outbox, not typed from a
        // fixed value.
        type(sms, R.id.received_code_edit_text, lastSmsCode());
        type(sms, R.id.new_secret_pin_code_edit_text, "7777");
        type(sms, R.id.repeat_secret_pin_code_edit_text, "7778");
        click(sms, R.id.set_sms_phone_next);
        // Differing PINs keep the screen waiting for the code and show this label.
        assertEquals("The PIN codes are empty or differ", text(sms, R.id.state_panel_label));
        type(sms, R.id.repeat_secret_pin_code_edit_text, "7777");
        click(sms, R.id.set_sms_phone_next);
        assertTrue(view(sms, R.id.set_sms_phone_idle).isShown());
        assertEquals("SMS confirmation uses +491701234567", text(sms, R.id.state_panel_label));
    }

    /** A 1-minute inactivity lock locks after a minute without use, and not before. */
    @Test
    public void inactivityLockLocksAfterAMinuteWithoutUse() {
        Activity main = createProfile("gina", "pw", "gina secret");
        Activity a = clickText(main, "Security");
        // Row 1 sets the one-minute lock; the secret prompt follows.
        row((AlertDialog) pref(a, a.getString(R.string.inactivity_before_lock)), 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        fill(edits(ask), "gina secret");
        ok(ask);
        back(a);

        // 50 s have passed, less than the minute, so the account is still open.
        advance(50000);
        assertFalse("not before a minute", VAccount.sLocked);
        // Opening and leaving Security counts as use and starts the minute again. After 50 s more
        // it is 50 s since use, still open; after 15 s more it is 65 s, past the minute, so it
        // locks.
        back(clickText(main, "Security"));
        advance(50000);
        assertFalse("a use starts the minute again", VAccount.sLocked);
        advance(15000);
        assertTrue(VAccount.sLocked);
        // The lock opens UnlockActivity.
        assertTrue(follow() instanceof com.belmedex.client.activities.UnlockActivity);
    }

    /** Taps the country row whose code reads this. */
    private void pickCountry(android.support.v7.widget.RecyclerView list, String code) {
        // The list is read on a background thread; wait for it as a user would.
        long until = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s of wall time, running the app clock 200 ms at a time. If the list
        // never fills, the loops below find nothing and the method fails with "no country".
        while (list.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < until) {
            advance(200);
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only bound rows are children, so each position is scrolled into view and laid out
            // before the visible children are scanned.
            list.scrollToPosition(i);
            settle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (code.contentEquals(((android.widget.TextView) row.findViewById(R.id.code_view)).getText())) {
                    row.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no country " + code);
    }

    /** The code in the last SMS this machine's gateway sent. */
    static String lastSmsCode() {
        // The outbox is a JSON file under the engine store's root directory.
        java.io.File outbox = new java.io.File(Engine.get().store.root, "sms_outbox.json");
        try {
            String json = new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("code: (\\d+)").matcher(json);
            String last = null;
            // Keeps the last match, so the newest SMS wins; the result is null when no "code:
            // digits" text is found.
            while (m.find()) {
                last = m.group(1);
            }
            return last;
        } catch (java.io.IOException e) {
            // A missing or unreadable outbox fails the test.
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** The summary the preference with this title shows. */
    protected static String summary(Activity a, String title) {
        // Takes the first ListView found depth-first on the screen as the preference list.
        ListView list = listOf(a.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                CharSequence s = ((Preference) item).getSummary();
                // A preference without a summary gives null rather than the text "null".
                return s == null ? null : s.toString();
            }
        }
        throw new AssertionError("no preference \"" + title + "\"");
    }

    /** The shown edit fields of the dialog, top to bottom. */
    protected static List<EditText> edits(Dialog d) {
        List<EditText> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<EditText> found) {
        // Hidden fields are skipped, so a dialog showing only some of its rows yields just those,
        // in pre-order tree order.
        if (v instanceof EditText && v.isShown()) {
            found.add((EditText) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    protected static void fill(List<EditText> edits, String... texts) {
        // Fills fields from the first on; extra fields keep their text, and more texts than fields
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) {
            edits.get(i).setText(texts[i]);
        }
        // Settling lets the app's text watchers run before the test taps a button.
        settle();
    }
}
