/*
 * Prepares chat history records for display and sends commands that forward history items. The
 * forward methods validate their arguments and send a VHistoryViewCommand through
 * CommandDispatcher when the arguments pass; otherwise they only log. updateRecordFlags fills each
 * record's cached display strings, per-file preview flags, auth state and read flags. For every
 * file in a file record it calls fsItemWithContentPreview. It reads the application context
 * through App.sApp, so the application object must be available.
 */
package com.belmedex.client.utils.core;

import android.util.Log;

import com.belmedex.client.App;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.util.ArrayList;

public class VCHistoryView {
    private static final String LOG_TAG = "VCHistoryView";
    private static final boolean D = false;
    private VCHistoryView() {
    }

    public static void forwardFileTo(String vid, String serverID, String recordGuid, String forwardTo) {
        // All four strings must pass Utils.checkString. If any fails, nothing is sent and only an
        // error is logged, and that log line leaves out forwardTo.
        if(Utils.checkString(vid) && Utils.checkString(serverID) && Utils.checkString(recordGuid) && Utils.checkString(forwardTo)) {
            Command.VHistoryViewCommand command = new Command.VHistoryViewCommand(Command.CommandId.CiForwardFile,vid);
            command.server_id = serverID;
            command.record_guid = recordGuid;
            command.forward_to = forwardTo;
            CommandDispatcher.getInstance().sendCommand(command);
        }else{
            Log.e(LOG_TAG, "failed to forward: vid - "+vid+";serverID - "+serverID+"; recordGuid - "+recordGuid);
        }
    }


    public static void forwardFilesTo(String vid, String forwardPath, String forwardTo) {
        // Forwards a whole path rather than a single record, using the same validate-or-log
        // pattern for vid, path and target.
        if(Utils.checkString(vid) && Utils.checkString(forwardPath) && Utils.checkString(forwardTo)) {
            Command.VHistoryViewCommand command = new Command.VHistoryViewCommand(Command.CommandId.CiForwardFiles,vid);
            command.path = forwardPath;
            command.forward_to = forwardTo;
            CommandDispatcher.getInstance().sendCommand(command);
        }else{
            Log.e(LOG_TAG, "failed to forward: vid - "+vid+"; serverID - "+forwardPath);
        }
    }

    public static void forwardRecords(String ownerVID, ArrayList<String> destVIDs, ArrayList<String> guids) {
        // Only null lists are rejected; empty lists are still sent as they are.
        if(Utils.checkString(ownerVID) && destVIDs != null && guids != null) {
            Command.VHistoryViewCommand command = new Command.VHistoryViewCommand(Command.CommandId.CiForwardRecords,ownerVID);
            command.records_guids = guids;
            command.receivers = destVIDs;
            CommandDispatcher.getInstance().sendCommand(command);
        }else{
            Log.e(LOG_TAG, "failed to forward records: vid - "+ownerVID);
        }
    }


    /**
     * updates list of records format, some flags, etc
     */

    public static void updateRecordFlags(ArrayList<VHistoryRecord> records){
        // A null list is ignored. Each element goes through the single-record overload, which
        // itself skips null entries.
        if (records == null) return;
        for (VHistoryRecord item : records){
            updateRecordFlags(item);
        }
    }

    public static void updateRecordFlags(VHistoryRecord item) {
        if (item == null) return;
        ChatUtils.checkForBotMessage(App.sApp.get().getApplicationContext(), item);
        // datetimeString is rebuilt on every call, while date_dd_mm_y below is computed once and
        // kept while it is non-null.
        item.datetimeString = DateUtils.timeToStringForRecord(item.datetime);
        if (item.date_dd_mm_y == null){
            item.date_dd_mm_y = ContactPageAdapter.dateToString(item.date);
        }
        // Record types other than file and auth records skip this switch and only get their read
        // flags refreshed after it.
        switch (item.type){
            case VFileRecord:{
                if (item.files == null) break;
                for (VHistoryRecord.VFileTransferRecord file : item.files){
                    if (file != null){
                        // The preview flag is recomputed on every call because file state can
                        // change. The size string, like the date string, is kept once it is set.
                        file.fsItemWithContentPreview = fsItemWithContentPreview(item,file);
                        if (file.sizeStr == null)
                            file.sizeStr = Utils.formatSize(file.size);
                    }
                }
                break;
            }
            case VAuthRecord:{
                if (item.incoming){
                    // For an incoming auth record with auth_code AUTH_REQUEST, self_auth is copied
                    // from the creator's current contact entry when the two differ.
                    VContactList.ContactItem contact = VCContactList.getContact(item.created_by);
                    if( contact != null && item.auth_code == AuthStatuses.AUTH_REQUEST )
                        if(contact.self_auth != item.self_auth)
                            item.self_auth = contact.self_auth;
                }
                break;
            }
        }

        // update read flags for any record type
        item.updateReadFlags(item.peer_read,item.peer_read_count, item.peer_read_expected);

    }

    /**
     * The checks run in a fixed order. Two positive tests set the flag, then later negative tests
     * can clear it, so the last matching rule wins. For example, an image with a 100 by 80 content
     * preview but a cancelled status returns false. Any exception is caught and gives false,
     * including one from a null item when fsItem is null.
     */
    public static boolean fsItemWithContentPreview(VHistoryRecord item, VHistoryRecord.VFileTransferRecord file)  {
        try {
            if (file == null) return false;
            boolean _fsItemWithContentPreview = false;
            // Both positive cases also need Utils.isImage to accept the file name, so a name it
            // rejects never gets a preview.
            boolean isCorrectFileName = Utils.isImage(file.name);
            if (file.fsItem != null && file.fsItem.getState() == VHistoryRecord.FSStates.STATE_SYNCHED
                    && file.fsItem.localPath != null && isCorrectFileName) {
                // file downloaded and exists on device
                _fsItemWithContentPreview = true;
            }
            if (file.is_content_preview_set && file.content_width > 0 && file.content_height > 0 && isCorrectFileName) {
                //  file contentPreview: content, content_preview set
                _fsItemWithContentPreview = true;
            }
            if (file.getStatus() == VHistoryRecord.FileStatuses.STATUS_CANCEL) {
                // preview not supported for cancelled file
                _fsItemWithContentPreview = false;
            }
            // An outgoing file with no fsItem is treated as a failed upload. An incoming file
            // without fsItem can still keep a preview from its content-preview data.
            if (file.fsItem == null && !item.incoming) {
                // preview not supported for upload error
                _fsItemWithContentPreview = false;
            }
            if (file.fsItem != null && file.fsItem.deleted) {
                // preview not supported for deleted item
                _fsItemWithContentPreview = false;
            }
            if (file.fsItem != null && VHistoryRecord.FSStates.STATE_ERROR == file.fsItem.getState()) {
                _fsItemWithContentPreview = false;
            }
            return _fsItemWithContentPreview;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
