/*
 * Mirrors the audio recorder's elapsed duration and running flag. Each recorder command overwrites
 * both and notifies observers.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VAudioRecorder extends VObject{
    public int duration;
    public boolean running;

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VAudioRecorderCommand)
        {
            Command.VAudioRecorderCommand vAudioRecorderCommand = (Command.VAudioRecorderCommand)command;
            // Both values are replaced on every command without checking its id.
            duration = vAudioRecorderCommand.duration;
            running = vAudioRecorderCommand.running;
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {Command.VAudioRecorderCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
