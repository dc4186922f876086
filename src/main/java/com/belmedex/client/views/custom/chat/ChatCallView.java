/*
 * Contract for a call bubble exposing title and message text layouts plus accept, ignore, decline
 * and finish action layouts.
 */
package com.belmedex.client.views.custom.chat;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatCallView
    extends ChatView
{
    TextLayoutView getCallTitle();

    TextLayoutView getCallMsg();

    TextLayoutView getCallAccept();

    TextLayoutView getCallIgnore();

    TextLayoutView getCallDecline();

    TextLayoutView getCallFinish();
}
