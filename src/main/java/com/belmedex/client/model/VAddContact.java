/*
 * Holds the outcome of an add-contact lookup: a result code, details text and an optional
 * question. Fields change only on a ciComplete command, though observers are notified for every
 * add-contact command.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

/**
 * Add contact dialog
 */
public class VAddContact extends VObject{
    public String question;
    public String details;

    /**
     * The declaration order is the mapping from the numeric found_result, so reordering entries
     * changes how results are read.
     */
    public enum FoundResult
    {
        NOT_FOUND,
        ALREADY_IN_LIST,
        ALREADY_NOT_IN_LIST,
        ALREADY_IN_BLACKLIST,
        FOUND,
        ANSWER_REQUIRED
    }
    public FoundResult result;

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VAddContactCommand)
        {
            Command.VAddContactCommand cc = (Command.VAddContactCommand)command;
            if (cc.commandId == Command.CommandId.ciComplete) {
                // Indexes by position: found_result 0 gives NOT_FOUND and 4 gives FOUND. A value
                // outside 0 to 5 throws ArrayIndexOutOfBoundsException.
                this.result = FoundResult.values()[cc.found_result];
                this.details = cc.found_details;
                this.question = cc.question;
            }
            notifyChanged();
        }
    }
    @Override
    public void construct(Command.VProxyServiceCommand command) {

    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] { Command.VAddContactCommand.class};
    }
}
