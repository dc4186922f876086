/*
 * Shows a FilesCopyDialog while the activity is in the foreground, and its cancel button sends a
 * ciCancel VFilesCopyCommand through the CommandDispatcher singleton. A fresh dialog is built on
 * each resume and torn down on each pause, so no dialog instance outlives one foreground period.
 */
package com.belmedex.client.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.dialogs.FilesCopyDialog;

public class FilesCopyActivity extends BaseActivity {
    FilesCopyDialog mDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        // A new dialog is made on each resume; onPause always disposes of the previous one first.
        mDialog = FilesCopyDialog.newInstance();
        mDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VFilesCopyCommand command = new Command.VFilesCopyCommand(Command.CommandId.ciCancel);
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });
        mDialog.show(getSupportFragmentManager(), "FilesCopyDialog");
    }

    public void onPause() {
        super.onPause();
        // The listener is detached before destroy and dismiss, so a late click on the old dialog
        // sends no cancel command.
        if (mDialog != null) {
            mDialog.setOnCancelClickListener(null);
            mDialog.destroy();
            // Any exception from dismiss is printed and ignored, so pausing continues either way.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vfilescopy";
    }
}
