/*
 * Holds the listing shown by a file manager view: ciUpdate replaces the file list and path,
 * ciUpdateFSItem stores one changed item, and both then notify listeners. decryptFile sends a
 * decrypt request through the command dispatcher.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

public class VFileManager extends VObject
{
	public ArrayList<VHistoryRecord.VFSItem> files = new ArrayList<VHistoryRecord.VFSItem>(); 
	public String virtual_path;
	public boolean is_all_files;
	public VHistoryRecord.VFSItem file;
	public boolean updateFile;

	@Override
	public Class<?>[] getCommandsSubscribe()
	{
		return new Class[]{ Command.VFileManagerCommand.class };
	}

	@Override
	protected void construct(Command.VProxyServiceCommand cmd)
	{
	}

	@Override
	public void dispatchCommand(Command.CommandBase cmd)
	{
		if (cmd instanceof Command.VFileManagerCommand)
		{
			Command.VFileManagerCommand command = (Command.VFileManagerCommand) cmd;
			if (command.commandId == Command.CommandId.ciUpdate)
			{
				// The field now refers to the command's own list object rather than a copy.
				files = command.files;
				virtual_path = command.virtual_path;
				is_all_files = command.is_all_files;
				// updateFile tells listeners which kind of change arrived: false for a full
				// listing, true when only the file field changed.
				updateFile = false;
			}
			else if (command.commandId == Command.CommandId.ciUpdateFSItem)
			{
				this.file = command.file;
				updateFile = true;
			}
			notifyChanged();
		}
		
	}
	
	/**
	 * Builds a ciDecryptFile command from the arguments and sends it; history_record_guid is set
	 * only when Utils.checkString accepts it, otherwise the command keeps its default.
	 */
	public static
	void decryptFile(String root_for_decrypted_file, String history_record_guid, String file_guid, String server_id, String tag)
	{
		Command.VFSEncryptedManagerCommand command = new Command.VFSEncryptedManagerCommand(Command.CommandId.ciDecryptFile);
		if (Utils.checkString(history_record_guid))
			command.history_record_guid = history_record_guid;
		command.file_guid = file_guid;
		command.server_id = server_id;
		command.tag = tag;
		command.root_for_decrypted_file = root_for_decrypted_file;
		
		CommandDispatcher.getInstance().sendCommand(command);
	}
}
