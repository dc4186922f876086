/*
 * Removes a reminder's entry from the shared VNotificationManager in VDataStore. A record matches
 * only if it has the reminder type and the same reminder guid.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNotificationManager;

public class VCNotificationManager {
    private VCNotificationManager(){}

    public static void removeReminderNotification(String reminder_guid){
        if (reminder_guid == null) return;
        VDataStore dataStore = VDataStore.getInstance();
        VNotificationManager notificationManager = dataStore.obtainObject(VNotificationManager.class);
        if (notificationManager == null) return;
        for (VNotificationManager.VNotificationRecord record : notificationManager.m_records){
            // The loop returns after the first match, so each call removes at most one record even
            // if duplicates exist.
            if (record != null && VNotificationManager.TYPE_REMINDERS.equals(record.type) && reminder_guid.equals(record.reminder_guid)){
                notificationManager.removeRecord(record);
                return;
            }
        }
    }
}
