/*
 * A file picker screen that hosts a FileListFragment in R.id.fragment_container and hands it the
 * back button first. Opening with the "single_file_select" extra switches the fragment into
 * single-file mode; the activity reports a cancelled result unless a later call sets another one.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmedex.client.R;
import com.belmedex.client.fragments.FileListFragment;

public class FileOpenDialogActivity extends AppCompatActivity {

    public static final String RESULT_PATH = "RESULT_PATH";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cancelled result is set first, carrying the launching intent, so that finishing
        // without any other setResult call reports cancellation.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.activity_file_open);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second one in the container.
        if (null == savedInstanceState) {
            boolean onlySingleFileMode = false;
            if (getIntent().getExtras() != null){
                // Only the presence of the key matters; its value is never read, so even a false
                // extra turns single-file mode on.
                if (getIntent().getExtras().containsKey("single_file_select")){
                    onlySingleFileMode = true;
                }
            }

            FileListFragment fileListFragment = FileListFragment.newInstance(false, onlySingleFileMode);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fileListFragment).commit();
        }
    }

    private FileListFragment getFilesListFragment() {
        return (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first, and only a false return lets the default handling
        // finish the activity with the current result.
        if (getFilesListFragment().onFragmentBackPressed() == false)
            super.onBackPressed();
    }
}
