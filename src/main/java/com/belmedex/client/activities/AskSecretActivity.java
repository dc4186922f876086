/*
 * Shows a dialog over a floating window asking for an access code or secret phrase, and sends the
 * answer, or a cancel, to the command dispatcher. It needs a pending VAskSecret in the data store
 * and finishes straight away without one. While started, it listens for data store changes so that
 * an invalid-code flag shows or clears the dialog's error text. The dialog's cancel button, a
 * cancelled dialog and the back key all end in onBackPressed.
 */
package com.belmedex.client.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.AskSecretDialog;
import com.belmedex.client.model.VAccountSecurity;
import com.belmedex.client.model.VAskSecret;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;

public class AskSecretActivity extends BaseActivity implements VDataChangeListener {

    public static final String LOG_TAG = "AskSecretActivity";

    private AskSecretDialog mSecretDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, nothing is set up.
        if (isFinishing()) {
            return;
        }

        VAskSecret askSecret = VDataStore.getInstance().obtainObject(VAskSecret.class);
        if (askSecret == null) {
            finish();
        } else {

            // A dialog restored under its tag is reused so that a second copy is not shown. The
            // callback is set on both paths, so a restored dialog also reports to this instance.
            mSecretDialog = (AskSecretDialog) getSupportFragmentManager().findFragmentByTag(AskSecretDialog.LOG_TAG);
            final boolean restored = (mSecretDialog != null);
            if (!restored) {
                mSecretDialog = new AskSecretDialog();
            }
            mSecretDialog.setOnCodeEntered(new AskSecretDialog.OnCodeEntered() {
                @Override
                public void onCodeEntered(String secret_or_code) {
                    Command.VAskSecretDialogCommand command = new Command.VAskSecretDialogCommand(Command.CommandId.ciAccept);
                    command.secret_or_code = secret_or_code;
                    CommandDispatcher.getInstance().sendCommand(command);
                }

                @Override
                public void onCancel() {
                    // Нажали "Cancel"
                    onBackPressed();
                }

            });

            mSecretDialog.setTitle(R.string.enter_code_or_secret_phrase_to_access_protected_area);
            mSecretDialog.setEditTextHint(R.string.enter_code_or_secret_phrase_hint);

            VAccountSecurity security = VDataStore.getInstance().obtainObject(VAccountSecurity.class);
            // Title and hint start as code-or-secret. Password manager settings switch them to
            // secret phrase. In mode 1, unlockCodeType 1 gives password and 2 gives unlock code.
            // Mode 1 with type 3 keeps secret phrase, and any other mode ignores the type.
            if (security != null && security.passwordmanager_settings != null) {
                mSecretDialog.setTitle(R.string.enter_secret_phrase);
                mSecretDialog.setEditTextHint(R.string.enter_secret_phrase_hint);
                if (security.passwordmanager_settings.passwordmanager_mode == 1) {
                    switch (security.unlockCodeType) {
                        case 1:
                            mSecretDialog.setTitle(R.string.enter_password);
                            mSecretDialog.setEditTextHint(R.string.enter_password_hint);
                            break;
                        case 2:
                            mSecretDialog.setTitle(R.string.enter_unlock_code);
                            mSecretDialog.setEditTextHint(R.string.enter_unlock_code_hint);
                            break;
                    }
                }
            }

            if (!restored) {
                mSecretDialog.show(getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
            }

            setupFloatingWindow(1, 1);

        }

    }

    /**
     * Does not call super: the cancel command is sent first, then the activity finishes itself.
     */
    public void onBackPressed() {
        Command.VAskSecretDialogCommand command = new Command.VAskSecretDialogCommand(Command.CommandId.ciCancel);
        CommandDispatcher.getInstance().sendCommand(command);
        finish();
    }

    @Override
    public void onDataChange(Object obj) {
        if (obj instanceof VAskSecret) {
            bind((VAskSecret)obj);
        }
    }

    private void bind(VAskSecret askSecret) {
        if (askSecret != null && mSecretDialog != null) {
            // When the flag is false, the empty string clears any earlier error.
            mSecretDialog.setError(askSecret.showInvalidCodeError ? getString(R.string.invalid_access_code) : "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered on start and removed on stop. bind then applies the current
        // state at once, so a change made while stopped still shows.
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject(VAskSecret.class));
        // Cancelling the dialog itself, not only through its button, also goes to onBackPressed
        // and so sends the cancel command.
        mSecretDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses and drops the dialog before the superclass teardown; any exception from
        // dismiss is ignored.
        try {
            if(mSecretDialog != null) {
                mSecretDialog.dismiss();
                mSecretDialog = null;
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public String getBelmedexEntity() {
        return "vasksecretdialog";
    }
}
