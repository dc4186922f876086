/*
 * Shows the network options screen, with summaries for server, proxy and UDP port-range settings
 * taken from the VOptions object cached in VDataStore. Tapping a preference opens the matching
 * editor. The server preference starts ServerOptionsActivity. The proxy preference sends a
 * ciShowSocks5Dialog command. The port-range preference opens a UdpPortRangeDialog, which the
 * fragment keeps so that later data can close it. Fresh data comes in through the VDataStore
 * change listener and the ciUpdate command reply, and both go through bind. A ciUpdate request is
 * sent at creation and on every resume.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.activities.ServerOptionsActivity;
import com.belmedex.client.dialogs.DebugModulesDialog;
import com.belmedex.client.dialogs.UdpPortRangeDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.utils.Utils;

public class VOptionsNetworkFragment extends VBasePreferenceFragment
        implements
        VDataChangeListener,
        VBaseFragment.IBaseFragment,
        CommandSubscriber,
        Preference.OnPreferenceClickListener {

    /**
     * Same debug-modules dialog as on the debugging screen. Accepting it dispatches a
     * ciSetDebugModules command and dismisses the dialog.
     */
    public static class SetDebugModulesDialog extends DebugModulesDialog {

        public SetDebugModulesDialog() {
        }

        public static SetDebugModulesDialog newInstance(String modulesList, String debugLevel) {
            SetDebugModulesDialog f = new SetDebugModulesDialog();
            Bundle args = new Bundle();
            args.putString("KEY_MODULES_LIST", modulesList);
            args.putString("KEY_DEBUG_LEVEL", debugLevel);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAccept(String debug_modules, int debug_level) {
            Command.VOptionsCommand command = new Command.VOptionsCommand(Command.CommandId.ciSetDebugModules);
            command.debug_modules = debug_modules;
            command.debug_level = debug_level;
            CommandDispatcher.getInstance().sendCommand(command);
            dismiss();
        }
    }

    private Preference mServerPref;
    private Preference mProxyPref;
    private Preference mUdpPortRangePref;
    /**
     * Holds the last port-range dialog shown, so that bind can dismiss it when the options say to
     * hide it. It stays null until the dialog is first opened.
     */
    UdpPortRangeDialog mUdpPortRangeDialog;

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate(bundle);
        // Inflation must come before the three findPreference calls, and each found preference
        // gets this fragment as its click listener.
        addPreferencesFromResource( R.xml.options_network );
        mServerPref = findPreference("key_pref_server_settings");
        mServerPref.setOnPreferenceClickListener(this);
        mProxyPref = findPreference("key_pref_proxy_settings");
        mProxyPref.setOnPreferenceClickListener(this);
        mUdpPortRangePref = findPreference("key_pref_udp_port_range_for_calls");
        mUdpPortRangePref.setOnPreferenceClickListener(this);

        // Registering and subscribing before sending ciUpdate lets the reply reach this fragment.
        // The first bind renders the cached data, or leaves the summaries as they are if none is
        // cached yet.
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject( VOptions.class ));
        CommandDispatcher.getInstance().subscribe(Command.VOptionsCommand.class, this);
        {
            Command.VOptionsCommand command = new Command.VOptionsCommand( Command.CommandId.ciUpdate );
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    /**
     * Delegates straight to Utils.sendReport with the host activity and a false flag.
     */
    public void showSendReportDialog() {
        Utils.sendReport(getActivity(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VOptionsCommand.class, this);
    }

    /**
     * Rebinds from the store only for ciUpdate. Other command ids are ignored here.
     */
    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if( command instanceof Command.VOptionsCommand ) {
            if( ((Command.VOptionsCommand)command).commandId == Command.CommandId.ciUpdate ) {
                bind(VDataStore.getInstance().obtainObject(VOptions.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        {
            // Asks for fresh options each time the screen is resumed.
            Command.VOptionsCommand command = new Command.VOptionsCommand( Command.CommandId.ciUpdate );
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Change notifications are received only between onStart and onStop.
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onDataChange(Object object) {
        if( object instanceof VOptions ) {
            bind((VOptions) object );
        }
    }

    @Override
    public String getTitle() {
        return getString( R.string.options_caps );
    }

    /**
     * Does nothing and returns false while no VOptions is cached. Otherwise it returns true
     * whether or not a branch matched.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if( VDataStore.getInstance().obtainObject(VOptions.class) == null )
            return false;

        if( preference == mServerPref) {
            startActivity( new Intent( getActivity(), ServerOptionsActivity.class) );
        } else if( preference == mProxyPref) {
            // The proxy editor is not opened directly here. The request goes out as a command for
            // whoever handles ciShowSocks5Dialog.
            Command.VOptionsCommand command = new Command.VOptionsCommand( Command.CommandId.ciShowSocks5Dialog );
            CommandDispatcher.getInstance().sendCommand(command);
        }  else if( preference == mUdpPortRangePref) {
            showUdpPortRangeDialog();
        }
        return true;
    }

    /**
     * Needs network_options to seed the dialog with the default-range flag and the current bounds.
     * Without it, no dialog opens.
     */
    private void showUdpPortRangeDialog() {
        VOptions options = VDataStore.getInstance().obtainObject(VOptions.class);
        if ((options == null) || (options.network_options == null))
            return;
        mUdpPortRangeDialog = UdpPortRangeDialog.newInstance(options.network_options.is_default_port_range, options.network_options.min_port, options.network_options.max_port );
        mUdpPortRangeDialog.show( getChildFragmentManager(), "UdpPortRangeDialog");
    }

    private void updateNetworkSummaries( VOptions options ) {
        // If options, network_options or proxy_options is missing, all three summaries fall back
        // to "-" together rather than showing partial data.
        if( ( options == null )||( options.network_options == null )||( options.proxy_options == null ) ) {
            mServerPref.setSummary("-");
            mUdpPortRangePref.setSummary("-");
            mProxyPref.setSummary("-");
        } else {

            if (options.network_options.is_default_server)
                mServerPref.setSummary(R.string.default_value);
            else
                mServerPref.setSummary(String.format("%s:%d", options.network_options.host, options.network_options.port));

            if (options.network_options.is_default_port_range) {
                mUdpPortRangePref.setSummary(R.string.default_value);
            } else {
                // A custom range shows its bounds joined by a dash, so min_port 5000 and max_port
                // 5100 give "5000-5100".
                mUdpPortRangePref.setSummary(String.format("%d-%d", options.network_options.min_port, options.network_options.max_port));
            }

            if (!options.proxy_options.enable) {
                mProxyPref.setSummary( R.string.proxy_server_not_used);
            } else {
                String proxySummary = String.format( "%s:%d", options.proxy_options.host, options.proxy_options.port);
                if( (options.proxy_options.user!=null)&&(options.proxy_options.user.length() > 0) ) {
                    // A non-empty user name is prefixed with "@", so user "u1" with host "p" and
                    // port 1080 gives "u1@p:1080".
                    proxySummary = options.proxy_options.user + "@" + proxySummary;
                }
                mProxyPref.setSummary( proxySummary );
            }
        }
    }

    /**
     * When hide_udp_port_range_dialog is set, this pass only closes any port-range dialog and
     * leaves the summaries as they were. Null options changes nothing. The return value is always
     * 0.
     */
    private int bind( VOptions options ) {
        if( options != null ) {
            if( options.hide_udp_port_range_dialog ) {
                if( mUdpPortRangeDialog!=null )
                    mUdpPortRangeDialog.dismiss();
            } else {
                updateNetworkSummaries(options);
            }
        }
        return 0;
    }

    @Override
    public void onDrawerAction(boolean open) {

    }

    @Override
    public boolean onFragmentBackPressed() {
        return false;
    }
}
