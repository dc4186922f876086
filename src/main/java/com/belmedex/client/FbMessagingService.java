/*
 * Receives Firebase push messages and turns each valid one into a seqnum record stored through
 * FCMMessages. For each message it first calls onNetworkChanged on the running AppService and
 * VPushNotifications.onMessageReceived, then makes sure Settings is initialized. When the data
 * holds seqnum, profile and channel, with a non-negative number and non-empty strings, it saves
 * them. Finally, if Settings allows push processing, it hands the work to the last
 * NotificationController, or sets the Settings process flag when no live controller exists.
 */
package com.belmedex.client;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmedex.client.fcmmessages.FCMMessages;
import com.belmedex.client.fcmmessages.FCMSeqnumInfo;
import com.belmedex.client.model.VPushNotifications;

import java.util.Map;

public class FbMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "FbMessagingService";
    
    private static final String FCM_SEQNUM = "seqnum";
    private static final String FCM_PROFILE = "profile";
    private static final String FCM_CHANNEL = "channel";

    public FbMessagingService() {
    }
    
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // AppService may not exist when a push arrives, hence the null check.
        if (AppService.getInstance() != null) {
            AppService.getInstance().onNetworkChanged();
        }
        VPushNotifications.onMessageReceived();
        
        // tryInit comes before every Settings.getInstance call below, because this handler may run
        // before the rest of the app has set Settings up.
        Settings.tryInit(getApplicationContext());

        if (Settings.getInstance().getBoolean("fcm_log", false)) {
            Log.d(LOG_TAG, "push onMessageReceived " +
                    Settings.getInstance().getBoolean("fcm_log", false) +
                    
                    "; IsAppRunning - " + Settings.getInstance().getIsAppRunning()
                    
                    );
        }

        final Map<String, String> data = message.getData();
        if (Settings.getInstance().getBoolean("fcm_log", false)) {
            Log.d(LOG_TAG, "fcm data " + data);
            Log.d(LOG_TAG, "fcm priority " + message.getPriority());
            Log.d(LOG_TAG, "fcm original priority " + message.getOriginalPriority());
            Log.d(LOG_TAG, "fcm ttl " + message.getTtl());
        }

        // All three keys must be present. Otherwise the message is logged and nothing is saved,
        // but the push-processing step below still runs.
        if (!data.containsKey(FCM_SEQNUM) || !data.containsKey(FCM_PROFILE) || !data.containsKey(FCM_CHANNEL)) {
            Log.e(LOG_TAG, "invalid fcm data - " + data);
        } else {
            // Trimming lets " 42 " parse as 42. A non-numeric seqnum such as "abc" makes parseInt
            // throw, and the catch logs it and saves nothing.
            try {
                FCMSeqnumInfo info = new FCMSeqnumInfo();
                info.seqnum = Integer.parseInt(data.get(FCM_SEQNUM).trim());
                info.profile = data.get(FCM_PROFILE).trim();
                info.channel = data.get(FCM_CHANNEL).trim();
                
                // After trimming, a blank profile or channel such as "  " becomes empty and is
                // rejected, as is any seqnum below zero.
                if (info.seqnum < 0 || TextUtils.isEmpty(info.profile) || TextUtils.isEmpty(info.channel)) {
                    Log.e(LOG_TAG, "invalid fcm data - " + data);
                } else {
                    FCMMessages.getInstance().saveMessage(info);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "fcm process failed - " + e.getMessage());
            }
        }

        // The controller sits in a reference that can be empty. When there is no controller, or
        // its referent is gone, the Settings flag is set instead of processing now.
        if (Settings.canProcessPushNotifications()) {
            if (NotificationController.getLastController() != null) {
                if (NotificationController.getLastController().get() != null) {
                    NotificationController.getLastController().get().processPushNotification();
                } else {
                    Settings.setProcessPushNotifications(true);
                }
            } else {
                Settings.setProcessPushNotifications(true);
            }
        }
    }
}
