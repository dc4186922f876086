/*
 * Shows the app's settings screen and sends option changes either to the Settings singleton or as
 * VOptionsCommand objects through CommandDispatcher. Chats, notifications and file storage open as
 * custom views added on top of the options container, while network and debugging options open as
 * back-stacked fragments in the same container. Three booleans record which custom view is open;
 * onSaveInstanceState stores them and onCreate reopens that view. onStart registers the activity
 * with VDataStore and requests a VOptions update, which onClick needs before any row responds, and
 * onStop unregisters it. The secret-phrase, battery and theme switches are refreshed from stored
 * state with their listeners detached, so setting them in code does not fire them again.
 */
package com.belmedex.client.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.client.AppService;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.SettingsNotifications;
import com.belmedex.client.dialogs.AskSecretDialog;
import com.belmedex.client.dialogs.AutoloadFilesNetworkTypeDialog;
import com.belmedex.client.dialogs.DontInterruptDialog;
import com.belmedex.client.dialogs.LightDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.fragments.VOptionsDebuggingFragment;
import com.belmedex.client.fragments.VOptionsNetworkFragment;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.utils.SPUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCApplicationController;
import com.belmedex.client.views.custom.settings.ChatSettingsView;
import com.belmedex.client.views.custom.settings.FileStorageSettingsView;
import com.belmedex.client.views.custom.settings.NotificationsSettingsView;

import java.util.Date;

/*
Settings - contains information, changeable by user:
Notifications,
Automatic synchronization,
Loading automatic.
 */
public class SettingsActivity extends BaseActivity
        implements VDataChangeListener, CommandSubscriber, View.OnClickListener {

    /**
     * Fragment manager tags; showFragment passes the network and debugging tags to replace().
     */
    private static final String FRAGMENT_TAG_NETWORK_OPTIONS = "fragment_network_options";
    private static final String FRAGMENT_TAG_DEBUG_OPTIONS = "fragment_debug_options";
    private static final String FRAGMENT_TAG_NOTIFICATIONS = "fragment_notifications";
    private static final String FRAGMENT_TAG_STORAGE_OPTIONS = "fragment_storage_options";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads to reopen whichever custom
     * settings view was showing.
     */
    private static final String IS_CHAT_SETTINGS_VISIBLE = "is_chat_settings_visible";
    private static final String IS_NOTIFICATIONS_SETTINGS_VISIBLE = "is_notifications_settings_visible";
    private static final String IS_FILE_STORAGE_SETTINGS_VISIBLE = "is_file_storage_settings_visible";
    /**
     * Request codes for startActivityForResult, so that onActivityResult can send the picked URI
     * to the ringtone handler or the notification-sound handler.
     */
    private final static int REQUEST_CODE_PICK_RINGTONE = 0;
    private final static int REQUEST_CODE_PICK_NOTIFICATION = 1;
    private View mNotificationsView;
    private View mChatsView;
    private View mSynchronizationView;
    private View mConnectionOptionsView;
    private View mDebugOptionsView;
    private FrameLayout mContainerLayout;
    /**
     * Set true only when leaving by the home item or by a back press with an empty fragment back
     * stack; onDestroy sends ciHide only when it is true.
     */
    private boolean mCloseFlag;
    private View mFilestorageOptionsView;
    private View mAboutView;
    private View mReportView;
    private Toolbar mToolbar;
    private SwitchCompat mDarkThemeSwitch;
    private View mThemeView;

    private View mKeepSecretView;

    private SwitchCompat mKeepSecretPhrase;
    private SwitchCompat mCacheSecretPhrase;
    private TextView mVersionInfo;

    private FrameLayout mBatteryOptimizationView;
    private SwitchCompat mDisableBatteryOptimizationSwitch;
    /**
     * Kept so that onCreate can reattach the listener after recreation and onDestroy can dismiss
     * the dialog.
     */
    private LightDialog mLightDialog;
    private DontInterruptDialog mDontInterruptDialog;
    private View mCacheSecretView;

    /**
     * Posted with a delay by onClick, which first removes any pending copy, so several theme
     * toggles within 200 ms lead to a single changeTheme and recreate.
     */
    private Runnable mThemeRunnable = new Runnable() {
        @Override
        public void run() {
            changeTheme();
        }
    };

    /**
     * Opens the system battery settings instead of storing the switch value;
     * bindBatteryOptimizationState reads the real exemption again in onResume and re-enables the
     * switch.
     */
    private CompoundButton.OnCheckedChangeListener mOnBatteryOptimizationChanged =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isIgnoringBatteryOptimizations and both intent actions exist only from API
                    // 23 (M).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Disabled until the rebind in onResume, so further taps cannot start a
                        // second settings screen meanwhile.
                        mDisableBatteryOptimizationSwitch.setEnabled( false );
                        Intent intent = new Intent();
                        String pname = getPackageName ();
                        PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );
                        // An app that is already exempt gets the general exemption list; otherwise
                        // the request dialog is opened for this package through a package: URI.
                        if ( pm.isIgnoringBatteryOptimizations( pname ) ) {
                            intent.setAction( android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS );
                        } else {
                            intent.setAction( android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS );
                            intent.setData( Uri.parse( "package:" + pname ) );
                        }
                        startActivity( intent );
                    }
                }
            };

    /**
     * Passes the chosen light to the notifications view, but only if that view is still in the
     * container; the dialog can outlive it.
     */
    private LightDialog.Listener mLightDialogListener = new LightDialog.Listener() {
        @Override
        public void onLightSelected(SettingsNotifications.Light light) {
            if( getNotificationSettingsView() != null ) {
                getNotificationSettingsView().updateLight( light );
            }
        }
    };

    /**
     * Reads the switch itself rather than isChecked, so a click on the row, which toggles the
     * switch, takes the same path as a direct toggle.
     */
    private CompoundButton.OnCheckedChangeListener mOnKeepSecretPhraseChanged =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mKeepSecretPhrase.isChecked()) {
                // Resets the switch to Settings.getSaveSecret() before the dialog opens, and
                // onAccept reads it again afterwards, so the switch reflects what is stored rather
                // than the tap.
                updateSecretPhraseState();
                AskSecretDialog dialog =
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                updateSecretPhraseState();
                            }
                        });
                // Tells the dialog to save the secret when it is accepted, which is what turns the
                // stored flag, and then the switch, on.
                dialog.setSecretSavedOnAccept( true );
                dialog.show(getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
            } else {
                // Clears the flag and then refreshes both switches, which makes the cache switch
                // enabled again once keeping is off.
                Settings.getInstance().setSaveSecret(false);
                updateSecretPhraseState();
                updateCacheSecretPhraseState();
            }
        }
    };

    /**
     * Same pattern as the keep-secret listener: switching on resyncs the switch and asks for the
     * secret with caching on accept, and onAccept resyncs again.
     */
    private CompoundButton.OnCheckedChangeListener mOnCacheSecretPhraseChanged =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mCacheSecretPhrase.isChecked()) {
                updateCacheSecretPhraseState();
                AskSecretDialog dialog =
                        AskSecretDialog.newInstance(new AskSecretDialog.OnSecretAccepted() {
                            @Override
                            public void onAccept() {
                                updateCacheSecretPhraseState();
                            }
                        });
                dialog.setCacheSecretSavedOnAccept( true );
                dialog.show(getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
            } else {
                // Switching off clears the caching permission and calls setSecret(false, "")
                // without asking for the secret.
                Settings.getInstance().setCanCacheSecretPhrase(false);
                Settings.getInstance().setSecret( false, "" );
            }
        }
    };

    /**
     * Set inside the posted runnables once the view is actually added, and cleared in
     * onBackPressed when the view is removed.
     */
    private boolean mIsChatsSettingsVisible = false;
    private boolean mIsNotificationsSettingsVisible = false;
    private boolean mIsFileStorageSettingsVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        mToolbar.setTitle(R.string.options);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // shouldBeFloatingWindow and setupFloatingWindow come from BaseActivity.
        if (shouldBeFloatingWindow()) {
            setupFloatingWindow();
        }

        // The cache views are looked up before the keep-secret block because
        // updateSecretPhraseState at its end enables or disables them; if they were still null it
        // would skip that step.
        mCacheSecretPhrase = (SwitchCompat) findViewById( R.id.cache_secret_switch_view );
        mCacheSecretView = findViewById( R.id.cache_secret_phrase_view );
        // Without SPUtils the cache row is hidden and its switch gets no listener.
        // updateCacheSecretPhraseState then runs before mKeepSecretPhrase is set, so its enable
        // step waits for updateSecretPhraseState.
        if ( !SPUtils.isAvailable() ) {
            try {
                mCacheSecretView.setVisibility(View.GONE);
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        } else {
            mCacheSecretPhrase.setOnCheckedChangeListener( mOnCacheSecretPhraseChanged );
            updateCacheSecretPhraseState();
        }

        mKeepSecretPhrase = (SwitchCompat) findViewById( R.id.keep_secret_switch_view );
        mKeepSecretView = findViewById( R.id.keep_secret_phrase_view );
        // When the account cannot keep the phrase the row is hidden, yet the row's click listener
        // below is still set.
        if ( !VCAccount.canKeepSecretPhrase() ) {
            try {
                mKeepSecretView.setVisibility(View.GONE);
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        } else {
            mKeepSecretPhrase.setOnCheckedChangeListener( mOnKeepSecretPhraseChanged );
            updateSecretPhraseState();
        }

        mNotificationsView = findViewById(R.id.notifications_view);
        mThemeView = findViewById( R.id.theme_view );
        mChatsView = findViewById(R.id.chats_view);
        mSynchronizationView = findViewById(R.id.synchronization_view);
        mConnectionOptionsView = findViewById(R.id.connection_options_view);
        mFilestorageOptionsView = findViewById(R.id.file_storage_options_view);
        mDebugOptionsView = findViewById(R.id.debugging_options_view);
        mReportView = findViewById( R.id.report_view );
        // Opens the FAQ link from string resources in whatever app handles ACTION_VIEW.
        mFAQView = findViewById( R.id.faq_view );
        mFAQView.setVisibility( View.VISIBLE );
        mFAQView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_faq_link)));
                startActivity(intent);
            }
        });
        mAboutView = findViewById( R.id.about_view );
        mDarkThemeSwitch = (SwitchCompat) findViewById( R.id.theme_switch_view );

        // Every row routes to onClick(this), which does nothing until VOptions is cached.
        mKeepSecretView.setOnClickListener( this );
        mNotificationsView.setOnClickListener( this );
        mDarkThemeSwitch.setOnClickListener( this );
        mThemeView.setOnClickListener( this );
        mChatsView.setOnClickListener( this );
        mSynchronizationView.setOnClickListener( this );
        mConnectionOptionsView.setOnClickListener( this );
        mFilestorageOptionsView.setOnClickListener( this );
        mDebugOptionsView.setOnClickListener( this );
        mReportView.setOnClickListener( this );
        mAboutView.setOnClickListener( this );

        mContainerLayout = (FrameLayout) findViewById(R.id.options_container);
        mBatteryOptimizationView = (FrameLayout) findViewById( R.id.battery_optimization_view );
        mDisableBatteryOptimizationSwitch =
                (SwitchCompat) findViewById( R.id.disable_battery_optimization_switch );

        // A tap on the row flips the switch, which fires mOnBatteryOptimizationChanged exactly as
        // a tap on the switch does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBatteryOptimizationView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDisableBatteryOptimizationSwitch.setChecked(
                            !mDisableBatteryOptimizationSwitch.isChecked() );
                }
            } );
            bindBatteryOptimizationState();
        } else {
            mBatteryOptimizationView.setVisibility( View.GONE );
        }

        // Reopens at most one custom view, with chats first, then notifications, then storage.
        if( savedInstanceState != null ) {
            if( savedInstanceState.getBoolean( IS_CHAT_SETTINGS_VISIBLE, false )) {
                showChatsSettings();
            } else
            if( savedInstanceState.getBoolean( IS_NOTIFICATIONS_SETTINGS_VISIBLE, false )) {
                showNotificationsSettings();
            } else
            if( savedInstanceState.getBoolean( IS_FILE_STORAGE_SETTINGS_VISIBLE, false) ) {
                showStorageSettings();
            }
            // The fragment manager restores the dialog by its tag, but the listener lives in a
            // field of the old activity, so it has to be set again.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag( "LightDialog" );
            if( fragment instanceof LightDialog ) {
                mLightDialog = (LightDialog) fragment;
                mLightDialog.set( mLightDialogListener );
            }
        }

        mVersionInfo = (TextView)findViewById(R.id.version_view);
        bindSubtitle();
        // mDarkThemeSwitch has only a click listener, so setting it here from the current night
        // mode does not call changeTheme.
        mDarkThemeSwitch.setChecked( UIUtils.isNight( this ) );
    };

    /**
     * Stores the choice under "is_dark_default_theme", sets the process-wide default night mode
     * and recreates the activity; the saved visibility flags let onCreate reopen a custom view
     * afterwards.
     */
    private void changeTheme() {
        boolean isChecked = mDarkThemeSwitch.isChecked();
        Settings.getInstance().setBoolean( "is_dark_default_theme", isChecked );
        AppCompatDelegate.setDefaultNightMode(
                isChecked ?
                        AppCompatDelegate.MODE_NIGHT_YES :
                        AppCompatDelegate.MODE_NIGHT_NO );
        getActivity().recreate();
    }

    private void bindSubtitle() {
        VAccount account = VCAccount.getAccount();
        if( account != null ) {
            String version = getString(R.string.app_name) + " 2.1.3." + account.build_number;
            mVersionInfo.setText(version);
        }
    }

    /**
     * Called from onResume, so it runs each time the screen returns from the system battery pages.
     * It also starts the local AppService when the app is exempt and stops it when it is not.
     */
    private void bindBatteryOptimizationState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The listener is detached so that setChecked does not open the system settings again.
            mDisableBatteryOptimizationSwitch.setOnCheckedChangeListener( null );
            String pname = getPackageName ();
            PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );
            mDisableBatteryOptimizationSwitch.setChecked( pm.isIgnoringBatteryOptimizations( pname ) );
            mDisableBatteryOptimizationSwitch.setOnCheckedChangeListener(
                    mOnBatteryOptimizationChanged );
            // Undoes the setEnabled(false) done in mOnBatteryOptimizationChanged.
            mDisableBatteryOptimizationSwitch.setEnabled( true );
            if( pm.isIgnoringBatteryOptimizations( pname ) ) {
                AppService.getInstance().startLocalService();
            } else {
                AppService.getInstance().stopLocalService();
            }
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A static one-shot flag that another part of the app can set; it is cleared before use so
        // that the storage view opens only once.
        if( VCApplicationController.showFileStorageOptions ) {
            VCApplicationController.showFileStorageOptions = false;
            showStorageSettings();
        }
    }

    private void showNetworkOptionsFragment() {
        Fragment fragment = new VOptionsNetworkFragment();
        showFragment(fragment, FRAGMENT_TAG_NETWORK_OPTIONS);
    }

    /**
     * Posts to a Handler on the main thread so the view is added after the current work completes.
     * Unlike the storage and notification views, there is no 250 ms delay here.
     */
    private void showChatsSettings() {
        Handler handler = new Handler();
        handler.post( new Runnable() {
            @Override
            public void run() {
                // -1, -1 is MATCH_PARENT in both directions, so the view covers the options list;
                // the toolbar is hidden because the view provides its own close through the
                // listener.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                ChatSettingsView settingsView = new ChatSettingsView(getActivity());
                settingsView.setLayoutParams(params);
                settingsView.setListener(new ChatSettingsView.Listener() {
                    @Override
                    public void close() {
                        onBackPressed();
                    }
                });
                mContainerLayout.addView(settingsView);
                mToolbar.setVisibility(View.GONE);
                mIsChatsSettingsVisible = true;
            }
        });
    }

    /**
     * Adds the storage view after 250 ms and wires its encryption toggle, close and network-type
     * callbacks to this activity.
     */
    private void showStorageSettings() {
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( -1, -1 );
                FileStorageSettingsView settingsView = new FileStorageSettingsView( getActivity());
                settingsView.setLayoutParams( params );
                settingsView.setListener( new FileStorageSettingsView.Listener() {
                    @Override
                    public void enableFileStorageEncryption(boolean enable) {
                        doEnableFileStorageEncryption( enable );
                    }

                    @Override
                    public void close() {
                        onBackPressed();
                    }

                    @Override
                    public void setNetworkType() {
                        showNetworkTypeSelectionDialog();
                    }
                } );
                mContainerLayout.addView( settingsView );
                mToolbar.setVisibility(View.GONE);
                mIsFileStorageSettingsVisible = true;
            }
        }, 250 );
    }

    /**
     * Does nothing unless VOptions and its file_storage_options are cached; the dialog starts at
     * the current autoload network type.
     */
    private void showNetworkTypeSelectionDialog() {
        VOptions options = VDataStore.getInstance().obtainObject( VOptions.class );
        if( options == null || options.file_storage_options == null ) {
            return;
        }
        AutoloadFilesNetworkTypeDialog dialog = new AutoloadFilesNetworkTypeDialog();
        dialog.setNetworkType( options.file_storage_options.autoload_files_network_type );
        dialog.setListener( new AutoloadFilesNetworkTypeDialog.OnNetworkTypeSetListener() {
            @Override
            public void updateNetwork(int type) {
                if( getFileStorageSettingsView() != null ) {
                    // The chosen type goes to the view only if it is still open.
                    getFileStorageSettingsView().setAutoloadFilesOptions( type );
                }
            }
        } );
        dialog.show( getSupportFragmentManager(), "AutoloadFilesNetworkTypeDialog" );
    }

    /**
     * Turning encryption off needs the secret. The view is rebound first, and it is unchecked and
     * the command sent only on accept. Turning it on sends the command at once.
     */
    private void doEnableFileStorageEncryption(boolean enable) {
        if( !enable ) {
            getFileStorageSettingsView().bind();
            AskSecretDialog askSecretDialog =
                    AskSecretDialog.newInstance( new AskSecretDialog.OnSecretAccepted() {
                        @Override
                        public void onAccept() {
                            getFileStorageSettingsView().uncheckEncrypted();
                            sendFSEncryptStorageCommand( false );
                        }
                    });
            askSecretDialog.show(getSupportFragmentManager(), AskSecretDialog.LOG_TAG);
        } else {
            sendFSEncryptStorageCommand( true );
        }
    }

    /**
     * Sends ciSetFSEncrypted with a VFileStorageOptions holding only the new fs_encrypted value.
     */
    private void sendFSEncryptStorageCommand(boolean enable) {
        Command.VOptionsCommand command =
                new Command.VOptionsCommand( Command.CommandId.ciSetFSEncrypted );
        command.file_storage_options = new Command.VOptionsCommand.VFileStorageOptions();
        command.file_storage_options.fs_encrypted = enable;
        CommandDispatcher.getInstance().sendCommand( command );
    }

    /**
     * Adds the notifications view after 250 ms; its listener asks the activity for sound pickers,
     * the don't-interrupt dialog and the light dialog.
     */
    public void showNotificationsSettings() {
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( -1, -1 );
                NotificationsSettingsView settingsView = new NotificationsSettingsView( getActivity());
                settingsView.setLayoutParams( params );
                settingsView.setListener( new NotificationsSettingsView.Listener() {
                    @Override
                    public void getRingtone(String ringtone) {
                        // onActivityResult tells the two pickers apart by their request codes.
                        doPickRingtone( RingtoneManager.TYPE_RINGTONE, REQUEST_CODE_PICK_RINGTONE, ringtone );
                    }

                    @Override
                    public void getNotificationRingtone(String ringtone) {
                        doPickRingtone( RingtoneManager.TYPE_NOTIFICATION, REQUEST_CODE_PICK_NOTIFICATION, ringtone );
                    }

                    @Override
                    public void getDontInterruptTime() {
                        createDontInterruptDialog();
                    }

                    @Override
                    public void getLight() {
                        showLightDialog();
                    }

                    @Override
                    public void close() {
                        onBackPressed();
                    }
                } );
                mContainerLayout.addView( settingsView );
                mToolbar.setVisibility(View.GONE);
                mIsNotificationsSettingsVisible = true;
            }
        }, 250 );
    }

    /**
     * Turns the dialog's duration into an absolute time: with now at T ms and millis 3600000, the
     * view receives T + 3600000, one hour ahead.
     */
    private void createDontInterruptDialog() {
        mDontInterruptDialog = new DontInterruptDialog();
        mDontInterruptDialog.setListener( new DontInterruptDialog.OnDontInterruptTimeSetListener() {
            @Override
            public void updateTime(long millis) {
                Date date = new Date();
                if( getNotificationSettingsView() != null ) {
                    getNotificationSettingsView().setDontInterruptUntil( date.getTime() + millis );
                }
            }
        });
        mDontInterruptDialog.show( getSupportFragmentManager(), "DontInterruptDialog" );
    }

    /**
     * The "LightDialog" tag must match the lookup in onCreate, which reattaches the listener after
     * recreation.
     */
    private void showLightDialog() {
        mLightDialog = new LightDialog();
        mLightDialog.set(mLightDialogListener);
        mLightDialog.show( getSupportFragmentManager(), "LightDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // bindBatteryOptimizationState checks the API level itself as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bindBatteryOptimizationState();
        }
    }

    /**
     * The picker shows a default entry but no silent one. It starts at the current sound when
     * soundUri is non-null, otherwise at the system default for ringtoneType.
     */
    private void doPickRingtone(int ringtoneType, int requestCode, String soundUri) {
        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        Uri defaultRingtoneUri = soundUri != null ?
                Uri.parse( soundUri ) :
                RingtoneManager.getDefaultUri(ringtoneType);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultRingtoneUri);
        try {
            startActivityForResult(ringtoneIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            String noAppFound = "No app was found to handle this action.";
            Toast.makeText( getActivity(), noAppFound, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scans the container and returns the last FileStorageSettingsView found, or null when none is
     * open.
     */
    private FileStorageSettingsView getFileStorageSettingsView() {
        FileStorageSettingsView settingsView = null;
        for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
            View view = mContainerLayout.getChildAt( i );
            if( view instanceof FileStorageSettingsView ) {
                settingsView = (FileStorageSettingsView)view;
            }
        }
        return settingsView;
    }

    /**
     * Same scan for NotificationsSettingsView; callers that check for null skip their update when
     * the view is closed.
     */
    private NotificationsSettingsView getNotificationSettingsView() {
        NotificationsSettingsView settingsView = null;
        for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
            View view = mContainerLayout.getChildAt( i );
            if( view instanceof NotificationsSettingsView ) {
                settingsView = (NotificationsSettingsView)view;
            }
        }
        return settingsView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; a result is used only when data is non-null and the
        // notifications view is still open.
        switch (requestCode) {
            case REQUEST_CODE_PICK_RINGTONE:
                if (data != null) {
                    Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if( getNotificationSettingsView() != null ) {
                        getNotificationSettingsView().handleRingtone( ringtone );
                    }
                }
                break;
            case REQUEST_CODE_PICK_NOTIFICATION:
                if (data != null) {
                    Uri notification = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if( getNotificationSettingsView() != null ) {
                        getNotificationSettingsView().handleNotificationPicked( notification );
                    }
                }
                break;
        }
    }

    public void showDeveloperOptionsFragment() {
        showFragment( new VOptionsDebuggingFragment(), FRAGMENT_TAG_DEBUG_OPTIONS );
    }

    /**
     * Replaces the contents of the same options_container that holds the custom views and adds the
     * change to the back stack, so back first pops the fragment; onBackPressed uses the stack
     * count to tell this apart from closing.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.options_container, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack( null );
        transaction.commit();
    }

    /**
     * Mirrors Settings.getSaveSecret() with the listener detached. While keep-secret is checked,
     * both the cache row and its switch are disabled.
     */
    private void updateSecretPhraseState() {
        if (mKeepSecretPhrase != null) {
            mKeepSecretPhrase.setOnCheckedChangeListener(null);
            mKeepSecretPhrase.setChecked(Settings.getInstance().getSaveSecret());
            mKeepSecretPhrase.setOnCheckedChangeListener(mOnKeepSecretPhraseChanged);
            if( mCacheSecretView != null ) {
                mCacheSecretView.setEnabled( !mKeepSecretPhrase.isChecked() );
            }
            if( mCacheSecretPhrase != null ) {
                mCacheSecretPhrase.setEnabled( !mKeepSecretPhrase.isChecked() );
            }
        }
    }

    /**
     * Mirrors Settings.canCacheSecretPhrase() with the listener detached; the enable state follows
     * the keep switch when it exists.
     */
    private void updateCacheSecretPhraseState() {
        if (mCacheSecretPhrase != null) {
            mCacheSecretPhrase.setOnCheckedChangeListener(null);
            mCacheSecretPhrase.setChecked(Settings.getInstance().canCacheSecretPhrase());
            mCacheSecretPhrase.setOnCheckedChangeListener(mOnCacheSecretPhraseChanged);
            if( mKeepSecretPhrase != null ) {
                mCacheSecretPhrase.setEnabled( !mKeepSecretPhrase.isChecked() );
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from dismissing the dialogs are swallowed, so ciHide below is still sent.
        try {
            if( mDontInterruptDialog != null ) {
                mDontInterruptDialog.dismiss();
                mDontInterruptDialog = null;
            }
            if( mLightDialog != null ) {
                mLightDialog.dismiss();
                mLightDialog = null;
            }
        } catch( Exception e ) {}
        if( mCloseFlag ) {
            CommandDispatcher.getInstance().sendCommand(
                    new Command.VOptionsCommand( Command.CommandId.ciHide ) );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so data callbacks reach the activity only while
        // it is started.
        VDataStore.getInstance().setOnDataCacheListener( this );
        // ciUpdate asks for fresh VOptions, which onClick and the network-type dialog read from
        // VDataStore.
        Command.VOptionsCommand command = new Command.VOptionsCommand( Command.CommandId.ciUpdate );
        CommandDispatcher.getInstance().sendCommand( command );
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener( this );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records which custom view is open so that onCreate can reopen it after recreation.
        outState.putBoolean( IS_CHAT_SETTINGS_VISIBLE, mIsChatsSettingsVisible );
        outState.putBoolean( IS_NOTIFICATIONS_SETTINGS_VISIBLE, mIsNotificationsSettingsVisible );
        outState.putBoolean( IS_NOTIFICATIONS_SETTINGS_VISIBLE, mIsNotificationsSettingsVisible );
        outState.putBoolean( IS_FILE_STORAGE_SETTINGS_VISIBLE, mIsFileStorageSettingsVisible );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home item closes the screen outright, so ciHide is sent in onDestroy.
            case android.R.id.home:
                handled = true;
                mCloseFlag = true;
                finish();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onDataChange(Object data) {

    }

    @Override
    public void onBackPressed() {
        // Walks the children from last to first so that removing one does not shift the indexes
        // still to be visited. Every settings view found is removed, including more than one of
        // the same kind.
        if( mContainerLayout.getChildCount() != 0 ) {
            boolean handled = false;
            for (int i = mContainerLayout.getChildCount() - 1; i >= 0; i--) {
                View view = mContainerLayout.getChildAt(i);
                if( view instanceof ChatSettingsView) {
                    mContainerLayout.removeView( view );
                    mIsChatsSettingsVisible = false;
                    handled = true;
                } else
                if( view instanceof NotificationsSettingsView ) {
                    mContainerLayout.removeView( view );
                    mIsNotificationsSettingsVisible = false;
                    handled = true;
                } else
                if( view instanceof FileStorageSettingsView ) {
                    mContainerLayout.removeView( view );
                    mIsFileStorageSettingsVisible = false;
                    handled = true;
                }
            }
            // Returns before the fragment back stack is touched, so one back press closes only the
            // custom views.
            if( handled ) { // handled state back for those settings view that are opened
                mToolbar.setVisibility(View.VISIBLE);
                return;
            }
        }
        // Read before super.onBackPressed(), which pops the back stack: with one fragment open the
        // count is 1, so closing is false and the fragment is popped; the next press sees 0, the
        // activity finishes and closing is true.
        boolean closing = getSupportFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        // The flag is set after the base call. The early return above keeps it false when back
        // only closed a settings view, and it also stays false when back only popped a fragment.
        mCloseFlag = closing;
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) { }

    @Override
    public String getBelmedexEntity() {
        return "voptions";
    }

    @Override
    public void onClick(View view) {
        // Every row, including About and Report, does nothing until ciUpdate has put VOptions into
        // VDataStore.
        VOptions options = VDataStore.getInstance().obtainObject( VOptions.class );
        if( options == null ) {
            return;
        }
        switch(view.getId()) {
            case R.id.about_view :
                Intent intent = new Intent( getActivity(), AboutActivity.class );
                getActivity().startActivity( intent );
                break;
            case R.id.chats_view :
                showChatsSettings();
                break;
            case R.id.connection_options_view :
                showNetworkOptionsFragment();
                break;
            case R.id.debugging_options_view :
                showDeveloperOptionsFragment();
                break;
            case R.id.file_storage_options_view :
                showStorageSettings();
                break;
            case R.id.keep_secret_phrase_view :
                mKeepSecretPhrase.setChecked( !mKeepSecretPhrase.isChecked() );
                break;
            case R.id.notifications_view :
                showNotificationsSettings();
                break;
            case R.id.report_view :
                Utils.sendReport( getActivity(), false );
                break;
            case R.id.synchronization_view :
                // The current period's ordinal preselects its row in the dialog.
                int runCheckedItem = options.sync_period.ordinal();
                mSyncPeriodDialog = createSyncPeriodDialog(
                            getActivity(), R.array.sync_periods,
                            R.string.synchronization_period, runCheckedItem,
                            mSyncPeriodSet );
                mSyncPeriodDialog.show();
                break;
            case R.id.theme_view :
                mDarkThemeSwitch.setChecked( !mDarkThemeSwitch.isChecked() );
                // falls through: the switch toggles itself when clicked directly
            case R.id.theme_switch_view :
                // Removing any pending runnable first restarts the 200 ms wait on each toggle.
                mThemeView.removeCallbacks( mThemeRunnable );
                mThemeView.postDelayed( mThemeRunnable, 200 );
                break;
        }
    }

    private AlertDialog mSyncPeriodDialog;

    /**
     * Sends ciSetSyncPeriod with the ordinal chosen in createSyncPeriodDialog.
     */
    private OnSyncPeriodSet mSyncPeriodSet = new OnSyncPeriodSet() {
        @Override
        public void onSyncPeriodSet(int sync_period) {
            Command.VOptionsCommand command =
                    new Command.VOptionsCommand( Command.CommandId.ciSetSyncPeriod );
            command.sync_period = sync_period;
            CommandDispatcher.getInstance().sendCommand( command );
        }
    };

    public interface OnSyncPeriodSet {
        void onSyncPeriodSet(int sync_period);
    }

    /**
     * The positive button gets a null listener here and its own click listener in onShow, so the
     * dialog stays open until a valid row is checked. Cancel keeps the default dismiss.
     */
    public static AlertDialog createSyncPeriodDialog(
            final Context context,
            int itemsArrayId, int titleId, int runCheckedId,
            final OnSyncPeriodSet syncPeriodListener) {
        AlertDialog.Builder builder = new VAlertDialogBuilder( context );
        builder.setTitle( titleId);
        // A null listener means a tap only marks the row; the choice is read when OK is pressed.
        builder.setSingleChoiceItems(itemsArrayId, runCheckedId, null);
        builder.setPositiveButton( R.string.ok, null );
        builder.setNeutralButton( R.string.cancel, null );
        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( final DialogInterface dialog ) {
                Button positive = dlg.getButton( DialogInterface.BUTTON_POSITIVE );
                positive.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // getCheckedItemPosition returns -1 when nothing is checked, and the range
                        // test below then leaves the dialog open.
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        String[] itemsArray = context.getResources().getStringArray(R.array.sync_periods);
                        if (position < itemsArray.length && position >= 0) {
                            String selectedValue = itemsArray[position];
                            // Matches the label text against the period strings. For example, the
                            // row whose text equals period_6months gives PERIOD_6_MONTH, and text
                            // matching none of them stays PERIOD_1_MONTH.
                            VOptions.SyncPeriod period = VOptions.SyncPeriod.PERIOD_1_MONTH;
                            if (selectedValue.equals(context.getResources().getString(R.string.period_3months))) {
                                period = VOptions.SyncPeriod.PERIOD_3_MONTH;
                            } else if (selectedValue.equals(context.getResources().getString(R.string.period_6months))) {
                                period = VOptions.SyncPeriod.PERIOD_6_MONTH;
                            } else if (selectedValue.equals(context.getResources().getString(R.string.period_year))) {
                                period = VOptions.SyncPeriod.PERIOD_YEAR;
                            } else if (selectedValue.equals(context.getResources().getString(R.string.period_all_time))) {
                                period = VOptions.SyncPeriod.PERIOD_ALL;
                            }
                            if ( syncPeriodListener != null ) {
                                syncPeriodListener.onSyncPeriodSet(period.ordinal());
                            }
                            dlg.dismiss();
                        }
                    }
                });
            }
        });
        return dlg;
    }

    /**
     * FAQ row, shown and given its link handler in onCreate.
     */
    private View mFAQView;
}
