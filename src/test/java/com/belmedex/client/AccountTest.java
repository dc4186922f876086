/*
 * Walks the own-profile flow in one test: a new profile opens My profile on the free plan with a
 * zero balance, and an edited nick is saved. The new nick is checked on the screen, in the stored
 * VAccount, and in the closed drawer's header. The test then opens the drawer and checks that a
 * cancelled press on the unencrypted-data warning drops its pressed colour. Last, it picks a photo
 * and checks that the profile editor shows the very bitmap stored in VAccountInfo. reads searches
 * text views whether shown or not.
 */
package com.belmedex.client;

import android.app.Activity;

import com.belmedex.client.activities.AccountInfoActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Own profile and subscription, account security. */
public class AccountTest extends AppRun {

    @Test
    public void editNickFromMyProfileShowsInTheDrawer() throws Exception {
        Activity main = createProfile("dora", "pw", "dora secret");
        Activity a = clickText(main, "My profile");
        assertTrue(a instanceof AccountInfoActivity);
        assertEquals("Free", text(a, R.id.subscriptions_subscription_name));
        // The balance is formatted in the default locale, so the expected separator follows it,
        // e.g. "0.00 $".
        assertEquals(String.format(java.util.Locale.getDefault(), "%.2f $", 0.0), text(a, R.id.subscriptions_balance_value));

        a = menu(a, R.id.menu_contactinfo_edit);
        type(a, R.id.nickname_edit_text, "Dora D");
        a = menu(a, R.id.menu_save);
        assertTrue(a instanceof AccountInfoActivity);
        assertTrue(shows(a, "Dora D"));
        a = back(a);
        assertTrue(a instanceof MainActivity);
        assertEquals("Dora D", VDataStore.getInstance().obtainObject(VAccount.class).formatNickName());
        // The drawer is closed, so reads is used; shows would need the text to be visible.
        assertTrue("the drawer header reads the new nick", reads(a.getWindow().getDecorView(), "Dora D"));

        // On the free plan the drawer warns that local data is not encrypted; a press that the
        // drawer's scroll takes over (cancelled) drops the warning's highlight.
        ((android.support.v4.widget.DrawerLayout) view(a, R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        // The drawer is opened without animation; running the clock lets its posted work settle.
        advance(1000);
        android.view.View warning = OrganizerRun.findShown(a.getString(R.string.data_not_encrypted));
        assertTrue("the drawer shows the warning", warning != null);
        ((android.view.View) warning.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(a.getColor(R.color.paper_white_pressed), ((android.graphics.drawable.ColorDrawable) warning.getBackground()).getColor());
        ((android.view.View) warning.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(a.getColor(R.color.paper_white), ((android.graphics.drawable.ColorDrawable) warning.getBackground()).getColor());

        // A photo picked from the gallery and confirmed in the photo editor shows in the profile
        // editor at once.
        a = menu(clickText(a, "My profile"), R.id.menu_contactinfo_edit);
        pickAndConfirmPhoto(a, "me.png");
        android.graphics.Bitmap picked = VDataStore.getInstance().obtainObject(com.belmedex.client.model.VAccountInfo.class).avatar_saved_state;
        assertEquals(40, picked.getWidth());
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) view(a, R.id.account_avatar)).getDrawable();
        assertTrue(String.valueOf(avatar), avatar instanceof android.graphics.drawable.BitmapDrawable);
        // The editor's drawable must hold the same bitmap as the stored avatar state.
        assertEquals("the picked photo shows", picked, ((android.graphics.drawable.BitmapDrawable) avatar).getBitmap());
        shot(a);
    }

    /** Whether a text view under v reads this text, shown or not (the drawer is closed). */
    static boolean reads(android.view.View v, String label) {
        // Matches on text alone, with no isShown check, so it can find views inside the closed
        // drawer.
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (reads(g.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
