/*
 * Contract for an unread-records view exposing only its text layout.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatUnreadRecordsView
    extends ChatView
{
    TextLayoutView getTextLayoutView();
}
