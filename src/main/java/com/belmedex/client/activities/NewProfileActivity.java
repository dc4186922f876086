/*
 * Runs the registration screen. The layout's NewProfileView reports user actions to the inner view
 * listener, which turns them into VNewProfileDialogCommand messages sent through the
 * CommandDispatcher singleton. The VNewProfile state read from VDataStore decides which command a
 * Back press sends. The activity receives dialog commands only between onStart and onStop, and
 * closes itself on ciHide. A change-keys flag makes the screen a floating window and is kept
 * across recreation through the saved instance state.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.belmedex.client.App;
import com.belmedex.client.Command;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VApplicationControllerCommand;
import com.belmedex.client.Command.VNewProfileDialogCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNewProfile;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.KBListenerLayout;
import com.belmedex.client.views.NewProfileView;

/**
 * Activity for user registration
 */
public class NewProfileActivity extends BaseActivity implements CommandSubscriber, VDataChangeListener, KBListenerLayout.OnKBLayoutChangesListener {
    private static final String LOG_TAG = "NewProfileActivity";
    private final boolean debugMode = false;
    private static final String IS_CHANGE_KEYS_MODE = "is_change_keys";

    private NewProfileView contentView;

    private boolean mIsChangeKeysMode = false;

    private KBListenerLayout mKBListenerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no data store there is no profile to work on, so the activity closes before any
        // view is inflated; onDestroy null-checks contentView because of this early return.
        if (VDataStore.getInstance() == null) {
            finish();
            return;
        }

        // onSaveInstanceState writes the key only when the flag is true, so a missing key means
        // the flag stays at its default of false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_CHANGE_KEYS_MODE)) {
                mIsChangeKeysMode = savedInstanceState.getBoolean(IS_CHANGE_KEYS_MODE);
            }
        }

        setContentView(R.layout.newprofile_page);
        contentView = (NewProfileView) findViewById(R.id.new_profile_view);

        mKBListenerLayout = (KBListenerLayout) findViewById(R.id.kblistener_layout);
        mKBListenerLayout.setListener(this);

        contentView.setViewListener(viewListener);
        contentView.init();

        VNewProfile vNewProfile = VDataStore.getInstance().obtainObject(VNewProfile.class);
        // Either the stored state or the restored flag turns on change-keys mode. After a
        // rotation, for example, a restored true keeps the floating window even if the state has
        // moved past change_keys. A null profile leaves the mode off.
        if (vNewProfile != null && (vNewProfile.state == VNewProfileDialogCommand.State.change_keys
                || mIsChangeKeysMode)) {
            mIsChangeKeysMode = true;
            shouldBeFloatingWindow();
        }

        // Registers for data changes so onDataChange can retitle the screen; onDestroy removes the
        // registration.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mIsChangeKeysMode) {
            outState.putBoolean(IS_CHANGE_KEYS_MODE, mIsChangeKeysMode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentView != null) {
            contentView.destroy();
        }
        if (VDataStore.getInstance() != null) {
            VDataStore.getInstance().removeOnDataCacheListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription covers only the started period, so a ciHide sent while the activity is
        // stopped does not reach it.
        CommandDispatcher.getInstance().subscribe(VNewProfileDialogCommand.class, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandDispatcher.getInstance().unsubscribe(VNewProfileDialogCommand.class, this);
    }

    @Override
    public void dispatchCommand(CommandBase command) {
        if (command instanceof VNewProfileDialogCommand) {
            VNewProfileDialogCommand dialogCommand = (VNewProfileDialogCommand) command;
            // Only ciHide is handled here; every other dialog command id is ignored by this
            // activity.
            if (dialogCommand.commandId == CommandId.ciHide) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System Back runs the same state-driven logic as the view's Back action instead of
        // finishing the activity directly.
        viewListener.onBack();
    }

    @Override
    public void onDataChange(Object object) {
        if (object instanceof VNewProfile) {
            VNewProfile profile = (VNewProfile)object;
            // Only the change_keys state changes the title; other states leave the current title
            // as it is.
            if (profile.state == VNewProfileDialogCommand.State.change_keys) {
                setTitle(R.string.change_keys_and_private_secret);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button finishes locally without sending any dialog command, unlike Back.
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void beforeKeyboard(boolean opened, int heightDiff) {
        if (contentView != null) {
            contentView.beforeKeyboard(opened);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vnewprofiledialog";
    }

    /**
     * Implementation of {@link NewProfileView.ViewListener}
     */
    private NewProfileView.ViewListener viewListener = new NewProfileView.ViewListener() {
        // User hit Next button
        @Override
        public void onNext() {
            VNewProfileDialogCommand command = new VNewProfileDialogCommand(Command.CommandId.ciNext);
            // The profile is placed in the app's private files directory, sent as an absolute path
            // together with the secret typed in the view.
            command.profile_folder = getFilesDir().getAbsolutePath();
            command.secret = contentView.getSecret();
            CommandDispatcher.getInstance().sendCommand(command);
        }

        // User hit Back button
        @Override
        public void onBack() {
            VNewProfile object = VDataStore.getInstance().obtainObject(VNewProfile.class);
            // With no stored profile, Back does nothing and the screen stays open.
            if (object == null) {
                return;
            }
            // In change-keys mode, Back from the first step (change_keys) cancels the whole flow,
            // and any later step goes back one step. During registration, select_mode,
            // generate_keys and fatal_error close the whole application, while other states go
            // back one step.
            if (object.changeKeysMode) {
                if (object.state == VNewProfileDialogCommand.State.change_keys) {
                    CommandDispatcher.getInstance().sendCommand(new VNewProfileDialogCommand(CommandId.ciCancel));
                } else {
                    CommandDispatcher.getInstance().sendCommand(new VNewProfileDialogCommand(CommandId.ciBack));
                }
            } else {
                if (object.state == VNewProfileDialogCommand.State.select_mode ||
                        object.state == VNewProfileDialogCommand.State.generate_keys ||
                        object.state == VNewProfileDialogCommand.State.fatal_error) {
                    // App.beforeAppClose runs before ciClose is sent to the application
                    // controller, so its work happens ahead of the close request.
                    App.beforeAppClose(NewProfileActivity.this.getActivity());
                    VApplicationControllerCommand command = new VApplicationControllerCommand(Command.CommandId.ciClose);
                    CommandDispatcher.getInstance().sendCommand(command);
                } else {
                    CommandDispatcher.getInstance().sendCommand(new VNewProfileDialogCommand(CommandId.ciBack));

                }
            }
        }

        @Override
        public void checkSecret(String secret, String repeatSecret) {
            VNewProfile object = VDataStore.getInstance().obtainObject(VNewProfile.class);
            // A check is sent only if at least one field passes Utils.checkString and the profile
            // is in enter_secret state. If both fields fail, for example, nothing is sent.
            if ( (Utils.checkString(secret) || Utils.checkString(repeatSecret))
                    && object != null && object.state == VNewProfileDialogCommand.State.enter_secret) {
                VNewProfileDialogCommand command = new VNewProfileDialogCommand(CommandId.ciCheckSecret);
                command.secret = secret;
                command.repeat_secret = repeatSecret;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }

        @Override
        public boolean checkActualSecret(String secret) {
            VAccountSecurity vAccountSecurity = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
            if (vAccountSecurity != null) {
                // Compares against the secret stored in VAccountSecurity; returns false when that
                // object is absent.
                return vAccountSecurity.secret.equals(secret);
            }
            return false;
        }

    };
}
