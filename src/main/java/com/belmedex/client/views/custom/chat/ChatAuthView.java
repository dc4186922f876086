/*
 * Contract for an authorization request bubble: title, message and four action text layouts, with
 * button visibility set by an int rather than a boolean.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatAuthView
    extends ChatView
{
    TextLayoutView getAuthTitle();

    TextLayoutView getAuthMsg();

    TextLayoutView getAuthAccept();

    TextLayoutView getAuthIgnore();

    TextLayoutView getAuthDecline();

    TextLayoutView getAuthBlacklist();

    void setButtonsVisibility(int visibility);
}
