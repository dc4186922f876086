package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belmedex.client.R;
import com.belmedex.client.fragments.OnBackPressed;
import com.belmedex.client.fragments.RecentFilesFragment;

/**
 * File transfers screen of the core entity "vrecentfiles". RecentFilesFragment does the work and
 * has its own toolbar.
 */
public class RecentFilesActivity extends BaseActivity {

    private static final String RECENT_FILES_FRAGMENT_TAG = "recent_files_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_files);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new RecentFilesFragment(), RECENT_FILES_FRAGMENT_TAG)
                    .commit();
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment gets back first; when it declines, the activity closes.
        if (fragment instanceof OnBackPressed && ((OnBackPressed) fragment).onFragmentBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public String getBelmedexEntity() {
        return "vrecentfiles";
    }
}
