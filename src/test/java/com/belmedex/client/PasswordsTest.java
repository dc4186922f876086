/*
 * Robolectric tests of the password manager: unlocking it with the profile's secret phrase,
 * creating a directory and records, generating, masking and showing a password, editing, deleting
 * and searching records, and sending a record to a contact and saving it back from the chat. The
 * tests tap through screens with the OrganizerRun helpers and then check the VPasswordManager
 * object that pm() fetches from the shared VDataStore; a wrong secret leaves that object absent.
 * managerWithRecord repeats the unlock, directory and record steps so later tests start from one
 * stored record. tapPasswordMessage and find locate the chat's password bubble and touch it where
 * it takes taps.
 */
package com.belmedex.client;

import android.app.Activity;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belmedex.client.activities.PasswordEditorActivity;
import com.belmedex.client.activities.PasswordManagerActivity;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;

import com.belmedex.client.views.custom.chat.ChatPasswordView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Password manager. */
public class PasswordsTest extends OrganizerRun {

    @Test
    public void keepAPasswordInADirectory() {
        Activity a = createProfile("paula", "pw", "paula secret");
        // The passwords item asks for the secret in a separate dialog window, hence typeInWindow
        // and tap rather than type and click on the activity.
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
        // The password control opens a popup list whose entries are matched by their visible text.
        a = click(a, R.id.password_control);
        a = tap("Generate password");
        String generated = text(a, R.id.passwd_record_password_edit);
        // Show masks the generated password, then shows it again in a visible-password text field.
        EditText field = view(a, R.id.passwd_record_password_edit);
        // The field's layout text is what is drawn, so it reflects any masking transformation,
        // unlike getText, which always holds the plain password.
        assertEquals(generated, field.getLayout().getText().toString());
        click(a, R.id.password_control);
        tap("Show password");
        // Each character becomes a bullet U+2022, so the 14-character password must draw as 14
        // bullets.
        assertEquals("masked", generated.replaceAll(".", "\u2022"), field.getLayout().getText().toString());
        click(a, R.id.password_control);
        tap("Show password");
        assertEquals("in plain text", generated, field.getLayout().getText().toString());
        EditorInfo info = new EditorInfo();
        // Asking for an input connection fills EditorInfo with the field's input type; text class
        // plus the visible-password variation means the shown password stays readable while
        // typing.
        field.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, info.inputType);
        a = click(a, R.id.actionbar_done);
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
        shot(a);

        VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);
        assertEquals(1, pm.records.size());
        VPasswordManager.Record rec = pm.records.get(0);
        assertEquals("Post box", rec.title);
        // The record refers to its directory by guid; the Mail directory created above is the
        // first and only one.
        assertEquals(pm.directories.get(0).guid, rec.directory);
        // The generator must produce exactly 14 characters, and the stored password must be that
        // generated text.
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
        // A wrong secret keeps the manager closed and loads no VPasswordManager into the store;
        // the right secret afterwards still opens it.
        assertTrue(a.toString(), !(a instanceof PasswordManagerActivity));
        assertEquals(null, VDataStore.getInstance().obtainObject(VPasswordManager.class));
        typeInWindow(R.id.edittext, "pete secret");
        a = tap(a.getString(R.string.ok));
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
    }

    /** Opens the manager behind the secret and adds a record in a new directory "Mail". */
    private Activity managerWithRecord(Activity a, String secret, String title) {
        a = clickText(a, a.getString(R.string.mmenu_item_passwords));
        typeInWindow(R.id.edittext, secret);
        a = tap(a.getString(R.string.ok));
        a = menu(a, R.id.menu_passwd_add_group);
        typeInWindow(R.id.edittext, "Mail");
        a = tap(a.getString(R.string.ok));
        a = clickText(a, "Mail");
        a = menu(a, R.id.menu_passwd_add_password);
        type(a, R.id.passwd_record_name_edit, title);
        type(a, R.id.passwd_record_login_edit, "me");
        type(a, R.id.passwd_record_password_edit, "pa55word");
        // Returns the activity reached after done, which is the manager listing the new record
        // inside Mail.
        return click(a, R.id.actionbar_done);
    }

    private static VPasswordManager pm() {
        // Fetched anew on each call, so checks after an edit or delete read the store's current
        // object.
        return VDataStore.getInstance().obtainObject(VPasswordManager.class);
    }

    @Test
    public void editAndDeleteARecord() {
        Activity a = managerWithRecord(createProfile("erin", "pw", "erin secret"), "erin secret", "Post box");
        a = tap("Post box");
        a = click(a, R.id.edit_password_layout);
        assertTrue(a.toString(), a instanceof PasswordEditorActivity);
        assertEquals("Post box", text(a, R.id.passwd_record_name_edit));
        type(a, R.id.passwd_record_name_edit, "Mail box");
        a = click(a, R.id.actionbar_done);
        assertEquals(1, pm().records.size());
        assertEquals("Mail box", pm().records.get(0).title);
        // Only the title was changed, so the password must survive the edit unchanged.
        assertEquals("pa55word", pm().records.get(0).password);
        assertTrue(shows(a, "Mail box"));

        // Removing asks for confirmation with OK; the directory is kept even when its last record
        // goes.
        a = click(a, R.id.remove_password);
        a = tap(a.getString(R.string.ok));
        assertEquals(0, pm().records.size());
        assertTrue(!shows(a, "Mail box"));
        assertEquals("the directory stays", 1, pm().directories.size());

        // A record added while a search is entered: clearing the search shows every record again.
        a = menu(a, R.id.menu_passwd_add_password);
        type(a, R.id.passwd_record_name_edit, "Post box");
        a = click(a, R.id.actionbar_done);
        a = menu(a, R.id.menu_password_search);
        // With the filter set to Bank, Post box is hidden; a record added while the filter is set
        // must still show when it matches.
        type(a, R.id.contact_filter, "Bank");
        assertTrue(!shows(a, "Post box"));
        a = menu(a, R.id.menu_passwd_add_password);
        type(a, R.id.passwd_record_name_edit, "Bank");
        a = click(a, R.id.actionbar_done);
        assertTrue(shows(a, "Bank"));
        // clear_places empties the filter, after which both records are listed again.
        click(a, R.id.clear_places);
        assertTrue("clearing the search shows every record", shows(a, "Post box"));
        shot(a);
    }

    @Test
    public void aRecordSentToAContactArrivesInTheChatAndCanBeSavedFromThere() throws Exception {
        Activity a = bobThenAlice();
        addContact("bob@chat.example");
        a = managerWithRecord(a, "alice secret", "Shop");
        a = tap("Shop");
        Activity manager = a;
        // Sharing opens the contact picker; the contact is chosen by its text and sent with the
        // send button.
        Activity pick = click(a, R.id.share_password_layout);
        assertTrue(pick.toString(), pick instanceof com.belmedex.client.activities.AllContactsActivity);
        shot(pick);
        tap("bob");
        click(pick, R.id.send_button);
        // The picked contacts come back to the manager as the activity's result.
        org.robolectric.Shadows.shadowOf(manager).receiveResult(pick.getIntent(),
                org.robolectric.Shadows.shadowOf(pick).getResultCode(), org.robolectric.Shadows.shadowOf(pick).getResultIntent());
        settle();
        a = follow();
        assertTrue(a.toString(), a instanceof PasswordManagerActivity);
        back(a);
        a = back(follow());
        // CallsTest.row finds the contact row by its text; clicking it opens the chat, where the
        // shared record shows as a message with its title Shop.
        CallsTest.row(a.getWindow().getDecorView(), "bob").performClick();
        advance(1000);
        a = follow();
        assertTrue(screenText(a), screenText(a).contains("Shop"));
        shot(a);

        // The password message draws its own areas and reacts to touch coordinates, so it is
        // touched inside one of its rects instead of clicked.
        tapPasswordMessage(find(a.getWindow().getDecorView()));
        tap(a.getString(R.string.add_to_password_manager));
        advance(1000);
        settle();
        a = back(a);
        a = clickText(a, a.getString(R.string.mmenu_item_passwords));
        typeInWindow(R.id.edittext, "alice secret");
        a = tap(a.getString(R.string.ok));
        // Saving from the chat adds a second record with the same title, login and password but a
        // new guid, so it is a separate copy.
        assertEquals(2, pm().records.size());
        VPasswordManager.Record saved = pm().records.get(1);
        assertEquals("Shop", saved.title);
        assertEquals("me", saved.login);
        assertEquals("pa55word", saved.password);
        assertTrue(!saved.guid.equals(pm().records.get(0).guid));
    }

    /** Taps a password message where it takes taps (the actions square, or the bubble). */
    private static void tapPasswordMessage(android.view.View v) throws Exception {
        android.graphics.Rect r = null;
        // Walks from the view's class up to Object because getDeclaredField sees only fields
        // declared by that exact class; in each class mActionsRect is tried before mBgRect, and
        // the walk stops once r is non-null.
        for (Class<?> c = v.getClass(); c != null && r == null; c = c.getSuperclass()) {
            for (String name : new String[] {"mActionsRect", "mBgRect"}) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    r = (android.graphics.Rect) f.get(v);
                    // break leaves only the loop over names; the class loop then ends because r is
                    // set.
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        // Touches the centre of the found rect, e.g. a rect from (10,20) to (30,40) is touched at
        // (20,30); if neither field was found r is null and this line throws NullPointerException.
        touch(v, r.centerX(), r.centerY());
        settle();
    }

    private static android.view.View find(android.view.View root) {
        // Depth-first search returning the first shown ChatPasswordView in child order, or null
        // when the screen has none.
        if (root instanceof ChatPasswordView && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = find(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
