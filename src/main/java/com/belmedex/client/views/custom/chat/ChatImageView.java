/*
 * Contract for an image bubble: callers set download progress, toggle the download, pause and
 * action controls, report the file size or an error, and resize the preview, while the preview
 * ImageView and the file click listener are read back.
 */
package com.belmedex.client.views.custom.chat;

import android.view.View;
import android.widget.ImageView;

import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;

public interface ChatImageView
    extends ChatView
{
    ImageView getContentPreviewImage();

    void setDownloadProgress(int progress);

    void setDownloadVisible(final boolean visible);

    void setActionsVisible(final boolean visible);
    void setPauseDownloadVisible(final boolean visible);

    /**
     * Unlike the boolean setters above, this one takes an int visibility value.
     */
    void setDownloadStatusLayoutVisibility(final int visibility);

    void setFileSize(final boolean isError, final String fileSize);

    void resizeImageTo(final Utils.Size newSize);

    View.OnClickListener getOnFileClickListener();


    /**
     * The widest bind overload, adding an image loader, a record string and the file-transfer
     * record.
     */
    void bind(final ContactPageAdapter.ContactPageAdapterListener listener,
              final boolean inMessageMode, final boolean withPhoto, final boolean withFrom,
              final boolean withTime, final boolean withStatus, final boolean changeBackground, final VHistoryRecord record, final ImageLoader imageLoader, final String recordString, final VHistoryRecord.VFileTransferRecord fileRecord);

}
