/*
 * Static helpers for actions on one contact. Each builds a VContactCommand from a command id and a
 * target string, sets at most one extra field, and sends it through the CommandDispatcher
 * singleton. The call methods first route audio through AudioModeProvider, then choose between
 * starting and finishing a call from the calling-mode state, so the same method toggles a call.
 * setNotificationMode shows a dialog whose listener sends the command later, when a mode is
 * chosen.
 */
package com.belmedex.client.utils.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.dialogs.NotificationsDialog;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;

public class VCContact {
	private VCContact(){
		
	}
	
	public static void setBlackListMode(@NonNull String vid, boolean isBlacklist) {
		Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciSetBlacklistMode, vid);
		cmd.blacklist = isBlacklist;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	public static void setDirectTunnelMode(@NonNull String vid, boolean direct_tunnel) {
		Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciSetDirectTunnelMode, vid);
		cmd.direct_tunnel = direct_tunnel;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	public static void setVisibility(@NonNull String vid, int rule) {
		Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciSetVisibility, vid);
		cmd.visibility = rule;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	public static void videoCall( Context context, @NonNull String vid) {
		// Video calls always route audio to the speaker, whereas the audio calls below use the
		// speaker only when no earpiece exists.
		AudioModeProvider.getInstance().routeToSpeaker(context, true);
		final Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciStartVideoCall, vid);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void videoConference( Context context, @NonNull String vid) {
		AudioModeProvider.getInstance().routeToSpeaker(context, true);
		final Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciStartVideoConference, vid);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void audioCall (Context context, @NonNull VContactList.ContactItem contact) {
		AudioModeProvider.getInstance().routeToSpeaker(context, !AudioModeProvider.isEarpieceExists());
		boolean callingMode = false;
		// The page is looked up even for forums, though it is read only for non-forum contacts.
		VContactPage page = VDataStore.getInstance().obtainObject(VContactPage.class, contact.vid);
		// Forums use the contact's own calling_mode, other contacts use the page's callingMode,
		// and with no page the mode stays false. Example: a non-forum contact whose page has
		// callingMode true sends ciFinishCall, and without a page it sends ciStartCall.
		if( contact.is_forum) {
			callingMode = contact.calling_mode;
		} else if (page != null){
			callingMode = page.callingMode;
		}

		final Command.VContactCommand cmd = new Command.VContactCommand(callingMode ? Command.CommandId.ciFinishCall : Command.CommandId.ciStartCall, contact.vid);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void audioConference(Context context, @NonNull VContactList.ContactItem contact) {
		AudioModeProvider.getInstance().routeToSpeaker(context, !AudioModeProvider.isEarpieceExists());
		// Unlike audioCall, this always reads calling_mode from the contact and never from its
		// page.
		final Command.VContactCommand cmd = new Command.VContactCommand(contact.calling_mode ? Command.CommandId.ciFinishCall : Command.CommandId.ciStartVoiceConference, contact.vid);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void phoneCall(Context context, @NonNull VContactList.ContactItem contact, @NonNull String phone) {
		AudioModeProvider.getInstance().routeToSpeaker(context, !AudioModeProvider.isEarpieceExists());
		// The number is sent with a "belmedex:" prefix. The finish-or-start choice uses the
		// contact's calling_mode, not the number.
		final Command.VContactCommand cmd = new Command.VContactCommand(contact.calling_mode ? Command.CommandId.ciFinishCall : Command.CommandId.ciStartCall, "belmedex:" + phone);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}


	public static NotificationsDialog setNotificationMode(FragmentManager fragmentManager, final VContactList.ContactItem contact) {
		if (contact == null) return null;
		// A null contact returns null and shows nothing; otherwise the dialog is shown and
		// returned so the caller can keep a reference.
		final NotificationsDialog notifications = new NotificationsDialog();
		notifications.setContact(contact);
		notifications.setListener(new NotificationsDialog.OnNotificationModeSetListener() {
			@Override
			public void updateNotificationMode(Integer mode) {
				Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciSetNotificationMode, contact.vid);
				cmd.notification_mode = mode;
				CommandDispatcher.getInstance().sendCommand(cmd);
			}
		});
		notifications.show(fragmentManager, "NotificationModeDialog");
		return notifications;
	}

	public static void setVisibleInRecent(@NonNull String vid, boolean is_visible_in_recent) {
		Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.CiSetVisibleInRecent, vid);
		cmd.is_visible_in_recent = is_visible_in_recent;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void removeFromRecent(String vid) {
		Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.CiRemoveFromRecent, vid);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
}
