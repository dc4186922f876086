/*
 * Supplies the chat screen with its concrete message views: each factory method builds a new
 * B-prefixed view for one record kind, passing along the context and, for most kinds, the message
 * direction and image loader. isSameGroup decides whether two history records sit together in one
 * visual group. drawImage is a package-level helper the views use to paint a cached drawable,
 * optionally tinted, into a rectangle.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.views.custom.chat.ChatAskView;
import com.belmedex.client.views.custom.chat.ChatAuthView;
import com.belmedex.client.views.custom.chat.ChatCallView;
import com.belmedex.client.views.custom.chat.ChatFileView;
import com.belmedex.client.views.custom.chat.ChatFilesView;
import com.belmedex.client.views.custom.chat.ChatGroupChatAuthView;
import com.belmedex.client.views.custom.chat.ChatGroupChatView;
import com.belmedex.client.views.custom.chat.ChatImageView;
import com.belmedex.client.views.custom.chat.ChatNewsView;
import com.belmedex.client.views.custom.chat.ChatNoteView;
import com.belmedex.client.views.custom.chat.ChatPasswordView;
import com.belmedex.client.views.custom.chat.ChatSmsView;
import com.belmedex.client.views.custom.chat.ChatTaskView;
import com.belmedex.client.views.custom.chat.ChatTypingView;
import com.belmedex.client.views.custom.chat.ChatUnreadRecordsView;
import com.belmedex.client.views.custom.chat.ChatViewFactory;

public class BChat implements ChatViewFactory {

    /**
     * Returns true only when both records exist, r1 has creator, receiver, type and datetime set,
     * r2 has a datetime, and creator and receiver match by equals while type matches by ==. Both
     * datetimes must be present, but they are never compared, so records far apart in time can
     * still group.
     */
    @Override
    public boolean isSameGroup(VHistoryRecord r1, VHistoryRecord r2) {
        return r1 != null && r2 != null
                && r1.created_by != null && r1.receiver != null && r1.type != null && r1.datetime != null
                && r2.datetime != null
                && r1.created_by.equals(r2.created_by)
                && r1.receiver.equals(r2.receiver)
                && r1.type == r2.type;
    }

    /**
     * Every view getter returns a new instance on each call; none caches or reuses a view.
     */
    @Override
    public ChatAskView getChatAskView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatAskView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatCallView getChatCallView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatCallView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatFileView getChatFileView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatFileView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatImageView getChatImageView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatImageView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatPasswordView getChatPasswordView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatPasswordView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatTaskView getChatTaskView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatTaskView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatAuthView getChatAuthView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatAuthView(context, isIncoming, imageLoader);
    }

    /**
     * The group chat auth, unread records and typing views take only a context, with no direction
     * or image loader.
     */
    @Override
    public ChatGroupChatAuthView getGroupChatAuthView(Context context) {
        return new BGroupChatAuthView(context);
    }

    @Override
    public ChatFilesView getChatFilesView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatFilesView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatGroupChatView getChatGroupChatView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatGroupChatView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatNoteView getChatNoteView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatNoteView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatSmsView getChatSmsView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatSmsView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatNewsView getChatNewsView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        return new BChatNewsView(context, isIncoming, imageLoader);
    }

    @Override
    public ChatUnreadRecordsView getChatUnreadRecordsView(Context context) {
        return new BChatUnreadRecordsView(context);
    }

    @Override
    public ChatTypingView getChatTypingView(Context context) {
        return new BChatTypingView(context);
    }

    /**
     * Looks up the drawable by resource id in ChatResources and does nothing when it is null.
     */
    static void drawImage(Context context, Canvas canvas, Rect rect, int colorId, int drawableId) {
        Drawable drawable = ChatResources.getDrawable(drawableId);
        if (drawable != null) {
            // Tint and bounds are set on the result of mutate, so they are not applied to other
            // drawables built from the same resource state.
            drawable = drawable.mutate();
            drawable.setBounds(rect);
            // A colorId of 0 or below means no tint, and the drawable is drawn in its own colors.
            if (colorId > 0)
                drawable.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN);
            drawable.draw(canvas);
            // Clears the filter after drawing so the drawable does not keep this tint once the
            // call returns.
            drawable.clearColorFilter();
        }
    }

}
