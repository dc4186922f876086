/*
 * Mirrors the progress of a file copy, overall and for the current file, from each incoming
 * command, then notifies listeners.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VFilesCopy extends VObject
{
	public int totalProgress;
	public int totalMax;
	public String currentFile;
	public int currentProgress;
	public int currentMax;

	@Override
	public Class<?>[] getCommandsSubscribe()
	{
		return new Class[]{ Command.VFilesCopyCommand.class };
	}

	@Override
	protected
	void construct(Command.VProxyServiceCommand cmd)
	{
	}

	@Override
	public
	void dispatchCommand(Command.CommandBase cmd)
	{
		// Casts without a type check, so it relies on subscribing only to VFilesCopyCommand.
		Command.VFilesCopyCommand command = (Command.VFilesCopyCommand) cmd;
		totalProgress = command.total_progress;
		totalMax = command.total_max;
		currentFile = command.current_file;
		currentProgress = command.current_progress;
		currentMax = command.current_max;
		notifyChanged();
	}

}
