/*
 * Shows a one-field text prompt with an optional title, HTML message and hint, and keeps OK
 * disabled until Utils.checkString accepts the text. The OK button's click handler is replaced
 * once the dialog is shown. From then on, the dialog closes only when the accept listener returns
 * a result that checkString rejects; an accepted result is shown as a toast instead. Without a
 * listener, the text goes to the onAccept hook, which subclasses can override. The entered text
 * survives recreation through the instance state, and setValue and setValueHint write to both the
 * live field and the arguments bundle.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

public class SimpleEditTextDialog extends DialogFragment {

    public final static String TAG = "SimpleEditTextDialog";

    /**
     * Keys for the arguments bundle; KEY_TEXT is also the key under which the typed text is saved.
     */
    public final static String KEY_TITLE = "KEY_TITLE";
    public final static String KEY_HINT = "KEY_HINT";
    public final static String KEY_TEXT = "KEY_TEXT";
    public final static String KEY_MESSAGE = "KEY_MESSAGE";

    protected EditText mCodeEdit;
    protected Button mOkButton;

    protected OnAcceptListener mOnAcceptListener;

    /**
     * Any result that Utils.checkString rejects closes the dialog; an accepted result is shown as
     * a centered toast and the dialog stays open.
     */
    public interface OnAcceptListener {
        /** @return error string or null */
        public String onAccept(String value);
    }

    /**
     * The listener is kept only in a field, while the title, message and hint go into the
     * arguments bundle.
     */
    public static SimpleEditTextDialog newInstance (String title, String hint, String message, OnAcceptListener listener) {
        SimpleEditTextDialog dialog = new SimpleEditTextDialog();
        dialog.setOnAcceptListener(listener);

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_HINT, hint);
        dialog.setArguments(args);

        return dialog;
    }

    public SimpleEditTextDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(getArguments().getString(KEY_TITLE));

        View editView = LayoutInflater.from(getActivity()).inflate(R.layout.view_simple_edittext, null);
        mCodeEdit = (EditText) editView.findViewById(R.id.edittext);

        // The message is parsed as HTML and added only when it is non-empty.
        if (getArguments().getString(KEY_MESSAGE) != null && getArguments().getString(KEY_MESSAGE).length() > 0)
            builder.setMessage(Html.fromHtml(getArguments().getString(KEY_MESSAGE)));

        if (getArguments().containsKey(KEY_TEXT))
            mCodeEdit.setText(getArguments().getString(KEY_TEXT));

        if (getArguments().containsKey(KEY_HINT))
            mCodeEdit.setHint(getArguments().getString(KEY_HINT));

        // Applied after the arguments, so text saved at recreation replaces the initial KEY_TEXT
        // value.
        if (savedInstanceState != null) {
            mCodeEdit.setText(savedInstanceState.getString(KEY_TEXT));
        }

        if (mCodeEdit.getText().toString() != null) {
            // Moves the cursor after the last character.
            mCodeEdit.setSelection(mCodeEdit.getText().length());
        }

        builder.setView(editView);

        // The builder gets null listeners here; the real positive handler is installed in onShow,
        // once the button exists.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dlg = builder.create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton returns the button only after the dialog is shown, which is why this
                // code runs in the show listener.
                mOkButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                updateOkButtonState();

                // Setting the button's own click listener bypasses the automatic dismissal
                // AlertDialog applies to builder buttons, so the branches below decide whether the
                // dialog closes.
                mOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = mCodeEdit.getText().toString();

                        // Text that Utils.checkString rejects does nothing here; the button is
                        // kept disabled for such text anyway.
                        if (Utils.checkString(value)) {
                            if (mOnAcceptListener != null) {
                                String result = mOnAcceptListener.onAccept(value);
                                if (Utils.checkString(result))
                                    Utils.showToastCentered (getActivity(), result);
                                else
                                    dialog.dismiss();
                            }

                            else
                                onAccept (value);

                        }

                    }
                });

                mCodeEdit.setFocusable(true);
                Utils.showInputMethod (mCodeEdit);
            }
        });

        mCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates OK on every edit; before the dialog is shown, mOkButton is null and
                // the call does nothing.
                updateOkButtonState();
            }
        });

        return dlg;
    }

    private void updateOkButtonState () {
        if (mOkButton != null) {
            mOkButton.setEnabled(Utils.checkString(mCodeEdit.getText().toString()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under KEY_TEXT, which onCreateDialog reads back after the arguments.
        outState.putString(KEY_TEXT, mCodeEdit.getText().toString());
    }

    /**
     * Requires an arguments bundle, such as the one newInstance creates; writing the value into it
     * lets a later onCreateDialog show it.
     */
    public void setValue (String value) {
        if (mCodeEdit != null) {
            mCodeEdit.setText (value);
        }

        Bundle b = getArguments();
        b.putString(KEY_TEXT, value);
        setArguments(b);
    }

    public void setValueHint (String hint) {
        if (mCodeEdit != null) {
            mCodeEdit.setHint (hint);
        }

        Bundle b = getArguments();
        b.putString(KEY_HINT, hint);
        setArguments(b);
    }

    public void setOnAcceptListener (OnAcceptListener listener) {
        mOnAcceptListener = listener;
    }

    /**
     * Receives accepted text only when no OnAcceptListener is set; the dialog stays open after it
     * runs.
     */
    public void onAccept (String value) {

    }

}
