package com.belmedex.client.model;

import com.belmedex.client.Command.*;

/**
 * Holds the reminder the engine last loaded for the editor or preview (reminder_loaded
 * {reminder}). Requests go out through utils.core.VCRemindersHandler.
 */
public class VRemindersHandler extends VObject {

    /**
     * Null until a reminder is loaded. Any command carrying a reminder replaces it.
     */
    public VReminderRecord reminder;

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VRemindersHandlerCommand) {
            VRemindersHandlerCommand cmd = (VRemindersHandlerCommand) nextCommand;
            if (cmd.reminder != null) {
                reminder = cmd.reminder;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VRemindersHandlerCommand.class
        };
    }
}
