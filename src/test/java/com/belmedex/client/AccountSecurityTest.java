package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belmedex.client.activities.AccountSecurityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J22 account security: password, secret (change keys), lock code, SMS phone. */
public class AccountSecurityTest extends AppRun {

    @Test
    public void changePasswordRefusesWrongOldPasswordAndDifferingRepeat() {
        Activity main = createProfile("erin", "first pw", "erin secret");
        Activity a = clickText(main, "Security");
        assertTrue(a instanceof AccountSecurityActivity);

        AlertDialog d = (AlertDialog) pref(a, "Change password");
        List<EditText> edits = edits(d);
        // The harmless mistake: the repeat differs from the new password; nothing is sent.
        fill(edits, "first pw", "second pw", "second pv");
        ok(d);
        assertEquals(a.getString(R.string.new_entered_password_and_check_password_do_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        fill(edits, "wrong pw", "second pw", "second pw");
        ok(d);
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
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

    // ---------------------------------------------------------------------------------------------

    /** Taps the preference row with this title on the activity's preference list; returns the dialog it opened. */
    protected Dialog pref(Activity a, String title) {
        ListView list = listOf(a.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                Dialog before = ShadowDialog.getLatestDialog();
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                follow();
                Dialog after = ShadowDialog.getLatestDialog();
                return after == before ? null : after;
            }
        }
        throw new AssertionError("no preference \"" + title + "\"");
    }

    /** The summary the preference with this title shows. */
    protected static String summary(Activity a, String title) {
        ListView list = listOf(a.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                CharSequence s = ((Preference) item).getSummary();
                return s == null ? null : s.toString();
            }
        }
        throw new AssertionError("no preference \"" + title + "\"");
    }

    /** The preference list (the fragment's root view takes the fragment's id). */
    private static ListView listOf(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = listOf(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown edit fields of the dialog, top to bottom. */
    protected static List<EditText> edits(Dialog d) {
        List<EditText> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<EditText> found) {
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
        for (int i = 0; i < texts.length; i++) {
            edits.get(i).setText(texts[i]);
        }
        settle();
    }

    /** Taps the dialog's OK button, then lets the app and the engine answer. */
    protected void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
    }

    /** Taps row i of the dialog's list. */
    protected void row(AlertDialog d, int i) {
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
        follow();
    }
}
