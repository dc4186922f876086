/*
 * Shows a FilesCopyView under a title with a Cancel button. Cancel forwards to a listener if one
 * has been set. When the fragment's view is destroyed, destroy() releases the content view and
 * drops the listener.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.belmedex.client.R;
import com.belmedex.client.views.FilesCopyView;

public class FilesCopyDialog extends DialogFragment {

    public static final String TAG = "FilesCopyDialog";

    private FilesCopyView contentView;
    private DialogInterface.OnClickListener onCancelClickListener;

    public static FilesCopyDialog newInstance() {
        return new FilesCopyDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.files_copy_title);
        contentView = (FilesCopyView) LayoutInflater.from(getActivity()).inflate(R.layout.filescopy_view, null);
        builder.setView(contentView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, Cancel still closes the dialog and does nothing else.
                if (onCancelClickListener != null)
                    onCancelClickListener.onClick(dialog, which);
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FilesCopyDialog.this.destroy();
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        onCancelClickListener = listener;
    }

    
    /**
     * Needs onCreateDialog to have assigned contentView first; called earlier, it would
     * dereference null.
     */
    public void destroy() {
    	contentView.destroy();
    	onCancelClickListener = null;
   }
}
