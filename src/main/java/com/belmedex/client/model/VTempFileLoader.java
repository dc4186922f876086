/*
 * Sends temp-file requests to the core through CommandDispatcher: a content preview of a stored
 * record, or removal of a file. It keeps no state of its own. An incoming VTempFileLoaderCommand
 * only triggers notifyChanged, so observers must read results elsewhere.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;
import com.belmedex.client.CommandDispatcher;

public class VTempFileLoader extends VObject {

    VTempFileLoader() {
    }

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    protected void destroy() {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VTempFileLoaderCommand) {
            // Nothing from the command is stored. The call only tells observers that some file
            // event happened.
            notifyChanged();
        }
    }

    /**
     * The four identifiers are copied unchanged into a ciGetFileContentPreview command and sent at
     * once. No result is returned to the caller.
     */
    public static void getContentPreview(String creator_vid,
                                         String record_guid,
                                         String creator_fs_guid,
                                         String temp_files_dir) {
        VTempFileLoaderCommand command = new VTempFileLoaderCommand(CommandId.ciGetFileContentPreview);
        command.creator_fs_guid = creator_fs_guid;
        command.record_guid = record_guid;
        command.vid = creator_vid;
        command.temp_files_dir = temp_files_dir;
        CommandDispatcher.getInstance().sendCommand(command);
    }
    /**
     * Sends a ciRemoveFile command for the given name and returns without waiting.
     */
    public static void removeFile (String filename) {
        VTempFileLoaderCommand command = new VTempFileLoaderCommand(CommandId.ciRemoveFile);
        command.filename = filename;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VTempFileLoaderCommand.class
        };
    }

}
