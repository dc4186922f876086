/*
 * Forwards a showstart action straight to the running AppService by calling its onStartCommand
 * with the service's current start id. It then finishes at once and sets sIsFgStart to mark the
 * start as coming from the foreground.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belmedex.client.AppService;

/**
 * Launch activity that forwards the start action to the app service.
 */
public class AppLaunchActivity extends Activity {

    private static final String LOG_TAG = "LaunchActivity";
    public static boolean sIsFgStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(getBaseContext(), AppService.class);
        i.setAction("com.belmedex.action.showstart");

        AppService.getInstance().onStartCommand(i, 0, AppService.getInstance().getStartId());
        finish();

        sIsFgStart = true;
    }

}
