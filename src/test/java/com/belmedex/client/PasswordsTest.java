package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.PasswordEditorActivity;
import com.belmedex.client.activities.PasswordManagerActivity;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16 password manager. */
public class PasswordsTest extends OrganizerRun {

    @Test
    public void keepAPasswordInADirectory() {
        Activity a = createProfile("paula", "pw", "paula secret");
        a = clickText(a, a.getString(R.string.mmenu_item_passwords));
        typeInWindow(R.id.edittext, "paula secret");
        a = tap(a.getString(R.string.ok));
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);

        a = menu(a, R.id.menu_passwd_add_group);
        typeInWindow(R.id.edittext, "Mail");
        a = tap(a.getString(R.string.ok));
        assertTrue(shows(a, "Mail"));

        a = clickText(a, "Mail");
        a = menu(a, R.id.menu_passwd_add_password);
        assertTrue(a.toString(), a instanceof PasswordEditorActivity);
        type(a, R.id.passwd_record_name_edit, "Post box");
        type(a, R.id.passwd_record_login_edit, "paula");
        a = click(a, R.id.password_control);
        a = tap("Generate password");
        String generated = text(a, R.id.passwd_record_password_edit);
        a = click(a, R.id.actionbar_done);
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
        shot(a);

        VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);
        assertEquals(1, pm.records.size());
        VPasswordManager.Record rec = pm.records.get(0);
        assertEquals("Post box", rec.title);
        assertEquals(pm.directories.get(0).guid, rec.directory);
        assertEquals(14, generated.length());
        assertEquals(generated, rec.password);
        assertTrue(shows(a, "Post box"));
    }

    @Test
    public void aWrongSecretKeepsThePasswordsClosed() {
        Activity a = createProfile("pete", "pw", "pete secret");
        a = clickText(a, a.getString(R.string.mmenu_item_passwords));
        typeInWindow(R.id.edittext, "not my secret");
        a = tap(a.getString(R.string.ok));
        assertTrue(a.toString(), !(a instanceof PasswordManagerActivity));
        assertEquals(null, VDataStore.getInstance().obtainObject(VPasswordManager.class));
        typeInWindow(R.id.edittext, "pete secret");
        a = tap(a.getString(R.string.ok));
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
    }
}
