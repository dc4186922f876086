package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmedex.client.R;
import com.belmedex.client.fragments.FileListFragment;

/**
 * A save-target picker that hosts a FileListFragment, passing true and false where the open dialog
 * passes false and its single-file flag. It reuses the open dialog's layout, reports a cancelled
 * result by default and routes the back button through the fragment first.
 */
public class FileSaveDialogActivity extends AppCompatActivity {

    public static final String RESULT_PATH = "RESULT_PATH";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If nothing later sets a result, finishing reports RESULT_CANCELED along with the
        // original intent.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(R.layout.activity_file_open);

        // This runs only on first creation, because a restored fragment is already back in the
        // container.
        if (null == savedInstanceState) {
            FileListFragment fileListFragment = FileListFragment.newInstance(true, false);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fileListFragment).commit();
        }
    }

    private FileListFragment getFilesListFragment() {
        return (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onBackPressed() {
        if (getFilesListFragment().onFragmentBackPressed() == false)
            super.onBackPressed();
    }
}
