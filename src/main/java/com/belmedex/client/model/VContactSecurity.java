/*
 * Model for the contact security target; it subscribes to one command type, and dispatchCommand
 * only logs each received command id without changing any state.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command;

public class VContactSecurity extends VObject
{
	@Override
	public Class<?>[] getCommandsSubscribe()
	{
		return new Class[]{ Command.VContactSecurityCommand.class };
	}

	@Override
	protected void construct(Command.VProxyServiceCommand cmd)
	{
	}

	@Override
	public void dispatchCommand(Command.CommandBase cmd)
	{
		Log.d("VContactSecurity", "dispatchCommand " + cmd.commandId);
	}

}
