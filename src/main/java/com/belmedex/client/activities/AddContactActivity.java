/*
 * Hosts the add-contact view and turns its search and add actions into add-contact commands for
 * the command dispatcher. When started with a "vid" extra, the view is prefilled and a search
 * starts at once. The screen opens as a floating window when the base class says so; otherwise it
 * is locked to portrait. Leaving by back or home sets a close flag, so onDestroy sends a close
 * command before the view is torn down.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.views.AddContactView;

public class AddContactActivity extends BaseActivity {
    private AddContactView contentView;
    private boolean mCloseFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        // Inflated without a parent and set as the content further down. The listener is attached
        // before the intent extras can trigger a search through it.
        contentView = (AddContactView) View.inflate(this, R.layout.add_contact_page, null);
        contentView.setViewListener(viewListener);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("vid")) {
            String vid = getIntent().getExtras().getString("vid");
            contentView.setVid(vid);
            // Starts a lookup with an empty answer, taking the same path as a search started from
            // the view.
            viewListener.onSearch(vid, "");
        }

        setContentView(contentView);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setTitle(R.string.add_contact);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle navigation icon press
                getActivity().onBackPressed();
            }
        });

        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    private AddContactView.ViewListener viewListener = new AddContactView.ViewListener() {
        @Override
        public void onAdd(String vid, boolean ask_auth, String auth_msg) {
            // The counter goes up before the command is sent, once for every add request, whatever
            // the outcome of the add.
            Settings.getInstance().incAddContactCounter();
            Command.VAddContactCommand command = new Command.VAddContactCommand(Command.CommandId.ciAdd);
            command.vid = vid;
            command.ask_auth = ask_auth;
            command.auth_msg = auth_msg;
            CommandDispatcher.getInstance().sendCommand(command);
        }

        @Override
        public void onSearch(String vid, String answer) {
            Command.VAddContactCommand command = new Command.VAddContactCommand(Command.CommandId.ciStart);
            command.vid = vid;
            command.answer = answer;
            CommandDispatcher.getInstance().sendCommand(command);
        }
    };

    @Override
    public void onDestroy() {
        // Close is sent before super.onDestroy and only after back or home; the view is torn down
        // last.
        if (mCloseFlag) {
            CommandDispatcher.getInstance().sendCommand(
                    new Command.VAddContactCommand(Command.CommandId.ciClose));
        }
        super.onDestroy();
        if (contentView != null) {
            contentView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        mCloseFlag = true;
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            mCloseFlag = true;
            finish();
            return true;
        } else {
            // Unlike the account security screen, other items reach the superclass here.
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public String getBelmedexEntity() {
        return "vaddcontact";
    }
}
