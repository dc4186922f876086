/*
 * Subscribes to VUnlockDialogCommand but ignores every command it receives.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;

public class VUnlockDialog extends VObject {

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VUnlockDialogCommand.class
        };
    }

    /**
     * Left empty, so unlock commands change no state and call no notifyChanged.
     */
    @Override
    public void dispatchCommand(CommandBase nextCommand) {

    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }
}
