/*
 * A bare sticky service that only logs its start and destruction and refuses binding.
 */
package com.belmedex.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class LocalService extends Service {
    @Override
    public void onDestroy() {
        Log.d("FbMessagingService", "LocalService onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        Log.d("FbMessagingService", "LocalService onStartCommand");
        // START_STICKY asks Android to recreate the service after the system kills it.
        return Service.START_STICKY;
    }
}
