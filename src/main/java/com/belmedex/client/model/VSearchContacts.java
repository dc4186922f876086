/*
 * Keeps the client-side state of the contact search screen, filled only from
 * VSearchContactsCommand messages that reach dispatchCommand. Update commands copy status flags.
 * Directory and user search results are stored in maps keyed by parent directory, with a null or
 * empty parent stored under ROOT. Answer-check and login results are recorded as they arrive.
 * After each command, observers are told through notifyChanged. When LDAP is enabled,
 * checkNotInLdapDir keeps one shared synthetic directory, whose dn is set in the constructor, in
 * the root directory list whenever with_not_in_ldap_dir is true.
 */
package com.belmedex.client.model;

import android.text.TextUtils;

import com.belmedex.client.Command.*;

import java.util.ArrayList;
import java.util.HashMap;

public class VSearchContacts extends VObject {
    private static final String LOG_TAG = "VSearchContacts";

    public static final String ROOT = "";

    /**
     * The dn that marks the synthetic directory. checkNotInLdapDir looks for it by string equality
     * to tell whether the entry is already in the root list.
     */
    public static final String NOT_IN_LDAP = "__not_in_ldap_dir__";

    /**
     * search_category stores an ordinal of this enum, so reordering the constants changes what
     * stored values mean.
     */
    public enum SearchCategory {
        ALL,
        NICKNAME,
        LOGIN,
        EMAIL,
        POSITION,
        FULLNAME,
        DEPARTMENT
    }

    public static class User {
        public String nickname;
        public String login;
        public String email;
        public int status;
        public String name1;
        public String name2;
        public String name3;
        public String position;
        public String question;
        public String answer;
        public boolean alreadyInList = false;
    }

    public static class Directory {
        public String name;
        public String comment;
        public int count;
        public String dn;
    }

    /**
     * The dn is set once here, so the scan in checkNotInLdapDir can recognise this instance inside
     * the root list.
     */
    public VSearchContacts() {
        mOthersDirectory.dn = NOT_IN_LDAP;
    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VSearchContactsCommand) {
            VSearchContactsCommand cmd = (VSearchContactsCommand)nextCommand;
            if (cmd.commandId == CommandId.ciUpdate) {
                is_ldap_enabled = cmd.is_ldap_enabled;
                search_fields = cmd.search_fields;
                // When adding_users goes from true to false without a disconnect, the add has
                // finished, so the selection is cleared. This must run before adding_users is
                // overwritten below.
                if (adding_users && !cmd.adding_users && !cmd.handle_disconnected) {
                    selected_contacts.clear();
                    all_contacts_added = true;
                }
                adding_users = cmd.adding_users;
                loading_dirs = cmd.loading_dirs;
                searching_users = cmd.searching_users;
                handle_disconnected = cmd.handle_disconnected;
                max_add_users_count = cmd.max_add_users_count;
                max_auth_message_length = cmd.max_auth_message_length;
                // Compared before the field is overwritten, so the root list is re-checked only on
                // an actual flip. For example, false to true with LDAP enabled adds the synthetic
                // entry, and true to false removes it.
                boolean changed = with_not_in_ldap_dir != cmd.with_not_in_ldap_dir;
                with_not_in_ldap_dir = cmd.with_not_in_ldap_dir;
                if (is_ldap_enabled && changed)
                    checkNotInLdapDir();
            } else if (cmd.commandId == CommandId.CiDirsSearchComplete) {
                // A null or empty parent maps to ROOT. This puts top-level results under the key
                // that checkNotInLdapDir reads.
                String key = cmd.parent_directory;
                if (TextUtils.isEmpty(key))
                    key = ROOT;
                // put replaces the whole list for that key, so a fresh root list lacks the
                // synthetic entry until checkNotInLdapDir runs again just below.
                directories.put(key, cmd.directories);
                if (is_ldap_enabled)
                    checkNotInLdapDir();
            } else if (cmd.commandId == CommandId.CiSearchComplete) {
                String key = cmd.parent_directory;
                if (TextUtils.isEmpty(key))
                    key = ROOT;
                // Users are replaced per directory key, but has_more is a single flag, so it
                // always reflects only the latest result.
                users.put(key, cmd.users);
                has_more = cmd.has_more;
            } else if (cmd.commandId == CommandId.CiCheckAnswerResult) {
                check_answer_result_login = cmd.login;
                check_answer_result_is_answer_matched = cmd.is_answer_matched;
            } else if (cmd.commandId == CommandId.CiSetLogin) {
                // An empty login is ignored and earlier values stay. Nothing in this class sets
                // setLogin back to false.
                if (!TextUtils.isEmpty(cmd.login)) {
                    setLogin = true;
                    login = cmd.login;
                }
            }
            // Runs for every VSearchContactsCommand, including command ids that no branch above
            // handles.
            notifyChanged();
        }
    }

    /**
     * A single shared instance that is added to and removed from the root list by reference. Only
     * its dn is ever set, so name and comment stay null and count stays 0.
     */
    @SuppressWarnings("all")
    private Directory mOthersDirectory = new Directory();
    /**
     * Does nothing until LDAP is enabled and a root list has been stored. The dn scan prevents a
     * second copy being added. Removal goes through Directory's inherited equals, which matches
     * only this same instance.
     */
    private void checkNotInLdapDir() {
        if (!is_ldap_enabled || !directories.containsKey(ROOT))
            return;
        boolean found = false;
        for (Directory dir : directories.get(ROOT)) {
            if (NOT_IN_LDAP.equals(dir.dn)) {
                found = true;
                break;
            }
        }
        if (with_not_in_ldap_dir) {
            if (!found)
                directories.get(ROOT).add(mOthersDirectory);
        } else {
            directories.get(ROOT).remove(mOthersDirectory);
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VSearchContactsCommand.class
        };
    }

    //from update command
    /* Global search fields available on the server */
    public ArrayList<SearchCategory> search_fields = new ArrayList<>();
    public boolean is_ldap_enabled;
    /**
     * Holds an ordinal of SearchCategory, not the enum itself. It defaults to ALL, which is 0.
     */
    public int search_category = SearchCategory.ALL.ordinal();
    public boolean has_more = false;
    public boolean adding_users = false;
    public boolean loading_dirs = false;
    public boolean searching_users = false;
    public boolean handle_disconnected = false;
    public int max_add_users_count;
    public int max_auth_message_length;
    public String auth_message;
    public boolean with_not_in_ldap_dir = false;

    /**
     * Directory lists keyed by parent directory, with ROOT for the top level. The root list may
     * carry mOthersDirectory.
     */
    public HashMap<String, ArrayList<Directory>> directories = new HashMap<>();
    public HashMap<String, ArrayList<User>> users = new HashMap<>();

    public HashMap<String, String> parent_info = new HashMap<>();
    public HashMap<String, String> names_info = new HashMap<>();

    /**
     * Cleared by dispatchCommand when an add operation finishes without a disconnect.
     */
    public HashMap<String, User> selected_contacts = new HashMap<>();

    public boolean loading = false;

    /* All selected contacts have been added to the contact list. */
    public boolean all_contacts_added = false;

    public String base_dn = "";

    public String check_answer_result_login;

    public boolean check_answer_result_is_answer_matched = false;

    public boolean setLogin = false;
    public String login = "";
}
