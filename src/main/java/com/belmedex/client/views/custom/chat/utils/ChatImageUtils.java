package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryRecord.FSStates;
import com.belmedex.client.model.VHistoryRecord.FileStatuses;
import com.belmedex.client.model.VHistoryRecord.VFileTransferRecord;
import com.belmedex.client.model.VTempFileLoader;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.custom.chat.ChatImageView;

/**
 * Static helper that binds an image file transfer to a ChatImageView: which controls show for the
 * transfer state, the progress, the size or error label, and the picture itself.
 */
public class ChatImageUtils {

    private ChatImageUtils() {
        // empty
    }

    /**
     * The picture comes from the downloaded file when it is on the device (and not encrypted),
     * otherwise from the content preview the core has saved for it. A preview that exists on the
     * server but not yet here is asked for once, for the chat vid, through VTempFileLoader; the
     * answer comes back as file_content_preview and the row is bound again.
     */
    public static void bindChatImageView(Context context, ChatImageView imageView, VHistoryRecord record,
                                         VFileTransferRecord fti, ImageLoader imageLoader, String vid) {
        if (imageView == null || record == null || fti == null) {
            return;
        }
        boolean isSynched = ChatFileUtils.isFileSynched(fti);
        boolean isPaused = ChatFileUtils.isFilePaused(fti);
        boolean isError = fti.getStatus() == FileStatuses.STATUS_CANCEL
                || (fti.fsItem == null && !record.incoming)
                || (fti.fsItem != null && (fti.fsItem.deleted || fti.fsItem.getState() == FSStates.STATE_ERROR));
        boolean isInProgress = !isSynched && !isPaused && !isError;

        imageView.setActionsVisible(isSynched);
        imageView.setDownloadVisible(!isSynched && !isInProgress && !isError);
        imageView.setPauseDownloadVisible(isInProgress);
        imageView.setDownloadStatusLayoutVisibility(isInProgress ? View.VISIBLE : View.GONE);
        if (isInProgress && fti.fsItem != null) {
            // A size of 0 shows 100 instead of dividing by zero.
            int percent = fti.fsItem.size != 0 ? (int) (fti.fsItem.progress * 100 / fti.fsItem.size) : 100;
            imageView.setDownloadProgress(percent);
        }

        if (isError) {
            imageView.setFileSize(true, String.format(context.getString(R.string.file_transfer_for_1_failed),
                    Utils.removeMiddle(fti.name, 25)));
        } else {
            // The size label is shown until the file is on the device.
            imageView.setFileSize(!isSynched, fti.sizeStr);
        }

        if (imageLoader == null) {
            return;
        }
        if (isSynched && !fti.fsItem.is_encrypted) {
            imageLoader.loadImage(fti.fsItem.localPath, imageView.getContentPreviewImage());
        } else if (!TextUtils.isEmpty(fti.content_preview_file)) {
            imageLoader.loadImage(fti.content_preview_file, imageView.getContentPreviewImage());
        } else if (fti.is_content_preview_set && !isError
                && fti.content_preview_status == VHistoryRecord.ContentPreviewStatus.NOT_LOADED) {
            // Marked at once, so rebinding while the answer is on its way asks only once.
            fti.content_preview_status = VHistoryRecord.ContentPreviewStatus.LOADED;
            VTempFileLoader.getContentPreview(vid, record.guid, fti.creatorFsGuid,
                    context.getCacheDir().getAbsolutePath());
        }
    }
}
