package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;

/**
 * Base of every model kept in VDataStore. A model is built with its no-arg constructor, then
 * init() runs construct() and subscribes it to the command classes it names. Changes reach the
 * screens through VDataStore listeners, with the model itself as the data.
 */
public abstract class VObject implements CommandSubscriber {

    public VObject() {
    }

    /**
     * The command is the proxy service create (or destroy) command, or null for the default
     * objects VDataStore makes itself. construct runs first, so fields it sets, such as the
     * selector, are in place before any command is dispatched.
     */
    public void init(Command.VProxyServiceCommand command) {
        construct(command);
        for (Class<?> commandClass : getCommandsSubscribe()) {
            CommandDispatcher.getInstance().subscribe(commandClass, this);
        }
    }

    protected abstract void construct(Command.VProxyServiceCommand command);

    /**
     * The command classes this model receives through CommandSubscriber.dispatchCommand.
     */
    public abstract Class<?>[] getCommandsSubscribe();

    /**
     * The part of the store key after the class name. Null means the object is stored under its
     * bare class name.
     */
    public String getSelector() {
        return null;
    }

    /**
     * Undoes the subscriptions made by init. The dispatcher removes one subscription per call.
     */
    protected void destroy() {
        for (Class<?> commandClass : getCommandsSubscribe()) {
            CommandDispatcher.getInstance().unsubscribe(commandClass, this);
        }
    }

    /**
     * Passes this object to every VDataStore listener, on the caller's thread.
     */
    public void notifyChanged() {
        VDataStore.getInstance().sendDataChangeNotify(this);
    }
}
