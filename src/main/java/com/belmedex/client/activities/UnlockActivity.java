/*
 * Shows the unlock dialog while the data store holds a VUnlockDialog object, and finishes the
 * activity if that object is absent at create, start or resume. The dialog's OK button sends the
 * entered code as an accept command. Quit runs the app-close hook and asks the application
 * controller to close. Any dismissal finishes the activity. Between onStart and onStop the
 * activity is subscribed to unlock-dialog commands, so an error reply shows a toast only while it
 * is started.
 */
package com.belmedex.client.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.belmedex.client.App;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.dialogs.UnlockDialog;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VUnlockDialog;

public class UnlockActivity extends BaseActivity implements CommandSubscriber {

    private UnlockDialog mDialog = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if ((VDataStore.getInstance() != null) && (VDataStore.getInstance().obtainObject(VUnlockDialog.class) != null)) {
            // After recreation the fragment manager restores the dialog under this tag; reusing it
            // avoids showing a second copy.
            mDialog = (UnlockDialog) getSupportFragmentManager().findFragmentByTag("UnlockDialog");
            final boolean restored = (mDialog != null);
            if (!restored) {
                mDialog = new UnlockDialog();
            }
            // Listeners are set on both new and restored dialogs so the handlers refer to this
            // activity instance.
            mDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mDialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Command.VUnlockDialogCommand command = new Command.VUnlockDialogCommand(Command.CommandId.ciAccept);
                    // The code is read at click time; onStop clears it from the dialog, so it does
                    // not stay there after the activity stops.
                    command.code = mDialog.getCode();
                    CommandDispatcher.getInstance().sendCommand(command);
                }
            });

            mDialog.setOnQuitClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.beforeAppClose(getActivity());
                    CommandDispatcher.getInstance().sendCommand(new Command.VApplicationControllerCommand(Command.CommandId.ciClose));
                }
            });

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cancel and any other dismissal end the activity here, so it does not stay
                    // open without its dialog.
                    finish();
                }
            });

            // A restored dialog is already attached, so only a newly created one is shown.
            if (!restored) {
                mDialog.show(getSupportFragmentManager(), "UnlockDialog");
            }
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unsubscribe in onStop, so dispatchCommand receives commands only between
        // onStart and onStop.
        CommandDispatcher.getInstance().subscribe(Command.VUnlockDialogCommand.class, this);
        if ((VDataStore.getInstance() == null) || (VDataStore.getInstance().obtainObject(VUnlockDialog.class) == null)) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((VDataStore.getInstance() == null) || (VDataStore.getInstance().obtainObject(VUnlockDialog.class) == null)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandDispatcher.getInstance().unsubscribe(Command.VUnlockDialogCommand.class, this);
        if (mDialog != null) {
            mDialog.clearCode();
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vunlockdialog";
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if (command instanceof Command.VUnlockDialogCommand) {
            // Other command ids of this type are ignored; only ciError produces feedback, as a
            // centered long toast.
            if (command.commandId == Command.CommandId.ciError) {
                final Toast toast = Toast.makeText(this, "Invalid unlock code", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
