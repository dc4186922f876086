package com.belmedex.client.views.custom.chat.utils;

import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatGroupChatAuthView;

/**
 * Static helper that binds a group chat authorization record (someone joined, left or was added)
 * to a ChatGroupChatAuthView.
 */
public class ChatGroupChatAuthUtils {

    private ChatGroupChatAuthUtils() {
        // empty
    }

    /**
     * Shows the record's title, wrapped to the chat width less the text's own margins.
     */
    public static void bind(ChatGroupChatAuthView view, VHistoryRecord record) {
        if (view == null || record == null) {
            return;
        }
        TextLayoutView textView = view.getTextLayoutView();
        String title = record.getTitle(textView.getContext());
        textView.setText(title == null ? "" : title, Android.getChatWidth(), true);
    }
}
