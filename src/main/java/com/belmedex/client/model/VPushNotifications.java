package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;

/**
 * Tells the engine about push messages. Commands are dropped while no transport is set.
 */
public class VPushNotifications {
    private VPushNotifications() {}

    /**
     * Sends push_message_received.
     */
    public static void onMessageReceived() {
        Command.VPushNotificationsCommand command = new Command.VPushNotificationsCommand(Command.CommandId.CiPushMessageReceived);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Sends the line to the engine's log as log {str}.
     */
    public static void onNewFCMMessagesLogLine(String line) {
        Command.VPushNotificationsCommand command = new Command.VPushNotificationsCommand(Command.CommandId.CiLog);
        command.str = line;
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
