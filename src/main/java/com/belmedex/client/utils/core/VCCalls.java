/*
 * Static helpers for calls that read the VCalls and VMediaConference objects from VDataStore and
 * send VCallsCommand or navigation commands through the CommandDispatcher singleton. The counting
 * methods feed checkAudio, which sends CiRestoreAudio once no call of any kind remains. Several
 * methods call VDataStore.getInstance() without a null check, so the store must exist before they
 * run.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMediaConference;

public class VCCalls {
	
	public static enum Type {
		IncomingCall, Call, Conference, MediaConference
	};

	public static class AnotherCallItem {
		public Type type;
		//Уникальный id для строки
		public String id;
		public String title;
		public String details;

		public VContactList.ContactItem contact;
	}
	
	public static void updateIcon() {
		VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
		if (calls != null) {
			calls.updateIcon();
		}
	}

	private VCCalls(){}


	public static VCalls getVCalls() {
		if (VDataStore.getInstance() != null)
			return VDataStore.getInstance().obtainObject(VCalls.class);
		return null;
	}

	public static VMediaConference getMediaConference() {
		if (VDataStore.getInstance() != null)
			return VDataStore.getInstance().obtainObject(VMediaConference.class);
		return null;
	}


	public static void changeOutput(boolean speaker) {
		Command.VCallsCommand cmd = new Command.VCallsCommand(Command.CommandId.ciChangeOutput);
		cmd.speaker = speaker;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	public static boolean isActiveCallExists() {
		VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
		if( calls != null) {
			boolean is_active_call = false;
			for(int i= 0; i < calls.getCallsCount(); i++) {
				VCalls.VCallsParticipant vCallsParticipant = calls.getCall(i);
				// A participant counts when it is not on hold and is either accepted or active.
				// Regular calls are scanned first, and conference calls only if none of them
				// matched.
				if (vCallsParticipant != null && !vCallsParticipant.holding && (vCallsParticipant.accepted || vCallsParticipant.active)) {
					is_active_call = true;
					break;
				}
			}
			if (!is_active_call) {
				for (int i = 0; i < calls.getConferenceCallsCount(); i++) {
					VCalls.VCallsParticipant vCallsParticipant = calls.getConferenceCall(i);
					if (vCallsParticipant != null && !vCallsParticipant.holding && (vCallsParticipant.accepted || vCallsParticipant.active)) {
						is_active_call = true;
						break;
					}
				}
			}
			return is_active_call;
		}
		return false;
	}

	public static int getCallsCount() {
		VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
		int count = 0;
		if( calls != null) {
			count = calls.getCallsCount();
			// All conference calls together add one, and a stored media conference adds another.
			// Example: 2 calls, 3 conference calls and a media conference give 2 + 1 + 1 = 4.
			if (calls.getConferenceCallsCount() > 0) {
				count++;
			}
		}
		if (VDataStore.getInstance().obtainObject(VMediaConference.class) != null) {
			count++;
		}
		return count;
	}

	public static int getOnlyCallsCount() {
		VCalls calls = VDataStore.getInstance().obtainObject(VCalls.class);
		int count = 0;

		if(calls != null) {
			// Unlike getCallsCount, each conference call counts separately and media conferences
			// are ignored, so 2 calls and 3 conference calls give 5.
			count = calls.getCallsCount() + calls.getConferenceCallsCount();
		}

		return count;
	}
	
	public static void showCallsUI() {
		Command.VApplicationControllerCommand appCmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
		appCmd.target =  "vcallsui";
		CommandDispatcher.getInstance().sendCommand(appCmd);
	}

	public static void restoreAudio() {
		Command.VCallsCommand cmd = new Command.VCallsCommand(Command.CommandId.CiRestoreAudio);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void checkAudio() {
		int calls_count = getCallsCount();
		// Audio is restored only when getCallsCount() is 0, meaning no regular calls, no
		// conference calls and no media conference.
		if (calls_count == 0) {
			restoreAudio();
		}
	}

	public static boolean isMediaConferenceExists() {
		// Returns false when the store itself is absent, not only when no media conference is
		// stored.
		return VDataStore.getInstance() != null && VDataStore.getInstance().obtainObject(VMediaConference.class) != null;
	}

}
