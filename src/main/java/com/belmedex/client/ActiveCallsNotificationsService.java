/*
 * Keeps an ongoing "show calls" notification for a service that clients reach through LocalBinder.
 * On creation it sets up a low-importance channel on Android O and later. It then builds a
 * group-summary notification whose tap broadcasts "show_active_calls" to ShowCalls, and moves the
 * service to the foreground with it. show() reposts under the same id as a non-summary group
 * member, and hide() cancels it. One builder is shared by onCreate and show, so settings made by
 * one carry into the next.
 */
package com.belmedex.client;

import android.app.Notification;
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

import com.belmedex.client.receiver.ShowCalls;

public class ActiveCallsNotificationsService extends Service {
    private static final String LOG_TAG = "VPNotifications";
    /**
     * The same id is used by startForeground, show and hide, so show replaces the foreground
     * notification and hide removes it.
     */
    private static final int NOTIFY_ACTIVE_CALLS_ID = 12;
    private static final String GROUP_KEY = "active_calls";
    private NotificationCompat.Builder builder;
    private NotificationManager mNotifyManager;
    /**
     * Stays null below Android O because initChannels returns early there; channels only apply
     * from O onward.
     */
    private String mChannelId;

    private final IBinder mBinder = new LocalBinder();

    public ActiveCallsNotificationsService () {
    }

    /**
     * Hands back the running service object itself, so a bound client can call show and hide
     * directly.
     */
    public class LocalBinder extends Binder {
        public ActiveCallsNotificationsService getService() {
            return ActiveCallsNotificationsService.this;
        }
    }

    @Override
    public void onCreate () {
        mNotifyManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // Must run before the builder is created, because it is what sets mChannelId.
        initChannels (getApplicationContext());
        builder = new NotificationCompat.Builder (getApplicationContext(), mChannelId);
        builder.setOnlyAlertOnce(true);
        builder.setChannelId(mChannelId);
        builder.setColor (getApplicationContext().getResources().getColor(R.color.primary_color));
        builder.setContentTitle (getApplicationContext().getResources().getString(R.string.show_calls))
                .setSmallIcon (R.drawable.vector_call_outline);
        builder.setGroupSummary(true);
        builder.setGroup(GROUP_KEY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }
        Intent pendingIntent = new Intent();
        pendingIntent.setClass(getApplicationContext(), ShowCalls.class);
        pendingIntent.setAction("show_active_calls");
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with request code 0 before
        // this one is made.
        PendingIntent showCallsPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(showCallsPendingIntent);
        Notification notification = builder.build();
        startForeground(NOTIFY_ACTIVE_CALLS_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy () {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // The service is not recreated automatically after the system kills it.
        return START_NOT_STICKY;
    }

    private void initChannels (Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mChannelId = context.getResources().getString(R.string.app_name) + "_show_active_calls_channel";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(mChannelId, context.getResources().getString(R.string.app_name) + " " +
                context.getResources().getString(R.string.show_calls), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getResources().getString(R.string.app_name) + " " +
                context.getResources().getString(R.string.show_calls));
        channel.enableVibration(false);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void show() {
        builder.setOnlyAlertOnce(true);
        builder.setGroup(GROUP_KEY);
        // Turns the notification into an ordinary group member; with GROUP_ALERT_SUMMARY below,
        // only a summary may alert, so this post stays silent.
        builder.setGroupSummary(false);
        builder.setChannelId(mChannelId);
        builder.setColor (getApplicationContext().getResources().getColor(R.color.primary_color));
        builder.setContentTitle (getApplicationContext().getResources().getString(R.string.show_calls))
                .setSmallIcon (R.drawable.vector_call_outline);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        Notification notification = builder.build();
        mNotifyManager.notify(NOTIFY_ACTIVE_CALLS_ID, notification);
    }

    public void hide() {
        // The builder is not reset, so a later show reuses all its earlier settings.
        mNotifyManager.cancel(NOTIFY_ACTIVE_CALLS_ID);
    }
}
