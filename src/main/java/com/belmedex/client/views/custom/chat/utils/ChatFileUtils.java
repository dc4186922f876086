/*
 * Static helpers that turn a file transfer record and its local file item into the state of a chat
 * file view and route file actions to the adapter listener. Three predicates classify the item as
 * synched, paused or uploading; bindChatFileView uses them to show or hide progress, pause and
 * image views and to pick an error or the file name, and getFileIconInfo picks an icon and tint.
 * The action helpers choose between open, continue, download, pause and forward calls on the
 * weakly held listener, and do nothing when it is gone or their records are null.
 */
package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryRecord.FSStates;
import com.belmedex.client.model.VHistoryRecord.FileStatuses;
import com.belmedex.client.model.VHistoryRecord.VFileTransferRecord;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.custom.chat.ChatFileView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ChatFileUtils {

    /**
     * Callback for a view that asks a child to be redrawn.
     */
    public interface InvalidateChildListener {
        void invalidate(View v);
    }
    public static void pauseDownload(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fti == null || fileRecord == null) {
            return;
        }
        // Same call as pauseDownloadFile below.
        listener.get().pauseDownloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid);
    }

    public static void fileClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fileRecord == null || fti == null) {
            return;
        }
        // Synched files open; otherwise a paused download that already has a local path continues,
        // and anything else starts a fresh download.
        if (isFileSynched(fti)) {
            listener.get().fileClickListener(fileRecord, fti.name, fti.fsItem.localPath, fti.fsItem.guid, fti.creatorFsGuid, fti.fsItem.is_encrypted);
        } else {
            if (isFilePaused(fti) && fti.fsItem != null && Utils.checkString(fti.fsItem.localPath)) {
                listener.get().continueDownloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid);
            } else {
                listener.get().downloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid, false);
            }
        }
    }

    /**
     * Synched means the item exists, is in the synched state and has a non-empty local path.
     */
    public static boolean isFileSynched(VFileTransferRecord fti) {
        return (fti.fsItem != null && fti.fsItem.getState() == FSStates.STATE_SYNCHED && Utils.checkString(fti.fsItem.localPath));
    }

    public static boolean isFilePaused(VFileTransferRecord fti) {
        // A missing file item, an explicit pause flag, the paused state or the unknown state all
        // count as paused.
        return fti.fsItem == null || fti.fsItem.is_paused || fti.fsItem.getState() == FSStates.STATE_PAUSED || fti.fsItem.getState() == FSStates.STATE_UNKNOWN;
    }

    private static boolean isUploading(VFileTransferRecord fti) {
        return (fti.fsItem != null && (fti.fsItem.getState() == FSStates.STATE_UPLOAD_PENDING || fti.fsItem.getState() == FSStates.STATE_UPLOADING));
    }

    /**
     * True for a cancelled transfer, an outgoing record with no file item, a deleted item or an
     * item in the error state.
     */
    private static boolean isFileStateError(VHistoryRecord fileRecord, VFileTransferRecord fti) {
        return (fti != null && fti.getStatus() == FileStatuses.STATUS_CANCEL ||
                (fti.fsItem == null && !fileRecord.incoming) ||
                (fti.fsItem != null && fti.fsItem.deleted)) ||
                (fti.fsItem != null && FSStates.STATE_ERROR == fti.fsItem.getState());
    }

    /**
     * Returns null when there is no error; the file name is shortened to 25 characters in both
     * messages.
     */
    private static String getFileError(Context context, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        String errorMsg = null;
        // Cancelled, outgoing-without-item and deleted cases all report cancellation by the
        // sender; only the error state reports a failure.
        if ((fti != null && fti.getStatus() == FileStatuses.STATUS_CANCEL) ||
                (fti.fsItem == null && !fileRecord.incoming) ||
                (fti.fsItem != null && fti.fsItem.deleted)) {
            errorMsg = String.format(context.getString(R.string.file_transfer_for_s_was_cancelled_by_sender),
                    Utils.removeMiddle(fti.name, 25));
        } else if (fti != null && fti.fsItem != null && FSStates.STATE_ERROR == fti.fsItem.getState()) {
            String fileName = Utils.removeMiddle(fti.name, 25);
            errorMsg = String.format(Locale.getDefault(), context.getString(R.string.file_transfer_for_1_failed), fileName);
        }
        return errorMsg;
    }

    public static void bindChatFileView(View childView, ChatFileView ownerView, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        boolean isFilePaused = isFilePaused(fti);
        boolean isFileSynched = isFileSynched(fti);
        boolean isFileUploading = isUploading(fti);
        // An upload whose item has no local path is treated like a finished or paused file: no
        // progress or pause view.
        boolean isUploadWithoutFile = isFileUploading && !Utils.checkString(fti.fsItem.localPath);
        // Views with forwarding show actions only once the file is synched; other views always
        // show them.
        if (ownerView.withForward()) {
            ownerView.setActionsVisible(isFileSynched(fti));
        } else {
            ownerView.setActionsVisible(true);
        }
        ownerView.getDownloadProgressBar().setVisibility((isFilePaused || isFileSynched || isUploadWithoutFile) ? View.GONE : View.VISIBLE);
        ownerView.getPauseDownloadView().setVisibility((isFilePaused || isFileSynched || isUploadWithoutFile) ? View.GONE : View.VISIBLE);
        ownerView.setImageVisible((isFilePaused || isFileSynched || isUploadWithoutFile) ? false : true);
        if (!isFilePaused && !isFileSynched && fti.fsItem != null) {
            // Progress 512 of size 2048 gives 512 * 100 / 2048 = 25 percent; a zero size shows 100
            // instead of dividing by zero.
            int percent = (fti.fsItem.size != 0) ? (int) (fti.fsItem.progress * 100 / fti.fsItem.size) : 100;
            ownerView.setDownloadProgress(percent);
        }
        String errorMsg = getFileError(childView.getContext(), fileRecord, fti);
        ownerView.getFileSizeView().setText(fti == null ? "" : fti.sizeStr);
        // An error message replaces the file name; the size text is set in both cases.
        if (Utils.checkString(errorMsg)) {
            ownerView.setError(errorMsg);
        } else {
            ownerView.setFileName(fti == null ? "" : fti.name);
        }
    }

    /**
     * Holds a drawable and a colour resource id; -1 in either marks it unset.
     */
    public static class IconInfo {
        public int mIconId;
        public int mColor;
        public IconInfo() {
            mIconId = -1;
            mColor = -1;
        }

        /**
         * Valid only when both ids are positive, so a fresh instance is invalid.
         */
        public boolean isValid() {
            return mIconId > 0 && mColor > 0;
        }

    }
    /**
     * Returns an instance that is always filled: a generic outline icon with a grey tint unless a
     * rule below replaces them.
     */
    public static IconInfo getFileIconInfo(VHistoryRecord fileRecord, VFileTransferRecord fti) {

        boolean isFileUploading = (fti != null && fti.fsItem != null && fti.fsItem.exists &&
                (fti.fsItem.getState() == FSStates.STATE_UPLOADING || fti.fsItem.getState() == FSStates.STATE_UPLOAD_PENDING));

        IconInfo info = new IconInfo();
// Contour
        info.mIconId = R.drawable.vector_file_outline_copy;
        info.mColor = R.color.tint_757575;
        if(fti != null) {
        	if(Utils.isOggOrWav(fti.name)) {
        		info.mIconId = R.drawable.speaker_outline;
        	}

        	// Checked after the audio test, so a name matching both gets the image icon.
        	if(Utils.isImage(fti.name)) {
        		info.mIconId = R.drawable.vector_image_outline;
        	}
        }
        // Synched files keep their type icon but switch to the primary colour.
        if (isFileSynched(fti)) {
            info.mColor = R.color.primary_color;
        } else {
            // Unsynched files without an error get an upload or download arrow; on error the type
            // icon stays.
            if (!isFileStateError(fileRecord, fti)) {
                info.mIconId = isFileUploading ? R.drawable.ic_file_upload_white :
                        R.drawable.ic_file_download_white;
            }
        }
        return info;
    }

    public static void forwardFile(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fti == null || fileRecord == null) {
            return;
        }
        listener.get().forwardFile(fti.name, fileRecord.guid, fti.serverID);
    }

    public static void showFile(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fti == null || fti.fsItem == null || fileRecord == null) {
            return;
        }
        // Unlike fileClicked, passes the file item's server_id rather than the transfer's
        // creatorFsGuid, and needs a file item.
        listener.get().fileClickListener(fileRecord, fti.name, fti.fsItem.localPath, fti.fsItem.guid, fti.fsItem.server_id, fti.fsItem.is_encrypted);
    }

    public static void beginDownloadFile(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fti == null || fileRecord == null) {
            return;
        }
        // Only the explicit pause flag selects continue here; fileClicked also checks the state
        // and local path.
        if (fti.fsItem != null && fti.fsItem.is_paused) {
            listener.get().continueDownloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid);
        } else {
            listener.get().downloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid, false);
        }
    }

    public static void pauseDownloadFile(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord fileRecord, VFileTransferRecord fti) {
        if (listener == null || listener.get() == null || fileRecord == null || fti == null) {
            return;
        }
        listener.get().pauseDownloadClickListener(fileRecord.guid, fti.serverID, fti.creatorFsGuid);
    }

    /**
     * A null record gives false; a record with an empty file list gives true.
     */
    public static boolean isAllFilesSynched(VHistoryRecord fileRecord) {
        if (fileRecord == null) {
            return false;
        }
        for (VFileTransferRecord fti: fileRecord.files) {
            if (!isFileSynched(fti)) {
                return false;
            }
        }
        return true;
    }

}
