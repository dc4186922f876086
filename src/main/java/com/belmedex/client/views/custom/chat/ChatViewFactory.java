/*
 * Builds each kind of chat bubble for a context and decides whether consecutive history records
 * belong to one group; each getter returns one of the ChatView subtypes, which expose bind. Most
 * getters take the message direction and an ImageLoader, while the group chat auth, unread-records
 * and typing getters take only a context.
 */
package com.belmedex.client.views.custom.chat;

import android.content.Context;

import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;

public interface ChatViewFactory
{
    /**
     * Takes the current record and the one before it, so callers compare neighbours in history
     * order.
     */
    boolean isSameGroup(VHistoryRecord currentRecord, VHistoryRecord previousRecord);

    ChatGroupChatView getChatGroupChatView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatGroupChatAuthView getGroupChatAuthView(Context context);

    ChatAuthView getChatAuthView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatAskView getChatAskView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatNoteView getChatNoteView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatSmsView getChatSmsView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatTaskView getChatTaskView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatCallView getChatCallView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatUnreadRecordsView getChatUnreadRecordsView(Context context);

    ChatTypingView getChatTypingView(Context context);

    ChatImageView getChatImageView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatPasswordView getChatPasswordView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatNewsView getChatNewsView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatFileView getChatFileView(Context context, boolean isIncoming, ImageLoader imageLoader);

    ChatFilesView getChatFilesView(Context context, boolean isIncoming, ImageLoader imageLoader);
}
