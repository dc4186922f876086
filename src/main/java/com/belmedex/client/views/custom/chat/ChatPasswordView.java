/*
 * Contract for a password bubble exposing title and description text layouts and a switch for
 * action visibility.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatPasswordView
    extends ChatView
{
    TextLayoutView getTitleView();

    TextLayoutView getDescriptionView();

    void setActionsVisible(boolean visible);
}
