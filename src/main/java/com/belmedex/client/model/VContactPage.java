/*
 * Holds the state of one conversation page, keyed by the vid taken from the create command's extra
 * field. dispatchCommand applies a history, page or forum-user command only when its target
 * matches vid. It then changes the records list, the typing, call and last-seen fields, or the
 * forumUsers list, and calls notifyChanged so listeners can read the new values. recordUpdated and
 * recordToUpdate describe only the latest history command: every matching one resets them, and
 * only ciUpdateRecord sets them.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCHistoryView;
import com.belmedex.client.views.vedittext.EditTextViewState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VContactPage extends VObject
{
	public final static int HIDE_DELETED_RECORDS = 0x200;

	/**
	 * Cap of 0x800 (2048) records kept outside history mode; ciAddRecord trims the oldest entries
	 * to stay at it, while ciPrepend only raises the history-button flag.
	 */
	private final static int MAX_RECORDS = 0x800;
	
	public int     membersCount = -1;
	public int     presentation_mode = 0;
	public boolean  active;
	public String   membersTitle = "";
	public String   vid = "";
	public boolean  callingMode;
	public boolean  pageLoading;
	
	public EditTextViewState lastText = null;
	public boolean peerTyping = false;
	public boolean showShowHistoryButton = false;	
	/**
	 * True only after a ciUpdateRecord, so listeners can tell a single-record update from other
	 * changes; recordToUpdate then holds that command's record, which may be null.
	 */
	public boolean recordUpdated = false;
	public VHistoryRecord recordToUpdate = null;

	public boolean historyMode;
	/**
	 * True if media conference is running
	 */
	public boolean is_media_conference_running = false;
	/**
	 * Set from the same command field as is_media_conference_running in ciUpdate, so the two
	 * always hold the same value after an update.
	 */
	public boolean isMediaConferenceRunning = false;
	public String peers_are_typing;
	public String peer_is_typing;

	public boolean is_last_seen_visible = false;
	
	public long   last_seen_time;	
	public static class Participant
	{
		public String participant;
		public Date time;
	}
	
	public ArrayList<VHistoryRecord> records = new ArrayList<VHistoryRecord>();	
	public ArrayList<VForumUser> forumUsers = new ArrayList<VForumUser>();	
	/**
	 * Keyed by the command's seqnum; a later CiSetReadConfirmationDetails with the same seqnum
	 * replaces the stored participant list.
	 */
	public HashMap<Integer, ArrayList<Participant>> readConfirmationDetails = new HashMap<Integer, ArrayList<Participant>>();
	public boolean recordsUpdated = false;
	
	/**
	 * Linear scan that returns the index of the first record with this guid, or -1; every stored
	 * record needs a non-null guid because equals is called on it.
	 */
	public
	int getRecordIndex(String guid)
	{
		for (int i=0; i<records.size(); ++i)
			if (records.get(i).guid.equals(guid))
				return i;
		return -1;
	}

	public
	VHistoryRecord getRecord(String guid)
	{
		for (int i=0; i<records.size(); ++i)
			if (records.get(i).guid.equals(guid))
				return records.get(i);
		return null;
	}
	
	/**
	 * A null vid argument returns null, and users whose vid is null never match because equals is
	 * called on the argument.
	 */
	public
	VForumUser getByVid(String vid)
	{
		for (VForumUser record: forumUsers)
		{
			if (vid != null && vid.equals(record.vid))
				return record;
		}
		return null;
	}
	
	@Override
	public
	Class<?>[] getCommandsSubscribe()
	{
		return new Class[]{ Command.VHistoryViewCommand.class, Command.VContactPageCommand.class, Command.VForumUsersCommand.class};
	}

	/**
	 * The vid set here is what getSelector returns, so VDataStore stores this page under the class
	 * name plus "/" and the vid.
	 */
	@Override
	public
	void construct(Command.VProxyServiceCommand cmd)
	{
		vid = cmd.extra;
	}

	@Override
	public
	String getSelector()
	{
		return vid;
	}

	@Override
	public
	void dispatchCommand(Command.CommandBase cmd)
	{
		if (cmd instanceof Command.VHistoryViewCommand)
		{
			Command.VHistoryViewCommand command = (Command.VHistoryViewCommand) cmd;
			if (command.complexEndPart.equals(this.vid))
			{
				// Cleared before every matching history command so a stale single-record update is
				// not reported with later changes.
				recordUpdated = false;
				recordToUpdate = null;
				if (command.commandId == Command.CommandId.ciAddRecord)
				{
					if (command.record != null)
					{
						VCHistoryView.updateRecordFlags(command.record);
						this.records.add(command.record);
						// Example: with 2048 records, adding one makes 2049, sets
						// showShowHistoryButton and removes index 0, leaving 2048. In history mode
						// the list is never trimmed.
						if (!historyMode && this.records.size() > MAX_RECORDS)
						{
							showShowHistoryButton = true;
							while(this.records.size() > MAX_RECORDS)
								this.records.remove(0);
						}
					}
				}
				else if (command.commandId == Command.CommandId.ciUpdateRecord)
				{
					if (command.record != null)
					{
						VCHistoryView.updateRecordFlags(command.record);
						// The record replaces the stored one only when its guid is already
						// present; unknown records are not added.
						int i = getRecordIndex(command.record.guid);
						if (i >= 0)
						{
							VCHistoryView.updateRecordFlags(command.record);
							records.set(i, command.record);
						}
					}
					// Set even when the record was null or not found, so listeners are still told
					// about the attempted update.
					recordUpdated = true;
					recordToUpdate = command.record;
				}
				else if (command.commandId == Command.CommandId.ciLoadPage)
				{
					// A full page load replaces the whole list and ends the loading state set by
					// ciSetLoading; unlike ciPrepend, this branch requires command.records to be
					// non-null.
					this.pageLoading = false;
					records.clear();
					VCHistoryView.updateRecordFlags(command.records);
					this.records.addAll(command.records);
				}
				//ciPrepend
				else if (command.commandId == Command.CommandId.ciPrepend)
				{
					this.pageLoading = false;
					if (command.records != null)
					{
						// Outside history mode an empty batch sets the button flag and a non-empty
						// one clears it, then exceeding MAX_RECORDS sets it again; prepending
						// never trims the list.
						if (!historyMode)
							showShowHistoryButton = (command.records.size() == 0);
						VCHistoryView.updateRecordFlags(command.records);
						this.records.addAll(0, command.records);
						if (!historyMode && this.records.size() > MAX_RECORDS)
							showShowHistoryButton = true;
					}
				}
				else if (command.commandId == Command.CommandId.ciClear)
				{
					this.records.clear();
				}
				else if (command.commandId == Command.CommandId.ciSetLoading)
				{
					this.pageLoading = true;
				}
				else if (command.commandId == Command.CommandId.CiUpdateRecordsFlags)
				{
					if (command.records_flags != null)
					{
						for (VHistoryRecord.VRecordFlagsInfo info : command.records_flags)
						{
							// Flags for records not on this page are skipped; matching records are
							// updated in place.
							VHistoryRecord rec = getRecord(info.guid);
							if (rec != null)
							{
								rec.updateReadFlags(info);
							}
						}
					}
				}
				// Runs for every command aimed at this page, including command ids with no branch
				// above.
				notifyChanged();
			}
		}
		else if (cmd instanceof Command.VContactPageCommand)
		{
			Command.VContactPageCommand command = (Command.VContactPageCommand) cmd;
			if (command.complexEndPart.equals(this.vid))
			{
				if (command.commandId == Command.CommandId.ciUpdate)
				{
					this.presentation_mode = command.presentation_mode;
					this.is_media_conference_running = command.is_media_conference_running;
					this.callingMode = command.calling_mode;
					this.peerTyping = command.peer_typing;
					this.peers_are_typing = command.peers_are_typing;
					this.peer_is_typing = command.peer_is_typing;
					this.historyMode = command.history_mode;
					this.isMediaConferenceRunning = command.is_media_conference_running;
					this.last_seen_time = command.last_seen_time;
					this.is_last_seen_visible = command.is_last_seen_visible;
				}
				else if (command.commandId == Command.CommandId.CiSetReadConfirmationDetails)
				{
					if (command.participants != null)
						this.readConfirmationDetails.put(command.seqnum, command.participants);
				}
				notifyChanged();
			}
		}
		else if (cmd instanceof Command.VForumUsersCommand)
		{
			Command.VForumUsersCommand command = (Command.VForumUsersCommand) cmd;
			// Forum-user commands are matched on forum_id rather than on the target end part; a
			// null forum_id simply never matches.
			if (this.vid.equals(command.forum_id))
			{
				if (command.commandId == Command.CommandId.ciAddContact)
				{
					if (command.user != null)
					{
						// Nickname order: the contact list's formatted nickname, else the
						// account's own nickname when the vid is the user's own, else whatever the
						// command carried.
						VContactList.ContactItem contact = VCContactList.getContact(command.user.vid);
						if (contact != null)
							command.user.nickname = contact.formatNickName();
						else if (VCAccount.getVidStr().equals(command.user.vid))
						{
							command.user.nickname = VCAccount.getNickName();
						}
						// No duplicate check, so the same user sent twice is listed twice.
						forumUsers.add(command.user);
					}
				}
				else if (command.commandId == Command.CommandId.ciRemoveContact)
				{
					// Removal goes through VForumUser.equals, which compares userId, so only the
					// first entry with that userId is removed.
					forumUsers.remove(command.user);
				}
				notifyChanged();
			}
		}
	}

	/**
	 * Recomputes the flags of all records; recordsUpdated is true only during the notifyChanged
	 * call and false afterwards, so a listener sees it set only while being notified.
	 */
	public
	void contactAuthChaged()
	{
		VCHistoryView.updateRecordFlags(records);
		recordsUpdated = true;
		notifyChanged();
		recordsUpdated = false;
	}
}
