/*
 * Keeps the HTML of the news page shown most recently and notifies observers on each news command.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VNewsManager extends VObject {

    public String html = new String();

    VNewsManager() {
    }


    @Override
    public void dispatchCommand(Command.CommandBase cmd) {
        if (cmd instanceof Command.VNewsManagerCommand) {
            Command.VNewsManagerCommand cv = (Command.VNewsManagerCommand) cmd;
            // html is only replaced for ciDoShowNews, but observers are notified for every news
            // command.
            if (cv.commandId == Command.CommandId.ciDoShowNews) {
                html = cv.html;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{Command.VNewsManagerCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
