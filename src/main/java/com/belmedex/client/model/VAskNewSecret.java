/*
 * Carries the error text for the new-secret prompt. Every subscribed command overwrites the error
 * and notifies observers.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VAskNewSecret extends VObject{
    public String error;

    @Override
    public void dispatchCommand(Command.CommandBase command) {

        if(command instanceof Command.VAskNewSecretCommand)
        {
            Command.VAskNewSecretCommand vAskNewSecretCommand = (Command.VAskNewSecretCommand)command;
            // Overwritten on every command, so a command without an error clears the previous one.
            this.error = vAskNewSecretCommand.error;
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] { Command.VAskNewSecretCommand.class};
    }

    @Override
    public void construct(Command.VProxyServiceCommand command) {

    }
}
