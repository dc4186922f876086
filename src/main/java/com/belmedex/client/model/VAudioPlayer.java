/*
 * Mirrors the audio player's visibility, position, length, pause state and file name. Every player
 * command replaces them and notifies observers.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VAudioPlayer extends VObject{
    public boolean visible;
    public int duration;
    public int file_duration;
    public boolean paused;
    /**
     * Not touched by dispatchCommand. It keeps whatever other code sets, false by default.
     */
    public boolean speaker = false;
    public String file_name;

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VAudioPlayerCommand)
        {
            Command.VAudioPlayerCommand commandTyped = (Command.VAudioPlayerCommand)command;
            // No commandId check: any VAudioPlayerCommand overwrites every field below.
            duration = commandTyped.duration;
            file_duration = commandTyped.file_duration;
            visible = commandTyped.visible;
            paused = commandTyped.paused;
            file_name = commandTyped.file_name;
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {Command.VAudioPlayerCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
