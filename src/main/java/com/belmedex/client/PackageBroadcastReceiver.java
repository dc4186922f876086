/*
 * Logs each received intent and its action. It also offers cleanup of temp and decrypted files and
 * notifications when the app is not running, plus a helper that clears the saved secret when no
 * account is loaded and saving secrets is off.
 */
package com.belmedex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.SPUtils;

public class PackageBroadcastReceiver extends BroadcastReceiver {

	private final String LOG_TAG = "PkgBroadcastReceiver";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {	
		Log.d(LOG_TAG, "onReceive intent - " + intent + "; action - " + intent.getAction());
		try {
			intent.getAction();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeTempFiles(Context ctx) {
		// Ensures Settings exists before getInstance; nothing is removed while the app is running.
		Settings.tryInit(ctx);
		if (!Settings.getInstance().getIsAppRunning()) {
			FilesUtils.removeTempFiles(ctx);
			FilesUtils.removeDecryptedFiles(ctx);
			NotificationController.sClearAllNotifications(ctx);
		}		
	}
	
	@SuppressWarnings("unused")
	private void clearPhraseIfNeeded() {
		boolean accountExists = false;
        VAccount account = null;
        if (null != VDataStore.getInstance())
            account = VDataStore.getInstance().obtainObject(VAccount.class);
		// accountExists starts false, so the test reduces to an account whose vid is non-null and
		// not null-valued.
		if ((accountExists = accountExists || //intermediate calc result
				account != null && 
					account.vid != null && 
					!account.vid.isNull()))
			//account exists
		{
			//do nothing
		}
		else if (Settings.getInstance().getSaveSecret() == false) {
			//do not save secret --> clear saving secret
			Settings.getInstance().clearSavingSecret();
			SPUtils.getInstance();
		}
	}
}
