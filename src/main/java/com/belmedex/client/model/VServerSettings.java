/*
 * Keeps the server connection settings dialog state. Each ciUpdate of VServerSettingsDialogCommand
 * overwrites host, port, error and progress fields, and every command of that type triggers
 * notifyChanged.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;

public class VServerSettings extends VObject {

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VServerSettingsDialogCommand.class
        };
    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VServerSettingsDialogCommand) {
            VServerSettingsDialogCommand cmd = (VServerSettingsDialogCommand)nextCommand;
            // All seven fields are replaced together, so a field missing from the command
            // overwrites the old value.
            if (cmd.commandId == CommandId.ciUpdate) {
                host = cmd.host;
                port = cmd.port;
                default_port = cmd.default_port;
                error = cmd.error;
                error_message = cmd.error_message;
                progress = cmd.progress;
                progress_message = cmd.progress_message;
            }
            notifyChanged();
        }
    }
    @Override
    public void construct(VProxyServiceCommand nextCommand) {

    }

    //from update command

    public String host;
    public int port;
    public int default_port;
    public boolean error;
    public String error_message;
    public boolean progress;
    public String progress_message;
    /**
     * Not written by dispatchCommand, so its value comes only from code that sets it directly.
     */
    public String access_code;
}
