/*
 * Turns off processing of push notifications on every broadcast it receives. For the SHOW_CONTENT
 * action it also opens the app's launch activity first, marked as not hidden.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmedex.client.Settings;

public class ClearProcessPushNotifications extends BroadcastReceiver {

	public static final String CLEAR_PROCESS_PUSH_NOTIFICATIONS_ACTION = "clear_process_push_notification";
	public static final String SHOW_CONTENT = "show_content";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The clear action needs no step of its own; it relies on the flag reset below, which runs
		// for every action.
		if (CLEAR_PROCESS_PUSH_NOTIFICATIONS_ACTION.equals(intent.getAction())) {
		} else if (SHOW_CONTENT.equals(intent.getAction())) {
			Intent launchIntent_ = context.getPackageManager()
					.getLaunchIntentForPackage("com.belmedex.client");
			launchIntent_.putExtra("start_hidden", false);
			context.startActivity(launchIntent_);
		}
		// tryInit runs first so that Settings is ready even when this receiver starts without the
		// rest of the app.
		Settings.tryInit(context);
		Settings.setProcessPushNotifications(false);
	}

}
