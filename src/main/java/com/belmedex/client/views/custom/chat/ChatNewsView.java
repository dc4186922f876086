/*
 * Contract for a news bubble exposing title and body text layouts and a show-news action layout.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatNewsView
    extends ChatView
{
    TextLayoutView getTitleLayoutView();

    TextLayoutView getTextLayoutView();

    TextLayoutView getShowNewsView();
}
