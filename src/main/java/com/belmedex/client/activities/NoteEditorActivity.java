package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belmedex.client.R;
import com.belmedex.client.fragments.NoteEditorFragment;

/**
 * Hosts NoteEditorFragment, which reads the note from this activity's intent extras and has its
 * own toolbar. Back goes to the fragment, which asks before discarding changes and finishes this
 * activity itself.
 */
public class NoteEditorActivity extends BaseActivity {

    private static final String NOTE_EDITOR_FRAGMENT_TAG = "note_editor_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);

        // After recreation the fragment manager restores the fragment with its saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new NoteEditorFragment(), NOTE_EDITOR_FRAGMENT_TAG)
                    .commit();
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof NoteEditorFragment) {
            ((NoteEditorFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getBelmedexEntity() {
        return NoteEditorActivity.class.getSimpleName();
    }
}
