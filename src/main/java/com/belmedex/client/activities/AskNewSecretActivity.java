/*
 * Shows the ask-new-secret page in secret mode and sends the entered secret, or a cancellation, to
 * the command dispatcher. It also passes soft-keyboard changes to the view. The keyboard-aware
 * layout reports show and hide events to this activity, which forwards only the show flag.
 */
package com.belmedex.client.activities;

import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.views.AskNewSecretView;
import com.belmedex.client.views.KBListenerLayout;

public class AskNewSecretActivity extends BaseActivity implements KBListenerLayout.OnKBLayoutChangesListener{
    private AskNewSecretView contentView;
    private KBListenerLayout mKBListenerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.asknewsecret_page);

        contentView = (AskNewSecretView) findViewById(R.id.ask_view);
        mKBListenerLayout = (KBListenerLayout) findViewById(R.id.kblistener_layout);

        mKBListenerLayout.setListener(this);
        contentView.setViewListener(mViewListener);
        contentView.setMode(AskNewSecretView.AskNewMode.anmSecret);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is released after the superclass teardown.
        contentView.destroy();
    }

    private AskNewSecretView.ViewListener mViewListener = new AskNewSecretView.ViewListener() {
        @Override
        public void onOk() {
            Command.VAskNewSecretCommand command = new Command.VAskNewSecretCommand(Command.CommandId.ciAccept);
            command.secret = contentView.getSecret();
            CommandDispatcher.getInstance().sendCommand(command);
        }

        public void onCancel() {
            // Unlike on the password screen, back does not call this here; a cancel is sent only
            // when the view itself calls onCancel.
            Command.VAskNewSecretCommand command = new Command.VAskNewSecretCommand(Command.CommandId.ciCancel);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    };


    @Override
    public void beforeKeyboard(boolean show, int height) {
        if (contentView != null) {
            // The keyboard height is ignored; the view only learns whether the keyboard is
            // appearing.
            contentView.beforeKeyboard(show);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vasknewsecretdialog";
    }
}
