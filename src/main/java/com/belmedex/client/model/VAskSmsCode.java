/*
 * Tracks the SMS code dialog's state number, description and error. Only ciUpdate changes them,
 * but any dialog command notifies observers.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VAskSmsCode extends VObject{
    /**
     * The stored state field is a plain int copied from the command. This enum is not used to
     * convert it here.
     */
    public enum State {
        STATE_IDLE,
        STATE_SENDING_CODE,
        STATE_WAITING_FOR_CODE,
        STATE_CHECKING_CODE
    }
    public int state;
    public String error;
    public String description;

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VAskSmsCodeDialogCommand)
        {
            Command.VAskSmsCodeDialogCommand cc = (Command.VAskSmsCodeDialogCommand)command;
            if(cc.commandId == Command.CommandId.ciUpdate)
            {
                // All three fields are replaced together, so a null error in an update clears an
                // earlier one.
                state = cc.state;
                description = cc.description;
                error = cc.error;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {Command.VAskSmsCodeDialogCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
