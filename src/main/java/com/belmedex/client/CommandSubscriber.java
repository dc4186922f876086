/*
 * Callback that CommandDispatcher invokes for each incoming command whose class the implementer
 * subscribed to.
 */
package com.belmedex.client;

public interface CommandSubscriber {
	void dispatchCommand(Command.CommandBase command);
}
