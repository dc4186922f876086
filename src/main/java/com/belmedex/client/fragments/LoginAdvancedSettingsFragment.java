/*
 * Lets the user edit a profile's server domain and port, plus CA folder and certificate fields
 * that are hidden but still saved. The toolbar save item is shown only while the editors differ
 * from the VOpenProfile held by VDataStore. Editors are filled from the stored profile on first
 * creation or when its updateServerParameters flag is set, and otherwise from this fragment's
 * saved state. While started, the fragment listens for store changes and rebinds on such updates.
 * Saving writes the editor text straight into the stored profile object and leaves through the
 * activity's back handling. Back presses with unsaved edits get a discard confirmation dialog, and
 * mForceBack lets the following back press through.
 */
package com.belmedex.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOpenProfile;
import com.belmedex.client.utils.Utils;

/**
 *
 * Fragment for setting advanced login settings.
 */
public class LoginAdvancedSettingsFragment extends Fragment implements VDataChangeListener, OnBackPressed {

    /**
     * Bundle keys under which the four editors' text is kept across recreation.
     */
    protected static final String DOMAIN = "profile_domain";
    protected static final String PORT = "profile_port";
    protected static final String CADIR = "profile_cadir";
    protected static final String CERTIFICATE = "profile_certificate";

    private EditText mDomainEdit;
    private EditText mPortEdit;
    private EditText mCaDirEdit;
    private EditText mCertificateEdit;
    private MenuItem mSaveItem;
    /**
     * Set after saving or after confirming the discard dialog, so onFragmentBackPressed lets the
     * next back press through; nothing clears it once set.
     */
    private boolean mForceBack = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.fragment_login_advanced_settings, container, false);
        // 1. Handling toolbar
        final Toolbar toolbar = (Toolbar) inflated.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.parameters);
        toolbar.setNavigationIcon(R.drawable.vector_ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result means the discard dialog was shown and the press is consumed;
                // otherwise the activity handles back as usual.
                if (!onFragmentBackPressed())
                    getActivity().onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.options_login_advanced_settings);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Routed to onOptionsItemSelected so the toolbar's save item follows the same path
                // as an options menu item; every click is reported as handled.
                onOptionsItemSelected(item);
                return true;
            }
        });
        mSaveItem = toolbar.getMenu().findItem(R.id.menu_save);
        // On first creation the save item starts hidden; in every case updateSaveItemVivibility
        // below sets its final visibility.
        if (savedInstanceState == null)
            mSaveItem.setVisible(false);
        // 2. Proxy settings text view
        TextView proxySettings = (TextView) inflated.findViewById(R.id.show_proxy_settings);
        // The HTML text set here is replaced below by an underlined plain copy of the same string,
        // drawn in light blue and acted on through the click listener.
        proxySettings.setText(Html.fromHtml(getString(R.string.proxy)));
        proxySettings.setMovementMethod(new LinkMovementMethod());
        String proxy = getResources().getString(R.string.proxy);
        SpannableString proxyUnderliner = new SpannableString(proxy);
        proxyUnderliner.setSpan(new UnderlineSpan(), 0, proxy.length(), 0);
        proxySettings.setText(proxyUnderliner);
        proxySettings.setTextColor(getResources().getColor(R.color.light_blue));
        proxySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProxySettings();
            }
        });
        // 3. Value editors
        mDomainEdit = (EditText) inflated.findViewById(R.id.login_domain_edit);
        mPortEdit = (EditText) inflated.findViewById(R.id.login_port_edit);
        mCaDirEdit = (EditText) inflated.findViewById(R.id.login_ca_dir_edit);
        mCertificateEdit = (EditText) inflated.findViewById(R.id.login_certificate_edit);
        // Port input is filtered against the bounds 0 and 65535, the range of a TCP/UDP port
        // number.
        mPortEdit.setFilters(new InputFilter[]{new Utils.InputFilterMinMax("0", "65535"),});
        // 4. Reset to default button
        TextView resetSettings = (TextView) inflated.findViewById(R.id.reset_server_settings_to_default_button);
        resetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetServerSettings();
            }
        });
        // 5. Load from server button
        inflated.findViewById(R.id.load_server_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadServerSettings();
            }
        });

        VOpenProfile profile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        // Uses the stored profile on first creation, when no profile exists (bind then does
        // nothing), or when the profile asks for its server parameters to be pushed; otherwise
        // restores the user's unsaved text from the saved state.
        if (savedInstanceState == null || profile == null || profile.updateServerParameters) {
            bind(VDataStore.getInstance().obtainObject(VOpenProfile.class), true);
        }
        else{
            if (savedInstanceState.containsKey(DOMAIN))
                mDomainEdit.setText(savedInstanceState.getString(DOMAIN));
            if (savedInstanceState.containsKey(PORT))
                mPortEdit.setText(savedInstanceState.getString(PORT));
            if (savedInstanceState.containsKey(CADIR))
                mCaDirEdit.setText(savedInstanceState.getString(CADIR));
            if (savedInstanceState.containsKey(CERTIFICATE))
                mCertificateEdit.setText(savedInstanceState.getString(CERTIFICATE));
        }
        updateSaveItemVivibility();

        // Watchers are attached after the initial filling, so later setText calls from bind in
        // onResume or onDataChange recompute the save item through afterTextChanged.
        mDomainEdit.addTextChangedListener(mWatcher);
        mPortEdit.addTextChangedListener(mWatcher);
        mCaDirEdit.addTextChangedListener(mWatcher);
        mCertificateEdit.addTextChangedListener(mWatcher);

        // These two editors stay hidden yet still take part in isChanged, state saving and saving
        // to the profile.
        mCaDirEdit.setVisibility(View.GONE);
        mCertificateEdit.setVisibility(View.GONE);

        return inflated;
    }

    /**
     * Shared by all four editors; only afterTextChanged acts, rechecking the save item after each
     * edit.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSaveItemVivibility();
        }
    };

    private void updateSaveItemVivibility() {
        // Requires onCreateView to have run, since mSaveItem and the editors are only assigned
        // there.
        mSaveItem.setVisible(isChanged());
    }

    private boolean isChanged(){
        // With no stored profile this returns false, so the save item stays hidden and back is
        // never intercepted.
        VOpenProfile tmp = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        if (tmp != null) {
            // When Utils.checkString rejects a value, an empty string is written into the stored
            // profile object itself, so the comparisons below treat it like an empty editor.
            if (!Utils.checkString(tmp.domain))
                tmp.domain = "";
            if (!Utils.checkString(tmp.ca_folder))
                tmp.ca_folder = "";
            if (!Utils.checkString(tmp.certificate))
                tmp.certificate = "";

            // Port is compared as text: with port 443, an editor holding "443" is unchanged, but
            // "0443" or an empty editor counts as a change.
            if (!mDomainEdit.getText().toString().equals(tmp.domain)
                    || !mPortEdit.getText().toString().equals(Integer.toString(tmp.port))
                    || !mCaDirEdit.getText().toString().equals(tmp.ca_folder)
                    || !mCertificateEdit.getText().toString().equals(tmp.certificate))
                return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skips saving when the editors were never assigned, as when state is saved before
        // onCreateView has run.
        if (mDomainEdit == null || mPortEdit == null || mCaDirEdit == null || mCertificateEdit == null)
            return;
        outState.putString(DOMAIN, mDomainEdit.getText().toString());
        outState.putString(PORT, mPortEdit.getText().toString());
        outState.putString(CADIR, mCaDirEdit.getText().toString());
        outState.putString(CERTIFICATE, mCertificateEdit.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the save item is handled; other ids return false so the caller may treat them
        // elsewhere.
        if (itemId != R.id.menu_save)
            return false;

        VOpenProfile profile = VDataStore.getInstance().obtainObject(VOpenProfile.class);
        if (profile != null) {
            // The editor text is written directly into the stored profile object; no command is
            // sent here.
            profile.ca_folder = mCaDirEdit.getText().toString();
            profile.certificate = mCertificateEdit.getText().toString();
            profile.domain = mDomainEdit.getText().toString();
            try {
                // An empty or unparsable port such as "" leaves the previous port in place while
                // the other three fields are still saved.
                profile.port = Integer.parseInt(mPortEdit.getText().toString());
            } catch (NumberFormatException e) {
                System.out.println("Could not parse " + e);
            }
        }
        // Set before calling back so onFragmentBackPressed skips the discard dialog; this happens
        // even when no profile was stored.
        mForceBack = true;
        getActivity().onBackPressed();
        return true;
    }

    private void onResetServerSettings() {
        // Both server buttons and the proxy link only dispatch a command through
        // CommandDispatcher; a resulting profile change reaches this fragment through onDataChange
        // or the rebind in onResume.
        Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(Command.CommandId.ciResetServerSettingsToDefault);
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    private void onLoadServerSettings() {
        Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(Command.CommandId.ciShowServerSettingsDialog);
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    /**
     * Method handling the proxy settings.
     *
     * Sends the command to show the SOCKS5 proxy dialog.
     */
    public void onProxySettings() {
        Command.VOpenProfileDialogCommand cmd = new Command.VOpenProfileDialogCommand(Command.CommandId.ciShowSocks5Dialog);
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    public void bind(VOpenProfile profile, boolean force) {
        // Writes the profile into the editors only when forced or when the profile has
        // updateServerParameters set; a null profile is ignored. Each setText fires the watcher
        // once attached, so the save item is refreshed too.
        if (profile != null && (profile.updateServerParameters || force)) {
            mDomainEdit.setText(profile.domain);
            mPortEdit.setText(Integer.toString(profile.port));
            mCaDirEdit.setText(profile.ca_folder);
            mCertificateEdit.setText(profile.certificate);
        }
    }

    @Override
    public void onDataChange(Object data) {
        if (data instanceof VOpenProfile) {
            // Unforced, so store updates overwrite the user's edits only for profiles flagged with
            // updateServerParameters.
            bind((VOpenProfile) data, false);
        }

    }

    /**
     * These getters read the editors directly and need the view to have been created.
     */
    public String getDomain() {
        return mDomainEdit.getText().toString();
    }

    public String getPort() {
        return mPortEdit.getText().toString();
    }

    public String getCaDir() {
        return mCaDirEdit.getText().toString();
    }

    public String getCertificate() {
        return mCertificateEdit.getText().toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop; changes made while stopped are picked up by
        // the rebind in onResume instead.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the fields from the stored profile only when it has updateServerParameters set.
        bind(VDataStore.getInstance().obtainObject(VOpenProfile.class), false);
        updateSaveItemVivibility();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns true, consuming the press, while the dialog is shown; OK sets mForceBack and
        // repeats the back press, which then passes because this method returns false.
        if (isChanged() && !mForceBack) {
            final AlertDialog.Builder dialog =  new VAlertDialogBuilder(getActivity());
            dialog.setTitle(R.string.confirmation);
            dialog.setMessage(Html.fromHtml(getString(R.string.are_you_sure_you_want_to_discard_all_changes)));
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mForceBack = true;
                    getActivity().onBackPressed();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }
}
