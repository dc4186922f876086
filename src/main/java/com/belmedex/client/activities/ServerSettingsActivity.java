/*
 * Hosts the server settings fragment and reports the outcome through CommandDispatcher as a
 * VServerSettingsDialogCommand. Leaving by the home item, back or discard sends ciHide. Done sends
 * ciAccept with the host, port and access code from the fragment and does not finish the activity.
 * The options menu is cleared each time it is created.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.fragments.ServerSettingsFragment;

public class ServerSettingsActivity extends BaseActivity implements View.OnClickListener {

    FrameLayout mDiscardLayout;
    FrameLayout mDoneLayout;

    ServerSettingsFragment mServerSettingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_settings);
        mServerSettingsFragment = (ServerSettingsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment);

        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home sends the same ciHide as back and discard before finishing.
                Command.VServerSettingsDialogCommand command = new Command.VServerSettingsDialogCommand(Command.CommandId.ciHide);
                CommandDispatcher.getInstance().sendCommand(command);
                finish();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Makes onCreateOptionsMenu run again after creation so the menu is cleared.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back finishes through super first, then sends ciHide.
        super.onBackPressed();

        Command.VServerSettingsDialogCommand command = new Command.VServerSettingsDialogCommand(Command.CommandId.ciHide);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void onClick(View v) {
        if (v == mDiscardLayout) {
            Command.VServerSettingsDialogCommand command = new Command.VServerSettingsDialogCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(command);
            finish();
        } else if (v == mDoneLayout) {
            // Without the fragment, done does nothing.
            if (mServerSettingsFragment != null) {
                Command.VServerSettingsDialogCommand command = new Command.VServerSettingsDialogCommand(Command.CommandId.ciAccept);
                command.host = mServerSettingsFragment.host();
                try {
                    // A port that fails to parse, such as an empty field, is sent as 0.
                    command.port = Integer.parseInt(mServerSettingsFragment.port());
                } catch (NumberFormatException e) {
                    command.port = 0;
                }
                command.access_code = mServerSettingsFragment.accessCode();
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }
    }


    @Override
    public String getBelmedexEntity() {
        return "vserversettingsdialog";
    }
}
