/*
 * Provides an editor form for SOCKS5 proxy settings: an enable checkbox, host, port, user and
 * password. It is filled from the VSocks5Dialog object cached in VDataStore. When the view is
 * created, store values are bound first and any saved instance state is then laid over them, so
 * the user's unsaved edits survive recreation. While started, the fragment listens for
 * VSocks5Dialog changes and rebinds, which overwrites the fields with the new data. Callers read
 * the current input through the useProxy, host, port, user and password accessors.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSocks5Dialog;
import com.belmedex.client.utils.Utils;

public class VSocks5DialogFragment extends Fragment implements VDataChangeListener {

    /**
     * Bundle keys for saving and restoring each form field in onSaveInstanceState and
     * onCreateView.
     */
    public static final String KEY_USE_PROXY = "KEY_USE_PROXY";
    public static final String KEY_HOST = "KEY_HOST";
    public static final String KEY_PORT = "KEY_PORT";
    public static final String KEY_USER = "KEY_USER";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";

    CheckBox mUseProxyCheckBox;
    EditText mHostEdit;
    EditText mPortEdit;
    EditText mUserEdit;
    EditText mPasswordEdit;

    LinearLayout mParamsLayout;

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate(bundle);
        setHasOptionsMenu( true );
        // The fragment instance is kept across configuration changes. Its views are still rebuilt
        // in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_proxy_options_editor, container, false );

        mUseProxyCheckBox = (CheckBox)view.findViewById( R.id.connect_to_server_via_socks5_proxy );
        mHostEdit = (EditText)view.findViewById( R.id.host_edit );
        mPortEdit = (EditText)view.findViewById( R.id.port_edit );
        // The port field gets a Utils.InputFilterMinMax built with bounds "0" and "65535", the
        // range of a port number.
        mPortEdit.setFilters(new InputFilter[]{ new Utils.InputFilterMinMax("0", "65535")});
        mUserEdit = (EditText)view.findViewById( R.id.user_edit );
        mPasswordEdit = (EditText)view.findViewById( R.id.password_edit );
        mParamsLayout = (LinearLayout)view.findViewById( R.id.params_layout);

        mUseProxyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateElements();
            }
        });

        // Binding happens before the restore so that restored text replaces store values.
        // Reversing the order would discard the user's edits on recreation.
        bind( VDataStore.getInstance().obtainObject(VSocks5Dialog.class) );
        if( savedInstanceState != null ) {
            mUseProxyCheckBox.setChecked( savedInstanceState.getBoolean(KEY_USE_PROXY));
            mHostEdit.setText( savedInstanceState.getString(KEY_HOST));
            mPortEdit.setText( savedInstanceState.getString(KEY_PORT));
            mUserEdit.setText( savedInstanceState.getString(KEY_USER));
            mPasswordEdit.setText( savedInstanceState.getString( KEY_PASSWORD));
        }

        return view;
    }

    /**
     * These accessors read the live widgets, so they can only be called after onCreateView has
     * assigned the fields.
     */
    public boolean useProxy() {
        return  mUseProxyCheckBox.isChecked();
    }

    public String host() {
        return mHostEdit.getText().toString();
    }

    public String port() {
        return mPortEdit.getText().toString();
    }

    public String password() {
        return mPasswordEdit.getText().toString();
    }

    public String user() {
        return mUserEdit.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so store changes do not reach a stopped fragment.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    void updateElements() {

    }

    /**
     * Returns without touching the form when there is no cached dialog object or it has no
     * proxy_options.
     */
    private void bind( VSocks5Dialog dialog ) {
        if( (dialog == null)||( dialog.proxy_options == null) )
            return;
        mUseProxyCheckBox.setChecked( dialog.proxy_options.enable );
        mHostEdit.setText( dialog.proxy_options.host );
        // Moves the cursor to the end of the host text. The null check is needed because length()
        // would fail on a missing host.
        if( dialog.proxy_options.host !=null )
            mHostEdit.setSelection(dialog.proxy_options.host.length());
        // The numeric port is written as plain decimal text, for example 1080 becomes "1080".
        mPortEdit.setText( String.format( "%d", dialog.proxy_options.port));
        mUserEdit.setText( dialog.proxy_options.user);
        mPasswordEdit.setText( dialog.proxy_options.password);

        updateElements();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current widget contents, including the password, so onCreateView can restore
        // them over the store values.
        outState.putBoolean(KEY_USE_PROXY, useProxy());
        outState.putString(KEY_HOST,host());
        outState.putString( KEY_PORT, port());
        outState.putString( KEY_USER, user());
        outState.putString(KEY_PASSWORD, password());
    }

    @Override
    public void onDataChange(Object object) {
        // Ignores changes to any other cached type. A VSocks5Dialog change rebinds and replaces
        // whatever the user has typed.
        if( object instanceof VSocks5Dialog ) {
            bind( (VSocks5Dialog) object );
        }
    }
}
