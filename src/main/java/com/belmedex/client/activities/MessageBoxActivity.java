/*
 * Shows a VMessageBox from VDataStore, looked up by the "vid" intent extra, as a dialog, and
 * reports the user's choice back through CommandDispatcher as a VMessageBoxCommand before
 * finishing. A missing or inactive box makes the activity finish without showing anything. Whether
 * all three button bits are set decides both which command the cancel button sends and whether
 * dismissing the dialog reports ciCancel.
 */
package com.belmedex.client.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMessageBox;

public class MessageBoxActivity extends BaseActivity {

    /**
     * Id of the message box, read from the "vid" extra; every command sent back carries it to say
     * which box answered.
     */
    private String mMessageBoxId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        if (getIntent() != null && getIntent().getExtras() != null) {
            mMessageBoxId = getIntent().getExtras().getString("vid");
        }

        final VMessageBox mbox = VDataStore.getInstance().obtainObject(VMessageBox.class, mMessageBoxId);
        if (mbox != null && mbox.active) {
            // Yes/No/Cancel mode only when all three button bits are set
            boolean yesAvail = (mbox.buttons & VMessageBox.BUTTON_CANCEL) != 0 && (mbox.buttons & VMessageBox.BUTTON_YES) != 0 && (mbox.buttons & VMessageBox.BUTTON_NO) != 0;

            VMessageBoxDialog.DialogType type = VMessageBoxDialog.DialogType.CUSTOM;
            if (mbox.boxType != null) {
                // The model's box type maps to the dialog type by ordinal, so both enums must list
                // their constants in the same order; a null box type keeps CUSTOM.
                type = VMessageBoxDialog.DialogType.values()[mbox.boxType.ordinal()];
            }

            VMessageBoxDialog messageBoxDialog = VMessageBoxDialog.newInstance(mbox.title, mbox.message, type);
            messageBoxDialog.setYesNoCancel(yesAvail);
            messageBoxDialog.setCancelable(yesAvail);
            // Accepting sends ciAccept and closes the activity.
            messageBoxDialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Command.VMessageBoxCommand cmd = new Command.VMessageBoxCommand(
                            Command.CommandId.ciAccept, mMessageBoxId);
                    CommandDispatcher.getInstance().sendCommand(cmd);
                    finish();
                }
            });
            // In Yes/No/Cancel mode the cancel button answers CiNo; otherwise it answers ciCancel.
            if (yesAvail) {
                messageBoxDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Command.VMessageBoxCommand cmd = new Command.VMessageBoxCommand(
                                Command.CommandId.CiNo, mMessageBoxId);
                        CommandDispatcher.getInstance().sendCommand(cmd);
                        finish();
                    }
                });
            } else {
                messageBoxDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Command.VMessageBoxCommand cmd = new Command.VMessageBoxCommand(
                                Command.CommandId.ciCancel, mMessageBoxId);
                        CommandDispatcher.getInstance().sendCommand(cmd);
                        finish();
                    }
                });
            }
            // In Yes/No/Cancel mode a dismissal also reports ciCancel; otherwise dismissal only
            // closes the activity.
            if (yesAvail) {
                messageBoxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Command.VMessageBoxCommand cmd = new Command.VMessageBoxCommand(
                                Command.CommandId.ciCancel, mMessageBoxId);
                        CommandDispatcher.getInstance().sendCommand(cmd);
                        finish();
                    }
                });
            } else {
                messageBoxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            // The tag includes the box id, so dialogs for different boxes get distinct tags.
            messageBoxDialog.show(getSupportFragmentManager(), "MessageDialog".concat(mMessageBoxId));

            setupFloatingWindow(1, 1);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports ciCancel whatever the button mode, then finishes.
        Command.VMessageBoxCommand cmd = new Command.VMessageBoxCommand(
                Command.CommandId.ciCancel, mMessageBoxId);
        CommandDispatcher.getInstance().sendCommand(cmd);
        finish();
    }

    @Override
    public String getBelmedexEntity() {
        // Fixed entity name for this activity, independent of which box it shows.
        return "VMessageBox";
    }
}
