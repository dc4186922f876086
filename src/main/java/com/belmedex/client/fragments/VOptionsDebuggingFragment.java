/*
 * Shows a debugging options screen whose summaries come from the VOptions object cached in
 * VDataStore, and lets the user edit the debug module list through a dialog. The fragment gets
 * fresh data in two ways: it registers as a VDataStore change listener, and it subscribes to
 * VOptionsCommand. Either path ends in bind, which rewrites the preference summaries. At creation
 * and on every resume it sends a ciUpdate command. Its dispatchCommand handler rebinds from the
 * store when that command comes back. The nested dialog sends the user's choice back as a
 * ciSetDebugModules command.
 */
package com.belmedex.client.fragments;

import android.os.Bundle;
import android.preference.Preference;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.DebugModulesDialog;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;

public class VOptionsDebuggingFragment  extends VBasePreferenceFragment
        implements
        VDataChangeListener,
        VBaseFragment.IBaseFragment,
        CommandSubscriber,
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener
{
    /**
     * Dialog launched from the debug-modules preference. It turns the user's accepted choice into
     * a command instead of writing VOptions directly.
     */
    public static class SetDebugModulesDialog extends DebugModulesDialog {

        public SetDebugModulesDialog() {
        }

        /**
         * Packs both values as strings under KEY_MODULES_LIST and KEY_DEBUG_LEVEL, so the caller
         * must format the numeric level as text first.
         */
        public static SetDebugModulesDialog newInstance(String modulesList, String debugLevel) {
            SetDebugModulesDialog f = new SetDebugModulesDialog();
            Bundle args = new Bundle();
            args.putString("KEY_MODULES_LIST", modulesList);
            args.putString("KEY_DEBUG_LEVEL", debugLevel);
            f.setArguments(args);
            return f;
        }

        /**
         * Copies the accepted modules and level onto a ciSetDebugModules command, dispatches it,
         * and then closes the dialog.
         */
        @Override
        public void onAccept(String debug_modules, int debug_level) {
            Command.VOptionsCommand command = new Command.VOptionsCommand(Command.CommandId.ciSetDebugModules);
            command.debug_modules = debug_modules;
            command.debug_level = debug_level;
            CommandDispatcher.getInstance().sendCommand(command);
            dismiss();
        }
    }

    private Preference mSetDbgModulesPref;
    private Preference mBuildNumberPref;
    private Preference mVersionCodePref;
    private Preference mBelmedexVersionPref;

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate(bundle);
        // The preferences must be inflated before the findPreference lookups below, or those
        // lookups would find nothing.
        addPreferencesFromResource( R.xml.options_debugging );
        mSetDbgModulesPref = findPreference("key_pref_dbg_modules");
        mSetDbgModulesPref.setOnPreferenceClickListener(this);
        mBelmedexVersionPref = findPreference("key_pref_app_version");
        mBuildNumberPref = findPreference("key_pref_build_number");
        mVersionCodePref = findPreference("key_pref_version_code");
        // The version-code summary is set only here; bind never changes it.
        mVersionCodePref.setSummary(String.valueOf(703));

        // The listener and command subscription are set up before the ciUpdate request is sent, so
        // the data that request produces can reach this fragment. The first bind shows whatever is
        // already cached in the meantime.
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject( VOptions.class ));
        CommandDispatcher.getInstance().subscribe(Command.VOptionsCommand.class, this);
        {
            Command.VOptionsCommand command = new Command.VOptionsCommand( Command.CommandId.ciUpdate );
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the listener and subscription made in onCreate, so the singletons stop calling
        // back into a destroyed fragment.
        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VOptionsCommand.class, this);
    }

    /**
     * Only ciUpdate triggers a refresh. Other VOptionsCommand ids, such as ciSetDebugModules, pass
     * through ignored.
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
            // Requests fresh options each time the screen returns to the foreground, not only at
            // creation.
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
        // Change notifications are wanted only while the fragment is started. onStop removes the
        // listener again.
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
     * Returns false without acting while no VOptions is cached. Otherwise it returns true for any
     * preference, even ones that have no branch here.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if( VDataStore.getInstance().obtainObject(VOptions.class) == null )
            return false;

        if( preference == mSetDbgModulesPref) {
            setDbgModules();
        }
        return true;
    }

    private void setDbgModules() {
        VOptions options = VDataStore.getInstance().obtainObject(VOptions.class);
        if (options == null)
            return;
        // The level is formatted as a decimal string for the dialog arguments, so a debug_level of
        // 3 becomes "3".
        SetDebugModulesDialog.newInstance(options.debug_modules, String.format("%d", options.debug_level)).show(getChildFragmentManager(), "SimpleEditTextDialog");
    }

    /**
     * A null options object leaves every summary unchanged. An empty or null module list shows the
     * "no debug modules" string. The return value is always 0.
     */
    private int bind( VOptions options ) {
        if( options != null ) {
            if( options.debug_modules != null && options.debug_modules.length() > 0) {
                mSetDbgModulesPref.setSummary(options.debug_modules);
            } else {
                mSetDbgModulesPref.setSummary(R.string.no_debug_modules_set);
            }
            mBelmedexVersionPref.setSummary("2.1.3");
            mBuildNumberPref.setSummary(options.build_number);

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

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }



}
