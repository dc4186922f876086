/*
 * Runs as a bound foreground service that keeps one status-bar notification per video-processing
 * task. onCreate sets up the channel and posts an untagged group summary, and in-process callers
 * reach the instance through LocalBinder. A task is then driven through onBeginVideoProcessing,
 * then throttled onProgressUpdate calls, then either onEndOfVideoProcessing or
 * onBeginCancelVideoProcessing followed by onTaskCancelled. Tasks are keyed in mNotifications by a
 * title or id string that is also used as the notification tag. Every notification uses the same
 * numeric id, and the tags keep them apart.
 */
package com.belmedex.client.video;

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

import com.belmedex.client.R;
import com.belmedex.client.video.receiver.CancelVideoProcessing;

import java.util.HashMap;

public class VideoProcessNotificationsService extends Service {
    private static final String LOG_TAG = "VPNotifications";
    private int mLastNotificationId = 9;
    /**
     * Shared by the summary (posted without a tag) and every task notification (posted with the
     * task string as tag), so a tagged update never replaces the summary.
     */
    private static final int  NOTIFICATION_VIDEO_PROCESSING = 9;
    private final IBinder mBinder = new LocalBinder();
    private static final String GROUP_KEY = "video_processing";
    /**
     * Keyed by the same string that tags each notification, so one entry maps to exactly one
     * visible notification and a repeated key reuses it.
     */
    private HashMap<String, NotificationInfo> mNotifications = new HashMap<String, NotificationInfo>();
    /**
     * Incremented for each new task so every cancel PendingIntent is distinct; with
     * FLAG_UPDATE_CURRENT, a shared request code would make intents that differ only in extras
     * collapse into one, overwriting the task id of earlier tasks.
     */
    private int mRequestCode = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the system kills the process, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        // The manager must be fetched and the channel created before any builder reads mChannelId;
        // below API 26 mChannelId stays null.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initChannels(getApplicationContext());

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(getApplicationContext(), mChannelId);
        summaryBuilder.setOnlyAlertOnce(true);
        summaryBuilder.setChannelId(mChannelId);
        summaryBuilder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
        summaryBuilder.setContentTitle(getApplicationContext().getResources().getString(R.string.waiting_for_video_process))
                                    .setSmallIcon(R.drawable.vector_ic_file_upload_black_24dp);
        summaryBuilder.setGroupSummary(true);
        summaryBuilder.setGroup(GROUP_KEY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Together with GROUP_ALERT_SUMMARY on each child, the summary stays silent and
            // children are muted inside the group, so neither alerts.
            summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }
        // Puts the service in the foreground with the summary as its required notification.
        startForeground(NOTIFICATION_VIDEO_PROCESSING, summaryBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Gives in-process clients that bind to the service a direct reference to this instance,
     * through which they call the task methods.
     */
    public class LocalBinder extends Binder
    {
        public VideoProcessNotificationsService getService()
        {
            return VideoProcessNotificationsService.this;
        }
    }
    
    @Override
    public void onDestroy()
    {
    }
    
    private NotificationManager mNotifyManager;
    private String mChannelId;
    private void initChannels(Context context) {
        // Channels exist only from API 26, so older devices skip this and build notifications
        // without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mChannelId = context.getResources().getString(R.string.app_name)  + "_video_process_channel";

        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW shows the notifications without sound; vibration is also disabled below.
        NotificationChannel channel = new NotificationChannel(mChannelId, context.getResources().getString(R.string.app_name) + " notifications", NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(context.getResources().getString(R.string.app_name) + " notifications");
        channel.enableVibration(false);
        if( nm != null ) {
            nm.createNotificationChannel(channel);
        }
    }
    /**
     * Per-task state: the builder is kept and mutated across updates instead of rebuilt,
     * lastUpdate drives the one-second throttle, and cancelling blocks further progress updates.
     */
    private class NotificationInfo  {
        NotificationCompat.Builder builder;
        long lastUpdate = 0;
        boolean cancelling = false;
    }

    public void onProgressUpdate(String prTitle, Integer progressPercent) {
        NotificationInfo info = mNotifications.get(prTitle);
        if( info == null || info.cancelling ) {
            return;
        }
        // Drops updates closer than one second apart: with lastUpdate at 10,000 ms, a call at
        // 10,600 is ignored and one at 11,000 is posted. The initial lastUpdate of 0 lets the
        // first call through.
        if(System.currentTimeMillis() - info.lastUpdate < 1000) {
            return;
        }
        info.lastUpdate = System.currentTimeMillis();

        info.builder.setContentTitle(getApplicationContext().getResources().getString(R.string.processing_video))
                .setSmallIcon(R.drawable.vector_ic_file_upload_black_24dp)
                .setChannelId(mChannelId);

        // Switches the bar to determinate out of 100; progressPercent is unboxed here, so a null
        // value throws.
        info.builder.setProgress(100, progressPercent, false);
        mNotifyManager.notify(prTitle, NOTIFICATION_VIDEO_PROCESSING, info.builder.build());
    }


    /**
     * Creates the builder and cancel action only the first time a title is seen; a repeat call
     * reuses the entry and just resets the bar to indeterminate.
     */
    public void onBeginVideoProcessing(String path, String prTitle) {
        NotificationInfo info = mNotifications.get(prTitle);

        if( info == null ) {
            info = new NotificationInfo();


            info.builder = new NotificationCompat.Builder(getApplicationContext(), mChannelId);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CancelVideoProcessing.class);
            intent.putExtra(CancelVideoProcessing.TASK_ID, prTitle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(CancelVideoProcessing.CANCEL_VIDEO_PROCESSING_ACTION);
            // The broadcast carries the task string as TASK_ID, which CancelVideoProcessing passes
            // on.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), mRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.vector_ic_clear_black_24dp, getApplicationContext().getResources().getString(R.string.cancel_processing_video), pendingIntent);
            info.builder.addAction(action);

            info.builder.setOnlyAlertOnce(true);
            info.builder.setGroup(GROUP_KEY);
            info.builder.setGroupSummary(false);
            info.builder.setChannelId(mChannelId);
            info.builder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
            info.builder.setContentTitle(getApplicationContext().getResources().getString(R.string.waiting_for_video_process))
                    .setSmallIcon(R.drawable.vector_ic_file_upload_black_24dp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info.builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            }

            mNotifications.put(prTitle, info);
        }

        // Indeterminate bar while waiting; on a repeat call the title set by an earlier progress
        // update is kept.
        info.builder.setProgress(0, 0, true);

        mNotifyManager.notify(prTitle, NOTIFICATION_VIDEO_PROCESSING, info.builder.build());
    }

    public void onEndOfVideoProcessing(String result, String taskId, String deleteOnTermination) {
        // Cancels and removes unconditionally, so it also works for unknown ids.
        mNotifyManager.cancel(taskId, NOTIFICATION_VIDEO_PROCESSING);
        mNotifications.remove(taskId);
    }

    public void onBeginCancelVideoProcessing(String taskId){
        NotificationInfo info = mNotifications.get(taskId);
        if( info == null ) {
            return;
        }
        // Clearing the builder's action list removes the cancel button, so it cannot be pressed
        // again while cancellation runs.
        info.builder.mActions.clear();
        // Makes onProgressUpdate ignore this task from now on.
        info.cancelling = true;
        info.builder.setContentTitle(getApplicationContext().getResources().getString(R.string.cancell_video_processing));
        info.builder.setProgress(0, 0, true);
        info.builder.setChannelId(mChannelId);
        info.builder.setGroup(GROUP_KEY);
        info.builder.setGroupSummary(false);

        mNotifyManager.notify(taskId, NOTIFICATION_VIDEO_PROCESSING, info.builder.build());
    }

    public void onTaskCancelled(String taskId) {
        NotificationInfo info = mNotifications.get(taskId);
        // Unlike onEndOfVideoProcessing, it does nothing for an id that has no entry.
        if( info == null ) {
            return;
        }
        mNotifyManager.cancel(taskId, NOTIFICATION_VIDEO_PROCESSING);
        mNotifications.remove(taskId);
    }
}
