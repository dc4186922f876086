/*
 * Drives a multi-page start dialog whose pages are server choice, login, access code,
 * configuration source, local file and remote file. The page shown, the progress, error and
 * description text and the enabled state of the controls all come from a VStartDialog model kept
 * in VDataStore. User actions do not switch pages here. They are sent as VStartDialogCommand
 * objects through CommandDispatcher, and the view is redrawn when the store calls onDataChange.
 * The fragment listens to the store from onStart until onStop or a skip. It also watches a
 * VHttpClient model, so that after an SSL error confirmed by the user the same next command is
 * sent again with SSL errors ignored.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.activities.FileOpenDialogActivity;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHttpClient;
import com.belmedex.client.model.VStartDialog;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.UtilsPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * fragment for selecting login information for login with relevant controls for input
 */

public class StartDialogServerFragment extends VBaseFragment implements VDataChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final boolean D = false;
    private static final String LOG_TAG = StartDialogServerFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState records whether the server-selection page was
     * showing.
     */
    private static final String IS_WELCOME_VISIBLE = "is_welcome_visible";

    /**
     * Request code that onActivityResult checks to recognise the file picker's result among other
     * activity results.
     */
    private static final int PICK_REQUEST_CODE = 42;

    private EditText mEditText;
    private EditText mAccessCodeText;
    private TextView mErrorTextView;
    private TextView mProgressTextView;
    private TextView mDescriptionTextView;

    private TextView mNextView;
    private TextView mProxyView;
    private View mWelcomeView;
    private View mLoginView;
    private View mAccessCodeView;

    private ProgressBar mProgressBar;

    private View mConfigurationSourceView;
    private View mSelectLocalFileView;
    private View mSelectRemoteFileView;

    private RadioButton mPublicServerView;
    private RadioButton mPrivateServerView;

    private RadioButton mLoadConfFileView;
    private RadioButton mLocalFileView;
    private RadioButton mRemoteFileView;

    private EditText mWebAddressEditText;
    private EditText mLocalFileEditText;

    // We opened new activity and should receive a result here
    public void takeFile() {
        // Without storage permission only the request is made. onRequestPermissionsResult calls
        // takeFile again once every permission is granted, so the picker opens on that second
        // pass.
        if (!UtilsPermissions.ReadStorage.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.ReadStorage.requestPermissions(getActivity());
            //it is not permitted for the user to read storage

        } else {
            Intent intent = new Intent(getContext(), FileOpenDialogActivity.class);
            // Asks the picker for a single file; onActivityResult accepts a result only when its
            // path list has exactly one entry.
            intent.putExtra("single_file_select", true);
            startActivityForResult(intent, PICK_REQUEST_CODE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_startdialog_server, container, false);

        mEditText = (EditText) view.findViewById(R.id.login_view);
        mAccessCodeText = (EditText) view.findViewById(R.id.access_code_view);
        mErrorTextView = (TextView) view.findViewById(R.id.error_view);
        // Error and description start hidden; bind later sets their visibility from the model's
        // enable flags.
        mErrorTextView.setVisibility(View.GONE);
        mDescriptionTextView = (TextView) view.findViewById(R.id.description_view);
        mDescriptionTextView.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_view);
        mProgressBar.setVisibility(View.GONE);
        mProgressTextView = (TextView) view.findViewById(R.id.progress_text_view);

        mProxyView = (TextView) view.findViewById(R.id.proxy_view);
        mProxyView.setText(Html.fromHtml(getString(R.string.proxy)));
        mProxyView.setMovementMethod(new LinkMovementMethod());
        {
            // Replaces the HTML text set just above with the plain string resource, underlined
            // along its full length. Taps are handled by the click listener below, which asks the
            // dispatcher to show the SOCKS5 dialog.
            String proxyTextContent = getResources().getString(R.string.proxy);
            SpannableString proxyTextSpannableString = new SpannableString(proxyTextContent);
            proxyTextSpannableString.setSpan(new UnderlineSpan(), 0, proxyTextContent.length(), 0);
            mProxyView.setText(proxyTextSpannableString);
            mProxyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Command.VStartDialogCommand c = new Command.VStartDialogCommand(Command.CommandId.ciShowSocks5Dialog);
                    CommandDispatcher.getInstance().sendCommand(c);
                }
            });
        }

        TextView skipView = (TextView) view.findViewById(R.id.skip_view);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops this fragment receiving store changes before the skip command is
                // dispatched.
                removeListener();

                Command.VStartDialogCommand c = new Command.VStartDialogCommand(Command.CommandId.CiSkip);
                CommandDispatcher.getInstance().sendCommand(c);
            }
        });

        mNextView = (TextView) view.findViewById(R.id.next_view);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        UIUtils.setBold(skipView);
        UIUtils.setBold(mNextView);

        mWelcomeView = view.findViewById(R.id.view_welcome);

        mLoginView = view.findViewById(R.id.view_login);
        mAccessCodeView = view.findViewById(R.id.view_access_code);
        mConfigurationSourceView = view.findViewById(R.id.view_configuration_source);
        mSelectLocalFileView = view.findViewById(R.id.view_select_local_file);
        mSelectRemoteFileView = view.findViewById(R.id.view_select_remote_file);
        mPublicServerView = (RadioButton) view.findViewById(R.id.public_server_view);
        // The public server is preselected, so next() reports selected_server 1 unless the user
        // checks another option.
        mPublicServerView.setChecked(true);
        mPublicServerView.setText(R.string.start_dialog_public_server);
        mPrivateServerView = (RadioButton) view.findViewById(R.id.private_server_view);
        mLoadConfFileView = (RadioButton) view.findViewById(R.id.load_conf_file_view);
        mLocalFileView = (RadioButton) view.findViewById(R.id.local_file_view);
        mRemoteFileView = (RadioButton) view.findViewById(R.id.remote_file_view);
        mWebAddressEditText = (EditText) view.findViewById(R.id.web_address_edit_text);
        mLocalFileEditText = (EditText) view.findViewById(R.id.local_file_edit_view);

        // The field cannot take focus, so no keyboard opens. It only shows the picked file's name
        // and acts as a tap target for the picker.
        mLocalFileEditText.setFocusable(false);
        mLocalFileEditText.setFocusableInTouchMode(false);
        mLocalFileEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener, so
                // the picker is opened once, on ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    takeFile();
                    return false;
                }
                return false;
            }
        });

        // Binds the current model so the right page shows on first layout. onStart binds again
        // after registering, and bind ignores a null model.
        VDataStore dataCache = VDataStore.getInstance();
        {
            VStartDialog model = dataCache.obtainObject(VStartDialog.class);
            bind(model);
        }
        return view;

    }

    private void removeListener() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    private void next() {

        CharSequence webAddress;

        // The URL check runs only while the remote-file page is visible. An address that
        // Patterns.WEB_URL rejects shows the error and no command is sent.
        if (mSelectRemoteFileView.getVisibility() == View.VISIBLE) {
            webAddress = mWebAddressEditText.getText().toString();
            if (!Patterns.WEB_URL.matcher(webAddress).matches()) {
                mErrorTextView.setText(R.string.start_dialog_invalid_web_address);
                mErrorTextView.setVisibility(View.VISIBLE);
                return;
            }
        }

        Command.VStartDialogCommand command = new Command.VStartDialogCommand(Command.CommandId.ciNext);
        // Maps the checked option to a number: public 1, private 2, configuration file 3. If none
        // is checked, selected_server is left as the command built it.
        if (mPublicServerView.isChecked()) {
            command.selected_server = 1;
        } else if (mPrivateServerView.isChecked()) {
            command.selected_server = 2;
        } else if (mLoadConfFileView.isChecked()) {
            command.selected_server = 3;
        }
        command.selected_remote_config_file = mRemoteFileView.isChecked();
        // Sends the full path kept in the tag by onActivityResult, not the shown file name, or
        // null when no file has been picked.
        command.local_file_path = mLocalFileEditText.getTag() != null ? mLocalFileEditText.getTag().toString() : null;
        // Every input field is copied into the command whatever page is showing.
        command.web_address = mWebAddressEditText.getText().toString();
        command.vid = mEditText.getText().toString();
        command.code = mAccessCodeText.getText().toString();

        CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_WELCOME_VISIBLE, mWelcomeView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onDataChange(Object object) {
        // Objects of any other type are ignored.
        if (object instanceof VStartDialog) {
            bind((VStartDialog) object);
        } else if (object instanceof VHttpClient) {
            bind((VHttpClient) object);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        VHttpClient.init(getContext());
        // Registers before binding, so a change made after the two reads below still reaches
        // onDataChange.
        VDataStore.getInstance().setOnDataCacheListener(this);
        {
            VStartDialog model = VDataStore.getInstance().obtainObject(VStartDialog.class);
            bind(model);
        }
        {
            VHttpClient client = VDataStore.getInstance().obtainObject(VHttpClient.class);
            bind(client);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped fragment gets no model updates.
        removeListener();
    }

    private void bind(VStartDialog model) {
        if (model != null) {
            // Each page container is visible only when model.page equals its state, so at most one
            // is shown. The proxy link shares the login page.
            mWelcomeView.setVisibility(model.page == VStartDialog.State.STATE_SELECT_SERVER ? View.VISIBLE : View.GONE);

            mLoginView.setVisibility(model.page == VStartDialog.State.STATE_ENTER_LOGIN ? View.VISIBLE : View.GONE);
            mProxyView.setVisibility(model.page == VStartDialog.State.STATE_ENTER_LOGIN ? View.VISIBLE : View.GONE);
            mAccessCodeView.setVisibility(model.page == VStartDialog.State.STATE_ENTER_CODE ? View.VISIBLE : View.GONE);
            mConfigurationSourceView.setVisibility(model.page == VStartDialog.State.STATE_LOAD_CONFIG_FILE ? View.VISIBLE : View.GONE);
            mSelectLocalFileView.setVisibility(model.page == VStartDialog.State.STATE_LOAD_LOCAL_CONFIG_FILE ? View.VISIBLE : View.GONE);
            mSelectRemoteFileView.setVisibility(model.page == VStartDialog.State.STATE_LOAD_REMOTE_CONFIG_FILE ? View.VISIBLE : View.GONE);

            mProgressBar.setVisibility(model.enable_progress ? View.VISIBLE : View.GONE);

            // Chooses the header text by page. While progress is enabled, model.progress is shown
            // instead. For example, STATE_ENTER_CODE with progress off shows the
            // login-to-your-server string, and with progress on shows model.progress.
            String progress_text = "";
            if (model.page == VStartDialog.State.STATE_SELECT_SERVER) {
                progress_text = getResources().getString(R.string.start_dialog_select_server);
            } else if (model.page == VStartDialog.State.STATE_ENTER_LOGIN || model.page == VStartDialog.State.STATE_ENTER_CODE) {
                progress_text = getResources().getString(R.string.start_dialog_login_to_your_server);
            } else if (model.page == VStartDialog.State.STATE_LOAD_CONFIG_FILE) {
                progress_text = getResources().getString(R.string.start_dialog_configuration_source);
            } else if (model.page == VStartDialog.State.STATE_LOAD_LOCAL_CONFIG_FILE) {
                progress_text = getResources().getString(R.string.start_dialog_local_file);
            } else if (model.page == VStartDialog.State.STATE_LOAD_REMOTE_CONFIG_FILE) {
                progress_text = getResources().getString(R.string.start_dialog_remote_file);
            }
            mProgressTextView.setText(model.enable_progress ? model.progress : progress_text);

            mDescriptionTextView.setVisibility(model.enable_description ? View.VISIBLE : View.GONE);

            mErrorTextView.setText(model.error_message);
            mErrorTextView.setVisibility(model.enable_error_message ? View.VISIBLE : View.GONE);

            mDescriptionTextView.setText(model.description);

            mEditText.setEnabled(model.is_editable);
            // Next is usable only when editable and idle. is_editable true with enable_progress
            // true leaves it disabled, which stops a second ciNext while one is in progress.
            mNextView.setEnabled(model.is_editable && !model.enable_progress);
        }
    }

    private void bind(VHttpClient model) {
        if (model == null) {
            return;
        }
        // The flag is cleared before the dialog is built, so the rebinds in onStart or later data
        // changes of the same model do not open a second dialog.
        if (model.sslError) {
            model.sslError = false;
            String sslErrorTitle = getResources().getString(R.string.ssl_error_);
            String sslErrorContinueString = getResources().getString(R.string.ssl_error_continue_s);
            VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(sslErrorTitle,
                    String.format(Locale.getDefault(), sslErrorContinueString, model.sslErrorText), VMessageBoxDialog.DialogType.QUESTION);
            dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the model again at click time. If it is gone, nothing happens.
                    // Otherwise next() rebuilds the command from the current field values.
                    VHttpClient model = VDataStore.getInstance().obtainObject(VHttpClient.class);
                    if (model != null) {
                        model.setIgnoreSslError(true);
                        StartDialogServerFragment.this.next();
                    }
                }
            });
            // Shown with the activity's support fragment manager under the tag "ssl_error".
            dialog.show(getActivity().getSupportFragmentManager(), "ssl_error");
        }
    }


    @Override
    public boolean onFragmentBackPressed() {
        Command.VStartDialogCommand command = new Command.VStartDialogCommand(Command.CommandId.ciHide);
        CommandDispatcher.getInstance().sendCommand(command);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The full path goes into the tag and only the part after the last separator is shown.
            // For example, "/sdcard/conf/app.cfg" is kept whole and shown as "app.cfg". Empty
            // paths, paths without a separator, or lists not of size one leave the field
            // unchanged.
            ArrayList<String> pickedFilePathList = data.getStringArrayListExtra("RESULT_PATH");
            if (pickedFilePathList.size() == 1) {
                String pickedFilePath = pickedFilePathList.get(0);
                if (!TextUtils.isEmpty(pickedFilePath) && pickedFilePath.contains(File.separator)) {
                    mLocalFileEditText.setTag(pickedFilePath);
                    mLocalFileEditText.setText(pickedFilePath.substring(pickedFilePath.lastIndexOf(File.separator) + 1));
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for other request codes are passed to the superclass.
        if (requestCode == UtilsPermissions.REQUEST_READ_STORAGE_PERMISSIONS) {
            boolean isAllGranted = UtilsPermissions.isAllPermissionsGranted(grantResults);
            if (isAllGranted) {
                takeFile();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
