/*
 * Tracks the synchronisation progress screen from VSynchCommand ids. It toggles visibility, start,
 * stop and profile-loading flags, and copies progress counts. On hide or finish it tells the
 * notification controller that sync ended, and on hide it also tells FCMMessages. notifyChanged
 * runs after every command of that type.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;
import com.belmedex.client.NotificationController;
import com.belmedex.client.fcmmessages.FCMMessages;

public class VSynch extends VObject {

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VSynchCommand) {
            VSynchCommand cmd = (VSynchCommand)nextCommand;
            switch (cmd.commandId) {
                case ciShow:
                    visible = true;
                    break;
                case ciHide:
                    visible = false;
                    // The last controller is a reference that may be missing or already cleared,
                    // so both are checked before calling onSyncEnd.
                    if (NotificationController.getLastController() != null && NotificationController.getLastController().get() != null) {
                        NotificationController.getLastController().get().onSyncEnd();
                    }
                    // Only the hide path notifies FCMMessages. ciFinish notifies just the
                    // controller.
                    FCMMessages.getInstance().onSyncEnd();
                    break;
                // Clears the profile and stopping flags, but finished and the progress counts keep
                // their earlier values.
                case ciStart:
                    loading_profile = false;
                    stopping = false;
                    break;
                case CiStartProfile:
                    loading_profile = true;
                    break;
                case ciStop:
                    stopping = true;
                    break;
                case ciFinish:
                    finished = true;
                    if (NotificationController.getLastController() != null && NotificationController.getLastController().get() != null) {
                        NotificationController.getLastController().get().onSyncEnd();
                    }
                    break;
                case ciProgress:
                    // Raw counts copied from the command. A percentage, if needed, is current
                    // divided by total, so total 0 must be handled by the reader.
                    percentCurrent = cmd.current;
                    percentTotal = cmd.total;
                    break;
            }
            // Runs for every VSynchCommand, including ids with no case above.
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VSynchCommand.class
        };
    }

    public boolean visible = false;

    public boolean finished = false;

    public int percentTotal = 0;

    public int percentCurrent = 0;

    public boolean stopping = false;

    public boolean loading_profile = false;

}
