/*
 * Hosts the reminder editor layout, switches to a floating window when BaseActivity says it
 * should, and lets the editor fragment handle Back first.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belmedex.client.R;
import com.belmedex.client.fragments.OnBackPressed;

public class ReminderEditorActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_editor);
        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void onBackPressed() {
        Fragment parent = getSupportFragmentManager().findFragmentById(R.id.reminder_editor_fragment);
        // Default Back runs when the fragment returns false, does not implement OnBackPressed, or
        // is not found at all, because instanceof is false for null.
        if (parent instanceof OnBackPressed) {
            if (!((OnBackPressed) parent).onFragmentBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public String getBelmedexEntity() {
        return ReminderEditorActivity.class.getSimpleName();
    }
}
