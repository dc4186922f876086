/*
 * A receiver that ignores every broadcast; EMPTY_DELETE_ACTION holds the name of its action.
 */
package com.belmedex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmptyDeleteIntent extends BroadcastReceiver {

	public static final String EMPTY_DELETE_ACTION = "empty_delete";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
