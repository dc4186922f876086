/*
 * Puts this app's calls on hold when the device's own telephony starts ringing or goes off-hook.
 * onReceive filters phone-state broadcasts, then holdCalls sends through CommandDispatcher one
 * hold command per participant not already holding, plus a single conference-hold command when any
 * conference call exists.
 */
package com.belmedex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;

public class CallStateReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "CallState";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Log.d(LOG_TAG, "" + state);
			// Empty or missing state is ignored, and IDLE passes through with no action, so
			// nothing here resumes held calls.
			if (!Utils.checkString(state)) return;

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)
					|| state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				holdCalls();
			}
		}
	}

	private void holdCalls() {
		// Without a data store or a VCalls object there is nothing to hold.
		if (null==VDataStore.getInstance()) return;
		VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
		if (null==calls) return;

		for (int i = 0; i < calls.getCallsCount(); i++) {
			VCalls.VCallsParticipant call = calls.getCall(i);
			if (call != null && VEnvironment.isDebuggable()) {
				Log.d(LOG_TAG, "trying to hold call - " + call.peer.fullID());
			}
			if (call != null) {
				// Participants already holding are skipped; commands take effect only if
				// CommandDispatcher has a transport handler set.
				if (!call.holding) {
					Command.VCallsParticipantCommand command = new Command.VCallsParticipantCommand(Command.CommandId.ciHold, call.peer.fullID());
					CommandDispatcher.getInstance().sendCommand(command);
				}
			}
		}

		if (calls.getConferenceCallsCount() > 0) {
			if (VEnvironment.isDebuggable()) {
				Log.d(LOG_TAG, "trying to hold conference");
			}
			Command.VCallsCommand command = new Command.VCallsCommand(Command.CommandId.ciConferenceHold);
			CommandDispatcher.getInstance().sendCommand(command);
		}
	}
}
