/*
 * Runs a foreground service whose notification tells the user that new messages are being
 * received. onCreate registers a low-importance channel on Android O and later, builds a
 * group-summary notification and calls startForeground with a fixed id. Clients in the same
 * process bind through LocalBinder and call onBeginSync and onEndOfSync. These post or cancel a
 * notification with that same id, using the builder that onCreate prepared, so onCreate must run
 * before either call.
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

public class SyncNotificationsService extends Service {
	private NotificationCompat.Builder builder;	
	private static final String GROUP_KEY = "receiving_new_messages";
	/**
	 * startForeground, onBeginSync and onEndOfSync all use this id, so each call replaces or
	 * removes the same notification.
	 */
	private static final int NOTIFY_RECEIVING_NEW_MESSAGES_ID = 11;
	private static final String LOG_TAG = "VPNotifications";
	
	/**
	 * Stays null below Android O, where initChannels returns early because notification channels
	 * do not exist there.
	 */
	private String mChannelId;

	private NotificationManager mNotifyManager;

	@Override
    public IBinder onBind(Intent intent)
    {
        // Returns the LocalBinder, whose getService gives in-process clients this instance so they
        // can call the sync methods directly.
        return mBinder;
    }
	
	public class LocalBinder extends Binder {
		public SyncNotificationsService getService() {
            return SyncNotificationsService.this;
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return Service.START_NOT_STICKY;
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	@Override
    public void onCreate() 
    {		
		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
		// Runs before the builder is created, because the builder takes mChannelId, which this
		// sets.
		initChannels(getApplicationContext());
		
		builder = new NotificationCompat.Builder(getApplicationContext(), mChannelId);		
		builder.setOnlyAlertOnce(true);
		builder.setChannelId(mChannelId);
		builder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
		builder.setContentTitle(getApplicationContext().getResources().getString(R.string.receiving_new_messages))
				.setSmallIcon(R.drawable.vector_ic_sync_black_24dp);
		// As the group summary with GROUP_ALERT_CHILDREN, this notification does not alert; only
		// child notifications in the group would.
		builder.setGroupSummary(true);
		builder.setGroup(GROUP_KEY);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
		}
		
		Intent notificationIntent = new Intent(getApplicationContext(), AppServiceReceiver.class);
		notificationIntent.setAction("com.belmedex.action.showstart");
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before creating this one;
		// tapping the notification sends the showstart broadcast to AppServiceReceiver.
		PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
		builder.setContentIntent(pIntent);
		
		startForeground(NOTIFY_RECEIVING_NEW_MESSAGES_ID, builder.build());
    }
	
	@Override
    public void onDestroy() 
	{ 
		
	}

	
	private void initChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		mChannelId = context.getResources().getString(R.string.app_name) + "_receiving_new_messages_channel";
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence channel_name = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.receiving_new_messages);
		
		NotificationChannel notificationChannel = new NotificationChannel(mChannelId, channel_name, NotificationManager.IMPORTANCE_LOW);
		
		notificationChannel.setDescription(context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.receiving_new_messages));
		notificationChannel.enableVibration(false);		

		if(notificationManager != null) {
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
	
	/**
	 * Reuses the onCreate builder but turns it into a non-summary group member with
	 * GROUP_ALERT_SUMMARY, so this notification stays silent. Posting it under the same id
	 * replaces the foreground notification's content.
	 */
	public void onBeginSync() {		
		
		builder.setOnlyAlertOnce(true);
		builder.setGroup(GROUP_KEY);
		builder.setGroupSummary(false);
		builder.setChannelId(mChannelId);
		builder.setColor(getApplicationContext().getResources().getColor(R.color.primary_color));
		builder.setContentTitle(getApplicationContext().getResources().getString(R.string.receiving_new_messages))
				.setSmallIcon(R.drawable.vector_ic_sync_black_24dp);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
		}
		mNotifyManager.notify(NOTIFY_RECEIVING_NEW_MESSAGES_ID, builder.build());
		
	}


	public void onEndOfSync() {
		// Removes the notification posted under the shared id; the service itself is not stopped
		// here.
		mNotifyManager.cancel(NOTIFY_RECEIVING_NEW_MESSAGES_ID);
	}
}
