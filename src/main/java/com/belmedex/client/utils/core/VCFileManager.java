/*
 * Sends file-manager and transfer commands through CommandDispatcher, and returns the VFileManager
 * held in VDataStore. Browsing paths and downloading a history item use VFileManagerCommand.
 * Removing, continuing, cancelling and pausing transfers use VRecentFilesCommand, keyed by the
 * creator file-system ID and, for transfer control, the server ID.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;

public class VCFileManager {
    private VCFileManager() {
    }


    /**
     * item must not be null, because its server_id and guid are read directly; the guid is sent as
     * creator_fs_id.
     */
    public static void downloadFile(VHistoryRecord.VFSItem item) {
        Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciDownload);
        command.server_id = item.server_id;
        command.creator_fs_id = item.guid;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * This sets the same virtual_path field as setPath but uses a different command id, so the two
     * differ only in how the core treats the path.
     */
    public static void showAllFiles(String path) {
        Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciShowAllFiles);
        command.virtual_path = path;
        CommandDispatcher.getInstance().sendCommand(command);
    }


    public static void setPath(String newPath) {
        Command.VFileManagerCommand command = new Command.VFileManagerCommand(Command.CommandId.ciShowVirtualPath);
        command.virtual_path = newPath;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Returns the store's shared VFileManager object exactly as obtainObject gives it, with no
     * null handling here.
     */
    public static VFileManager getFileManager() {
        VDataStore dataStore = VDataStore.getInstance();
        return dataStore.obtainObject(VFileManager.class);
    }

    public static void removeLocalFile(String page_VID, String creatorFSID) {
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.ciRemoveLocally);
        command.creator_fs_id = creatorFSID;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void removeFileOnServer(String page_VID, String creatorFSID) {
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.ciRemove);
        command.creator_fs_id = creatorFSID;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void continueDownload(String creatorFSID, String serverId, String page_VID) {
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.ciContinueDownload);
        command.server_id = serverId;
        command.creator_fs_id = creatorFSID;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Unlike continue and pause, cancelling also puts the creator file-system ID into guid, so the
     * transfer is named in both fields.
     */
    public static void cancelDownload(String creatorFSID, String serverId, String page_VID) {
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.ciCancelDownload);
        command.server_id = serverId;
        command.creator_fs_id = creatorFSID;
        command.guid = creatorFSID;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    public static void pauseDownload(String creatorFSID, String serverId, String page_VID) {
        Command.VRecentFilesCommand command = new Command.VRecentFilesCommand(Command.CommandId.ciPauseDownload);
        command.server_id = serverId;
        command.creator_fs_id = creatorFSID;
        CommandDispatcher.getInstance().sendCommand(command);
    }
}
