/*
 * Contract for a note bubble whose only extra member is its text layout.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatNoteView
    extends ChatView
{
    TextLayoutView getTextLayoutView();
}
