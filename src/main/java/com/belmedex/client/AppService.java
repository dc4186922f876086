/*
 * Starts the native core and runs the Android-side controller around it. The constructor, reached
 * through init, runs onCreate. onCreate sets up settings, the environment, the data store and the
 * UI controllers, and subscribes to dispatcher commands. It then starts a worker thread that hands
 * the system CA certificates to native code, starts a ProxyServerNew and blocks in the native
 * StartCore until the core stops; finishApp then ends the process. Broadcasts go through onReceive
 * into onStartCommand, which maps notification actions to ActivityController pages.
 * MainBroadcastReceiver pushes screen, keyguard and network state to the core, and dispatchCommand
 * handles lock, close and profile commands coming back.
 */
package com.belmedex.client;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.belmedex.client.Const.Status;
import com.belmedex.client.activities.AppLaunchActivity;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.SendReportTask;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCCalls;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Acts both as a broadcast receiver and as a command subscriber; the singleton built by init is
 * the object that owns the controllers and receivers.
 */
public class AppService extends BroadcastReceiver implements CommandSubscriber {
    private static final String TAG = AppService.class.getSimpleName();
    /**
     * Counter handed out by getStartId with a post-increment, so successive broadcasts get 0, 1, 2
     * and so on; values of 0 and 1 count as a first start in onStartCommand.
     */
    private int mStartId = 0;
    private MainBroadcastReceiver mMainBroadcastReceiver;
    private NotificationController mNotificationController;
    private NotificationSoundController mSoundNotificationController;
    private Context mContext;
    private ActivityController mActivityController;
    private boolean mRestart;
    /**
     * Set from the ciProfileOpened command in dispatchCommand and readable from anywhere as static
     * state.
     */
    public static boolean IS_FS_ENCRYPTED = false;

    /**
     * Refreshed on every onCreate, so it points at the most recently created instance without
     * keeping it alive.
     */
    public static WeakReference<AppService> sAppService;
    private String mVersionCode;

    /**
     * Null until init runs; getInstance and onReceive depend on it having been set.
     */
    private static AppService sInstance;

    static {
        // Logs the CPU architecture before any library load, so that a later load failure can be
        // matched to the ABI in the log.
        try {
            Log.d(TAG, "os.arch = " + System.getProperty("os.arch"));
        } catch (Exception ignored) {
            Log.d(TAG, "Failed to get property(\"os.arch\"");
        }

        // Libraries are loaded one at a time in this fixed order. A failure is only logged and the
        // remaining loads still run, so a missing library shows up later as an
        // UnsatisfiedLinkError on the first native call that needs it.
        loadLibrary("c++_shared");
        loadLibrary("crypto_1_0_0");
        loadLibrary("ssl_1_0_0");
        loadLibrary("Qt5Core");
        loadLibrary("Qt5Xml");
        loadLibrary("Qt5Network");
        loadLibrary("soundtouch");
        loadLibrary("opus");
        loadLibrary("png_android");
        loadLibrary("speexdsp");

        loadLibrary("ogg");
        loadLibrary("vorbis");
        loadLibrary("FLAC");
        loadLibrary("sndfile");
        loadLibrary("sqlcipher");
        loadLibrary("protobuf_lite");
        loadLibrary("core");
        loadLibrary("CoreWrapper");
    }

    /**
     * Catches only UnsatisfiedLinkError, so any other error from System.loadLibrary still
     * propagates out of the static initializer.
     */
    private static void loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
            Log.e(TAG, libName + " loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load " + libName + ": '" + e.getLocalizedMessage() + "'");
        }
    }

    /**
     * Construction has side effects: onCreate runs right away, which starts the core thread and
     * registers receivers.
     */
    public AppService(Context context) {
        mContext = context;
        onCreate();
    }

    /**
     * Creates the instance only once; later calls, even with another context, leave the first
     * instance in place.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new AppService(context);
        }
    }

    public static AppService getInstance() {
        return sInstance;
    }

    /**
     * Worker thread that owns one ProxyServerNew and runs the blocking native core until it
     * returns.
     */
    private class StartCoreThread extends Thread {
        private static final String TAG = "StartCoreThread";
        private int mPort;
        private String mAndroidInfo;
        private String mVersionCode;
        private String mBelmedexVer;
        private String mAndroidVer;
        private String mMobileStoreUrl;
        private boolean mFg;
        private ProxyServerNew mServerNew;

        /**
         * Runs on the thread that constructs it, not on the worker. It marks the app as running in
         * settings before the core starts. The proxy server gets the dispatcher's package handler
         * and a callback; when the callback delivers a Handler, that Handler becomes the
         * dispatcher's transport and the init commands are sent.
         */
        public StartCoreThread(int port,
                               String androidInfo,
                               String belmedexVer,
                               String versionCode,
                               String androidVer,
                               boolean fg,
                               String mobileStoreUrl) {
            mPort = port;
            mAndroidInfo = androidInfo;
            mVersionCode = versionCode;
            mBelmedexVer = belmedexVer;
            mAndroidVer = androidVer;
            mMobileStoreUrl = mobileStoreUrl;
            mFg = fg;
            setName("StartCoreThread Thread");
            Settings.getInstance().setKeyIsAppRunning(true);

            mServerNew = new ProxyServerNew(
                    CommandDispatcher.getInstance().getPackageHandler(),
                    new RunnableObj() {
                        @Override
                        public void run(Object obj) {
                            CommandDispatcher.getInstance().setTransportHandler((Handler) obj);
                            sendInitCommands();
                        }
                    });
        }

        /**
         * Order matters here: certificates are committed first, then the proxy server is started
         * so StartCore can be given a running server. StartCore returns only when the core stops.
         * A positive return code restarts through finishApp(true, true); an exception leaves rc at
         * 0, which takes the plain finish path.
         */
        public void run() {
            addCerts();
            int rc = 0;
            try {
                com.belmedex.client.utils.Logger.info(TAG, "StartCoreThread started");
                mServerNew.start();
                rc = StartCore(mContext.getFilesDir().getAbsolutePath(), Locale.getDefault().getLanguage(),
                        String.valueOf(mPort), mAndroidInfo, mBelmedexVer, mVersionCode, mAndroidVer,
                        getProfileFolder(), Build.MODEL, mServerNew, mFg, mMobileStoreUrl);
                com.belmedex.client.utils.Logger.info(TAG, "StartCoreThread stopped");
            } catch (Exception e) {
                com.belmedex.client.utils.Logger.error(TAG, "", e);
            }
            finishApp(rc > 0, true);
        }

        // Passes the system CA certificates to the core
        private void addCerts() {
            // The keystore must be loaded with null parameters before aliases can be listed. Each
            // certificate is passed as its encoded bytes. commitCertificates runs even when an
            // exception stopped the loop, so whatever was added up to that point is committed.
            try {
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                if (ks != null) {
                    ks.load(null, null);
                    Enumeration aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = (String) aliases.nextElement();
                        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                        addCertificate(cert.getEncoded());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            commitCertificates();
        }
    }

    /**
     * Blocking entry into the native core. The port arrives as a string, and the worker thread
     * waits here for the core's whole lifetime.
     */
    private native int StartCore(String configPath,
                                 String language,
                                 String port,
                                 String androidInfo,
                                 String belmedexVersion,
                                 String versionCode,
                                 String androidVersion,
                                 String profileFolder,
                                 String deviceName,
                                 ProxyServerNew serverNew,
                                 boolean fg,
                                 String storeUrl);


    /**
     * Called once by addCerts, after addCertificate has been called for every certificate it could
     * read.
     */
    private native int commitCertificates();

    /**
     * Takes one encoded certificate per call.
     */
    private native int addCertificate(byte[] certData);

    /**
     * Returns at once after starting the worker thread. The foreground flag is read from
     * AppLaunchActivity at call time, and the store page link is built from the package name.
     */
    private void StartCore(int port,
                           String androidInfo,
                           String belmedexVer,
                           String versionCode,
                           String androidVer) {
        boolean fg = AppLaunchActivity.sIsFgStart;
        Log.d(TAG, "StartCore " + versionCode);
        new StartCoreThread(port, androidInfo, belmedexVer, versionCode, androidVer, fg, "https://play.google.com/store/apps/details?id=" + mContext.getPackageName()).start();
    }

    /**
     * The order of steps matters. The environment and data store must exist before StartCore reads
     * VEnvironment values. The broadcast receiver is created after the core thread starts, so
     * early callbacks may still see it as null.
     */
    public void onCreate() {
        sAppService = new WeakReference<>(this);
        mVersionCode = String.format(Locale.getDefault(), "%d", Utils.getProgramVersionCode(mContext));
        Log.d(TAG, "onCreate - ; " + Settings.getInstance().getIsAppRunning());

        // The saved secret is cleared only when the previous run was not marked as running and the
        // user did not choose to keep it.
        if (!Settings.getInstance().getIsAppRunning()) {
            if (!Settings.getInstance().getSaveSecret()) {
                Settings.getInstance().clearSavingSecret();
            }
        }

        Logger.debug(TAG, "onCreate");
        mRestart = false;
        Settings.getInstance().incLaunchCounter();

        // Must be set before the StartCore call below, because VEnvironment's static getters
        // supply the android info and versions.
        VEnvironment.setInstance(new VEnvironment().init(mContext));

        VDataStore.setInstance(new VDataStore());
        mActivityController = new ActivityController(mContext);
        mNotificationController = new NotificationController(mContext);
        mSoundNotificationController = new NotificationSoundController(mContext);
        // These three subscriptions route the matching commands into dispatchCommand; onDestroy
        // removes them again.
        CommandDispatcher.getInstance().subscribe(Command.VApplicationControllerCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VProxyServiceCommand.class, this);
        CommandDispatcher.getInstance().subscribe(Command.VNotificationActivatedCommand.class, this);
        // Port 0 is passed to the core as the string "0".
        int port = 0;

        StartCore(port, VEnvironment.getAndroidInfoString(), VEnvironment.getBelmedexVersion(), mVersionCode, VEnvironment.getAndroidVersion());

        initAudioModeProvider();
        mMainBroadcastReceiver = new MainBroadcastReceiver();
        // Stays registered until deinit unregisters it.
        mContext.registerReceiver(mMainBroadcastReceiver, mMainBroadcastReceiver.getFilter());

        // The sensor is set up but left disabled until something enables it.
        ProximitySensorManager.setUp(mContext);
        ProximitySensorManager.disable();

        startLocalService();
    }

    /**
     * On Android M and later, LocalService starts only if the app is exempt from battery
     * optimizations; below M it always starts. Any exception leaves isIgnored false, so the
     * service is then not started.
     */
    public void startLocalService() {
        boolean isIgnored = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = App.sApp.get().getPackageName();
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                isIgnored = pm.isIgnoringBatteryOptimizations(packageName);
            } else {
                isIgnored = true;
            }
        } catch (Exception ignored) {

        }
        if (isIgnored) {
            Intent intent = new Intent(mContext, LocalService.class);
            mContext.startService(intent);
        }
    }

    /**
     * Stops LocalService through the same explicit intent target.
     */
    public void stopLocalService() {
        Intent intent = new Intent(mContext, LocalService.class);
        mContext.stopService(intent);
    }

    public NotificationSoundController getSoundNotificationController() {
        return mSoundNotificationController;
    }

    /**
     * AudioModeProvider must be initialized before it is registered for Bluetooth ACL connect and
     * disconnect events and for headset plug events; deinitAudioModeProvider undoes both steps.
     */
    private void initAudioModeProvider() {
        AudioModeProvider.getInstance().init(mContext);
        IntentFilter filter = new IntentFilter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(AudioModeProvider.getInstance(), filter);

    }

    /**
     * Must run only after initAudioModeProvider; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private void deinitAudioModeProvider() {
        AudioModeProvider.getInstance().deinit();
        mContext.unregisterReceiver(AudioModeProvider.getInstance());
    }

    /**
     * Ends by killing the process, so it must be the last call; the transport handler is cleared
     * beforehand so the dispatcher stops using it.
     */
    public void onDestroy() {
        ProximitySensorManager.cleanUp();

        Logger.debug(TAG, "onDestroy");
        deinit();
        CommandDispatcher.getInstance().unsubscribe(Command.VSystemIconCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VProxyServiceCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VApplicationControllerCommand.class, this);
        CommandDispatcher.getInstance().unsubscribe(Command.VNotificationActivatedCommand.class, this);
        CommandDispatcher.getInstance().setTransportHandler(null);
        CloseApplicationProcess();
    }

    /**
     * Returns the current value, then increments it.
     */
    public int getStartId() {
        return mStartId++;
    }

    /**
     * Chooses whether the UI starts hidden or visible and which page to show. The intent's action
     * selects the branch, and the lock state or a missing ActivityController instance can override
     * it. A showActivity flag, seeded from a one-shot setting, forces visible mode at the end.
     */
    public void onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "hidden AppService.onStartCommand: extras - " + ((intent == null || intent.getExtras() == null) ? "''" : intent.getExtras().keySet()) + "; data - " + (intent == null ? "''" : intent.getData()) + "; flags - " + flags + "; startId " + startId + "; action " + (intent == null ? "''" : intent.getAction()));

        // One-shot flag set by ciCloseStart: it is read and reset in the same call, so only the
        // next start is affected.
        boolean showActivity = Settings.getInstance().getBoolean("disable_hidden_start", false);
        Settings.getInstance().setBoolean("disable_hidden_start", false);

        FilesUtils.removeTempFiles(mContext);

        // A first start (startId 0 or 1) begins in hidden mode; later branches may change that.
        if (startId <= 1)
            mActivityController.setHiddenMode(true);

        // A null intent always means hidden mode; an intent without an action means hidden mode
        // only on a first start.
        if (intent == null || intent.getAction() == null) {
            if (startId <= 1 || intent == null)
                mActivityController.setHiddenMode(true);
        } else {
            // While locked, every action is ignored: the UI is unhidden and ciActivate is sent,
            // which comes back through dispatchCommand and shows the start page.
            if (VAccount.sLocked) {
                mActivityController.setHiddenMode(false);
                CommandDispatcher.getInstance().sendCommand(new Command.VApplicationControllerCommand(Command.CommandId.ciActivate));
            } else {
                Log.d(TAG, "onStartCommand " + intent.getAction());
                // The start page also wins when no ActivityController instance exists or the
                // account is not OK, whatever the action.
                if (intent.getAction().equals("com.belmedex.action.showstart") || ActivityController.getInstance() == null || !VCAccount.isAccountOk()) {
                    ActivityController.getInstance();

                    boolean isShowHidden = intent.getBooleanExtra("start_hidden", false);
                    Log.d(TAG, "ACTION_SHOW_STARTPAGE(START_HIDDEN - " + isShowHidden + ")");
                    // For example, start_hidden=true gives showActivity=false and hidden mode
                    // true, so the final block does not unhide; false gives the reverse.
                    showActivity = !isShowHidden;
                    mActivityController.setHiddenMode(isShowHidden);

                    mActivityController.ShowStartPage();

                } else if (intent.getAction().equals("com.belmedex.action.shownotify")) {
                    if (ActivityController.getInstance() == null)
                        mNotificationController.clearAllNotifications();
                    else {
                        mActivityController.setHiddenMode(false);
                        // The contact id is the authority part of the intent's data URI; only a
                        // string that passes Utils.checkString opens the contact page.
                        String id = intent.getData().getAuthority();

                        if (Utils.checkString(id)) {
                            mActivityController.ShowContactPage(id);
                        }
                    }
                } else if (intent.getAction().equals("com.belmedex.action.showrecent")) {
                    // Like the other notification actions, this one only clears all notifications
                    // when there is no ActivityController instance to show the page.
                    if (ActivityController.getInstance() == null)
                        mNotificationController.clearAllNotifications();
                    else {
                        mActivityController.setHiddenMode(false);
                        mActivityController.ShowRecent();
                    }
                } else if (intent.getAction().equals("com.belmedex.action.files_notifications")) {
                    if (ActivityController.getInstance() == null) {
                        mNotificationController.clearAllNotifications();
                    } else {
                        // Unlike the contact and recent branches, hidden mode is not changed here
                        // or in the tasks and reminders branches.
                        mActivityController.ShowFilesTransfers();
                    }
                } else if (intent.getAction().equals("com.belmedex.action.tasks_notifications")) {
                    if (ActivityController.getInstance() == null) {
                        mNotificationController.clearAllNotifications();
                    } else {
                        mActivityController.ShowTasksNotifications();
                    }
                } else if (intent.getAction().equals("com.belmedex.action.reminders_notifications")) {
                    if (ActivityController.getInstance() == null) {
                        mNotificationController.clearAllNotifications();
                    } else {
                        mActivityController.ShowRemindersNotifications();
                    }
                } else if (intent.getAction().equals("com.belmedex.action.conferences_notifications")) {
                    if (ActivityController.getInstance() == null) {
                        mNotificationController.clearAllNotifications();
                    } else {
                        // The calls UI is shown first, then media conference notifications are
                        // cleared.
                        VCCalls.showCallsUI();
                        mNotificationController.clearMediaConferenceNotifications();
                    }
                }
            }
        }

        // Runs after every branch, so a set flag overrides any hidden mode chosen above.
        if (showActivity) {
            mActivityController.setHiddenMode(false);
        }
    }

    /**
     * Each incoming command first re-sends the active state. VApplicationControllerCommand is then
     * dispatched by commandId, and a separate check handles VNotificationActivatedCommand.
     */
    @Override
    public void dispatchCommand(final Command.CommandBase command) {
        mMainBroadcastReceiver.updateActiveState();
        if (command instanceof Command.VApplicationControllerCommand) {
            Command.VApplicationControllerCommand cmd = (Command.VApplicationControllerCommand) command;
            if (command.commandId == Command.CommandId.ciReportReady) {
                // Uploads the file at cmd.filepath in a SendReportTask.
                new SendReportTask(mContext, "report").execute(cmd.filepath);
            } else if (command.commandId == Command.CommandId.ciActivate) {
                mActivityController.ShowStartPage();
            } else if (command.commandId == Command.CommandId.ciLock) {
                // Only on the locked-to-unlocked transition: the calls UI is shown when any call
                // or conference call exists, then the message box is shown.
                if (!cmd.locked && VAccount.sLocked && VDataStore.getInstance() != null) {
                    VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
                    if (calls != null && (calls.getCallsCount() > 0 || calls.getConferenceCallsCount() > 0)) {
                        VCCalls.showCallsUI();
                    }
                    ActivityController.getInstance().showVMessageBox();
                }

                // Chat notifications are refreshed only when the lock state actually changes and
                // the weakly held last controller is still alive.
                if (VAccount.sLocked != cmd.locked && NotificationController.getLastController() != null && NotificationController.getLastController().get() != null)
                    NotificationController.getLastController().get().showChatsNotifications(null);

                // The new state is stored both in memory and in settings before the lock clean-up
                // below.
                VAccount.sLocked = cmd.locked;
                Settings.getInstance().setIsAppLocked(cmd.locked);

                // Locking closes every activity and deletes temp files, decrypted files and the
                // four cache folders.
                if (VAccount.sLocked) {
                    mActivityController.closeAllActivities();
                    FilesUtils.removeTempFiles(mContext);
                    FilesUtils.removeDecryptedFiles(mContext);
                    ImageCache.removeFilesFromCache(mContext, "previews_cache");
                    ImageCache.removeFilesFromCache(mContext, ".tmp");
                    ImageCache.removeFilesFromCache(mContext, "media/cache");
                    ImageCache.removeFilesFromCache(mContext, "media/files");
                }
            } else if (command.commandId == Command.CommandId.ciCloseStart) {
                Log.d(TAG, "ciCloseStart " + cmd.close_myself);
                // Makes the next onStartCommand show the UI instead of starting hidden.
                Settings.getInstance().setBoolean("disable_hidden_start", true);
                // Clears the saved secret unless the close came from the app itself.
                if (!cmd.close_myself)
                    Settings.getInstance().clearSavingSecret();
                mActivityController.closeAllActivities();
                FilesUtils.removeTempFiles(mContext);
                FilesUtils.removeDecryptedFiles(mContext);
                ImageCache.removeFilesFromCache(mContext, "previews_cache");
                ImageCache.removeFilesFromCache(mContext, ".tmp");
                ImageCache.removeFilesFromCache(mContext, "media/cache");
                ImageCache.removeFilesFromCache(mContext, "media/files");
                mNotificationController.clearAllNotifications();
            } else if (command.commandId == Command.CommandId.ciProfileOpened) {
                mMainBroadcastReceiver.updateActiveState();
                // Stores the file-system encryption flag and pushes fresh network info now that a
                // profile is open.
                IS_FS_ENCRYPTED = cmd.is_fs_encrypted;
                if (null != mMainBroadcastReceiver) {
                    mMainBroadcastReceiver.updateNetworkInfo(mContext);
                }
                VCAccount.setSipEnabled(cmd.is_sip_enabled);
                VCAccount.setProfilePermissions(cmd.profile_permissions);

            } else if (command.commandId == Command.CommandId.CiServerSettingsUpdated) {
                // Applies the same SIP and permission values as ciProfileOpened, without touching
                // network state.
                VCAccount.setSipEnabled(cmd.is_sip_enabled);
                VCAccount.setProfilePermissions(cmd.profile_permissions);
            }
        }

        if (command instanceof Command.VNotificationActivatedCommand) {
            Command.VNotificationActivatedCommand cmd = (Command.VNotificationActivatedCommand) command;
            if (command.commandId == Command.CommandId.ciNotificationActivated) {
                // Subscriptions open only when the type is exactly "subscription"; any other type
                // is ignored.
                if (!cmd.type.equals("news") && cmd.type.equals("subscription")) {
                    mActivityController.ShowSubscriptions();
                }
            }
        }

    }

    /**
     * Tracks screen, keyguard and connectivity changes and turns them into commands for the core.
     */
    private class MainBroadcastReceiver extends BroadcastReceiver {

        /**
         * Seeded in the constructor and then kept current by SCREEN_ON and SCREEN_OFF broadcasts.
         */
        private boolean mIsScreenOn = false;

        /**
         * Reads the initial screen state with isScreenOn below API 20 and isInteractive from API
         * 20 on.
         */
        MainBroadcastReceiver () {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                mIsScreenOn = pm.isScreenOn();
            } else {
                mIsScreenOn = pm.isInteractive();
            }
        }

        public boolean isScreenOn() {
            return mIsScreenOn;
        }
        /**
         * Screen on and off, user unlock, and connectivity change are the only actions onReceive
         * handles.
         */
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            return filter;
        }

        /**
         * USER_PRESENT does not change mIsScreenOn but still triggers the full refresh, since
         * unlocking changes the active state. A connectivity change refreshes only the network.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // SCREEN_ON sets the flag to true and SCREEN_OFF to false.
                    mIsScreenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
                }
                updateActiveState();
                updateDeviceInfo();
                onNetworkChanged();
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onNetworkChanged();
            }
        }

        /**
         * Network info is sent before reconnectIfNeeded decides whether to ask for a connection.
         */
        public void onNetworkChanged() {
            updateNetworkInfo(mContext);
            reconnectIfNeeded();
        }

        /**
         * Active means the screen is on and the keyguard is not restricting input. For example, a
         * screen that is on with the lock screen showing gives false, so only the status command
         * is sent and ciTryConnect is not.
         */
        public void updateActiveState() {
            KeyguardManager myKM = (KeyguardManager) mContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean active = !myKM.inKeyguardRestrictedInputMode() && mIsScreenOn;
            Command.VSelfStatusCommand cmd = new Command.VSelfStatusCommand(Command.CommandId.ciActivate);
            cmd.active = active;
            CommandDispatcher.getInstance().sendCommand(cmd);
            if (active) {
                Command.VSelfStatusCommand cmd1 = new Command.VSelfStatusCommand(Command.CommandId.ciTryConnect);
                CommandDispatcher.getInstance().sendCommand(cmd1);
            }
        }
        private void reconnectIfNeeded() {
            // Does nothing without an active network. Otherwise it reads the status of the
            // VAccount held in the data store.
            if (!haveNetworkConnection(mContext.getApplicationContext())) return;
            VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
            // Reconnects only while the account is offline or connecting.
            boolean shouldReconnect = account.status == Status.OFFLINE || account.status == Status.CONNECTING;
            if (shouldReconnect) {
                Command.VSelfStatusCommand cmd = new Command.VSelfStatusCommand(Command.CommandId.ciTryConnect);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        }
        /**
         * Treats the device as connected whenever an active NetworkInfo exists, without checking
         * its connected state.
         */
        private boolean haveNetworkConnection(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                return true;
            }

            return false;
        }

        /**
         * Builds a VNetworkInfo and sends it as ciUpdateNetworkInfo. For example, a connected
         * mobile network gives connected=true with the type left at TYPE_NOT_SET's ordinal, while
         * a connected Wi-Fi network gives TYPE_WIFI. Roaming is read whenever network info exists,
         * even when it is not connected.
         */
        public void updateNetworkInfo(Context context) {
            ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conectivityManager.getActiveNetworkInfo();
            boolean isNetworkConnected = false;
            int networkType = Command.VNetworkInfo.Type.TYPE_NOT_SET.ordinal();
            boolean isRoaming = false;
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        networkType = Command.VNetworkInfo.Type.TYPE_WIFI.ordinal();
                        isNetworkConnected = true;
                    } else {
                        isNetworkConnected = true;
                    }
                }
                isRoaming = networkInfo.isRoaming();
            }
            if (VEnvironment.isDebuggable()) {
                Log.d(TAG, "is network connected - " + isNetworkConnected + ": networkType - " + networkType + "; isRoaming - " + isRoaming);
            }

            Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciUpdateNetworkInfo);
            cmd.network_info = new Command.VNetworkInfo();
            cmd.network_info.is_network_connected = isNetworkConnected;
            cmd.network_info.network_type = networkType;
            cmd.network_info.is_roaming = isRoaming;
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The start id comes from the singleton returned by getInstance, which init must have
        // created first.
        onStartCommand(intent, 0, getInstance().getStartId());
    }

    /**
     * Safe to call before onCreate has built the receiver; in that case it does nothing.
     */
    public void onNetworkChanged() {
        if (null != mMainBroadcastReceiver) {
            mMainBroadcastReceiver.onNetworkChanged();
        }
    }

    // Run such commands after app start
    private void sendInitCommands() {
        // Runs on whichever thread invokes the ProxyServerNew callback. If that happens before the
        // receiver exists, updateDeviceInfo reports the device as interactive.
        updateDeviceInfo();
    }

    // Return folder to keep current profile and cache.
    private String getProfileFolder() {
        // Uses the app's external files folder when external storage is mounted and the folder
        // resolves. Otherwise it falls back to the internal files folder.
        String folder = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File f = mContext.getExternalFilesDir(null);
            if (f != null) {
                folder = f.getAbsolutePath();
            }
        }
        if (!Utils.checkString(folder)) {
            folder = mContext.getFilesDir().getAbsolutePath();
        }
        return folder;
    }

    /**
     * Unregisters both receivers, so it must run at most once per onCreate; a second call would
     * throw IllegalArgumentException.
     */
    private void deinit() {
        mActivityController.closeAllActivities();
        mNotificationController.deInit();
        mSoundNotificationController.deInit();
        mContext.unregisterReceiver(mMainBroadcastReceiver);
        deinitAudioModeProvider();
    }

    /**
     * Both branches end by killing the process: restart goes through CloseApplicationProcess, and
     * finish goes through onDestroy. For example, a core return code of 1 arrives as restart=true
     * and clear=true, which clears the saved secret and keeps the running flag set. The finish
     * path clears that flag and keeps the secret only if the user chose to save it.
     */
    void finishApp(boolean restart, boolean clear) {
        if (restart) {
            Logger.debug(TAG, "Restart application " + restart + "; " + clear);

            if (clear)
                Settings.getInstance().clearSavingSecret();
            deinit();
            CloseApplicationProcess();
        } else {
            Logger.debug(TAG, "push Finish application");
            Settings.getInstance().setKeyIsAppRunning(false);

            if (!Settings.getInstance().getSaveSecret())
                Settings.getInstance().clearSavingSecret();

            onDestroy();
        }
    }

    /**
     * Kills the current process immediately, so no code after this call runs.
     */
    private void CloseApplicationProcess() {
        Logger.debug(TAG, "Close application process");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reports phone and earpiece traits and whether the screen is on; a missing receiver counts as
     * interactive.
     */
    public void updateDeviceInfo() {
        Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciUpdateDeviceInfo);
        cmd.device_info = new Command.VDeviceInfo();
        cmd.device_info.is_phone = VEnvironment.isPhone();
        cmd.device_info.is_tablet_with_earpiece = VEnvironment.isTabletWithEarpiece();
        cmd.device_info.is_interactive = mMainBroadcastReceiver == null || mMainBroadcastReceiver.isScreenOn();
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    /**
     * Hands binders the outer AppService instance.
     */
    public class VBinder extends android.os.Binder {
        public AppService getService() { return AppService.this; }
    }
}
