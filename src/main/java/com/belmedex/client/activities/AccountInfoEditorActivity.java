package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belmedex.client.R;
import com.belmedex.client.fragments.AccountInfoEditorFragment;

/**
 * Hosts AccountInfoEditorFragment, which edits the own account (VAccountInfo) and has its own
 * toolbar. Back is offered to the fragment first, which asks before discarding changes.
 */
public class AccountInfoEditorActivity extends BaseActivity {

    private static final String ACCOUNT_INFO_EDITOR_FRAGMENT_TAG = "account_info_editor_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_editor);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new AccountInfoEditorFragment(), ACCOUNT_INFO_EDITOR_FRAGMENT_TAG)
                    .commit();
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // True means the fragment shows its discard confirmation and handles the rest.
        if (fragment instanceof AccountInfoEditorFragment && ((AccountInfoEditorFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public String getBelmedexEntity() {
        return AccountInfoEditorActivity.class.getSimpleName();
    }
}
