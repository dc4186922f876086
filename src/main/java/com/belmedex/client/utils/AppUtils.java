/*
 * Restarts AppService hidden when settings record the app as running. Otherwise it removes
 * temporary and decrypted files and clears all notifications.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.content.Intent;

import com.belmedex.client.AppService;
import com.belmedex.client.NotificationController;
import com.belmedex.client.Settings;

public class AppUtils {
    public static void startSelfIfRunning(Context context, boolean canStart) {
        // Settings must be initialised before getInstance() is read.
        Settings.tryInit(context);
        if (Settings.getInstance().getIsAppRunning()) {
            Intent intent = new Intent(context, AppService.class);
            intent.putExtra("start_hidden", true);
            context.startService(intent);
        }
        else {
            // This cleanup runs only when the app is not marked as running.
            FilesUtils.removeTempFiles(context);
            FilesUtils.removeDecryptedFiles(context);
            NotificationController.sClearAllNotifications(context);
        }
    }
}
