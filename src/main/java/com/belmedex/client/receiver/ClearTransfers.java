/*
 * Clears the recent-file transfer list when it receives CLEAR_TRANSFERS_ACTION.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmedex.client.utils.core.VCRecentFiles;

public class ClearTransfers extends BroadcastReceiver {

	public static final String CLEAR_TRANSFERS_ACTION = "clear_transfers";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (CLEAR_TRANSFERS_ACTION.equals(intent.getAction())) {
			VCRecentFiles.clearTransfers();
		}
	}
}
