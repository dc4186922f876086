/*
 * Contract for an SMS bubble: a text layout, two padding values, and a content width computed from
 * a given width.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatSmsView
    extends ChatView
{
    TextLayoutView getTextLayoutView();
    int getROPadding();
    int getLOPadding();
    int getContentWidth(final int width);
}
