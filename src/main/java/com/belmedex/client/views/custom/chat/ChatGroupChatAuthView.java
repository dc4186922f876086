/*
 * Contract for a group chat authorization bubble exposing only its single text layout.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatGroupChatAuthView
    extends ChatView
{
    TextLayoutView getTextLayoutView();
}
