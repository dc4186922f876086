/*
 * Shows the SMS phone layout and, once the activity is destroyed after the user left by home or
 * back, sends ciHide through CommandDispatcher.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;

public class SetSmsPhoneActivity extends BaseActivity {

    /**
     * Set only by home or back, so a destruction the user did not ask for, such as a configuration
     * change, sends no ciHide.
     */
    private boolean mCloseFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_sms_phone);


        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checked after super; the flag was set before finish, and the activity is destroyed
        // later.
        if (mCloseFlag) {
            Command.VSetSmsPhoneDialogCommand command = new Command.VSetSmsPhoneDialogCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(command);

        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                mCloseFlag = true;
                finish();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Setting the flag after super still comes before onDestroy, which runs only after this
        // method returns.
        mCloseFlag = true;
    }


    @Override
    public String getBelmedexEntity() {
        return "vsetsmsphonedialog";
    }
}
