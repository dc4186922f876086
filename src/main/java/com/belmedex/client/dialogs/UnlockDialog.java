/*
 * Shows a prompt with one text field for an unlock code and OK, Cancel and Quit buttons, each of
 * which forwards its click to a listener the caller sets. The OK handler is attached only after
 * the dialog appears, so the caller decides when to close it. It reads the typed text with getCode
 * and can wipe it with clearCode after a rejected attempt. Typed text is carried across recreation
 * in the saved-state bundle and erased on dismiss. The keyboard is requested both when the dialog
 * is shown and whenever the fragment resumes.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

public class UnlockDialog extends DialogFragment {
    public static final String TAG = "UnlockDialog";

    /**
     * Bundle key for the typed code, written in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    private static final String KEY_UNLOCKCODE_TEXT = "KEY_UNLOCKCODE_TEXT";

    /**
     * Each listener may stay null, in which case its button only does the dialog's own default
     * handling. None of them is saved, so after recreation they are null until set again.
     */
    private DialogInterface.OnClickListener onOkClickListener;
    private DialogInterface.OnClickListener onCancelClickListener;
    private DialogInterface.OnClickListener onQuitClickListener;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Null until onCreateDialog runs; getCode and onSaveInstanceState use it without a check, so
     * they rely on the dialog having been built.
     */
    private EditText mCodeEdit;

    public static UnlockDialog newInstance() {
        return new UnlockDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.unlock_app);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View viewLayout = inflater.inflate(R.layout.view_ask_secret, null);

        TextInputLayout textInputLayout = (TextInputLayout) viewLayout.findViewById(R.id.text_input_layout);
        textInputLayout.setHint("");

        mCodeEdit = (EditText)viewLayout.findViewById(R.id.edittext);
        // The bundle is null on first creation, so the field then starts empty.
        if (savedInstanceState != null) {
            mCodeEdit.setText(savedInstanceState.getString(KEY_UNLOCKCODE_TEXT));
        }
        builder.setView(viewLayout);

        // The positive button's handler is installed in onShow so it does not auto-dismiss
        builder.setPositiveButton(R.string.ok, null);

        // A builder-installed button also dismisses the dialog after its handler returns, so
        // Cancel and Quit both end in onDismiss.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick(dialog, whichButton);
                }
            }
        });

        builder.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (onQuitClickListener != null) {
                    onQuitClickListener.onClick(dialog, whichButton);
                }
            }
        });

        // VAlertDialogBuilder.create makes the dialog cancel on an outside tap, which also reaches
        // onDismiss.
        final AlertDialog dlg = builder.create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button once the dialog has been shown, which is why
                // the handler is attached here.
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the view's own click listener replaces AlertDialog's internal handler,
                // so no automatic dismissal follows an OK press.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (onOkClickListener != null) {
                            // The handler sees the same value a standard positive button would pass.
                            onOkClickListener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });

                showInputMethod();
            }
        });

        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the field is cleared, so a dismiss listener can still read the
        // typed code through getCode.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        if (mCodeEdit != null) {
            mCodeEdit.setText("");
        }
        super.onDismiss(dialog);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Assumes mCodeEdit is set, i.e. onCreateDialog has already run.
        outState.putString(KEY_UNLOCKCODE_TEXT, mCodeEdit.getText().toString());
    }

    /**
     * Returns the field's current text, an empty string if nothing was typed.
     */
    public String getCode() {
        return mCodeEdit.getText().toString();
    }

    public void setOnOkClickListener(DialogInterface.OnClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }

    public void setOnQuitClickListener(DialogInterface.OnClickListener onQuitClickListener) {
        this.onQuitClickListener = onQuitClickListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the keyboard again when the fragment comes back to the foreground.
        showInputMethod();
    }

    public void showInputMethod() {
        // The null guard lets this be called before the dialog is built without effect.
        if (mCodeEdit != null) {
            mCodeEdit.setFocusable(true);
            Utils.showInputMethod(mCodeEdit);
        }
    }

    /**
     * Lets the caller empty the field while the dialog stays open, for example after a wrong code.
     */
    public void clearCode() {
        if (mCodeEdit != null) {
            mCodeEdit.setText("");
        }
    }
}
