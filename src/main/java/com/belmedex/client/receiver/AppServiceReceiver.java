/*
 * Hands every broadcast it receives to the AppService singleton's onStartCommand, creating that
 * singleton first from the receiving context when none exists yet.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmedex.client.AppService;

public class AppServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppService.getInstance() == null)
			AppService.init(context);
		// Flags are 0, and the start id comes from the service's own current value.
		AppService.getInstance().onStartCommand(intent, 0,
				AppService.getInstance().getStartId());
	}
}
