/*
 * Keeps the state of the SMS phone setup dialog. Each VSetSmsPhoneDialogCommand is copied into
 * public fields on ciUpdate, and notifyChanged runs for every such command.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;

public class VSetSmsPhone extends VObject {

    /**
     * The steps of the phone setup flow. dispatchCommand stores state as a plain int and does no
     * conversion to this enum itself.
     */
    public enum State {
        STATE_IDLE,
        STATE_REQUISITES_SELECT,
        STATE_REQUISITES_ENTERING_PIN,
        STATE_REQUISITES_SENDING_CODE,
        STATE_REQUISITES_ENTERING_CODE,
        STATE_REQUISITES_CHECKING,
        STATE_WAITING_FOR_PHONE,
        STATE_SENDING_CODE,
        STATE_WAITING_FOR_CODE,
        STATE_SAVING_DATA,
        STATE_FATAL
    }
    /**
     * Package-private, so instances are created only from within this package.
     */
    VSetSmsPhone() {

    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VSetSmsPhoneDialogCommand) {
            VSetSmsPhoneDialogCommand cmd = (VSetSmsPhoneDialogCommand)nextCommand;
            if (cmd.commandId == CommandId.ciUpdate) {
                // The four fields are overwritten together on each update, including with nulls.
                state = cmd.state;
                description = cmd.description;
                progress = cmd.progress;
                error = cmd.error;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VSetSmsPhoneDialogCommand.class
        };
    }

    //from update command
    public int state;

    public String description;

    public boolean progress;

    public String error;
}
