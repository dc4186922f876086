/*
 * Asks the core, through CommandDispatcher, to show the video conference screen. The command
 * carries a null VID because no single contact is targeted.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;

public class VCVideoConference {
    private VCVideoConference() {
    }

    public static void showUI() {
        Command.VPVideoConferenceCallCommand command =
                new Command.VPVideoConferenceCallCommand(Command.CommandId.ciShowVideoConferenceUI, null);
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
