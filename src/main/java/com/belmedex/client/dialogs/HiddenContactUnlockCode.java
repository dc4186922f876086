/*
 * Asks for a hidden-contact unlock code typed twice and reports it, or a cancellation, to an
 * OnCodeSetListener. One TextWatcher on both fields keeps OK enabled only while both entries pass
 * Utils.checkString and match, and puts an error on the repeat field when they differ. mReported
 * records that an outcome has already been sent, so onDismiss, which follows every close, sends
 * cancelled() only when neither button nor a cancel did.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

@SuppressWarnings("WeakerAccess")
public class HiddenContactUnlockCode extends DialogFragment {
    private OnCodeSetListener mListener;
    private EditText mUnlockCodeView;
    private EditText mUnlockCodeRepeatView;
    private TextInputLayout mUnlockCodeRepeatLayout;
    private Button mOkButton;
    /**
     * True once the listener has been told the outcome; reset in each onCreateDialog.
     */
    private boolean mReported;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.contact_security_hidden_contact);
        builder.setCancelable(true);
        mReported = false;
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_hidden_contact_unlock_code, null);
        mUnlockCodeRepeatLayout = (TextInputLayout) v.findViewById(R.id.unlock_code_repeat_layout);
        mUnlockCodeView = (EditText) v.findViewById(R.id.unlock_code);
        mUnlockCodeRepeatView = (EditText) v.findViewById(R.id.unlock_code_repeat);
        mUnlockCodeView.addTextChangedListener(mTextWatcher);
        mUnlockCodeRepeatView.addTextChangedListener(mTextWatcher);
        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before the callback so the dismissal that follows this click does not send
                // cancelled() a second time.
                mReported = true;
                if (mListener != null) {
                    mListener.cancelled();
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Repeats the watcher's checks; if they fail, mReported stays false and onDismiss
                // reports cancelled() instead of a code.
                if (mListener != null)
                    if (Utils.checkString(mUnlockCodeView.getText().toString()) &&
                            Utils.checkString(mUnlockCodeRepeatView.getText().toString()))
                        if(mUnlockCodeView.getText().toString().equals(mUnlockCodeRepeatView.getText().toString())) {
                            mReported = true;
                            mListener.setCode(mUnlockCodeView.getText().toString());
                        }
            }
        });

        final AlertDialog dialog = builder.create();
        // Raises the keyboard on the code field as soon as the window is visible.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (mUnlockCodeView != null) {
                    mUnlockCodeView.setFocusable(true);
                    Utils.showInputMethod(mUnlockCodeView);
                }
            }
        });
        return dialog;
    }



    public void setListener(OnCodeSetListener l) {
        mListener = l;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) {
            // The positive button is fetched here because the dialog is already shown by onStart.
            // OK is set on each start from the current contents of both fields.
            mOkButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The Editable passed is ignored; afterTextChanged reads both fields itself.
            mTextWatcher.afterTextChanged(mUnlockCodeView.getText());
            mUnlockCodeView.setFocusable(true);
            Utils.showInputMethod(mUnlockCodeView);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Keeps onDismiss, which runs after a cancel, from sending cancelled() again.
        mReported = true;
        if (mListener != null) {
            mListener.cancelled();
        }
    }

    /**
     * This runs for every dismissal; cancelled() is sent here only if nothing was reported
     * already.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null && !mReported) {
            mListener.cancelled();
        }
    }

    /**
     * Example, with both entries passing checkString: code 1234 and repeat 123 show the error and
     * disable OK; typing 4 makes them equal, clears the error and enables OK.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String code = mUnlockCodeView.getText().toString();
            String repeat = mUnlockCodeRepeatView.getText().toString();
            // If either entry fails checkString, OK stays disabled and any error already shown is
            // left as it is.
            boolean enabled = false;
            if (Utils.checkString(code) && Utils.checkString(repeat)) {
                enabled = true;
                if (code.equals(repeat)) {
                    mUnlockCodeRepeatLayout.setError(null);
                } else {
                    enabled = false;
                    // Sets the error only when it is not already showing, so each keystroke during
                    // a mismatch does not reapply the same message.
                    if (!getString(R.string.contact_security_hidden_contact_code_error).equals(mUnlockCodeRepeatLayout.getError())) {
                        mUnlockCodeRepeatLayout.setError(getString(R.string.contact_security_hidden_contact_code_error));
                    }
                }
            }

            // mOkButton is null until onStart fetches it, so edits made before then only update
            // the error.
            if (mOkButton != null) {
                mOkButton.setEnabled(enabled);
            }
        }

    };

    public interface OnCodeSetListener {
        void setCode(String code);
        void cancelled();
    }


}
