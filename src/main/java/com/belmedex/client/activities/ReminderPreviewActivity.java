/*
 * Shows the reminder preview layout. It switches to a floating window when BaseActivity's check
 * asks for one, and otherwise only delegates to its base class.
 */
package com.belmedex.client.activities;

import android.os.Bundle;

import com.belmedex.client.R;

public class ReminderPreviewActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_preview);
        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public String getBelmedexEntity() {
        return ReminderEditorActivity.class.getSimpleName();
    }
}
