/*
 * Holds the state behind a user and organisational-unit browser: search text and category, the
 * users loaded so far, the unit lists per root unit, and the last error. dispatchCommand takes
 * each VUsersBrowserCommand, updates these fields and then forwards the change to an optional
 * Listener. The listener is held weakly, so it is called only while one is set and still
 * reachable. Search fields, current_ou, parents_info and the visibility flags are plain public
 * state that dispatchCommand never writes.
 */
package com.belmedex.client.model;

import android.util.Pair;

import com.belmedex.client.Command;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VUsersBrowser extends VObject {
    private static final String LOG_TAG = VUsersBrowser.class.getSimpleName();

    public enum SearchCategory {
        NAME,
        LOGIN,
        EMAIL,
        PHONE,
        JOB_TITLE
    }

    static public class User {
        public String vid;
        public String name;
        public String job_title;
        public String email;
        public String phone;
    }

    static public class OU {
        public String ouId;
        public String name;
    }

    /**
     * Scroll state as a position and an offset, both starting at 0; a fresh instance stands for
     * the top of a list.
     */
    static public class Position {
        public int position = 0;
        public int offset = 0;
    }

    /**
     * A weak reference, so this model never keeps the listener alive; once the listener has been
     * collected, callbacks are silently skipped.
     */
    private WeakReference<Listener> mListener;

    public String search_users = "";
    public String search_ou = "";
    public boolean is_search_ou_visible = false;
    /**
     * Stores the ordinal of SearchCategory rather than the enum, so the default NAME is 0.
     */
    public int search_category = SearchCategory.NAME.ordinal();

    public ArrayList<User> users = new ArrayList<User>();

    /**
     * Keyed by root unit id; each value pairs that root's scroll Position with its child units.
     */
    public HashMap<String, Pair<Position, ArrayList<OU>>> ouData = new HashMap<String, Pair<Position, ArrayList<OU>>>();

    public boolean mLoading = false;
    public boolean can_fetch_more_users = false;

    public String error = "";

    public HashMap<String, OU> parents_info = new HashMap<String, OU>();

    public boolean is_ou_visible = false;
    public Position users_position = new Position();
    public OU current_ou = new OU();

    public VUsersBrowser() {
        current_ou.name = "";
        current_ou.ouId = "";
    }
    
    public void setListener(Listener listener) {
        mListener = new WeakReference<Listener>(listener);
    }

    public void removeListener(Listener listener) {
        mListener = null;
    }

    /**
     * Nothing is read from the proxy command; every field starts from its initializer.
     */
    @Override
    protected void construct(Command.VProxyServiceCommand command) {
    }

    /**
     * Only the error, the user list and the user scroll position are reset; ouData, the search
     * fields and can_fetch_more_users keep their values.
     */
    public void doReset() {
        error = "";
        users.clear();
        if (null != mListener && null != mListener.get()) {
            mListener.get().reset();
        }
        users_position = new Position();
    }

    public void dispatchCommand(Command.CommandBase command) {
        if (command instanceof Command.VUsersBrowserCommand) {
            Command.VUsersBrowserCommand usersCmd = (Command.VUsersBrowserCommand) command;
            if (usersCmd.commandId == Command.CommandId.CiDoAppendUsers) {
                can_fetch_more_users = usersCmd.can_fetch_more_users;
                mLoading = false;
                // Batches are appended without any check for duplicates, and the listener receives
                // only the new batch, not the whole list.
                users.addAll(usersCmd.users);
                if (null != mListener && null != mListener.get()) {
                    mListener.get().appendUsers(usersCmd.users);
                }
            } else if (usersCmd.commandId == Command.CommandId.CiDoLoadOU) {
                // Loading the same root again replaces its entry and resets its Position to zero.
                Pair<Position, ArrayList<OU>> pair = new Pair<Position, ArrayList<OU>>(new Position(), usersCmd.ou_list);
                ouData.put(usersCmd.root_ou, pair);
                if (null != mListener && null != mListener.get()) {
                    mListener.get().doLoadOU(usersCmd.root_ou, usersCmd.ou_list);
                }
            } else if (usersCmd.commandId == Command.CommandId.CiReset) {
                doReset();
            } else if (usersCmd.commandId == Command.CommandId.CiSetError) {
                error = usersCmd.error;
                if (null != mListener && null != mListener.get()) {
                    mListener.get().doShowError(error);
                }
            }
        }
    }

    public Class<?>[] getCommandsSubscribe() {
        return new Class<?>[] {Command.VUsersBrowserCommand.class};
    }

    public interface Listener {
        void reset();
        void appendUsers(ArrayList<User> users);
        void doLoadOU(String rootOU, ArrayList<OU> values);
        void doShowError(String message);
    }

}
