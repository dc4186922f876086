/*
 * Builds a generic alert from a title, an HTML message and a DialogType kept in fragment
 * arguments, so they are available again when the fragment is recreated. The type picks the icon
 * and whether a Cancel button appears; OK and Cancel clicks are forwarded to optional listeners
 * set on the instance.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.belmedex.client.R;

public class MessageDialog extends DialogFragment {
    public static final String TAG = "MessageDialog";
    private static final String KEY_TITLE_TEXT = "TITLE_TEXT";
    private static final String KEY_MSG_TEXT = "MSG_TEXT";
    private static final String KEY_DLG_TYPE = "DLG_TYPE";
    private DialogInterface.OnClickListener onOkClickListener;
    private DialogInterface.OnClickListener onCancelClickListener;

    /**
     * Stores the type by ordinal, which onCreateDialog turns back through values(); reordering the
     * enum constants changes what stored arguments mean, for example ordinal 3 is ERROR as
     * declared.
     */
    public static MessageDialog newInstance(String titleText, String messageText, DialogType type) {
        MessageDialog dlg = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE_TEXT, titleText);
        bundle.putString(KEY_MSG_TEXT, messageText);
        bundle.putInt(KEY_DLG_TYPE, type.ordinal());
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(getArguments().getString(KEY_TITLE_TEXT));
        // Html.fromHtml interprets tags in the message, so angle brackets in plain text are read
        // as markup.
        builder.setMessage(Html.fromHtml(getArguments().getString(KEY_MSG_TEXT)));

        DialogType type = DialogType.values()[getArguments().getInt(KEY_DLG_TYPE)];
        // WARNING and ERROR share the alert icon; CUSTOM and QUESTION match no case and get no
        // icon.
        switch (type) {
            case WARNING:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case ERROR:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case HELP:
                builder.setIcon(android.R.drawable.ic_menu_help);
                break;
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onOkClickListener != null) {
                    onOkClickListener.onClick(dialog, which);
                }
            }
        });
        // Only QUESTION gets a Cancel button; every other type shows OK alone.
        if (type == DialogType.QUESTION) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCancelClickListener != null) {
                        onCancelClickListener.onClick(dialog, which);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Plain fields, not arguments, so a recreated instance has no listeners until they are set
     * again.
     */
    public void setOnOkClickListener(DialogInterface.OnClickListener listener) {
        onOkClickListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        onCancelClickListener = listener;
    }

    public enum DialogType {
        CUSTOM,
        QUESTION,
        HELP,
        ERROR,
        WARNING,
        INFO
    }
}
