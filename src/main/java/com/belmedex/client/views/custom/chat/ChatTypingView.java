/*
 * Contract for a typing indicator: a text layout plus a setter taking an empty flag and text.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatTypingView
    extends ChatView
{
    TextLayoutView getTextLayoutView();

    void setText(boolean empty, String text);
}
