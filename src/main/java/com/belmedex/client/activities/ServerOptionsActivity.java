/*
 * Hosts the server options fragment under an action bar with discard and done buttons. Discard
 * closes the activity. Done copies the default-server choice, host, port, CA, certificate and
 * fallback-port setting from the fragment into a ciSetServerOptions command, sends it through
 * CommandDispatcher and leaves the activity open. The options menu is cleared each time it is
 * created, so the custom action bar view holds the only controls.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.fragments.ServerOptionsFragment;

public class ServerOptionsActivity extends BaseActivity implements View.OnClickListener {

    FrameLayout mDiscardLayout;
    FrameLayout mDoneLayout;

    ServerOptionsFragment mServerOptionsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done_cancel);
        // The mask covers home, title and custom but only custom is set, so home and title are
        // hidden and the custom done/cancel view is shown.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        if (getSupportActionBar().getCustomView() != null) {
            mDiscardLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard);
            mDoneLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done);
            // Listeners are attached only when both views exist; otherwise onClick never receives
            // their clicks.
            if (mDiscardLayout != null && mDoneLayout != null) {
                mDiscardLayout.setOnClickListener(this);
                mDoneLayout.setOnClickListener(this);
            }
        }


        setContentView(R.layout.activity_server_options_editor);
        // onClick checks this for null before reading any option from it.
        mServerOptionsFragment = (ServerOptionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.options_fragment);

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

        // Forces onCreateOptionsMenu to run again after creation, which clears the menu.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are cleared before super runs, and true is returned so the menu is still
        // displayed.
        if (menu != null) {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mDiscardLayout) {
            finish();
        } else if (v == mDoneLayout) {
            // Without the fragment, done does nothing; after sending, the activity stays open.
            if (mServerOptionsFragment != null) {
                Command.VOptionsCommand command = new Command.VOptionsCommand(Command.CommandId.ciSetServerOptions);
                command.network_options = new Command.VOptionsCommand.VNetworkOptions();
                command.network_options.is_default_server = mServerOptionsFragment.useDefault();
                command.network_options.host = mServerOptionsFragment.host();
                try {
                    // An empty or non-numeric port such as "abc" is sent as 0; "8080" is sent as
                    // 8080.
                    command.network_options.port = Integer.parseInt(mServerOptionsFragment.port());
                } catch (NumberFormatException e) {
                    command.network_options.port = 0;
                }
                command.network_options.server_ca = mServerOptionsFragment.caDir();
                command.network_options.server_certificate = mServerOptionsFragment.certificate();
                command.network_options.use_fallback_ports = mServerOptionsFragment.useFallbackPorts();
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }
    }


    @Override
    public String getBelmedexEntity() {
        return null;
    }
}
