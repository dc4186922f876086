/*
 * Keeps the latest certificate-check state (progress flag and text, error flag and message, and
 * the list of contacts whose certificates failed) from incoming commands. It forwards each change
 * to at most one weakly held listener. State is stored before the listener is called, so a
 * listener attached later can read the public fields to catch up.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command;
import com.belmedex.client.model.VContactList.ContactItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VCheckCertificates extends VObject {
    private static final String LOG_TAG = "VCheckCertificates";

    /**
     * A weak reference does not keep the listener alive; once it is collected, get() yields null
     * and updates are only stored.
     */
    private WeakReference<Listener> mListener;

    /**
     * Progress starts visible and the error starts hidden, until the first matching command
     * changes them.
     */
    public boolean isProgressVisible = true;
    public boolean isErrorMessageVisible = false;
    public String errorMessage;
    public String generalText;
    public String text;

    public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

    public interface Listener {

        void showErrorMessage(boolean visible, String errorMessage);

        void showProgress(boolean visible, String text);

        void showListOfFailedCertificates(ArrayList<ContactItem> contactItems, String text);
    }

    /**
     * Replaces any previous listener; only one is held at a time.
     */
    public void setListener(Listener listener) {
        mListener = new WeakReference<Listener>(listener);
    }

    public void removeListener(Listener listener) {
        // Clears the current listener whatever argument is passed.
        mListener = null;
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // Commands of any other type are logged and ignored, leaving state unchanged.
        if (!(command instanceof Command.VCheckCertificatesCommand)) {
            Log.e(LOG_TAG, "Invalid command");
            return;
        }
        Command.VCheckCertificatesCommand cc = (Command.VCheckCertificatesCommand) command;
        // The listener is resolved once, so a null here means every branch below only updates
        // fields.
        Listener listener = mListener != null ? mListener.get() : null;
        if (cc.commandId == Command.CommandId.CiShowErrorMessage) {
            isErrorMessageVisible = cc.enable;
            errorMessage = cc.text;
            if (listener != null) {
                listener.showErrorMessage(isErrorMessageVisible, errorMessage);
            }
        } else if (cc.commandId == Command.CommandId.CiShowProgress) {
            isProgressVisible = cc.enable;
            text = cc.text;
            if (listener != null) {
                listener.showProgress(isProgressVisible, text);
            }
        } else if (cc.commandId == Command.CommandId.CiShowListOfFailedCertificates) {
            generalText = cc.text;
            // The command's own list object is stored, not a copy.
            contacts = cc.contacts;
            if (listener != null) {
                listener.showListOfFailedCertificates(contacts, generalText);
            }
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        // Subscribes only to VCheckCertificatesCommand, matching the type check in
        // dispatchCommand.
        return new Class[]{ Command.VCheckCertificatesCommand.class };
    }

    @Override
    protected void construct(Command.VProxyServiceCommand s) {
    }
}
