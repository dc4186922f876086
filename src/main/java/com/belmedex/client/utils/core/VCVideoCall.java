/*
 * Asks the core, through CommandDispatcher, to show the video call screen for one contact,
 * identified by its vid. The contact must not be null.
 */
package com.belmedex.client.utils.core;

import android.support.annotation.NonNull;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VContactList;

public class VCVideoCall {
    private VCVideoCall() {
    }

    public static void showVideoCallUI(@NonNull VContactList.ContactItem contact) {
        Command.VPVideoCallCommand command =
                new Command.VPVideoCallCommand(Command.CommandId.ciShowVideoCallUI, contact.vid);
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
