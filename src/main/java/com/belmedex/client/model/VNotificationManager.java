/*
 * Keeps a list of notification records built from VNotificationManagerCommand commands. Before a
 * new record is added, any earlier record with the same reminder guid is removed, so a reminder
 * appears once. Records that are equal by type, title, text and url are not added again. Removal
 * notifies observers; the add methods do not notify on their own.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

public class VNotificationManager extends VObject {

    public static String TYPE_MEDIACONFERENCE = "mediaconference";
    public static String TYPE_REMINDERS = "reminder";
    public static String TYPE_TASKS = "task";
    public static String TYPE_NEWS = "news";
    public static String TYPE_TRANSFER = "transfer";
    public static String TYPE_UNKNOWN = "unknown";

    /**
     * An inner, non-static class, so each record is created through a manager instance.
     */
    public class VNotificationRecord {

        public String type;
        public String title;
        public String description;
        public String conference_id;
        public String text;
        public String url;
        public String reminder_guid;
        public boolean is_reminder_mode_fixed_date;

        /**
         * Compares only type, title, text and url, with two nulls counting as equal; for example,
         * two records that differ only in time or reminder_guid are equal.
         */
        @Override
        public boolean equals(Object obj) {
            int equals = 0;
            if (obj instanceof VNotificationRecord) {
                VNotificationRecord rec = (VNotificationRecord) obj;
                if (this.type == null && rec.type == null || this.type != null && this.type.equals(rec.type)) {
                    equals++;
                }
                if (this.title == null && rec.title == null || this.title != null && this.title.equals(rec.title)) {
                    equals++;
                }
                if (this.text == null && rec.text == null || this.text != null && this.text.equals(rec.text)) {
                    equals++;
                }
                if (this.url == null && rec.url == null || this.url != null && this.url.equals(rec.url)) {
                    equals++;
                }
            }
            return equals == 4;
        }

        public String time;
    }

    public ArrayList<VNotificationRecord> m_records = new ArrayList<VNotificationRecord>();

    /**
     * Relies on the four-field equals above, not on identity.
     */
    public boolean recordExists(VNotificationRecord rec) {
        boolean res = false;

        for (int i = 0; i < m_records.size(); i++) {
            if (m_records.get(i) != null && m_records.get(i).equals(rec)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * ArrayList.remove uses equals, so this drops the first record equal by the four compared
     * fields, which need not be the same instance.
     */
    public void removeRecord(VNotificationRecord rec) {
        m_records.remove(rec);
        notifyChanged();
    }

    /**
     * Skips records already present by equals and does not notify; callers notify when they are
     * done.
     */
    public void addRecord(VNotificationRecord rec) {
        if (!recordExists(rec)) {
            m_records.add(rec);
        }
    }

    /**
     * Same duplicate check as above, but inserts at the given position.
     */
    public void addRecord(int index, VNotificationRecord rec) {
        if (!recordExists(rec)) {
            m_records.add(index, rec);
        }
    }

    @Override
    public void dispatchCommand(Command.CommandBase cmd) {

        if (cmd instanceof Command.VNotificationManagerCommand) {
            Command.VNotificationManagerCommand cv = (Command.VNotificationManagerCommand) cmd;
            if (cv.commandId == Command.CommandId.ciDoNotify) {
                VNotificationRecord rec = new VNotificationRecord();
                rec.type = cv.type;
                rec.title = cv.title;
                rec.conference_id = cv.conference_id;
                rec.text = cv.text;
                rec.url = cv.url;
                rec.reminder_guid = cv.reminder_guid;
                rec.time = cv.time;
                rec.description = cv.description;
                rec.is_reminder_mode_fixed_date = cv.is_reminder_mode_fixed_date;
                // Drops any earlier record for this reminder before the add, so an updated
                // reminder replaces the old one instead of sitting beside it.
                removeReminder(cv.reminder_guid);
                addRecord(rec);
            }
            // Runs for every notification command, in addition to the notification from
            // removeRecord when a reminder was replaced.
            notifyChanged();
        }

    }

    public void removeReminder(String reminder_guid) {

        // Only a guid accepted by Utils.checkString is searched, and only the first matching
        // record is removed.
        if (Utils.checkString(reminder_guid)) {
            for (int i = 0; i < m_records.size(); i++) {
                if (m_records.get(i) != null && reminder_guid.equals(m_records.get(i).reminder_guid)) {
                    removeRecord(m_records.get(i));
                    break;
                }
            }
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{Command.VNotificationManagerCommand.class};
    }

    @Override
    protected void construct(Command.VProxyServiceCommand command) {

    }
}
