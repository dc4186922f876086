/*
 * Base contract that every chat bubble interface extends: bind a history record with a listener
 * and display flags, mark the bubble selected, and hide the base.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;

public interface ChatView {

    void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean inMessageMode, boolean withPhoto,
            boolean withFrom, boolean withTime, boolean withStatus, boolean changeBackground,
            VHistoryRecord record);

    void setChatViewSelected(boolean selected);

    void hideBase();
}
