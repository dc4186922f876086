/*
 * Holds the file items for a contact's images and keeps them current from commands. ciUpdate
 * replaces the whole list, and ciUpdateFSItem swaps in one changed item matched by guid. Both
 * notify a single weakly held listener.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.Command.VContactImagesCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.model.VHistoryRecord.VFSItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static com.belmedex.client.Command.CommandId.ciUpdate;
import static com.belmedex.client.Command.CommandId.ciUpdateFSItem;

public class VContactImages extends VObject {

    /**
     * Starts empty and is replaced by the list object from each ciUpdate command.
     */
    public ArrayList<VFSItem> files = new ArrayList<VFSItem>();
    private WeakReference<Listener> mListener;

    public interface Listener {
        void onImagesLoaded(ArrayList<VFSItem> images);
        void onUpdateFSItem(VFSItem fsItem);
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener; the weak reference does not keep it alive.
        mListener = new WeakReference<Listener>(listener);
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        // Other command types, and other command ids, are ignored without any change.
        if (command instanceof VContactImagesCommand) {
            VContactImagesCommand cc = (VContactImagesCommand) command;
            if (cc.commandId == ciUpdate) {
                files = cc.files;

                if (mListener != null && mListener.get() != null) {
                    mListener.get().onImagesLoaded(files);
                }
            } else if (cc.commandId == ciUpdateFSItem) {
                // A null list or null file returns early, so the listener is not called.
                if (files != null && cc.file != null) {
                    for (VFSItem item:files) {
                        // Items with a null guid never match. Only the first matching item is
                        // replaced, and break stops the scan there.
                        if (item.guid != null && item.guid.equals(cc.file.guid)) {
                            files.set(files.indexOf(item), cc.file);
                            break;
                        }
                    }
                } else {
                    return;
                }
                // Runs even when no guid matched and the list was left unchanged.
                if (mListener != null && mListener.get() != null) {
                    mListener.get().onUpdateFSItem(cc.file);
                }
            }
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        // Subscribes only to VContactImagesCommand, the one type dispatchCommand acts on.
        return new Class[]{ VContactImagesCommand.class };
    }

    @Override
    protected void construct(VProxyServiceCommand s) {

    }
}
