/*
 * Shows the account security screen with a toolbar whose back arrow acts like the back key. When
 * the user leaves the screen, it tells the command dispatcher to hide the account security entity.
 * Back or the home item sets a close flag, and onDestroy sends the hide command only when that
 * flag is set.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;

public class AccountSecurityActivity extends BaseActivity {
    /**
     * Set only by back or home. A destroy that follows neither, such as one for a configuration
     * change, sends no hide command.
     */
    private boolean mCloseFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accountsecurity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setTitle(R.string.account_security);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle navigation icon press
                getActivity().onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCloseFlag) {
            CommandDispatcher.getInstance().sendCommand(
                    new Command.VAccountSecurityCommand(Command.CommandId.ciHide));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items other than home return false without reaching the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                mCloseFlag = true;
                finish();
                return true;
        }

        return false;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set after super.onBackPressed but before onDestroy runs, so the hide command
        // still goes out.
        mCloseFlag = true;
    }

    @Override
    public String getBelmedexEntity() {
        return "vaccountsecurity";
    }

}
