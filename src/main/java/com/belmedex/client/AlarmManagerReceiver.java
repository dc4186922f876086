/*
 * Restarts the app from a broadcast when no ActivityController instance exists, by calling
 * AppUtils.startSelfIfRunning; if a controller already exists the broadcast is ignored. A null
 * intent is logged as an error and dropped. Debug builds log the intent's action and extras and
 * the running flag before the restart.
 */
package com.belmedex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmedex.client.utils.AppUtils;

public class AlarmManagerReceiver extends BroadcastReceiver {

    public static final String INTENT =
            "com.belmedex.client.AlarmManagerR";
    private static final String LOG_TAG = "AlarmManagerR";
    /**
     * Read once per receiver instance, so it follows VEnvironment.isDebuggable() at creation time.
     */
    private final boolean D = VEnvironment.isDebuggable();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(LOG_TAG,"Intent is null");
            return;
        } else if (ActivityController.getInstance() == null) {
            if(D)
            {
                Log.d(LOG_TAG,"Intent action - " + intent.getAction() + "; intent extras - " + intent.getExtras());
                // The logged isAppStopped value is the negation of Settings.getIsAppRunning().
                Log.d(LOG_TAG,"isAppStopped - " + !Settings.getInstance().getIsAppRunning() +
                        "; ActivityController is null - " + (ActivityController.getInstance() == null));
            }
            AppUtils.startSelfIfRunning(context, false);
        }
    }
}
