package com.belmedex.client.model;

import com.belmedex.client.Command.*;

import java.util.ArrayList;

/**
 * Model of the password manager, filled from VPasswordManagerCommand:
 * <ul>
 * <li>directories / records: a non-empty list replaces the stored one; an empty list does so
 * only when with_directories / with_records is set</li>
 * <li>directory / record: inserted, or replaces the stored item with the same guid; with
 * ciRemove or ciRemoveGroup the stored item with that guid is removed instead</li>
 * <li>password (reply to generate_password): kept until a screen consumes it</li>
 * </ul>
 */
public class VPasswordManager extends VObject {

    /**
     * A password group. The public fields are the JSON keys; unset fields are left out when sent.
     */
    public static class Directory {
        public String guid;
        public String name;

        public Directory() {
        }
    }

    /**
     * A password record. The public fields are the JSON keys; unset fields are left out when sent.
     * directory holds the guid of its group, "" for none.
     */
    public static class Record {
        public String guid;
        public String directory;
        public String title;
        public String url;
        public String login;
        public String password;
        public String details;

        public Record() {
        }

        /**
         * A null source gives an empty record.
         */
        public Record(Record r) {
            if (r != null) {
                guid = r.guid;
                directory = r.directory;
                title = r.title;
                url = r.url;
                login = r.login;
                password = r.password;
                details = r.details;
            }
        }
    }

    public ArrayList<Directory> directories = new ArrayList<Directory>();
    public ArrayList<Record> records = new ArrayList<Record>();
    /**
     * The last generated password. The editor clears it after showing it.
     */
    public String password;

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VPasswordManagerCommand) {
            VPasswordManagerCommand cmd = (VPasswordManagerCommand) nextCommand;
            // An empty list replaces the stored one only when its with_ flag is set.
            if (cmd.with_directories || !cmd.directories.isEmpty())
                directories = cmd.directories;
            if (cmd.with_records || !cmd.records.isEmpty())
                records = cmd.records;

            // A replaced item keeps its position; a new one is appended.
            boolean remove = cmd.commandId == CommandId.ciRemove || cmd.commandId == CommandId.ciRemoveGroup;
            if (cmd.directory != null && cmd.directory.guid != null) {
                Directory old = directoryByGuid(cmd.directory.guid);
                int index = old != null ? directories.indexOf(old) : directories.size();
                if (old != null)
                    directories.remove(old);
                if (!remove)
                    directories.add(index, cmd.directory);
            }
            if (cmd.record != null && cmd.record.guid != null) {
                Record old = recordByGUID(cmd.record.guid);
                int index = old != null ? records.indexOf(old) : records.size();
                if (old != null)
                    records.remove(old);
                if (!remove)
                    records.add(index, cmd.record);
            }

            if (cmd.password != null)
                password = cmd.password;
            notifyChanged();
        }
    }

    /**
     * Null when no group has this guid.
     */
    public Directory directoryByGuid(String guid) {
        if (guid == null)
            return null;
        for (Directory d : directories) {
            if (d != null && guid.equals(d.guid))
                return d;
        }
        return null;
    }

    /**
     * Null when no record has this guid.
     */
    public Record recordByGUID(String guid) {
        if (guid == null)
            return null;
        for (Record r : records) {
            if (r != null && guid.equals(r.guid))
                return r;
        }
        return null;
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VPasswordManagerCommand.class
        };
    }
}
