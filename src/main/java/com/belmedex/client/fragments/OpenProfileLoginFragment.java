/*
 * Runs the sign-in screen for opening a profile: a profile id field with a popup of saved
 * profiles, password and secret fields, a save-secret checkbox, a status panel and a toolbar menu.
 * The screen follows the VOpenProfile object held in VDataStore. onResume and every onDataChange
 * call bind, which shows or hides fields, buttons, labels and menu items according to the
 * profile's mode and state. User actions go the other way, as Command objects sent through
 * CommandDispatcher (accept, add, forgot password or secret, reload, remove, id edited). The data
 * listener is registered only between onStart and onStop. The id-field text watcher is detached
 * while bind writes to the field, so those writes are not sent back as edits.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.ActivityController;
import com.belmedex.client.App;
import com.belmedex.client.Command;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOpenProfile;
import com.belmedex.client.model.VOpenProfile.OpenProfileDialogMode;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.SPUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.StatusPanel;

import java.util.ArrayList;

/**
 * Implements VDataChangeListener so that VDataStore can push VOpenProfile updates to bind while
 * the fragment is started.
 */
public class OpenProfileLoginFragment extends VBaseFragment implements VDataChangeListener {
    private static final String LOG_TAG = "OpenProfileFragment";
    public Toolbar mToolbar;
    private MenuItem mSignupItem;
    private MenuItem mForgotPwdItem;
    private MenuItem mNewProfileItem;
    private MenuItem mForgotSecretItem;
    private MenuItem mReloadProfileItem;
    private PopupMenu mProfilesPopupMenu;
    /**
     * Read once per instance from VEnvironment.isDebuggable(). It gates every Log call in the
     * class.
     */
    private boolean D = VEnvironment.isDebuggable();
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView to restore the typed
     * id, password and secret after the fragment is recreated.
     */
    protected static final String CONTACT_LOGIN = "contact_login";
    protected static final String CONTACT_PASSWORD = "contact_password";
    protected static final String CONTACT_SECRET = "contact_secret";
    private EditText mProfilesTextView;
    public CheckBox mSaveSecret;
    public Button mSignUpButton;
    public View mOkButton;
    public View mServerParametersView;
    private View mRegistrationButton;
    private TextView mForgotLabel;
    private TextView mReloadProfileLabel;
    public EditText mSecretEdit;
    public EditText mPasswordEdit;

    public TextInputLayout mSecretLayout;
    public TextInputLayout mPasswordLayout;

    private ImageView mSelectProfile;
    private ProgressDialog mProgressDialog = null;
    private StatusPanel mStatusPan;
    /**
     * Mode last applied by bind's layout pass. bind rebuilds panels, focus and menu visibility
     * only when the incoming mode differs from this value. A null profile mode resets it to null,
     * so that case always gets a full pass.
     */
    private OpenProfileDialogMode lastMode = null;

    /**
     * Profile names shown in the popup, rebuilt by setupProfilesAdapter. bind checks it to tell
     * whether the id field holds a picked saved profile or a hand-typed id.
     */
    private ArrayList<String> mItems = new ArrayList<>();

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (D)
            Log.d(LOG_TAG, "onDestroy");
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (D)
            Log.d(LOG_TAG, "onDestroyView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (D)
            Log.d(LOG_TAG, "onCreateView - savedInstanceState==null: " + (savedInstanceState == null));
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_openprofile_log_in, container, false);

        mToolbar = root.findViewById(R.id.toolbar);
        // The menu goes onto the fragment's own toolbar, and clicks are routed to
        // onOptionsMenuItemClick instead of the activity's options menu.
        mToolbar.inflateMenu(R.menu.openprofile_main);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsMenuItemClick(item);
            }
        });

        mToolbar.setTitle(R.string.open_app);

        mStatusPan = root.findViewById(R.id.login_status);
        mForgotLabel = root.findViewById(R.id.login_forgot_label);
        mForgotLabel.setLinkTextColor(Theme.chat.chat_text_color_link);
        mReloadProfileLabel = root.findViewById(R.id.login_reloadprofile_label);
        // Html.fromHtml renders the markup in the string resource so the label appears as a link.
        mReloadProfileLabel.setText(Html.fromHtml(getString(R.string.reload_profile_link)));
        mReloadProfileLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReloadProfile();
            }
        });

        mSaveSecret = root.findViewById(R.id.login_save_secret);
        mPasswordLayout = root.findViewById(R.id.login_password_layout);
        mSecretLayout = root.findViewById(R.id.login_secret_layout);
        mPasswordEdit = root.findViewById(R.id.login_password_edit);
        mSignUpButton = root.findViewById(R.id.signup_button);
        // Starts hidden. bind shows it only after repeated failed attempts in NEW_PROFILE mode.
        mSignUpButton.setVisibility(View.GONE);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addProfile();
            }
        });
        mSecretEdit = root.findViewById(R.id.login_secret_edit);
        mSaveSecret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveSecretClick();
            }
        });
        mOkButton = root.findViewById(R.id.login_ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing OK clears the app-locked flag before the credentials are submitted.
                if (Settings.getInstance().getKeyIsAppLocked()) {
                    Settings.getInstance().setIsAppLocked(false);
                }
                onOk();
            }
        });
        mServerParametersView = root.findViewById(R.id.login_show_server_parameters_button);
        mServerParametersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginAdvancedSettings();
            }
        });

        mProfilesTextView = (EditText) root.findViewById(R.id.profiles_textview);

        mSelectProfile = root.findViewById(R.id.select_profile);
        // The picker arrow stays hidden until setupProfilesAdapter finds at least one saved
        // profile.
        mSelectProfile.setVisibility(View.GONE);
        mSelectProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (D)
                    Log.d(LOG_TAG, "selectProfile");
                // If showing the popup throws, the exception is printed and the click has no other
                // effect.
                try {
                    if (mProfilesPopupMenu != null)
                        mProfilesPopupMenu.show();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });


        // Restores values typed before recreation. The text watcher is attached only later, in
        // onStart, so these setText calls send no ciVidEdited command.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CONTACT_LOGIN)) {
                mProfilesTextView.setText(savedInstanceState.getString(CONTACT_LOGIN));
            }
            if (savedInstanceState.containsKey(CONTACT_PASSWORD)) {
                mPasswordEdit.setText(savedInstanceState.getString(CONTACT_PASSWORD));
            }
            if (savedInstanceState.containsKey(CONTACT_SECRET)) {
                mSecretEdit.setText(savedInstanceState.getString(CONTACT_SECRET));
            }
        }

        // Runs after the restore. A restored non-empty id therefore keeps
        // checkSavedRegistrationVid from forcing NEW_PROFILE mode.
        checkSavedRegistrationVid();
        if (D)
            Log.d(LOG_TAG, "SavedRegistrationVid - " + Settings.getInstance().getRegistrationVid());
        return root;
    }

    /**
     * Builds a fresh PopupMenu on each call, anchored to the id field, after dismissing the old
     * one. It fills both the menu and mItems from the stored profile list. For example, profiles
     * ["a","b"] give two entries and a visible picker. When no VOpenProfile is stored, the old
     * popup and mItems are left as they were and only the picker is hidden. If an exception stops
     * the loop, count still covers the entries added before it.
     */
    private void setupProfilesAdapter() {
        if (mProfilesTextView != null) {
            int count = 0;
            VOpenProfile logindata = VDataStore.getInstance().obtainObject(VOpenProfile.class);
            if (logindata != null) {
                try {
                    if (mProfilesPopupMenu != null)
                        mProfilesPopupMenu.dismiss();
                    mProfilesPopupMenu = new PopupMenu(getActivity(), mProfilesTextView);
                    mItems.clear();
                    mProfilesPopupMenu.setOnMenuItemClickListener(mAddActionsMenu);
                    for (String profile : logindata.profiles) {
                        mProfilesPopupMenu.getMenu().add(profile);
                        mItems.add(profile);
                        count += 1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            mSelectProfile.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when all three views exist, that is, after onCreateView has run.
        if (mProfilesTextView != null && mPasswordEdit != null && mSecretEdit != null) {
            outState.putString(CONTACT_LOGIN, mProfilesTextView.getText().toString());
            outState.putString(CONTACT_PASSWORD, mPasswordEdit.getText().toString());
            outState.putString(CONTACT_SECRET, mSecretEdit.getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing before adding means repeated onStart calls never register the watcher twice.
        mProfilesTextView.removeTextChangedListener(mProfilesTextWatcher);
        mProfilesTextView.addTextChangedListener(mProfilesTextWatcher);
        // Paired with the removal in onStop, so onDataChange arrives only while the fragment is
        // started.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher is detached while paused. bind, called from onResume, attaches it again at
        // its end.
        mProfilesTextView.removeTextChangedListener(mProfilesTextWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-caches the menu item references and their visibility, then binds the store's current
        // profile. This brings the screen up to date with any change made while it was not
        // resumed.
        onPrepareOptionsMenu(mToolbar.getMenu());
        bind(VDataStore.getInstance().obtainObject(VOpenProfile.class));
    }

    private TextWatcher mProfilesTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Each edit that happens while the watcher is attached sends ciVidEdited with the whole
        // field text as the id. Picking from the popup, addProfile and onActivityResult also set
        // the field. When the watcher is attached at those times, they send this command too.
        @Override
        public void afterTextChanged(Editable s) {
            Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciVidEdited);
            cmd.id = mProfilesTextView.getText().toString();
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    };

    /**
     * Clears the menu before inflating so that repeated calls do not duplicate items. The
     * toolbar's own menu is inflated separately in onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.openprofile_main, menu);
    }

    /**
     * Applies visibility from the stored profile. Sign-up and forgot-password appear only in
     * NEW_PROFILE mode, and only when their URL passes Utils.checkString. Forgot-secret and reload
     * appear only outside NEW_PROFILE. For example, in KEYED_PROFILE mode the first two are hidden
     * and the last two are shown. Nothing changes when no VOpenProfile is stored.
     */
    private void updateMenuItems() {
        VOpenProfile openProfile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        if (openProfile != null) {
            boolean newMode = openProfile.mode == OpenProfileDialogMode.NEW_PROFILE;
            if (mSignupItem != null)
                mSignupItem.setVisible(newMode && Utils.checkString(openProfile.default_register_url));
            if (mForgotPwdItem != null)
                mForgotPwdItem.setVisible(newMode && Utils.checkString(openProfile.default_restore_password_url));
            mNewProfileItem.setVisible(true);
            if (mForgotSecretItem != null)
                mForgotSecretItem.setVisible(!newMode);
            if (mReloadProfileItem != null)
                mReloadProfileItem.setVisible(!newMode);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null for ids the given menu lacks. updateMenuItems null-checks the
        // cached references for that reason.
        mSignupItem = menu.findItem(R.id.menu_sign_up);
        mForgotPwdItem = menu.findItem(R.id.menu_openprofile_forgotpwd);
        mNewProfileItem = menu.findItem(R.id.menu_openprofile_new_profile);
        mForgotSecretItem = menu.findItem(R.id.menu_openprofile_forgotsecret);
        mReloadProfileItem = menu.findItem(R.id.menu_openprofile_reloadprofile);
        updateMenuItems();
    }

    /**
     * Toolbar dispatch. Actions that change or drop the profile clear the password and secret
     * fields first, so old credentials do not stay filled in. The new-profile action runs
     * addProfile but returns false. Unknown ids also return false.
     */
    public boolean onOptionsMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_advanced_settings:
                showLoginAdvancedSettings();
                return true;
            case R.id.menu_sign_up:
                onRegister();
                return true;
            case R.id.menu_openprofile_forgotpwd:
                mSecretEdit.getText().clear();
                mPasswordEdit.getText().clear();
                onForgotPassword();
                return true;
            case R.id.menu_openprofile_forgotsecret:
                mSecretEdit.getText().clear();
                mPasswordEdit.getText().clear();
                onForgotSecret();
                return true;
            case R.id.menu_openprofile_reloadprofile:
                mSecretEdit.getText().clear();
                mPasswordEdit.getText().clear();
                onReloadProfile();
                return true;
            case R.id.menu_openprofile_removeprofile:
                mSecretEdit.getText().clear();
                mPasswordEdit.getText().clear();
                onRemoveProfile();
                return true;
            case R.id.menu_openprofile_new_profile:
                addProfile();
                return false;
            case R.id.menu_openprofile_quit:
                onCancel();
                return true;
            case R.id.menu_sendrep:
                Utils.sendReport(getActivity(), false);
                return true;
        }
        return false;
    }

    /**
     * Copies the chosen profile name into the id field, then moves focus and the soft keyboard to
     * the secret field. Returns false.
     */
    private PopupMenu.OnMenuItemClickListener mAddActionsMenu = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mProfilesTextView != null) {
                mProfilesTextView.setText(item.getTitle());
                mSecretEdit.requestFocus();
                Utils.showInputMethod(mSecretEdit);
            }
            return false;
        }
    };

    /**
     * Empties the id field before sending CiAddProfile. If the watcher is attached, that clearing
     * first sends ciVidEdited with an empty id.
     */
    private void addProfile() {
        mProfilesTextView.setText("");
        Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.CiAddProfile);
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    /**
     * Places the advanced settings screen over openprofile_parent_layout through the child
     * fragment manager. It uses the tag that onFragmentBackPressed looks up, and it is added to
     * the back stack so that popping it brings the login view back.
     */
    private void showLoginAdvancedSettings() {
        LoginAdvancedSettingsFragment advSettingsFragment = new LoginAdvancedSettingsFragment();
        FragmentTransaction transit = getChildFragmentManager().beginTransaction();
        transit.replace(R.id.openprofile_parent_layout, advSettingsFragment, "login_advanced_settings");
        transit.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transit.addToBackStack(null);
        transit.commit();
    }

    /**
     * Forces NEW_PROFILE mode when the id field is empty and the stored id fails
     * Utils.checkString. In NEW_PROFILE mode, or when no profile is stored at all, it fills the
     * field with the saved registration id. If the registration model's u matches that id, it
     * fills in the password and submits at once through onOk.
     */
    private void checkSavedRegistrationVid() {
        if (D)
            Log.d(LOG_TAG, "checkSavedRegistrationVid");

        VOpenProfile openProfile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        boolean isNewProfile = true;
        if (openProfile != null) {
            if (mProfilesTextView.getText().toString().isEmpty() && !Utils.checkString(openProfile.id)) {
                openProfile.mode = OpenProfileDialogMode.NEW_PROFILE;
            }

            isNewProfile = openProfile.mode == OpenProfileDialogMode.NEW_PROFILE;
            if (D) {
                Log.d(LOG_TAG, "checkSavedRegistrationVid isNewProfileMode " + isNewProfile);
            }
        }

        if (isNewProfile) {
            if (D)
                Log.d(LOG_TAG, "SavedRegistrationVid set - " + Settings.getInstance().getRegistrationVid());
            mProfilesTextView.setText(Settings.getInstance().getRegistrationVid());
            RegistrationResponseModel m = GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext())).getModel();
            // a just-registered account signs in automatically with its saved password
            if (m != null && Utils.checkString(m.u) && m.u.equals(Settings.getInstance().getRegistrationVid())) {
                mPasswordEdit.setText(m.p);
                onOk();
            }
        }
        // Runs on every call, after the registration model has been read above, whether or not the
        // automatic sign-in happened.
        GClientRegistrationController.getInstance(null).free();
    }

    /**
     * Counts onOk calls over the fragment's life. When the count exceeds 3, bind shows the sign-up
     * button on an error in NEW_PROFILE mode. The fourth failing attempt is the first to show it.
     */
    int counter = 0;
    public void onOk() {
        counter++;
        // Handles the secret according to the checkbox. When it is checked, caching is allowed and
        // setSecret(false, secret) is stored. When it is unchecked and SPUtils is available,
        // setSecret(true, secret) is written only if caching is already allowed. When SPUtils is
        // unavailable, an empty secret is written. If SPUtils is available but caching is not
        // allowed, no secret is written.
        boolean save = mSaveSecret.isChecked();
        Settings.getInstance().setSaveSecret(save);
        if (save) {
            Settings.getInstance().setCanCacheSecretPhrase(true);
            Settings.getInstance().setSecret(false, mSecretEdit.getText().toString());
        } else {
            if (SPUtils.isAvailable()) {
                if (Settings.getInstance().canCacheSecretPhrase()) {
                    Settings.getInstance().setSecret(true, mSecretEdit.getText().toString());
                }
            } else {
                Settings.getInstance().setSecret(false, "");
            }
        }
        // The accept command is sent only when a VOpenProfile is stored. The counter and settings
        // above change even when it is not. Connection fields come from the stored profile; the
        // id, password and secret come from the input fields.
        VOpenProfile openProfile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        if (openProfile != null) {
            Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciAccept);
            cmd.id = mProfilesTextView.getText().toString();
            cmd.password = mPasswordEdit.getText().toString();
            cmd.secret = mSecretEdit.getText().toString();
            cmd.domain = openProfile.domain;
            cmd.port = openProfile.port;
            cmd.ca_folder = openProfile.ca_folder;
            cmd.certificate = openProfile.certificate;
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    }

    /**
     * Runs App.beforeAppClose before sending ciClose, then sets hidden mode and finishes the host
     * activity.
     */
    public void onCancel() {
        App.beforeAppClose(getActivity());
        Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(CommandId.ciClose);
        CommandDispatcher.getInstance().sendCommand(cmd);
        ActivityController.getInstance().setHiddenMode(true);
        getActivity().finish();
    }


    /**
     * onActivityResult matches request code 1 to pick up the registered login.
     */
    public void onRegister() {
        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
        startActivityForResult(intent, 1);
    }

    public void onForgotPassword() {
        Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciForgotPassword);
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    /**
     * Asks for confirmation first. ciForgotSecret is sent only if the user confirms.
     * onReloadProfile and onRemoveProfile follow the same pattern with their own warning and
     * command.
     */
    public void onForgotSecret() {
        VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(
                getString(R.string.openprofile_warn_title),
                getString(R.string.openprofile_forgot_warning),
                VMessageBoxDialog.DialogType.QUESTION);
        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciForgotSecret);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    public void onReloadProfile() {
        VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(
                getString(R.string.openprofile_warn_title),
                getString(R.string.openprofile_reload_warning),
                VMessageBoxDialog.DialogType.QUESTION);
        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciReloadProfile);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    public void onRemoveProfile() {
        VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(
                getString(R.string.openprofile_warn_title),
                getString(R.string.openprofile_remove_warning),
                VMessageBoxDialog.DialogType.QUESTION);
        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(CommandId.ciRemoveProfile);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * Called after the checkbox has already toggled. A fresh check is undone at once and restored
     * only if the user confirms the warning. Unchecking needs no confirmation.
     */
    public void onSaveSecretClick() {
        if (mSaveSecret.isChecked()) {
            mSaveSecret.setChecked(false);
            VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(
                    getString(R.string.openprofile_warn_title),
                    getString(R.string.openprofile_savesecret_warning),
                    VMessageBoxDialog.DialogType.QUESTION);
            dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSaveSecret.setChecked(true);
                }
            });
            dialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSaveSecret.setChecked(false);
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
        }
    }

    /**
     * Updates of any other type are ignored.
     */
    @Override
    public void onDataChange(Object data) {
        if (data instanceof VOpenProfile) {
            bind((VOpenProfile) data);
        }
    }

    /**
     * Main screen update, driven by the stored profile. It applies the id, rebuilds the profile
     * popup, sets the OK and server-parameter buttons, reruns the layout when the mode changed,
     * and then reflects the state in the status panel, input enabling and help labels.
     */
    public void bind(VOpenProfile vOpenProfile) {
        // Detached for the whole method so that setText calls here do not send ciVidEdited. It is
        // re-added at the end, including when the profile is null.
        mProfilesTextView.removeTextChangedListener(mProfilesTextWatcher);
        if (vOpenProfile != null) {
            // setId works as a one-shot request. It is cleared here, and prevsetid keeps the value
            // so the mode-change block below does not overwrite the id applied in this pass.
            boolean prevsetid = vOpenProfile.setId;
            if (vOpenProfile.setId) {
                if (D) {
                    Log.d(LOG_TAG, "bind set_id " + VDataStore.getInstance().obtainObjects(VOpenProfile.class).length);
                }
                vOpenProfile.setId = false;
                // Applies the id when it differs from the field or fails checkString. An empty
                // incoming id clears the field only when the field holds a name from mItems, so a
                // hand-typed id is kept. For example, field "alice" in mItems with id "" leaves
                // the field empty and moves focus to it.
                if (!mProfilesTextView.getText().toString().equals(vOpenProfile.id) || !Utils.checkString(vOpenProfile.id)) {
                    if (D) {
                        Log.d(LOG_TAG, "bind set_id to " + vOpenProfile.id + "; current " + mProfilesTextView.getText().toString());
                    }
                    if (!Utils.checkString(vOpenProfile.id)) {
                        if (mItems.contains(mProfilesTextView.getText().toString()))
                            mProfilesTextView.setText(vOpenProfile.id);
                    } else mProfilesTextView.setText(vOpenProfile.id);
                    // Focus goes to the password field when an id is present, otherwise back to
                    // the id field.
                    if (!mProfilesTextView.getText().toString().isEmpty()) {
                        mPasswordEdit.requestFocus();
                        Utils.showInputMethod(mPasswordEdit);
                    } else {
                        mProfilesTextView.requestFocus();
                        Utils.showInputMethod(mProfilesTextView);
                    }
                }
            }

            if (D) {
                Log.d(LOG_TAG, "vOpenProfile.mode " + vOpenProfile.mode);
            }

            setupProfilesAdapter();
            // A null mode is laid out as NEW_PROFILE. Resetting lastMode guarantees the layout
            // pass runs for it.
            OpenProfileDialogMode mode = vOpenProfile.mode;
            if (mode == null) {
                mode = OpenProfileDialogMode.NEW_PROFILE;
                lastMode = null;
            }
            // Tests the raw vOpenProfile.mode, so a null mode counts as not NEW_PROFILE here and
            // shows OK. In NEW_PROFILE mode, OK needs a domain and a port from 0 to 65535; for
            // example, port 443 with a domain set shows OK. With no domain, the server-parameters
            // button is shown instead, unless the state is loading.
            boolean okBtn = (vOpenProfile.mode == OpenProfileDialogMode.NEW_PROFILE &&
                    Utils.checkString(vOpenProfile.domain) &&
                    vOpenProfile.port >= 0 && vOpenProfile.port <= 65535) ||
                    vOpenProfile.mode != OpenProfileDialogMode.NEW_PROFILE ||
                    vOpenProfile.state == VOpenProfile.OpenProfileDialogState.loading;
            mOkButton.setVisibility(okBtn ? View.VISIBLE : View.GONE);
            mServerParametersView.setVisibility(!okBtn ? View.VISIBLE : View.GONE);

            if (lastMode != mode) {
                // When setId did not apply the id in this pass, the field is synced to the profile
                // id if it differs.
                if (!prevsetid && !mProfilesTextView.getText().toString().equals(vOpenProfile.id)) {
                    mProfilesTextView.setText(vOpenProfile.id);
                }
                boolean newProfileMode = false;
                boolean passwordPanelVisible = false;
                boolean secretPanelVisible = false;

                // NEW_PROFILE shows the password panel and enables advanced settings. The simple
                // and keyed modes show the secret panel. SIMPLE_PROFILE_CHANGE_PASWORD shows the
                // password panel only. Any other mode hides both panels.
                switch (mode) {
                    case NEW_PROFILE:
                        newProfileMode = true;
                        passwordPanelVisible = true;
                        secretPanelVisible = false;
                        break;
                    case SIMPLE_PROFILE:
                    case SIMPLE_PROFILE_EXISTING:
                    case KEYED_PROFILE:
                        passwordPanelVisible = false;
                        secretPanelVisible = true;
                        break;
                    case SIMPLE_PROFILE_CHANGE_PASWORD:
                        passwordPanelVisible = true;
                        secretPanelVisible = false;
                        break;
                    default:
                        newProfileMode = false;
                        passwordPanelVisible = false;
                        secretPanelVisible = false;
                }
                MenuItem item = mToolbar.getMenu().findItem(R.id.menu_advanced_settings);
                if (item != null) item.setVisible(newProfileMode);
                mPasswordLayout.setVisibility(passwordPanelVisible ? View.VISIBLE : View.GONE);
                mSecretLayout.setVisibility(secretPanelVisible ? View.VISIBLE : View.GONE);
                mPasswordEdit.setVisibility(passwordPanelVisible ? View.VISIBLE : View.GONE);
                mSecretEdit.setVisibility(secretPanelVisible ? View.VISIBLE : View.GONE);
                mSaveSecret.setVisibility(secretPanelVisible ? View.VISIBLE : View.GONE);
                // Keyboard "next" from the id field goes to whichever credential field is visible.
                mProfilesTextView.setNextFocusDownId(passwordPanelVisible ? R.id.login_password_edit : R.id.login_secret_edit);
                // The secret field takes focus only when the id field does not have it, so a user
                // typing an id keeps focus there.
                if (secretPanelVisible) {
                    if (!mProfilesTextView.hasFocus()) {
                        mSecretEdit.requestFocus();
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mSecretEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                // updateMenuItems runs afterwards and sets forgot-secret and reload visibility by
                // its own !newMode rule, so that rule is the one that ends up applying. Only
                // remove-profile keeps the secretPanelVisible setting.
                item = mToolbar.getMenu().findItem(R.id.menu_openprofile_forgotsecret);
                if (item != null) item.setVisible(secretPanelVisible);
                item = mToolbar.getMenu().findItem(R.id.menu_openprofile_reloadprofile);
                if (item != null) item.setVisible(secretPanelVisible);
                item = mToolbar.getMenu().findItem(R.id.menu_openprofile_removeprofile);
                if (item != null) item.setVisible(secretPanelVisible);

                // The forgot label's text and action follow the mode. Its visibility is set
                // further down, from the error code.
                if (mode == OpenProfileDialogMode.NEW_PROFILE) {
                    mForgotLabel.setText(Html.fromHtml(getString(R.string.forgot_password_link)));
                    mForgotLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onForgotPassword();
                        }
                    });
                } else {
                    mForgotLabel.setText(Html.fromHtml(getString(R.string.forgot_secret_link)));
                    mForgotLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onForgotSecret();
                        }
                    });
                }

                // Records the applied mode, then re-caches and re-applies the menu items. Any
                // exception from that step is printed and ignored.
                lastMode = mode;
                try {
                    onPrepareOptionsMenu(mToolbar.getMenu());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Hidden again on every bind and re-shown only in the error branch below.
            mSignUpButton.setVisibility(View.GONE);
            // An idle state clears the panel. Connecting and loading show progress with the
            // description. An error shows the description as an error. A null state changes none
            // of the controls in this block.
            if (vOpenProfile.state != null) {
                switch (vOpenProfile.state) {
                    case idle:
                        mStatusPan.clear();
                        break;
                    case connecting:
                    case loading:
                        mStatusPan.setProgress(vOpenProfile.description);
                        break;
                    case error:
                        mStatusPan.setError(vOpenProfile.description);
                        if (counter > 3 && mode == OpenProfileDialogMode.NEW_PROFILE) {
                            mSignUpButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Inputs and OK are disabled only while loading. During connecting they stay
                // enabled.
                mOkButton.setEnabled(vOpenProfile.state != VOpenProfile.OpenProfileDialogState.loading);
                mSecretEdit.setEnabled(vOpenProfile.state != VOpenProfile.OpenProfileDialogState.loading);
                mPasswordEdit.setEnabled(vOpenProfile.state != VOpenProfile.OpenProfileDialogState.loading);

                // The forgot label appears only on a passphrase error, and the reload label only
                // on a database error. Any other state hides both.
                boolean passphraseError = vOpenProfile.state == VOpenProfile.OpenProfileDialogState.error
                        && vOpenProfile.errCode == VOpenProfile.OpenProfileDialogErrCode.S_ERROR_PASSPHRASE;
                mForgotLabel.setVisibility(passphraseError ? View.VISIBLE : View.GONE);

                boolean profileCorrupt = vOpenProfile.state == VOpenProfile.OpenProfileDialogState.error
                        && vOpenProfile.errCode == VOpenProfile.OpenProfileDialogErrCode.S_ERROR_DB;
                mReloadProfileLabel.setVisibility(profileCorrupt ? View.VISIBLE : View.GONE);
            }
        }
        // Reads the store's VOpenProfile, not the argument, so menu visibility follows the store
        // even when bind receives a different object.
        updateMenuItems();
        mProfilesTextView.addTextChangedListener(mProfilesTextWatcher);
    }

    /**
     * When the advanced settings screen is open, it gets the back press first. If it does not
     * consume the press, it is popped and the store's current profile is bound again. Returns true
     * whenever that screen exists, and false otherwise, so the host handles the press.
     */
    @Override
    public boolean onFragmentBackPressed() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("login_advanced_settings");
        if (fragment instanceof LoginAdvancedSettingsFragment) {
            if (!((LoginAdvancedSettingsFragment) getChildFragmentManager().findFragmentById(R.id.openprofile_parent_layout)).onFragmentBackPressed()) {
                getChildFragmentManager().popBackStack();
                bind(VDataStore.getInstance().obtainObject(VOpenProfile.class));
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only on RESULT_OK for request code 1 with a registration_login extra that passes
     * checkString. That login is saved as the registration id, put in the id field, and focus
     * moves to the password field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (D)
            Log.d("forresult", "forresult " + resultCode + "; " + requestCode);
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null && Utils.checkString(data.getStringExtra("registration_login"))) {
            Settings.getInstance().setRegistrationVid(data.getStringExtra("registration_login"));
            mProfilesTextView.setText(data.getStringExtra("registration_login"));
            mPasswordEdit.requestFocus();
            Utils.showInputMethod(mPasswordEdit);
            if (D)
                Log.d("forresult", "forresult " + data.getStringExtra("registration_login"));
        }

    }

    /**
     * Returns a fixed entity name for this screen.
     */
    public String getBelmedexEntity() {
        return "vopenprofiledialog";
    }

}
