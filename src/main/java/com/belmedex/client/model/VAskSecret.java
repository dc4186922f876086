/*
 * Backs the secret-entry dialog. Any dialog command notifies observers, and the invalid-code
 * command also raises showInvalidCodeError.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VAskSecret extends VObject{
    /**
     * Set to true but never reset in this class, so once raised it stays raised for the life of
     * this instance.
     */
    public boolean showInvalidCodeError = false;

    /**
     * Package-private, so only classes in this package can create it.
     */
    VAskSecret(){}
    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if (command instanceof Command.VAskSecretDialogCommand) {
            Command.VAskSecretDialogCommand commandTyped = (Command.VAskSecretDialogCommand)command;
            if (commandTyped.commandId == Command.CommandId.CiShowInvalidCodeError) {
                showInvalidCodeError = true;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {Command.VAskSecretDialogCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
