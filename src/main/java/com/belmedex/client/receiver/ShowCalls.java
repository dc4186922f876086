/*
 * On any broadcast, refreshes the calls icon and then shows the calls screen.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmedex.client.utils.core.VCCalls;

public class ShowCalls extends BroadcastReceiver {

	public static final String SHOW_ACTIVE_ACTION = "show_active_calls";

	@Override
	public void onReceive(Context context, Intent intent) {
		VCCalls.updateIcon();
		VCCalls.showCallsUI();
	}
}
