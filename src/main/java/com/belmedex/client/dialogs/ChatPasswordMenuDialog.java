/*
 * Shows a menu for a credential found in a chat, with rows to add it to the password manager, open
 * its link, copy its login or copy its password. The caller sets a ContactPageAdapterListener and
 * calls bind with the title, link, login and password. The four strings are kept in fields,
 * written to the saved-instance bundle, and read back in onCreateDialog, which then runs bind
 * again to set row visibility. Each tap waits 300 ms, calls the listener with the relevant value,
 * and then dismisses the dialog.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.Utils;

public class ChatPasswordMenuDialog extends DialogFragment {
    private static final String LOG_TAG = "ChatPasswordMenuDialog";

    /**
     * Bundle keys for the four bound strings, shared by onSaveInstanceState and onCreateDialog.
     */
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";

    private TextView mAddToPasswordManager;

    private View mOpenLinkLine;
    private TextView mOpenLink;
    private View mCopyLoginLine;
    private TextView mCopyLogin;
    private View mCopyPassLine;
    private TextView mCopyPass;

    private String mLink;
    private String mLogin;
    private String mPassword;
    private String mTitle;
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener;

    public ChatPasswordMenuDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new VAlertDialogBuilder(getActivity());
        dialogBuilder.setCancelable(true);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_chat_password_menu, null);
        mAddToPasswordManager = view.findViewById(R.id.add_to_password_manager);

        mOpenLinkLine = view.findViewById(R.id.openlink_line);
        mOpenLink = view.findViewById(R.id.openlink);

        mCopyLoginLine = view.findViewById(R.id.copylogin_line);
        mCopyLogin = view.findViewById(R.id.copylogin);

        mCopyPassLine = view.findViewById(R.id.copypass_line);
        mCopyPass = view.findViewById(R.id.copypass);

        dialogBuilder.setView(view);

        mAddToPasswordManager.setClickable(true);
        mOpenLink.setClickable(true);
        mCopyLogin.setClickable(true);
        mCopyPass.setClickable(true);

        // Builds a password-manager record from all four current fields, including any null ones,
        // and hands it to the listener. Unlike the other rows, bind never hides this one.
        mAddToPasswordManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VPasswordManager.Record record = new VPasswordManager.Record();
                        record.title = mTitle;
                        record.url = mLink;
                        record.login = mLogin;
                        record.password = mPassword;

                        if(mAdapterListener != null) {
                            mAdapterListener.addPasswordRecord(record);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        // The link row and the two copy rows each pass a single field to the listener. In each of
        // them the listener runs before dismiss, and with no listener set the tap only dismisses.
        mOpenLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mAdapterListener != null) {
                            mAdapterListener.openUrl(mLink);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        mCopyLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mAdapterListener != null) {
                            mAdapterListener.copyToClipboard(mLogin);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        mCopyPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mAdapterListener != null) {
                            mAdapterListener.copyToClipboard(mPassword);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        // On recreation the strings come from the bundle written by onSaveInstanceState. Without
        // saved state, the fields keep whatever an earlier bind stored, or stay null.
        if(savedInstanceState != null) {
            mTitle = savedInstanceState.getString(TITLE);
            mLink = savedInstanceState.getString(LINK);
            mLogin = savedInstanceState.getString(LOGIN);
            mPassword = savedInstanceState.getString(PASSWORD);
        }

        // Runs every time, so row visibility matches the fields. This covers both a bind call made
        // before the view existed and values just restored from the bundle.
        bind(mTitle, mLink, mLogin, mPassword);

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All four strings, including the password, go into the bundle under the keys above.
        outState.putString(TITLE, mTitle);
        outState.putString(LINK, mLink);
        outState.putString(LOGIN, mLogin);
        outState.putString(PASSWORD, mPassword);
    }

    public void setListener(ContactPageAdapter.ContactPageAdapterListener listener) {
        mAdapterListener = listener;
    }

    /**
     * Stores the values first. If onCreateDialog has not yet inflated the view,
     * mAddToPasswordManager is null, and the visibility step waits for the bind call in
     * onCreateDialog.
     */
    public void bind(String title, String link, String login, String password) {
        mTitle = title;
        mLink = link;
        mLogin = login;
        mPassword = password;

        if(mAddToPasswordManager == null) {
            return;
        }

        // Each optional action has a separator line and a text row that are shown or hidden
        // together, depending on Utils.checkString of its value. The link feeds openUrl, and the
        // login and password feed copyToClipboard.
        mOpenLinkLine.setVisibility((Utils.checkString(mLink) ? View.VISIBLE : View.GONE));
        mOpenLink.setVisibility((Utils.checkString(mLink) ? View.VISIBLE : View.GONE));

        mCopyLoginLine.setVisibility((Utils.checkString(mLogin) ? View.VISIBLE : View.GONE));
        mCopyLogin.setVisibility((Utils.checkString(mLogin) ? View.VISIBLE : View.GONE));

        mCopyPassLine.setVisibility((Utils.checkString(mPassword) ? View.VISIBLE : View.GONE));
        mCopyPass.setVisibility((Utils.checkString(mPassword) ? View.VISIBLE : View.GONE));
    }
}
