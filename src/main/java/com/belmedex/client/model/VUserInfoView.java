/*
 * Holds the data shown in a user info view and forwards each change to one Listener held weakly.
 * Each specific CiSet command updates one field and calls the matching listener method. ciUpdate
 * replaces every field and then calls update. Unlike the other models it never calls
 * notifyChanged, so observers learn of changes only through the Listener.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command.*;

import java.lang.ref.WeakReference;
import java.util.Date;

public class VUserInfoView extends VObject {
    private static final String LOG_TAG = VUserInfoView.class.getSimpleName();
    /**
     * Callbacks invoked from dispatchCommand. Per-field setters follow the single-field commands,
     * and update follows a full refresh.
     */
    public interface Listener {
        void update ();

        /* other actions */
        void openContactPage (String vid);

        /* add to contact */
        void setStatusVisible (boolean flag);
        void setLastTimeVisible (boolean flag);
        void setStatus (int status);
        void setLastTime (Date time);
        void setProgress (String text);
        void setError (String errorText);
        void setAddToContactVisible (boolean flag);
    };

    @SuppressWarnings("unused")
    private WeakReference<Listener> mListener;

    /**
     * Replaces any earlier listener. Holding it weakly means a collected listener just stops
     * receiving calls.
     */
    public void setListener (Listener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void removeListener (Listener listener) {
        mListener = null;
    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        // Other command types are logged and dropped before any field changes.
        if (!(nextCommand instanceof VUserInfoViewCommand)) {
            Log.e(LOG_TAG, "Invalid command");
            return;
        }
        VUserInfoViewCommand cmd = (VUserInfoViewCommand)nextCommand;
        // Resolved once, so every branch below sees the same listener or null.
        Listener listener = mListener != null ? mListener.get() : null;
        // Stores nothing and only forwards the vid.
        if (cmd.commandId == CommandId.CiOpenContactPage) {
            if (listener != null)
                listener.openContactPage(cmd.vid);
        } else if (cmd.commandId == CommandId.CiSetStatusVisible) {
            isStatusVisible = cmd.is_status_visible;
            if (listener != null)
                listener.setStatusVisible(isStatusVisible);
        } else if (cmd.commandId == CommandId.CiSetLastTimeVisible) {
            isLastTimeVisible = cmd.is_last_time_visible;
            if (listener != null)
                listener.setLastTimeVisible(isLastTimeVisible);
        } else if (cmd.commandId == CommandId.ciSetStatus) {
            status = cmd.status;
            if (listener != null)
                listener.setStatus(status);
        } else if (cmd.commandId == CommandId.CiSetLastTime) {
            lastTime = cmd.last_time;
            if (listener != null)
                listener.setLastTime(lastTime);
        } else if (cmd.commandId == CommandId.CiSetProgress) {
            progressText = cmd.progress_text;
            if (listener != null)
                listener.setProgress(progressText);
        } else if (cmd.commandId == CommandId.CiSetError) {
            errorText = cmd.error_text;
            if (listener != null)
                listener.setError(errorText);
        } else if (cmd.commandId == CommandId.CiSetAddToContactVisible) {
            isAddToContactVisible = cmd.is_add_to_contact_visible;
            if (listener != null)
                listener.setAddToContactVisible(isAddToContactVisible);
        } else if (cmd.commandId == CommandId.ciUpdate) {
            email = cmd.email;
            phone = cmd.phone;
            isStatusVisible = cmd.is_status_visible;
            lastTime = cmd.last_time;
            isLastTimeVisible = cmd.is_last_time_visible;
            status = cmd.status;
            progressText = cmd.progress_text;
            errorText = cmd.error_text;
            isAddToContactVisible = cmd.is_add_to_contact_visible;
            vid = cmd.vid;
            avatar = cmd.avatar;
            name = cmd.name;
            title = cmd.title;
            if (listener != null)
                listener.update();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VUserInfoViewCommand.class
        };
    }
    /**
     * Only ciUpdate writes vid, avatar, name, title, email and phone. The other fields also follow
     * the single-field commands.
     */
    public String vid;
    public String avatar;
    public String name;
    public String title;
    public String email;
    public String phone;
    public boolean isStatusVisible;
    public Date lastTime;
    public boolean isLastTimeVisible;
    public int status;
    public String progressText;
    public String errorText;
    public boolean isAddToContactVisible;
}
