package com.belmedex.client.model;

import com.belmedex.client.Command.*;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recent files (transfers), keyed by VFSItem guid and filled from VRecentFilesCommand:
 * add_fsitem {file} and update_fsitem {file} store the file, remove_fsitem {guid} drops it.
 * Listeners hear about each change; the data store listeners get notifyChanged as usual.
 */
public class VRecentFiles extends VObject {

    public interface OnRecentFilesListener {
        void onFileAdded(VHistoryRecord.VFSItem fsItem);
        void onFileRemoved(String guid);
        void onFileUpdated(VHistoryRecord.VFSItem fsItem);
    }

    public Map<String, VHistoryRecord.VFSItem> files = new LinkedHashMap<String, VHistoryRecord.VFSItem>();

    /**
     * Held weakly, so a screen that forgets removeListener is not kept alive.
     */
    private CopyOnWriteArrayList<WeakReference<OnRecentFilesListener>> mListeners = new CopyOnWriteArrayList<WeakReference<OnRecentFilesListener>>();

    public void addListener(OnRecentFilesListener listener) {
        if (listener != null)
            mListeners.add(new WeakReference<OnRecentFilesListener>(listener));
    }

    public void removeListener(OnRecentFilesListener listener) {
        for (WeakReference<OnRecentFilesListener> ref : mListeners) {
            if (ref.get() == null || ref.get() == listener)
                mListeners.remove(ref);
        }
    }

    @Override
    protected void construct(VProxyServiceCommand command) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VRecentFilesCommand) {
            VRecentFilesCommand cmd = (VRecentFilesCommand) nextCommand;
            if (cmd.commandId == CommandId.ciAddFSItem || cmd.commandId == CommandId.ciUpdateFSItem) {
                if (cmd.file != null && cmd.file.guid != null) {
                    // A file not stored yet is reported as added, whichever of the two ids came.
                    boolean exists = files.containsKey(cmd.file.guid);
                    files.put(cmd.file.guid, cmd.file);
                    for (WeakReference<OnRecentFilesListener> ref : mListeners) {
                        OnRecentFilesListener listener = ref.get();
                        if (listener == null)
                            continue;
                        if (exists)
                            listener.onFileUpdated(cmd.file);
                        else
                            listener.onFileAdded(cmd.file);
                    }
                }
            } else if (cmd.commandId == CommandId.ciRemoveFSItem) {
                String guid = cmd.guid != null ? cmd.guid : (cmd.file != null ? cmd.file.guid : null);
                if (guid != null && files.remove(guid) != null) {
                    for (WeakReference<OnRecentFilesListener> ref : mListeners) {
                        OnRecentFilesListener listener = ref.get();
                        if (listener != null)
                            listener.onFileRemoved(guid);
                    }
                }
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VRecentFilesCommand.class
        };
    }
}
