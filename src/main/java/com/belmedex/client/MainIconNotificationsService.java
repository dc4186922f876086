/*
 * Runs as a foreground service around the app's persistent status-bar notification. onCreate sets
 * up a low-importance channel on Android O and later, builds one reusable builder as a group
 * summary whose tap broadcasts ACTION_SHOW_STARTPAGE to AppServiceReceiver, and enters the
 * foreground under ID 1. Bound clients reach the instance through LocalBinder, then call update,
 * showIcon or hideIcon. All three act on that same builder and ID, so each call replaces or
 * removes that one notification.
 */
package com.belmedex.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belmedex.client.receiver.AppServiceReceiver;
import com.belmedex.client.utils.Utils;

public class MainIconNotificationsService extends Service {
    private static final String LOG_TAG = "VPNotifications";

    // Group parent
    private static final int NOTIFY_MAIN_ID = 1;
    private static final String GROUP_KEY = "main_icon";

    /**
     * Returns the enclosing service instance itself, so a client in the same process calls its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public MainIconNotificationsService getService() {
            return MainIconNotificationsService.this;
        }
    }

    private final IBinder mBinder = new MainIconNotificationsService.LocalBinder();

    private NotificationManager mNotifyManager;
    /**
     * Shared state: created in onCreate and changed by update and showIcon. Settings made by one
     * call, such as group summary false from showIcon, stay in place for the next update.
     */
    private NotificationCompat.Builder builder;
    private String mChannelId;

    /**
     * Depends on onCreate having set builder and mNotifyManager. Reposting ID 1 replaces the shown
     * notification, and setOnlyAlertOnce keeps a repost from alerting again.
     */
    public void update(int iconId, String text) {
        builder.setSmallIcon(iconId);
        builder.setContentText(text);
        mNotifyManager.notify(NOTIFY_MAIN_ID, builder.build());
    }

    @Override
    public void onCreate() {
        mNotifyManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

        // Must run before the builder is created, because the builder takes mChannelId. Below
        // Android O it returns at once and mChannelId stays null.
        initChannels(getApplicationContext());
        builder = new NotificationCompat.Builder(getApplicationContext(), mChannelId);

        builder.setOnlyAlertOnce(true);
        builder.setChannelId(mChannelId);
        builder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
        builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));

        // Uses the offline icon when Settings exists and Utils.checkString accepts the stored
        // secret, and the open-profile icon otherwise.
        if (Settings.getInstance() != null && Utils.checkString(Settings.getInstance().getSecret())) {
            builder.setSmallIcon(R.drawable.ic_stat_offline);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_open_profile);
        }

        builder.setGroupSummary(true);
        builder.setGroup(GROUP_KEY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With GROUP_ALERT_CHILDREN, this summary stays silent and only child notifications in
            // the group alert.
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }

        Intent startupIntent = new Intent(getApplicationContext(), AppServiceReceiver.class);
        startupIntent.setAction(Const.ACTION_SHOW_STARTPAGE);

        // FLAG_CANCEL_CURRENT drops any matching PendingIntent with request code 0 and creates a
        // new one carrying this intent.
        PendingIntent openProfileIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, startupIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(openProfileIntent);
        // Uses the same ID 1 that update, showIcon and hideIcon post or cancel, so they all affect
        // the foreground notification.
        startForeground(NOTIFY_MAIN_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Creating a channel whose ID already exists does not change its importance or sound. The
        // settings below therefore take effect only under a new ID.
        mChannelId = "_main_icon_channel_v3";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                mChannelId,
                context.getResources().getString(R.string.show_app_icon),
                NotificationManager.IMPORTANCE_LOW);

        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Reposts ID 1 as a non-summary with the offline icon and GROUP_ALERT_SUMMARY. The builder
     * keeps these values for later update calls.
     */
    public void showIcon() {
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setGroup(GROUP_KEY);
        builder.setGroupSummary(false);
        builder.setChannelId(mChannelId);
        builder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
        builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_stat_offline);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }

        mNotifyManager.notify(NOTIFY_MAIN_ID, builder.build());
    }

    public void hideIcon() {
        // Only cancels ID 1 and leaves the builder as it is, so a later update or showIcon posts
        // the notification again.
        mNotifyManager.cancel(NOTIFY_MAIN_ID);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after the system kills it.
        return Service.START_STICKY;
    }
}
