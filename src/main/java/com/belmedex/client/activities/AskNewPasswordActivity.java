/*
 * Shows the ask-new-secret page in password mode and relays the entered password, or a
 * cancellation, to the command dispatcher.
 */
package com.belmedex.client.activities;

import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.views.AskNewSecretView;

public class AskNewPasswordActivity extends BaseActivity {
    private AskNewSecretView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.asknewsecret_page);

        contentView = (AskNewSecretView) findViewById(R.id.ask_view);
        contentView.setViewListener(mViewListener);
        // The same page also backs the new-secret screen; the mode selects the password variant.
        contentView.setMode(AskNewSecretView.AskNewMode.anmPassword);

    }

    @Override
    public void onBackPressed() {
        // Back first lets the superclass close the screen and then sends the cancel command, so
        // each back press reports a cancel.
        super.onBackPressed();

        mViewListener.onCancel();
    }

    private AskNewSecretView.ViewListener mViewListener = new AskNewSecretView.ViewListener() {
        @Override
        public void onOk() {
            Command.VAskPasswordCommandCommand command = new Command.VAskPasswordCommandCommand(Command.CommandId.ciAcceptPassword);
            // The password is read from the view at the moment OK is pressed and sent with the
            // accept command.
            command.password = contentView.getSecret();
            CommandDispatcher.getInstance().sendCommand(command);
        }

        public void onCancel() {
            Command.VAskPasswordCommandCommand command = new Command.VAskPasswordCommandCommand(Command.CommandId.ciCancelPassword);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    };


    @Override
    public String getBelmedexEntity() {
        return "vaskpassworddialog";
    }
}
