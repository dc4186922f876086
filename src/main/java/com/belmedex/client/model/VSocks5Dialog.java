/*
 * Holds the SOCKS5 proxy dialog state. ciUpdate replaces proxy_options with the command's object,
 * and notifyChanged runs for every VSocks5DialogCommand.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;
import com.belmedex.client.Command.VOptionsCommand.VProxyOptions;

public class VSocks5Dialog extends VObject {

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VSocks5DialogCommand.class
        };
    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VSocks5DialogCommand) {
            VSocks5DialogCommand cmd = (VSocks5DialogCommand)nextCommand;
            if (cmd.commandId == CommandId.ciUpdate) {
                // Stores the command's object by reference instead of copying its fields.
                proxy_options = cmd.proxy_options;
            }
            notifyChanged();
        }
    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {
    }

    //from update command

    public VProxyOptions proxy_options;
}
