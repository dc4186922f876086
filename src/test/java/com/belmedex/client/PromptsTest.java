/*
 * Robolectric tests of the prompts raised from the engine's side: a message box refusing an
 * account upgrade, the secret-phrase prompt in front of the password manager, and switching file
 * storage to encrypted with nothing to copy. answerSecret fills and confirms the newest
 * AlertDialog, and shotDialog saves that dialog's window as a PNG when asked to. Each test checks
 * both the activity that follows and the objects kept in VDataStore or the AppService flag.
 */
package com.belmedex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.belmedex.client.activities.AccountInfoActivity;
import com.belmedex.client.activities.AskSecretActivity;
import com.belmedex.client.activities.MessageBoxActivity;
import com.belmedex.client.activities.PasswordManagerActivity;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMessageBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The engine's prompts: message boxes, the secret prompt, copy progress. */
public class PromptsTest extends AppRun {

    /** Types into the secret prompt's dialog and presses OK. */
    private static AlertDialog answerSecret(String secret) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittext)).setText(secret);
        // Pressing the positive button runs the dialog's own click handling and checks; settle
        // lets the answer be processed, and the dialog is returned so a wrong secret's error can
        // be read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return d;
    }

    /** With -Dscreens=true, saves the latest dialog's own window (dialog hosts draw nothing else). */
    private static void shotDialog(String name) {
        // Does nothing unless the system property screens is true, so normal runs write no files.
        if (!Boolean.getBoolean("screens")) {
            return;
        }
        android.view.View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width
        // or height, as an unlaid-out window would give.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        new java.io.File("target/screens").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/dialog-" + name + ".png")) {
            // Quality 100 has no effect for PNG, which is lossless.
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refusedUpgradeBoxIsAnsweredAndTheSecretPromptOpensThePasswordManager() {
        Activity main = createProfile("erin", "pw", "erin secret");

        // Upgrading with no balance: the server refuses in a message box, OK answers it.
        Activity a = clickText(main, "My profile");
        assertTrue(a instanceof AccountInfoActivity);
        Activity box = click(a, R.id.upgrade_button);
        assertTrue(box.toString(), box instanceof MessageBoxActivity);
        assertTrue(SettingsTest.dialogMessage(), SettingsTest.dialogMessage().contains("Deposit funds first"));
        shotDialog("messagebox");
        // The box's id comes from the activity's vid extra and is used to look up the same
        // VMessageBox before and after answering.
        String ident = box.getIntent().getExtras().getString("vid");
        assertTrue(VDataStore.getInstance().obtainObject(VMessageBox.class, ident).active);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a = follow();
        // The answered box's activity must end; either flag is accepted because it may be
        // finishing or already destroyed.
        assertTrue(box.isFinishing() || box.isDestroyed());
        // An answered box is removed from the store, so the lookup by its id gives null, and the
        // plan stays Free.
        assertNull("the answered box is gone", VDataStore.getInstance().obtainObject(VMessageBox.class, ident));
        assertEquals("Free", text(a, R.id.subscriptions_subscription_name));
        main = back(a);

        // The password manager asks for the secret phrase: a wrong one shows the error, the right one opens it.
        a = clickText(main, main.getString(R.string.mmenu_item_passwords));
        assertTrue(a.toString(), a instanceof AskSecretActivity);
        AlertDialog d = answerSecret("not it");
        shotDialog("asksecret");
        // The wrong secret keeps the dialog open with the layout's error set; String.valueOf turns
        // a null error into the text null, so the assertion fails with a readable message.
        assertEquals(a.getString(R.string.invalid_access_code),
                String.valueOf(((TextInputLayout) d.findViewById(R.id.text_input_layout)).getError()));
        // running gives null while no PasswordManagerActivity is running, so the wrong secret
        // opened nothing.
        assertTrue(running(PasswordManagerActivity.class) == null);
        answerSecret("erin secret");
        a = follow();
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
    }

    /** Nothing to copy: the storage is encrypted at once, with no copy progress left standing. */
    @Test
    public void storageEncryptionWithNothingToCopyLeavesNoProgressOpen() throws Exception {
        Activity main = createProfile("fred", "pw", "fred secret");
        Activity a = clickText(main, main.getString(R.string.mmenu_item_options));
        a = click(a, R.id.file_storage_options_view);
        advance(300);
        view(a, R.id.encrypted_file_storage_switch).performClick();
        advance(1000);
        a = follow();
        // With nothing to copy, no FilesCopyActivity may be left running and the settings screen
        // stays in front with the switch checked.
        assertNull(running(com.belmedex.client.activities.FilesCopyActivity.class));
        assertTrue(a instanceof com.belmedex.client.activities.SettingsActivity);
        assertTrue(VDataStore.getInstance().obtainObject(com.belmedex.client.model.VOptions.class).file_storage_options.fs_encrypted);
        assertTrue(((android.widget.Checkable) view(a, R.id.encrypted_file_storage_switch)).isChecked());

        // The profile opens again with its storage encrypted.
        back(a);
        clickText(running(com.belmedex.client.activities.MainActivity.class), main.getString(R.string.mmenu_item_logout));
        a = restartApp();
        // The flag is false after restart and true once the profile is opened with its secret, so
        // it follows the opened profile's stored setting.
        assertTrue(!AppService.IS_FS_ENCRYPTED);
        type(a, R.id.login_secret_edit, "fred secret");
        click(a, R.id.login_ok_button);
        assertTrue(AppService.IS_FS_ENCRYPTED);
    }
}
