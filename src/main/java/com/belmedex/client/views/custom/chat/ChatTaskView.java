/*
 * Contract for a task bubble whose only extra member is its title layout.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatTaskView
    extends ChatView
{
    TextLayoutView getTitleView();
}
