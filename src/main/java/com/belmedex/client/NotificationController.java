/*
 * Builds and maintains the app's status-bar notifications. These are a persistent status icon
 * drawn by a bound service, grouped chat-message notifications, one notification per service
 * category, and a delayed placeholder shown while push-triggered messages are fetched. The
 * constructor creates settings and channels, then init subscribes to system-icon commands and
 * data-store changes. dispatchCommand sends update commands to the icon path and notify commands
 * into the unread map mMessages. Every change to that map ends in showChatsNotifications, which
 * redraws a summary, one child per chat and a debounced launcher badge; construction must happen
 * on a thread with a Looper because both Handler fields are created then.
 */
package com.belmedex.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.Person;
import android.text.TextUtils;

import com.belmedex.client.Const.Status;
import com.belmedex.client.Const.Visibility;
import com.belmedex.client.model.BotMessage;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.model.VNotificationManager;
import com.belmedex.client.receiver.AppServiceReceiver;
import com.belmedex.client.receiver.ClearProcessPushNotifications;
import com.belmedex.client.receiver.ClearTransfers;
import com.belmedex.client.receiver.EmptyDeleteIntent;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts both as a subscriber for system-icon commands and as the data-store listener; deInit
 * removes both registrations made in init.
 */
public class NotificationController implements CommandSubscriber,VDataChangeListener {
    private static final String LOG_TAG = "NotificationController";
    /**
     * Group key shared by the chat summary and every per-chat child notification, so the system
     * bundles the children under the summary.
     */
    private static final String MESSAGES_GROUP = "messages";

    /**
     * Id of the chat summary notification and also the offset added to vid.hashCode() for each
     * per-chat notification id; for example a vid hashing to 5 gets id 15.
     */
    private static final int NOTIFICATION_MESSAGES_BASE = 10;
    /**
     * Fixed ids for the non-chat notifications; each category always reuses its id, so a new post
     * replaces the previous one and cancel(id) removes it.
     */
    static final int NOTIFY_MAIN_ID = 1;
    private static final int NOTIFY_ALL_SERVICES_ID = 2;
    private static final int NOTIFY_FILES_ID = 3;
    private static final int NOTIFY_NEWS_ID = 4;
    private static final int NOTIFY_TASKS_ID = 5;
    private static final int NOTIFY_REMINDERS_ID = 6; //calendar
    private static final int NOTIFY_MEDIA_CONFERENCES_ID = 7;
    private static final int NOTIFY_PUSH_ID = 8;
    public static final int NOTIFY_VIDEO_PROCESSING_ID = 9;
    public static final int NOTIFY_RECEIVING_NEW_MESSAGES_ID = 11;
    public static final int NOTIFY_ACTIVE_CALLS_ID = 12;

    /**
     * Returns the weak reference to the most recently constructed controller, or null if none has
     * been built; the referent may already have been collected.
     */
    public static WeakReference<NotificationController> getLastController() {
        return mLastReference;
    }
    private static WeakReference<NotificationController> mLastReference;

    
    /**
     * Unread messages keyed by chat vid in insertion order; the first chat with a non-empty list
     * supplies the single-message preview, and each key yields a child notification with id
     * vid.hashCode() + NOTIFICATION_MESSAGES_BASE.
     */
    private LinkedHashMap<String, ArrayList<NotificationInfo>> mMessages = new LinkedHashMap<>();

    /**
     * Accent color for every notification; the literal is replaced in the constructor by the
     * primary dark color resource.
     */
    private int mColor = 0xFF00FF00;

    private Context mContext;
    private SettingsNotifications mSettings;
    /**
     * Created in init only below API 26 and left null otherwise, which turns doPartialWakeUp into
     * a no-op.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * The main icon id is set only on API 26+, the chat ids only after initChatsChannel; until
     * then they are null and builders receive a null channel id.
     */
    private String mMainIconChannelId;
    private String mChatsChannelId;
    private String mGroupChatsChannelId;
    /**
     * Vibration pattern for both chat channels: no initial delay, then a single 250 ms vibration.
     */
    private static long[] ONCE_PATTERN = new long[] { 0, 250 };

    // status bar icons, indexed by status + 1
    private static int[] mStatusIcons = {
            R.drawable.ic_stat_offline,
            R.drawable.ic_stat_offline,
            R.drawable.ic_stat_offline,
            R.drawable.ic_stat_connecting,
            R.drawable.ic_stat_dnd,
            R.drawable.ic_stat_busy,
            R.drawable.ic_stat_xa,
            R.drawable.ic_stat_away,
            R.drawable.ic_stat_online
    };

    /**
     * Cached by getManager; other methods go through getSystemService directly or through
     * NotificationManagerCompat instead.
     */
    private NotificationManager manager;
    private MainIconNotificationsService mBoundService;
    /**
     * Receives the icon service asynchronously after doBindService. On connect it either hides the
     * icon again when the icon setting is off, which also unbinds, or shows it with the icon and
     * description last stored by updateSystemIcon.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((MainIconNotificationsService.LocalBinder) service).getService();
            if (!(getSettingsNotifications()).isShowAppIconSet()) {
                hideIcon();
            } else {
                mBoundService.showIcon();
                mBoundService.update(mLastIcon, mLastDescription);
            }
        }

        // Resets both fields, so the next updateSystemIcon starts a fresh bind.
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
            mIsBound = false;
        }
    };
    /**
     * True from a bindService call until unbinding or disconnection; guards against binding twice.
     */
    private boolean mIsBound = false;

    /**
     * Last requested icon and description, replayed when the service connects because binding
     * completes only after updateSystemIcon has returned.
     */
    private int mLastIcon = R.drawable.ic_stat_open_profile;
    private String mLastDescription = "";

    /**
     * Order matters: settings must exist before initChannels reads the channel version and before
     * init checks the icon setting. If the push-processing flag is still set from an earlier run,
     * the 20-second placeholder timer is started again.
     */
    NotificationController(Context context) {
        mContext = context;
        mSettings = new SettingsNotifications(mContext);
        mLastReference = new WeakReference<NotificationController>(this);

        mColor = mContext.getResources().getColor(R.color.primary_dark_color);

        initChannels(mContext);
        init();
        if(Settings.processPushNotifications())
            processPushNotification();
    }

    /**
     * On API 26+ builds the main icon channel id from the stored channel version and deletes that
     * channel; the chat channels are created later by initChatsChannel, once the account vid is
     * known.
     */
    private void initChannels(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels are new in API 26 (and not a part of the
            // support library). There is no need to create a notification
            // channel on older versions of Android.
            return;
        }

        mMainIconChannelId = "_main_icon_channel_1_"+mSettings.getAppIconChannelVersion();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .deleteNotificationChannel(mMainIconChannelId);
    }

    public String getPrivateChatsChannelId() {
        return mChatsChannelId;
    }
    public String getGroupChatsChannelId() { return mGroupChatsChannelId; }

    /**
     * Creates one channel group per account (app name plus vid) and two high-importance channels
     * whose ids embed the vid, so each account gets its own private and group chat channels. It
     * must run after the account is loaded, because showNotification, showChatsNotifications and
     * addGroup pass these ids to their builders. Afterwards it deletes every existing channel
     * whose id matches none of the kept substrings.
     */
    public void initChatsChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels are new in API 26 (and not a part of the
            // support library). There is no need to create a notification
            // channel on older versions of Android.
            return;
        }
        NotificationManager manager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String group = mContext.getResources().getString(R.string.app_name) + "_" + VCAccount.getVidStr();
        String groupNick = VCAccount.getNickName();
        NotificationChannelGroup accoutGroup = new NotificationChannelGroup(group, groupNick);

        manager.createNotificationChannelGroup(accoutGroup);

        mChatsChannelId = "_private_chats_channel_v4_"+VCAccount.getVidStr();
        NotificationChannel mChatsChannel = new NotificationChannel(mChatsChannelId,
                mContext.getResources().getString(R.string.private_chats_channel),
                NotificationManager.IMPORTANCE_HIGH);
        mChatsChannel.setGroup(group);
        mChatsChannel.setVibrationPattern(ONCE_PATTERN);
        mChatsChannel.setShowBadge(true);
        mChatsChannel.enableLights(true);
        mChatsChannel.setLightColor(SettingsNotifications.getColorForLight(mSettings.getLight()));
        mChatsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(mChatsChannel);

        mGroupChatsChannelId = "_group_chats_channel_v4_"+VCAccount.getVidStr();
        NotificationChannel mGroupChatsChannel = new NotificationChannel(mGroupChatsChannelId,
                mContext.getResources().getString(R.string.group_chats_channel),
                NotificationManager.IMPORTANCE_HIGH);
        mGroupChatsChannel.setGroup(group);
        mGroupChatsChannel.setVibrationPattern(ONCE_PATTERN);
        mGroupChatsChannel.setShowBadge(true);
        mGroupChatsChannel.enableLights(true);
        mGroupChatsChannel.setLightColor(SettingsNotifications.getColorForLight(mSettings.getLight()));
        mGroupChatsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(mGroupChatsChannel);

        // Any channel whose id contains none of the five substrings is deleted; for example an id
        // containing _channel_v3_ is removed, while _channel_v4_ channels of other accounts are
        // kept.
        List<NotificationChannel> channelList = getManager().getNotificationChannels();
        if(channelList != null){
            List<String> channelsToRemoveIds = new ArrayList<String>();
            for(NotificationChannel channel:channelList){
                if(channel.getId().contains("_channel_v4_")
                        || channel.getId().contains("_receiving_new_messages")
                        || channel.getId().contains("_main_icon_channel")
                        || channel.getId().contains("_video_process_")
                        || channel.getId().contains("_show_active_calls")
                        )
                    continue;
                channelsToRemoveIds.add(channel.getId());
            }
            channelsToRemoveIds.remove(mMainIconChannelId);
            channelsToRemoveIds.remove(mChatsChannelId);
            channelsToRemoveIds.remove(mGroupChatsChannelId);
            for(String channelToRemoveId:channelsToRemoveIds) {
                getManager().deleteNotificationChannel(channelToRemoveId);
            }
        }
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Binds the icon service only when the icon setting is on, registers for commands and data
     * changes, and resets the badge to 0, which is broadcast one second later. Below API 26 it
     * also prepares a non-reference-counted wake lock, so repeated acquires do not stack; failures
     * are only printed and leave mWakeLock null.
     */
    public void init() {
        if ((getSettingsNotifications()).isShowAppIconSet())
            buildSystemIcon();

        CommandDispatcher.getInstance().subscribe(Command.VSystemIconCommand.class, this);
        VDataStore.getInstance().setOnDataCacheListener(this);
        setBadge(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            try {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // From API 25 a partial lock is used, which keeps the CPU awake without lighting
                // the screen; below that a dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the
                // screen on when acquired.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeScreenOn");
                else
                    mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "wakeScreenOn");
                mWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Undoes the two registrations from init; the icon service stays bound.
     */
    void deInit() {
        CommandDispatcher.getInstance().unsubscribe(Command.VSystemIconCommand.class, this);
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Snapshots of the notification manager rebuild the service notifications. Any calls or
     * conference change clears the conference notification, but only when no conference exists any
     * more.
     */
    @Override
    public void onDataChange(Object data) {
        if(data instanceof VNotificationManager){
            showNotificationsFromServices((VNotificationManager)data);
        } else  if((data instanceof VCalls || data instanceof VMediaConference) && !VCCalls.isMediaConferenceExists()){
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_MEDIA_CONFERENCES_ID);
        }
    }

    /**
     * Sorts the records by type into per-category lists, then posts or cancels one notification
     * per category under its fixed id. A null or empty record set cancels all category
     * notifications. Null records and records of any other type are skipped. Transfers also
     * require the transfers setting, and the transfers notification is cancelled when that setting
     * is off.
     */
    private void showNotificationsFromServices(VNotificationManager service){
        if(service == null
                || service.m_records.size() == 0
        ){
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_ALL_SERVICES_ID);
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_FILES_ID);
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_NEWS_ID);
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_TASKS_ID);
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_REMINDERS_ID);
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_MEDIA_CONFERENCES_ID);
            return;
        }

        ArrayList<VNotificationManager.VNotificationRecord> oTransfers = new ArrayList<VNotificationManager.VNotificationRecord>();
        ArrayList<VNotificationManager.VNotificationRecord> oNews = new ArrayList<VNotificationManager.VNotificationRecord>();
        ArrayList<VNotificationManager.VNotificationRecord> oTasks = new ArrayList<VNotificationManager.VNotificationRecord>();
        ArrayList<VNotificationManager.VNotificationRecord> oReminders = new ArrayList<VNotificationManager.VNotificationRecord>();
        ArrayList<VNotificationManager.VNotificationRecord> oMediaConferences = new ArrayList<VNotificationManager.VNotificationRecord>();
        ArrayList<VNotificationManager.VNotificationRecord> oRecent = new ArrayList<VNotificationManager.VNotificationRecord>();

        for(VNotificationManager.VNotificationRecord item : service.m_records){
            if(item != null){

                if(VNotificationManager.TYPE_TRANSFER.equals(item.type)) {
                    oTransfers.add(item);
                    continue;
                }
                if(VNotificationManager.TYPE_NEWS.equals(item.type)) {
                    oNews.add(item);
                    continue;
                }
                if(VNotificationManager.TYPE_TASKS.equals(item.type)) {
                    oTasks.add(item);
                    continue;
                }
                if(VNotificationManager.TYPE_REMINDERS.equals(item.type)) {
                    oReminders.add(item);
                    continue;
                }
                if(VNotificationManager.TYPE_MEDIACONFERENCE.equals(item.type)) {
                    oMediaConferences.add(item);
                    continue;
                }
            }
        }
        if(!oTransfers.isEmpty() && mSettings.isTransfersEnabled()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.files_notifications");
            // Joins each complete record as "title - text", one per line; records (A, x) and (B,
            // y) give "A - x", a newline, then "B - y". Records with a null title or text are left
            // out, and if none remain the text stays empty and showNotification posts nothing.
            String title = "";
            for(VNotificationManager.VNotificationRecord item : oTransfers){
                if(item != null && item.title != null && item.text != null) {
                    if(!title.isEmpty())
                        title+="\n";
                    title += item.title + " - " + item.text;
                }
            }

            // Dismissing the transfers notification broadcasts to ClearTransfers instead of the
            // generic empty receiver.
            Intent emptyDeleteIntent = new Intent();
            emptyDeleteIntent.setClass(mContext, ClearTransfers.class);
            emptyDeleteIntent.setAction("clear_transfers");
            showNotification(notificationIntent,
                    emptyDeleteIntent,
                    "com.belmedex.action.files_notifications",
                    R.drawable.ic_notify_transfers,
                    mContext.getResources().getString(R.string.menu_transfers),
                    title,
                    NOTIFY_FILES_ID,
                    Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_FILES_ID);
        if(!oNews.isEmpty()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.news_notifications");
            // Title and text are both the count; three records give "3 news ".
            String title = String.format("%s news ", String.valueOf(oNews.size()));
            showNotification(notificationIntent,
                    getDefaultDeleteIntent(),
                    "com.belmedex.action.news_notifications",
                    R.drawable.ic_notify_news,
                    title,
                    title,
                    NOTIFY_NEWS_ID,
                    Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_NEWS_ID);
        if(!oTasks.isEmpty()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.tasks_notifications");
            String title = String.format("%s tasks ", String.valueOf(oTasks.size()));
            showNotification(notificationIntent,
                    getDefaultDeleteIntent(),
                    "com.belmedex.action.tasks_notifications",
                    R.drawable.ic_notify_calendar,
                    title,
                    title,
                    NOTIFY_TASKS_ID,
                    Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_TASKS_ID);
        if(!oReminders.isEmpty()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.reminders_notifications");
            // Reminder and conference lines put the text before the title, the reverse of the
            // transfer lines.
            String title = "";
            for(VNotificationManager.VNotificationRecord item : oReminders){
                if(item != null && item.title != null && item.text != null) {
                    if(!title.isEmpty())
                        title+="\n";
                    title += item.text + " - " + item.title;
                }
            }
            showNotification(notificationIntent,
                    getDefaultDeleteIntent(),
                    "com.belmedex.action.reminders_notifications",
                    R.drawable.ic_notify_calendar,
                    mContext.getResources().getString(R.string.calendar_reminders),
                    title,
                    NOTIFY_REMINDERS_ID,
                    Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_REMINDERS_ID);
        if(!oMediaConferences.isEmpty()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.conferences_notifications");
            String title = "";
            for(VNotificationManager.VNotificationRecord item : oMediaConferences){
                if(item != null && item.title != null && item.text != null) {
                    if(!title.isEmpty())
                        title+="\n";
                    title += item.text + " - " + item.title;
                }
            }

            // With a null delete intent, swiping the notification away sends no broadcast; without
            // FLAG_AUTO_CANCEL, tapping it also leaves it in place.
            showNotification(notificationIntent,
                    null,//no delete intent
                    "com.belmedex.action.conferences_notifications",
                    R.drawable.ic_notify_call,
                    mContext.getResources().getString(R.string.conference),
                    title,
                    NOTIFY_MEDIA_CONFERENCES_ID,
                    Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_MEDIA_CONFERENCES_ID);
        if(!oRecent.isEmpty()) {
            Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
            notificationIntent.setAction("com.belmedex.action.showrecent");
            String title = String.format("%s notifications ", String.valueOf(oRecent.size()));
            showNotification(notificationIntent,
                    getDefaultDeleteIntent(),
                    "com.belmedex.action.showrecent",
                    R.drawable.ic_stat_online,
                    title,
                    title,
                    NOTIFY_ALL_SERVICES_ID,
                    Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS);
        }else
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_ALL_SERVICES_ID);
    }

    /**
     * Delete intent aimed at EmptyDeleteIntent, used by the categories that need no cleanup on
     * dismissal.
     */
    private Intent getDefaultDeleteIntent(){
        Intent intent = new Intent();
        intent.setClass(mContext, EmptyDeleteIntent.class);
        intent.setAction("empty_delete");
        return intent;
    }


    /**
     * Posts one category notification. A missing intent or action, a non-positive icon or id, or
     * an empty title or text makes it return without posting or cancelling anything.
     * notificationAction is only checked for presence. The notification is built on the private
     * chats channel, so on API 26+ it shares that channel's importance, and the flag bits are
     * OR-ed in after build().
     */
    private void showNotification(Intent intent,
                                  Intent deleteIntent,
                                  String notificationAction,
                                  int smallIconId,
                                  String title,
                                  String text,
                                  int notificationId,
                                  int flag) {
        if(intent == null
                || notificationAction == null
                || notificationAction.isEmpty()
                || smallIconId <= 0
                || title == null
                || title.isEmpty()
                || text == null ||
                text.isEmpty()
                || notificationId <= 0 )
            return;

        // Request code 0 with FLAG_CANCEL_CURRENT: categories still get separate pending intents
        // because their actions differ, but reposting a category cancels that category's previous
        // pending intent.
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext.getApplicationContext(),getPrivateChatsChannelId());
        mBuilder.setSmallIcon(smallIconId);  // notification icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        mBuilder.setContentTitle(title);  // title for notification
        mBuilder.setContentText(text);  // message for notification

        mBuilder.setColor(mColor);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));

        mBuilder.setWhen(new Date().getTime());

        mBuilder.setContentIntent(pIntent);
        mBuilder.setColor(mColor);

        if (mSettings.isWakeScreenOnNotificationEnabled()) {
            mBuilder.setVibrate(new long[]{0,0});
        }

        // Lights blink 1000 ms on and 1000 ms off in the configured color unless the light setting
        // is None.
        if (mSettings.getLight() != SettingsNotifications.Light.None)
            mBuilder.setLights(SettingsNotifications.getColorForLight(mSettings.getLight()), 1000, 1000);
        if(deleteIntent != null)
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, deleteIntent, 0));

        Notification notification = mBuilder.build();
        notification.flags |= flag;
        NotificationManagerCompat.from(mContext.getApplicationContext()).notify(notificationId,notification);
    }

    /**
     * Handles system icon commands: updates the status icon or adds a chat message.
     */
    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if (command instanceof Command.VSystemIconCommand) {
            // Commands of this class with any other id are ignored.
            if (command.commandId == Command.CommandId.ciUpdate) {
                updateSystemIcon((Command.VSystemIconCommand) command);
            } else if (command.commandId == Command.CommandId.ciNotify) {
                addChatMessage((Command.VSystemIconCommand) command);
            }
        }
    }

    /**
     * Showing the icon only starts the bind; the icon is drawn once onServiceConnected runs.
     */
    private void buildSystemIcon() {
        doBindService();
    }

    /**
     * Binds through the application object held by App.sApp rather than mContext. Any exception is
     * swallowed before mIsBound is set, so it stays false and a later call retries.
     */
    void doBindService() {
        try {
            if (mIsBound)
                return;
            App.sApp.get().bindService(new Intent(App.sApp.get(), MainIconNotificationsService.class),
                    mConnection,
                    Context.BIND_AUTO_CREATE);
            mIsBound = true;
        } catch (Exception e) {
        }
    }

    /**
     * Hides and unbinds only when a service is connected; while a bind is still pending nothing
     * happens here, and onServiceConnected checks the setting itself.
     */
    private void hideIcon() {
        if (mBoundService != null) {
            mBoundService.hideIcon();
            doUnbindService();
        }
    }

    /**
     * Guarded by mIsBound, so a second call does nothing; exceptions from unbindService are
     * ignored.
     */
    void doUnbindService() {
        try {
            if (mIsBound) {
                App.sApp.get().unbindService(mConnection);
                mIsBound = false;
            }
        } catch (Exception e) {
        }
    }

    private void hideSystemIcon() {
        hideIcon();
    }

    /**
     * Updates the system icon with the status of the user.
     */
    private void updateSystemIcon(Command.VSystemIconCommand command) {
        if (command != null) {
            // Any status strictly above CONNECTING up to ONLINE means the connection is up, so the
            // pending push placeholder and its timer are cancelled.
            if (command.status > Status.CONNECTING && command.status <= Status.ONLINE) {
                cancelProcessPushNotifications();
            }

            if (command.visibility == Visibility.INVISIBLE)
                mLastIcon = R.drawable.ic_stat_invisible;
            else {
                // Statuses above ONLINE are clamped, so the index is at most ONLINE + 1; an
                // invisible user gets the invisible icon whatever the status.
                if (command.status > Status.ONLINE)
                    command.status = Status.ONLINE;
                mLastIcon = mStatusIcons[command.status + 1];
            }
            // The state is stored before the service is touched, so a later connection can replay
            // it.
            mLastDescription = command.description;

            updateSystemIcon();
        }
    }

    /**
     * When the icon setting is on, replays the stored icon and description, binding the service
     * first if needed; otherwise it hides the icon and unbinds.
     */
    public void updateSystemIcon() {
        if ((getSettingsNotifications()).isShowAppIconSet()) {
            // bindService connects asynchronously, so right after buildSystemIcon mBoundService is
            // normally still null and the update happens in onServiceConnected instead.
            if(mBoundService == null)
                buildSystemIcon();
            if(mBoundService != null)//dont put in else statement!!!
                mBoundService.update(mLastIcon, mLastDescription);
        } else
            hideSystemIcon();
    }

    /**
     * Drops one chat's unread list and its child notification (id vid.hashCode() + 10), then
     * redraws the summary, badge and remaining children; a null vid changes nothing.
     */
    public void cancelNotifications(String vid) {
        if (vid == null)
            return;
        mMessages.remove(vid);
        int id = vid.hashCode() + NOTIFICATION_MESSAGES_BASE;
        NotificationManagerCompat.from(mContext).cancel(id);

        showChatsNotifications(null);
    }

    /**
     * Handles a notify command for one chat. The entry is removed and its child notification
     * cancelled when the contact list or contact is missing, the contact is hidden, or the command
     * code is 0; otherwise one message is appended. Either way showChatsNotifications redraws
     * everything with this chat marked as the updated one.
     */
    public void addChatMessage(Command.VSystemIconCommand command) {
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        VContactList.ContactItem contact = null;
        if (contactList != null)
            contact = contactList.getContact(command.vid);
        int msgs = 0;
        if (contact != null)
            msgs = contact.rx_event_seqnum;
        int old = 0;
        if (contact != null)
            old = contact.rx_event_read_seqnum;

        if (contactList == null || contact == null || !contact.is_contact_visible || command.code == 0) {
            mMessages.remove(command.vid);
            int id = command.vid.hashCode() + NOTIFICATION_MESSAGES_BASE;
            NotificationManagerCompat.from(mContext).cancel(id);
        } else {

            // The list is created before the vid check, so an empty vid leaves an entry with an
            // empty list that counts as a chat but adds no message.
            ArrayList<NotificationInfo> list = mMessages.get(command.vid);
            if (list == null) {
                list = new ArrayList<NotificationInfo>();
                mMessages.put(command.vid, list);
            }
            if(!TextUtils.isEmpty(command.vid)) {
                NotificationInfo info = new NotificationInfo();
                info.vid = command.vid;
                info.guid = command.guid;
                info.title = command.title;
                info.sender = command.sender;
                info.time = command.time;
                info.code = command.code;
                info.creator = command.creator;
                info.content = command.content;
                // Content falls back first to the title, then to the generic new-message text.
                // Non-empty content goes through the bot-message parser and is replaced by the
                // parsed message text when one is found.
                if (command.content == null && command.title != null)
                    info.content = command.title;

                if (TextUtils.isEmpty(info.content))
                    info.content = mContext.getString(R.string.you_have_a_new_message);
                else {
                    BotMessage botMessage = ChatUtils.textToBotMessage(info.content);
                    if (botMessage != null && botMessage.message != null)
                        info.content = botMessage.message.text;
                }

                list.add(info);
            }
        }
        showChatsNotifications(command.vid);
    }

    /**
     * Returns true while a do-not-disturb deadline lies at least one second ahead. Once it is less
     * than a second away or past, it resets the setting to 0 and returns false; a deadline 500 ms
     * ahead is cleared, one 5000 ms ahead keeps quiet.
     */
    private boolean dontInterrupt() {
        if (mSettings.getDontInterruptUntil() > 0) {
            Date date = new Date();
            if (mSettings.getDontInterruptUntil() - date.getTime() < 1000) {
                mSettings.setDontInterruptUntil(0);
            } else
                return true;
        }
        return false;
    }

    /**
     * Only below API 26, only with screen wake enabled, only while the screen is off and no
     * do-not-disturb deadline is active: holds the wake lock for 10 seconds, after which it
     * releases itself.
     */
    private void doPartialWakeUp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && mWakeLock != null) {
            try {
                if (mSettings.isWakeScreenOnNotificationEnabled()) {
                    PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isScreenOn() && !dontInterrupt()) {
                        mWakeLock.acquire(1000 * 10L);
                        // wake lock acquired 10 seconds
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Latest requested count, read by mBadgeRunnable when it fires.
     */
    private int mBadgeCounter = 0;
    /**
     * Debounces badge updates: each call replaces any pending broadcast with one a second later,
     * so calls with 0, 2 and 3 within one second send only 3.
     */
    private void setBadge(int count){
        mBadgeCounter = count;
        mBadgeHandler.removeCallbacks(mBadgeRunnable);
        mBadgeHandler.postDelayed(mBadgeRunnable, 1000);
    }

    private Handler mBadgeHandler = new Handler();
    /**
     * Sends the count in two launcher badge broadcast formats, one generic and one
     * launcher-specific, both naming this package's launcher activity. Nothing is sent when no
     * launcher activity is found, and any exception is ignored.
     */
    private Runnable mBadgeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String launcherClassName = getLauncherClassName(mContext);
                if (launcherClassName == null) return;

                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", mBadgeCounter);
                intent.putExtra("badge_count_package_name", mContext.getPackageName());
                intent.putExtra("badge_count_class_name", launcherClassName);
                mContext.sendBroadcast(intent);

                Intent badgeCountIntent = new Intent();
                badgeCountIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                badgeCountIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName);
                badgeCountIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", mBadgeCounter > 0);
                badgeCountIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", mBadgeCounter);
                badgeCountIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", mContext.getPackageName());
                mContext.sendBroadcast(badgeCountIntent);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Returns the class name of the first MAIN/LAUNCHER activity whose package matches this one,
     * compared case-insensitively, or null when none matches.
     */
    private static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Redraws every chat notification from mMessages. It counts all unread entries, keeps the
     * seven newest by time for the inbox view, and remembers the first message of the first chat
     * that has one. With zero messages it cancels only the summary and returns. Otherwise it posts
     * the summary, then one child per non-empty chat through addGroup, marking only updatedChat as
     * allowed to alert, and finally may wake the screen.
     */
    void showChatsNotifications(String updatedChat) {
        int count = 0;
        NotificationInfo firstInfo = null;
        // Keyed by send time in milliseconds, so of two messages with the same time only the one
        // added later stays.
        TreeMap<Long, NotificationInfo> messages = new TreeMap<>();
        for (Map.Entry<String, ArrayList<NotificationInfo>> entry : mMessages.entrySet()) {
            // count stays 0 across chats with empty lists, so this check repeats until some chat
            // supplies a message.
            if (count == 0) {
                ArrayList<NotificationInfo> items = entry.getValue();
                if (items != null && items.size() > 0) {
                    firstInfo = items.get(0);
                }
            }

            for (NotificationInfo notificationInfo : entry.getValue()) {
                if (notificationInfo != null
                        && notificationInfo.time != null)
                    messages.put(notificationInfo.time.getTime(), notificationInfo);
                // keep only the 7 latest messages
                if (messages.size() > 7) {
                    // firstKey is the oldest time, so an eighth message older than all seven kept
                    // ones is added and removed at once.
                    messages.remove(messages.firstKey());
                }
            }
            count += entry.getValue().size();
        }
        // The badge gets the full unread count, not just the seven kept for display.
        setBadge(count);

        if (count == 0) {
            NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFICATION_MESSAGES_BASE);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                getPrivateChatsChannelId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
        notificationIntent.setAction("com.belmedex.action.showrecent");
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Picks a plural form from the last digit and treats 10 to 20 as "many": 1 or 21 give
        // new_message_1, 3 or 23 give new_messages_2_3_4_d, and 5, 10, 12 or 20 give
        // new_messages_d.
        int num = count;
        if (num >= 10)
            num = num % 10;
        int nextMessageRes = R.string.new_message_1;
        if (num > 1)
            nextMessageRes = R.string.new_messages_2_3_4_d;
        if (num > 4 || num == 0 || (count >= 10 && count <= 20))
            nextMessageRes = R.string.new_messages_d;

        String nextMessage;


        // With one chat the text is only the message count. With several chats a chats phrase is
        // appended, chosen by the last digit of the chat count: 10 or 21 chats use the _21_ form,
        // while 2 to 9 or 12 chats use the _2_3_4_ form.
        if(mMessages.size() == 1)
            nextMessage = String.format(mContext.getString(nextMessageRes), count);
        else {
            int chatsRes = R.string.notification_from_chats_21_d_;
            int chatsNum = mMessages.size();
            if (chatsNum >= 10)
                chatsNum = chatsNum % 10;
            if (chatsNum > 1)
                chatsRes = R.string.notification_from_chats_2_3_4_d_;

            nextMessage = String.format(mContext.getString(nextMessageRes), count) + " "
                    + String.format(mContext.getString(chatsRes), mMessages.size());
        }

        NotificationCompat.Style notificationStyle;

        if (firstInfo != null && count == 1) {
            Intent intent = new Intent(mContext, AppServiceReceiver.class);
            intent.setAction("com.belmedex.action.shownotify");
            String action = "belmedex://" + firstInfo.vid;
            intent.setData(Uri.parse(action));
            PendingIntent chatIntent = PendingIntent.getBroadcast(mContext,
                    NOTIFICATION_MESSAGES_BASE,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            pIntent = chatIntent;
            notificationStyle = new NotificationCompat.BigTextStyle().bigText(firstInfo.content);
        } else {
            notificationStyle = new NotificationCompat.InboxStyle();
            ((NotificationCompat.InboxStyle) notificationStyle).setBigContentTitle(mContext.getResources().getString(R.string.app_name));

            int max = messages.size() < count ? messages.size() : count;
            int i = 0;
            for (Map.Entry<Long, NotificationInfo> entry : messages.entrySet()) {
                NotificationInfo notificationInfo = entry.getValue();

                // Each line is labelled with the sender, prefixed by "creator @ " when a creator
                // is set.
                String title = notificationInfo.sender;
                if (!TextUtils.isEmpty(notificationInfo.creator))
                    title = notificationInfo.creator + " @ " + title;

                boolean isMessagePreview;

                // From API 26 a preview needs the account unlocked and the preview setting for the
                // chat kind (vids starting with "vipolef:" use the group-chat setting); earlier
                // versions use only the general preview setting. Hidden previews show "... " after
                // the label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isMessagePreview = !VAccount.sLocked;
                    if (notificationInfo.vid.startsWith("vipolef:") && !mSettings.isGroupChatsMessagePreviewEnabled())
                        isMessagePreview = false;
                    if (!notificationInfo.vid.startsWith("vipolef:") && !mSettings.isMessagePreviewEnabled())
                        isMessagePreview = false;
                } else {
                    isMessagePreview = mSettings.isMessagePreviewEnabled();
                }


                if (isMessagePreview) {
                    ((NotificationCompat.InboxStyle) notificationStyle).addLine(title + ": " + notificationInfo.content);
                }else{
                    ((NotificationCompat.InboxStyle) notificationStyle).addLine(title + ": " + "... ");
                }
                i++;
                if (i > max)
                    break;
            }
            ((NotificationCompat.InboxStyle) notificationStyle).setSummaryText(nextMessage);
        }

        // The summary always uses id NOTIFICATION_MESSAGES_BASE, is the group summary for
        // MESSAGES_GROUP and shows the total count. On API 26+ this overrides the earlier alert
        // behavior with GROUP_ALERT_CHILDREN, so the summary stays silent and only the children
        // may alert.
        builder.setContentIntent(pIntent)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(nextMessage)
                .setSmallIcon(getMessagesIcon())
                .setGroup(MESSAGES_GROUP)
                .setGroupSummary(true)
                .setNumber(count)
                .setColor(mColor)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

        if (mSettings.isWakeScreenOnNotificationEnabled()) {
            builder.setVibrate(new long[]{0,0});
        }

        if (mSettings.getLight() != SettingsNotifications.Light.None)
            builder.setLights(SettingsNotifications.getColorForLight(mSettings.getLight()), 1000, 1000);
        builder.setContentText(nextMessage);
        builder.setStyle(notificationStyle);
        NotificationManager notification = getManager();
        notification.notify(NOTIFICATION_MESSAGES_BASE, builder.build());


        // Children are reposted for every non-empty chat, titled with the sender of the chat's
        // first message; only the chat named by updatedChat may alert, so redraws for other
        // reasons stay quiet.
        for (Map.Entry<String, ArrayList<NotificationInfo>> entry : mMessages.entrySet()) {
            String vid = entry.getKey();
            ArrayList<NotificationInfo> items = entry.getValue();
            if (items != null && items.size() > 0) {
                addGroup(vid, items.get(0).sender, items, vid.equals(updatedChat));
            }
        }
        doPartialWakeUp();
    }

    /**
     * Returns the call icon only when exactly one chat holds exactly one message and that
     * message's code is 259; every other case gives the online icon.
     */
    private int getMessagesIcon() {
        int count = 0;
        NotificationInfo firstInfo = null;
        for (Map.Entry<String, ArrayList<NotificationInfo>> entry : mMessages.entrySet()) {
            if(count==0) {
                ArrayList<NotificationInfo> items = entry.getValue();
                if (items != null && items.size() > 0) {
                    firstInfo = items.get(0);
                }
            }
            count += entry.getValue().size();
        }
        int mainIcon = R.drawable.ic_stat_online;
        if(mMessages.size() == 1
                && firstInfo != null
                && firstInfo.code == 259
                && count == 1){
            mainIcon = R.drawable.ic_notify_call;
        }

        return mainIcon;
    }

    /**
     * Posts or cancels one chat's child notification with id vid.hashCode() + 10. Its pending
     * intent uses the same id as request code, so chats do not replace each other's intents. Vids
     * starting with "vipolef:" go to the group-chat channel and all others to the private channel.
     * The messaging style's user is the contact's nickname, or the login parsed from the vid when
     * there is no contact.
     */
    private void addGroup(String vid, String title, ArrayList<NotificationInfo> messages, boolean canBlink) {
        int id = vid.hashCode() + NOTIFICATION_MESSAGES_BASE;

        if (messages.size() == 0) {
            NotificationManagerCompat.from(mContext).cancel(id);
            return;
        }

        int mainIcon = getMessagesIcon();

        Intent notificationIntent = new Intent(mContext, AppServiceReceiver.class);
        notificationIntent.setAction("com.belmedex.action.shownotify");
        String action = "belmedex://" + messages.get(0).vid;
        notificationIntent.setData(Uri.parse(action));
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int num = messages.size();
        if (num >= 10)
            num = num % 10;
        int res = R.string.new_message_1;
        if (num > 1)
            res = R.string.new_messages_2_3_4_d;
        if (num > 4 || num == 0 || (messages.size() >= 10))
            res = R.string.new_messages_d;

        // Titles longer than 18 characters become their first 15 plus "...", so a 20-character
        // name ends up 18 long. Group chats get "title (n)" as conversation title; private chats
        // get an empty string.
        String badgeCount = String.format(Locale.getDefault(), "%d", messages.size());
        if(title.length() > 18){
            title =  title.substring(0,15)+"...";
        }
        String groupName =  vid.startsWith("vipolef:")?title+" (" + badgeCount + ")":"";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                vid.startsWith("vipolef:") ?
                        getGroupChatsChannelId():
                getPrivateChatsChannelId())
                .setContentIntent(pIntent)
                .setSmallIcon(mainIcon)
                .setGroup(MESSAGES_GROUP)
                .setColor(mColor)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setSmallIcon(getMessagesIcon())
                .setGroup(MESSAGES_GROUP)
                .setGroupSummary(false)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // A child alerts with the default behavior only when it is the updated chat and no call is
        // running; otherwise it defers alerting to the summary and stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if((canBlink && VCCalls.getCallsCount() != 0) || !canBlink)
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }


        String lookupKey;
        VContactList.ContactItem contactItem = VCContactList.getContact(vid);
        if (contactItem != null) {
            lookupKey = contactItem.formatNickName();
        }
        else {
            lookupKey = VID.fromString(vid).getLogin();
        }

        Person.Builder person = new Person.Builder()
                .setName(lookupKey);

        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person.build())
                .setConversationTitle(groupName);
        messagingStyle.setGroupConversation(vid.startsWith("vipolef:"));

        // Same preview rules as the summary; a hidden message is replaced by the generic
        // new-message text but keeps its sender and time.
        boolean isMessagePreview = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            isMessagePreview = !VAccount.sLocked;
            if (vid.startsWith("vipolef:") && !mSettings.isGroupChatsMessagePreviewEnabled())
                isMessagePreview = false;
            if (!vid.startsWith("vipolef:") && !mSettings.isMessagePreviewEnabled())
                isMessagePreview = false;
        }else {
            isMessagePreview = mSettings.isMessagePreviewEnabled();
        }

        // Each message is attributed to its creator when one is set, else to its sender; its time
        // must be non-null because its milliseconds become the message timestamp.
        for (NotificationInfo notificationInfo : messages) {
            String message = notificationInfo.content;
            String sender = notificationInfo.sender;


            if (!TextUtils.isEmpty(notificationInfo.creator))
                sender = notificationInfo.creator;

            Person messagePerson = new Person.Builder()
                    .setName(sender)
                    .build();

            if(isMessagePreview) {
                messagingStyle.addMessage(message, notificationInfo.time.getTime(), messagePerson);
            }else
                messagingStyle.addMessage(mContext.getString(R.string.you_have_a_new_message), notificationInfo.time.getTime(), messagePerson);
        }

        builder.setStyle(messagingStyle);

        // Title and text are set after the style: the conversation title (empty for private chats)
        // and the possibly shortened sender name, with the chat's message count as number.
        builder.setContentTitle(groupName);
        builder.setContentText(title);
        builder.setNumber(messages.size());
        NotificationManager notification = getManager();
        notification.notify(id, builder.build());
    }

    /**
     * Cancels every notification this app posted and zeroes the badge; mMessages is left as it is,
     * so the next redraw brings the chat notifications back.
     */
    void clearAllNotifications() {
        NotificationManagerCompat.from(mContext.getApplicationContext()).cancelAll();
        setBadge(0);
    }

    void clearMediaConferenceNotifications() {
        NotificationManagerCompat.from(mContext.getApplicationContext()).cancel(NOTIFY_MEDIA_CONFERENCES_ID);
    }

    public static void updateChannels() {
    }

    /**
     * Static variant usable without a controller: a null context does nothing and failures are
     * ignored; unlike clearAllNotifications it does not touch the badge.
     */
    public static void sClearAllNotifications(Context context) {
        if (context != null) {
            try {
                NotificationManagerCompat.from(context).cancelAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs showPushNotifications on the constructing thread 20 seconds after
     * processPushNotification; cancelProcessPushNotifications removes it.
     */
    private Handler mPushHandler = new Handler();
    private Runnable mPushRunnable = new Runnable() {
        @Override
        public void run() {
            showPushNotifications();
        }
    };

    /**
     * Shows the "checking for new messages" placeholder only while the account is connecting, or
     * while it is not ok and the app is marked as running; otherwise it cancels the placeholder
     * and clears the flag. When the placeholder is shown, the badge is zeroed and the flag is
     * saved so a new controller restarts the timer. The screen may be woken, and a one-time
     * incoming-message sound is requested if the account is ok and a sound controller exists.
     */
    private void showPushNotifications() {
        mPushHandler.removeCallbacks(mPushRunnable);

        VAccount account = VCAccount.getAccount();
        boolean isAccountOk = VCAccount.isAccountOk();
        if ((account != null && account.status == Status.CONNECTING) || (!isAccountOk && Settings.getInstance().getIsAppRunning())) {
            setBadge(0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                    getPrivateChatsChannelId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setGroup("push");
                builder.setGroupSummary(true);
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            }

            String title = mContext.getString(R.string.push_notifications_check_new_messages);

            Intent emptyDeleteIntent = new Intent();
            emptyDeleteIntent.setClass(mContext, ClearProcessPushNotifications.class);
            emptyDeleteIntent.setAction("clear_process_push_notification");

            Intent fullscreenIntent = new Intent();
            fullscreenIntent.setClass(mContext, ClearProcessPushNotifications.class);
            fullscreenIntent.setAction("show_content");


            // Tapping and dismissing both broadcast to ClearProcessPushNotifications and are told
            // apart by their actions; both pending intents use request code 0 and stay distinct
            // because the actions differ.
            builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0, fullscreenIntent, 0))
                    .setContentTitle(mContext.getResources().getString(R.string.app_name))
                    .setContentText(title)
                    .setSmallIcon(getMessagesIcon())
                    .setGroup("push")
                    .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, emptyDeleteIntent, 0))
                    .setGroupSummary(true)
                    .setNumber(1)
                    .setColor(mColor)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            if (mSettings.isWakeScreenOnNotificationEnabled()) {
                builder.setVibrate(new long[]{0,0});
            }

            if (mSettings.getLight() != SettingsNotifications.Light.None)
                builder.setLights(SettingsNotifications.getColorForLight(mSettings.getLight()), 1000, 1000);
            builder.setContentText(title);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat.from(mContext).notify(NOTIFY_PUSH_ID, notification);
            doPartialWakeUp();
            Settings.setProcessPushNotifications(true);
            if (AppService.sAppService != null && AppService.sAppService.get() != null) {
                if (AppService.sAppService.get().getSoundNotificationController() != null) {
                    if (VCAccount.isAccountOk()) {
                        Command.VSoundNotificationCommand command = new Command.VSoundNotificationCommand();
                        command.commandId = Command.CommandId.ciPlay;
                        command.can_vibrate = true;
                        command.play_once = true;
                        command.filename = "incoming_message.ogg";
                        AppService.sAppService.get().getSoundNotificationController().dispatchCommand(command);
                    }
                }
            }
        } else
            cancelProcessPushNotifications();
    }

    /**
     * Stops the pending timer, removes the placeholder and clears the saved flag; called once the
     * status shows a live connection.
     */
    private void cancelProcessPushNotifications() {
        mPushHandler.removeCallbacks(mPushRunnable);
        NotificationManagerCompat.from(mContext).cancel(NOTIFY_PUSH_ID);
        Settings.setProcessPushNotifications(false);
    }

    /**
     * Each call posts another delayed run without removing earlier ones, but every run starts by
     * removing the pending ones, so the first to fire cancels the rest.
     */
    public void processPushNotification() {
        mPushHandler.postDelayed(mPushRunnable, 1000 * 20);
    }

    /**
     * Rebuilds mMessages from the contact list. For each contact that passes
     * contactHasUnreadedMessages it adds one generic placeholder per unread event; read and unread
     * counters of 4 and 7 give three entries. Earlier real content is discarded, and a missing
     * list returns without changes.
     */
    public void allContactsLoaded() {
        VContactList contactList = VCContactList.getContactList();
        if (contactList == null)
            return;
        mMessages.clear();
        for (Map.Entry<String, VContactList.ContactItem> entry : contactList.contacts.entrySet()) {
            VContactList.ContactItem contactItem = entry.getValue();
            if (contactItem == null)
                continue;
            int count = contactItem.rx_event_seqnum - contactItem.rx_event_read_seqnum;
            if (contactHasUnreadedMessages(contactItem)) {
                ArrayList<NotificationInfo> list = mMessages.get(contactItem.vid);
                if (list == null) {
                    list = new ArrayList<NotificationInfo>();
                    mMessages.put(contactItem.vid, list);
                }
                for (int i = 0; i < count; i++) {
                    NotificationInfo info = new NotificationInfo();
                    info.vid = contactItem.vid;
                    info.title = contactItem.formatNickName();
                    info.sender = contactItem.formatNickName();
                    // All placeholders carry almost the same time, so in the summary's time-keyed
                    // map several of them may collapse into one line.
                    info.time = new Date();
                    info.creator = contactItem.formatNickName();
                    info.content = mContext.getString(R.string.you_have_a_new_message);
                    list.add(info);
                }
            }
        }
        showChatsNotifications(null);
    }

    /**
     * A contact counts as unread only when it is visible, not blacklisted, has a positive unread
     * difference, has notification mode 0 or mode 1 with stick_personal_notification set, and is
     * listed in allcontacts of the group keyed "-2". A missing list or contact gives false.
     */
    private boolean contactHasUnreadedMessages(VContactList.ContactItem contactItem) {
        VContactList contactList = VCContactList.getContactList();
        if (contactList == null || contactItem == null)
            return false;
        int count = contactItem.rx_event_seqnum - contactItem.rx_event_read_seqnum;
        return contactItem.is_contact_visible
                && !contactItem.blacklist
                && count > 0
                && (contactItem.notification_mode == 0
                || (contactItem.notification_mode == 1 && contactItem.stick_personal_notification)
        )
                && contactList.groups.get(String.valueOf(-2)) != null
                && contactList.groups.get(String.valueOf(-2)).allcontacts.contains(contactItem.vid);
    }

    /**
     * After a sync, drops the chats whose contact exists but no longer has unread messages, and
     * redraws only if something was removed; chats with no contact entry are kept.
     */
    public void onSyncEnd() {
        boolean hadRemovedContact = false;
        Iterator<String> iterator = mMessages.keySet().iterator();
        while (iterator.hasNext()) {
            String vid = iterator.next();
            VContactList.ContactItem contactItem = VCContactList.getContact(vid);
            if (contactItem != null && !contactHasUnreadedMessages(contactItem)) {
                hadRemovedContact = true;
                iterator.remove();
            }
        }
        if (hadRemovedContact)
            showChatsNotifications(null);
    }

    public SettingsNotifications getSettingsNotifications() {
        return mSettings;
    }

    /**
     * One unread message as shown in notifications; time orders and stamps messages, and code is
     * compared with 259 in getMessagesIcon.
     */
    private class NotificationInfo {
        String title;
        String sender;
        String vid;
        String guid;
        Date time;
        int code;
        String creator;
        String content;
    }

}
