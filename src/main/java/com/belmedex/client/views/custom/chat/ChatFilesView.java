/*
 * Contract for a multi-file bubble exposing forward-all and download-all controls and the
 * container holding the per-file child views.
 */
package com.belmedex.client.views.custom.chat;

import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;

public interface ChatFilesView
    extends ChatView
{
    View getForwardAllView();

    View getDownloadAllView();

    ViewGroup getFilesContainer();

    /**
     * Adds an ImageLoader and a sender name to the inherited bind arguments; both overloads must
     * be implemented.
     */
    void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean inMessageMode, boolean withPhoto, boolean withFrom,
            boolean withTime, boolean withStatus, boolean changeBackground, VHistoryRecord record,
            ImageLoader imageLoader, String fromName);
}
