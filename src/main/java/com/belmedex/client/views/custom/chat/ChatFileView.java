/*
 * Contract for a single-file bubble: callers push download progress, file name, error text and the
 * visibility of actions and image, and read back the pause control, progress bar and file size
 * view.
 */
package com.belmedex.client.views.custom.chat;

import android.view.View;
import android.widget.ImageView;

import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatFileView
    extends ChatView
{
    void setDownloadProgress(int progress);

    void setFileName(String fileName);

    void setError(String error);

    void setActionsVisible(boolean visible);

    void setImageVisible(boolean visible);

    /**
     * Overloads the inherited bind with a file-transfer record, so implementations must still
     * provide the eight-argument ChatView bind as well.
     */
    void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean inMessageMode, boolean withPhoto, boolean withFrom,
            boolean withTime, boolean withStatus, boolean changeBackground, VHistoryRecord record, VHistoryRecord.VFileTransferRecord fileRecord);

    ImageView getPauseDownloadView();

    View getDownloadProgressBar();

    boolean withForward();

    TextLayoutView getFileSizeView();
}
