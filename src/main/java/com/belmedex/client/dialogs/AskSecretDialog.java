/*
 * Shows a modal prompt for a secret phrase, and the factory used picks one of two modes. With an
 * OnCodeEntered callback, the typed text goes straight to the caller and the dialog stays open.
 * Otherwise the phrase is checked against the stored account value through Settings, optionally
 * saved or cached, and OnSecretAccepted fires after the dialog closes. Title, hint, the two save
 * flags and the typed text survive recreation through the instance-state bundle, but the callbacks
 * do not. Button handlers are attached only once the dialog is shown, and the input field is
 * cleared after each action.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;

public class AskSecretDialog extends DialogFragment {
    public static final String LOG_TAG = "AskSecretDialog";

    private static final String KEY_SECRET_TEXT = "KEY_SECRET_TEXT";
    private static final String KEY_SAVE_SECRET = "KEY_SAVE_SECRET";
    private static final String KEY_CACHE_SECRET = "KEY_CACHE_SECRET";
    private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
    private static final String KEY_EDIT_TEXT_HINT = "KEY_EDIT_TEXT_HINT";

    private EditText mCodeEdit;
    private TextInputLayout mTextInputLayout;
    /**
     * When true, a verified phrase is stored through setSaveSecret and setSecret(false, ...). This
     * flag is tested before the cache flag, so if both are set only this one applies.
     */
    private boolean mSetSecretSavedOnAccept = false;
    /**
     * When true and the save flag is false, a verified phrase is marked cacheable and passed to
     * setSecret(true, ...).
     */
    private boolean mSetCacheSecretSavedOnAccept = false;
    private OnSecretAccepted mOnSecretAccepted;
    private OnCodeEntered mOnCodeEntered;

    /**
     * String resource ids for the title and the field hint; onSaveInstanceState writes them to the
     * bundle with putInt.
     */
    private Integer mDialogTitle = R.string.enter_actual_private_secret;
    private Integer mEditTextHint = R.string.secret_hint;

    /**
     * Builds the verifying mode: the phrase is checked before the callback runs, and the callback
     * may be null.
     */
    public static AskSecretDialog newInstance(OnSecretAccepted callback) {
        AskSecretDialog result =new AskSecretDialog();
        result.setOnSecretAccepted(callback);
        return result;
    }

    /**
     * Builds the pass-through mode: each press of OK sends the raw text to the callback without
     * any check, and Cancel does not close the dialog.
     */
    public static AskSecretDialog newInstance(OnCodeEntered callback) {
        AskSecretDialog result =new AskSecretDialog();
        result.setOnCodeEntered(callback);
        return result;
    }

    public void setTitle(Integer dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public void setEditTextHint(Integer dialogHint) {
        mEditTextHint = dialogHint;
    }

    public void setSecretSavedOnAccept(boolean set) {
        mSetSecretSavedOnAccept = set;
    }

    public void setCacheSecretSavedOnAccept(boolean set) {
        mSetCacheSecretSavedOnAccept = set;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores values after recreation; the current field values serve as defaults when a key
        // is missing.
        if (savedInstanceState != null) {
            mSetSecretSavedOnAccept = savedInstanceState.getBoolean(KEY_SAVE_SECRET, mSetSecretSavedOnAccept);
            mSetCacheSecretSavedOnAccept = savedInstanceState.getBoolean(KEY_CACHE_SECRET, mSetCacheSecretSavedOnAccept);
            mDialogTitle = savedInstanceState.getInt(KEY_DIALOG_TITLE, mDialogTitle);
            mEditTextHint = savedInstanceState.getInt(KEY_EDIT_TEXT_HINT, mEditTextHint);
        }
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(mDialogTitle);

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_ask_secret, null);
        mCodeEdit = (EditText) rootView.findViewById(R.id.edittext);
        mTextInputLayout = (TextInputLayout)rootView.findViewById(R.id.text_input_layout);
        mTextInputLayout.setHint(getString(mEditTextHint));
        // The typed text is put back only on recreation, so a new dialog starts with an empty
        // field.
        if(savedInstanceState != null) {
            mCodeEdit.setText(savedInstanceState.getString(KEY_SECRET_TEXT));
        }


        builder.setView(rootView);
        // Null listeners here; the real handlers are set on the Button objects in onShow. That
        // replaces AlertDialog's close-on-click handling, so a wrong phrase keeps the dialog open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);


        final AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCodeEdit != null) mCodeEdit.setText("");
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCodeEdit != null) mCodeEdit.setText("");
            }
        });
        // The buttons can be fetched only after the dialog is shown, so styling and click handling
        // are wired here.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Tinting is skipped when the fragment no longer has a context.
                if (getContext() != null) {
                    if(dlg.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
                    }
                    if(dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
                    }
                }
                Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pass-through mode: the text is reported and cleared, and closing is left
                        // to the caller.
                        if(mOnCodeEntered != null) {
                            mOnCodeEntered.onCodeEntered(mCodeEdit.getText().toString());
                            mCodeEdit.setText("");
                        } else {
                            VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
                            final String enteredSecretPhrase = mCodeEdit.getText().toString();
                            // checkEncrypted compares the typed phrase with the account's eps
                            // value. On a mismatch a toast is shown and the text stays in the
                            // field for correction.
                            if (Settings.getInstance().checkEncrypted(enteredSecretPhrase, account.eps)) {
                                if(mSetSecretSavedOnAccept) {
                                    Settings.getInstance().setSaveSecret(true);
                                    Settings.getInstance().setSecret(false, enteredSecretPhrase);
                                } else if(mSetCacheSecretSavedOnAccept) {
                                    Settings.getInstance().setCanCacheSecretPhrase(true);
                                    Settings.getInstance().setSecret(true, enteredSecretPhrase);
                                }
                                // The dialog is closed and cleared before onAccept runs, so the
                                // callback sees it already dismissed.
                                dialog.dismiss();
                                mCodeEdit.setText("");
                                if(mOnSecretAccepted != null) {
                                    mOnSecretAccepted.onAccept();
                                }
                            } else {
                                Utils.showToastCentered(getActivity(), R.string.invalid_secret);
                            }
                        }
                    }
                });

                Button c = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In pass-through mode Cancel only notifies the caller; in verifying mode
                        // it closes the dialog. The field is cleared in both cases.
                        if(mOnCodeEntered != null) {
                            mOnCodeEntered.onCancel(); //don't dismiss, continue entering code
                        } else {
                            dialog.dismiss();//dismiss code dialog and go back
                        }
                        mCodeEdit.setText("");
                    }
                });
                showInputMethod();

            }
        });
        return dlg;
    }

    /**
     * Needs onCreateDialog to have run, because mTextInputLayout is set there. When
     * Utils.checkString accepts the error, the message is shown under the field; otherwise the
     * error area is switched off.
     */
    public void setError(@Nullable String error){
        if (Utils.checkString(error)) {
            mTextInputLayout.setErrorEnabled(true);
            mTextInputLayout.setError(error);
        } else {
            mTextInputLayout.setErrorEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The typed text is saved so it can be restored on recreation. The callbacks are not saved
        // and must be set again by the host.
        outState.putString(KEY_SECRET_TEXT, mCodeEdit.getText().toString());
        outState.putBoolean(KEY_SAVE_SECRET, mSetSecretSavedOnAccept);
        outState.putBoolean(KEY_CACHE_SECRET, mSetCacheSecretSavedOnAccept);
        outState.putInt(KEY_DIALOG_TITLE, mDialogTitle);
        outState.putInt(KEY_EDIT_TEXT_HINT, mEditTextHint);
    }

    public interface OnSecretAccepted {
        void onAccept();
    }

    public void setOnSecretAccepted(OnSecretAccepted listener) {
        mOnSecretAccepted = listener;
    }

    public interface OnCodeEntered {
        void onCodeEntered(String code);
        void onCancel();
    }

    public void setOnCodeEntered(OnCodeEntered listener) {
        mOnCodeEntered = listener;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // showInputMethod is also called from onShow, and it does nothing before the view exists.
        showInputMethod();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the typed secret when the view is torn down.
        if (mCodeEdit != null) mCodeEdit.setText("");
    }

    /**
     * Makes the field focusable and asks Utils to bring up the soft keyboard for it.
     */
    public void showInputMethod() {
        if (mCodeEdit != null) {
            mCodeEdit.setFocusable(true);
            Utils.showInputMethod(mCodeEdit);
        }
    }
}
