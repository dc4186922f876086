/*
 * Hosts the contacts list fragment declared in the layout and lets it handle back presses and
 * permission results. The activity opens as a floating window when the base class says it should.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.belmedex.client.R;
import com.belmedex.client.fragments.AllContactsFragment;

public class AllContactsActivity extends BaseActivity {

    private static final String LOG_TAG = "AllContacts";

    /**
     * Taken from the layout by id in onCreate; back and permission handling both depend on it.
     */
    private AllContactsFragment mFragment;

    public static final String SELECT_FILE_RECEIVER = "select_file_receiver";
    public static final String SELECT_PASSWORD_RECEIVER = "select_password_receiver";
    public static final String SELECT_NOTE_RECEIVER = "select_note_receiver";
    public static final String GROUP_CHAT = "group_chat";
    public static final String ACTION_SEND = "action_send";
    public static final String STARTED_FOR = "started_for";
    public static final String ACTIVITY_LABEL = "ACTIVITY_LABEL";
    public static final String USE_CHECK_ICON = "USE_CHECK_ICON";
    public static final String ADD_TO_CONFERENCE = "add_to_conference";
    public static final String ONLY_SIMPLE_CONTACTS = "only_simple_contacts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_contacts);

        mFragment = (AllContactsFragment) getSupportFragmentManager().findFragmentById(R.id.all_contacts_fragment);

        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. The activity finishes only when the fragment
        // returns false, and super.onBackPressed is never called.
        if (!mFragment.onBackPressed()){
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mFragment != null) {
            // Permission results go to the fragment when it is present; otherwise they get the
            // default handling.
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "AllContactsActivity";
    }

}
