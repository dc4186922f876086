/*
 * Sends reminder commands through CommandDispatcher and returns the VRemindersHandler kept in
 * VDataStore. Most actions identify a reminder by reminder_guid. Removal uses the guid field
 * instead, and saving sends a whole VReminderRecord.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VReminderRecord;
import com.belmedex.client.model.VRemindersHandler;

public class VCRemindersHandler {
    private VCRemindersHandler() {}

    public static VRemindersHandler handler(){
        VDataStore dataStore = VDataStore.getInstance();
        return dataStore.obtainObject(VRemindersHandler.class);
    }

    public static void markAsDone(String reminder_guid){
        Command.VRemindersHandlerCommand command = new Command.VRemindersHandlerCommand(Command.CommandId.CiMarkAsDone);
        command.reminder_guid = reminder_guid;
        CommandDispatcher.getInstance().sendCommand(command);

        // Marking as done also removes the matching reminder notification locally; marking as not
        // done leaves notifications untouched.
        VCNotificationManager.removeReminderNotification(reminder_guid);
    }

    public static void markAsNotDone(String reminder_guid){
        Command.VRemindersHandlerCommand command = new Command.VRemindersHandlerCommand(Command.CommandId.CiMarkAsNotDone);
        command.reminder_guid = reminder_guid;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void getReminder(String reminder_guid){
        Command.VRemindersHandlerCommand command = new Command.VRemindersHandlerCommand(Command.CommandId.CiGetReminder);
        command.reminder_guid = reminder_guid;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void removeReminder(String guid){
        Command.VRemindersHandlerCommand command = new Command.VRemindersHandlerCommand(Command.CommandId.CiRemoveReminder);
        // Removal sets guid, not reminder_guid, so the identifier has to be passed in the field
        // this command reads.
        command.guid = guid;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void saveReminder(VReminderRecord remindrecord){
        Command.VRemindersHandlerCommand command = new Command.VRemindersHandlerCommand(Command.CommandId.ciSaveReminder);
        command.reminder = remindrecord;
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
