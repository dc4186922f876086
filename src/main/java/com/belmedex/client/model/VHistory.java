/*
 * Model for a history view: the selector is the end part of the create target, and a matching
 * VHistoryCommand only triggers notifyChanged.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

import java.util.ArrayList;

public class VHistory extends VObject
{
	public ArrayList<VHistoryRecord> records = new ArrayList<VHistoryRecord>();
	public boolean scrollToEnd;
	public boolean scrollToHome;
	public boolean pageLoading;
	public String  selector;
	public boolean jumpToRecord;
	public String  guid;
	
	@Override
	public Class<?>[] getCommandsSubscribe()
	{
		return new Class<?>[]{ Command.VHistoryCommand.class };
	}

	@Override
	public void dispatchCommand(Command.CommandBase cmd)
	{
		if (cmd instanceof Command.VHistoryCommand)
		{
			Command.VHistoryCommand command = (Command.VHistoryCommand) cmd;
			// The records list and scroll fields are not changed here; a matching command only
			// notifies listeners.
			if (command.complexEndPart.equals(this.selector))
			{
				notifyChanged();
			}
		}
	}

	@Override
	public void construct(Command.VProxyServiceCommand cmd)
	{
		// The selector also forms this object's VDataStore key suffix through getSelector.
		this.selector = Command.CommandFactory.getEndPartTarget(cmd.target);
	}

	@Override
	public String getSelector()
	{
		return this.selector;
	}
}
