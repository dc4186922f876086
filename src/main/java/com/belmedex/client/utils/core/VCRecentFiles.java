/*
 * Clears the transfer list in the core, then drops every transfer-type record from the local
 * notification list so those notifications disappear right away.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNotificationManager;

import java.util.ArrayList;

public class VCRecentFiles {
    private VCRecentFiles(){}


    public static void clearTransfers(){
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.CiClearTransfers);
        // The command is sent before the local cleanup, so it goes out even if the cleanup below
        // fails; any exception there is ignored.
        CommandDispatcher.getInstance().sendCommand(command);
        try {

            // drop transfer notifications locally as well
            VDataStore dataStore = VDataStore.getInstance();
            if (dataStore == null) return;
            VNotificationManager notificationManager = dataStore.obtainObject(VNotificationManager.class);
            if (notificationManager == null || notificationManager.m_records == null) return;
            // Matches are collected first and removed in a second pass, because removing inside
            // the for-each would change the collection being iterated.
            ArrayList<VNotificationManager.VNotificationRecord> obsoleteRecords = new ArrayList<>();
            for (VNotificationManager.VNotificationRecord record : notificationManager.m_records) {
                if(record == null) continue;
                if(VNotificationManager.TYPE_TRANSFER.equals(record.type)) {
                    obsoleteRecords.add(record);
                }
            }
            for(VNotificationManager.VNotificationRecord record : obsoleteRecords){
                notificationManager.m_records.remove(record);
            }
        }catch (Exception e){}
    }
}
