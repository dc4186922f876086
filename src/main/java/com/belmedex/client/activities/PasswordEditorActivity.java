/*
 * Hosts a PasswordEditorFragment under a toolbar with discard and done controls. The fragment gets
 * the intent extras on first launch and is found again by container id after recreation. Done
 * saves through PasswordsFragment.addPasswordRecord and closes only when that returns true;
 * discard closes without saving; back saves a record only when its guid is null and then closes.
 * Outside floating mode the screen is locked to portrait.
 */
package com.belmedex.client.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.belmedex.client.R;
import com.belmedex.client.fragments.PasswordEditorFragment;
import com.belmedex.client.fragments.PasswordsFragment;
import com.belmedex.client.model.VPasswordManager;

public class PasswordEditorActivity extends BaseActivity implements View.OnClickListener{
    FrameLayout mDiscardLayout, mDoneLayout;
    PasswordEditorFragment mPasswordEditor;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_editor);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDiscardLayout = (FrameLayout) mToolbar.findViewById(R.id.actionbar_discard);
        mDoneLayout = (FrameLayout) mToolbar.findViewById(R.id.actionbar_done);
        // Click handling is wired only when the toolbar provides both controls.
        if (mDiscardLayout != null && mDoneLayout != null) {
            mDiscardLayout.setOnClickListener(this);
            mDoneLayout.setOnClickListener(this);
        }

        // A new fragment is added only on first creation; after recreation the one the framework
        // restored is reused, so no second editor is stacked in the container.
        if(savedInstanceState == null) {
            mPasswordEditor = new PasswordEditorFragment();
            mPasswordEditor.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.password_editor_fragment_container, mPasswordEditor).commit();
        } else {
            mPasswordEditor = (PasswordEditorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.password_editor_fragment_container);
        }
        if (!shouldBeFloatingWindow()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if(mPasswordEditor != null) {
            VPasswordManager.Record record = mPasswordEditor.record();
            // Back saves only records whose guid is null; other records are left unsaved on back.
            if(record != null && record.guid == null) {
                PasswordsFragment.addPasswordRecord(getActivity(), record);
            }
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public String getBelmedexEntity() { return "PasswordEditorActivity"; }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until an editor fragment exists.
        if(mPasswordEditor == null)
            return;
        VPasswordManager.Record record = mPasswordEditor.record();
        if(v == mDiscardLayout) {
            finish();
        } else if(v == mDoneLayout) {
            // The activity stays open when the save reports failure, so the user can correct the
            // record.
            if(PasswordsFragment.addPasswordRecord(getActivity(), record))
                finish();
        }
    }
}
