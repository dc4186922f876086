/*
 * Contract for a group chat bubble exposing message text plus separate join and open views.
 */
package com.belmedex.client.views.custom.chat;

import android.view.View;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatGroupChatView
    extends ChatView
{
    TextLayoutView getMessageView();

    View getJoinGroupChatView();

    View getOpenGroupChatView();
}
