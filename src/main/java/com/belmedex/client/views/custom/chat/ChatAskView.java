/*
 * Contract for a question bubble exposing question and answer text layouts, three reply views, and
 * a boolean switch for the buttons.
 */
package com.belmedex.client.views.custom.chat;

import android.view.View;

import com.belmedex.client.views.custom.TextLayoutView;

public interface ChatAskView
    extends ChatView
{
    TextLayoutView getQuestionLayout();

    TextLayoutView getAnswerLayout();

    View getYesView();

    View getNoView();

    View getDontKnowNoView();

    void setButtonsVisible(boolean visible);
}
