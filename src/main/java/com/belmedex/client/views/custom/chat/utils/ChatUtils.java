package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belmedex.client.App;
import com.belmedex.client.R;
import com.belmedex.client.model.BotMessage;
import com.belmedex.client.model.InlineKeyboardReply;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCHistoryView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.google.gson.Gson;

/**
 * Static helpers shared by the chat rows of both styles: sender name and avatar, the buttons drawn
 * inside rows, the action and forward icons, the chat background and bot messages.
 */
public class ChatUtils {

    /**
     * Bot messages and the replies to their buttons travel as message text: this prefix followed
     * by the JSON of a BotMessage or an InlineKeyboardReply (see BotMessageKeyboardView).
     */
    public static final String BOT_MESSAGE_PREFIX = "#BOTMESSAGE#";

    private static final String INLINE_KEYBOARD_REPLY_TYPE = "inline_keyboard_reply";

    private static Drawable sForwardIcon;

    private ChatUtils() {
        // empty
    }

    /**
     * Shows the sender's name in nickView, limited to width, and, for incoming rows with avatars,
     * the sender's picture in avatarView. The name is the own account's name, the contact list
     * name, or else the login; with showLogins a login that differs from the name is added in
     * brackets.
     */
    public static void bindNickname(Context context, VHistoryRecord record, boolean useAvatars, boolean isIncoming,
                                    boolean showLogins, boolean isAllHistory, TextLayoutView nickView, int width,
                                    ImageView avatarView, ImageLoader imageLoader) {
        if (context == null || record == null || nickView == null) {
            return;
        }
        VID senderVid = VID.fromString(record.created_by);
        VAccount account = VDataStore.getInstance() != null ? VDataStore.getInstance().obtainObject(VAccount.class) : null;
        boolean isMe = account != null && account.vid != null && account.vid.fullID().equals(senderVid.fullID());
        VContactList.ContactItem contact = isMe ? null : VCContactList.getContact(record.created_by);

        String login = senderVid.getLogin();
        String name;
        if (isMe) {
            name = account.formatNickName();
        } else if (contact != null) {
            name = contact.formatNickName();
        } else {
            name = login;
        }
        if (TextUtils.isEmpty(name)) {
            name = login;
        }
        if (showLogins && !TextUtils.isEmpty(login) && !login.equals(name)) {
            name = name + " (" + login + ")";
        }
        nickView.setText(name, width, TextUtils.TruncateAt.END);

        // In all-history mode the rows of both sides carry the sender's picture.
        if (avatarView != null && useAvatars && (isIncoming || isAllHistory)) {
            LetterTileDrawable.setLetterTileDrawable(context, avatarView, record.created_by, senderVid, contact,
                    isMe, account, Android.sChatAvatarSize, LetterTileDrawable.Type.Letter);
            if (imageLoader != null) {
                if (isMe) {
                    imageLoader.loadSelfImage(avatarView);
                } else if (contact != null && (contact.avatar_exists || contact.private_avatar_exists)) {
                    imageLoader.loadContactImage("chat", contact, avatarView, contact.private_avatar_exists);
                }
            }
        }
    }

    /**
     * Parses text that starts with BOT_MESSAGE_PREFIX; returns null for any other text or for JSON
     * that can't be read.
     */
    public static BotMessage textToBotMessage(String text) {
        if (text == null || !text.startsWith(BOT_MESSAGE_PREFIX)) {
            return null;
        }
        try {
            return new Gson().fromJson(text.substring(BOT_MESSAGE_PREFIX.length()), BotMessage.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills record.botMessage (a bot's message with its keyboard) or record.botMessageReply (the
     * button pressed in answer) when the record's text is a bot message; other records are left
     * as they are.
     */
    public static void checkForBotMessage(Context context, VHistoryRecord record) {
        if (record == null || record.content == null || record.content.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (VHistoryRecord.VRecordContentItem item : record.content) {
            if (item != null && item.type == VHistoryRecord.TYPE_CONTENT_TEXT && item.data != null) {
                text.append(item.data);
            }
        }
        BotMessage botMessage = textToBotMessage(text.toString());
        if (botMessage == null) {
            return;
        }
        if (INLINE_KEYBOARD_REPLY_TYPE.equals(botMessage.type)) {
            try {
                record.botMessageReply = new Gson().fromJson(text.substring(BOT_MESSAGE_PREFIX.length()), InlineKeyboardReply.class);
            } catch (Exception e) {
                record.botMessageReply = null;
            }
        } else {
            record.botMessage = botMessage;
        }
    }

    /**
     * Draws the "more actions" icon (three dots) into rect.
     */
    public static void drawActions(Context context, Canvas canvas, Rect rect) {
        Drawable drawable = ChatResources.getDrawable(R.drawable.ic_more_vert_black);
        if (drawable == null || canvas == null || rect == null) {
            return;
        }
        // mutate keeps the tint off other users of the cached drawable; the filter is cleared
        // after drawing as well.
        drawable = drawable.mutate();
        // The image runs a quarter of the rect past its right edge: 30x24dp for its word.
        drawable.setBounds(rect.left, rect.top, rect.right + rect.width() / 4, rect.bottom);
        drawable.setColorFilter(ContextCompat.getColor(context, R.color.tint_757575), PorterDuff.Mode.SRC_IN);
        drawable.draw(canvas);
        drawable.clearColorFilter();
    }

    /**
     * Draws the forward button into rect: a translucent circle with a white forward arrow, inset
     * by a quarter of the size at the top and bottom and a twelfth at the sides.
     */
    public static void drawForward(Canvas canvas, Rect rect) {
        if (canvas == null || rect == null || rect.isEmpty()) {
            return;
        }
        Drawable background = Drawables.getForwardBackground();
        if (background != null) {
            background.setBounds(rect);
            background.draw(canvas);
        }
        if (sForwardIcon == null && App.sApp != null && App.sApp.get() != null) {
            Drawable icon = ContextCompat.getDrawable(App.sApp.get(), R.drawable.vector_forward);
            if (icon != null) {
                sForwardIcon = icon.mutate();
                sForwardIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            }
        }
        if (sForwardIcon != null) {
            int inset = rect.width() / 4;
            // A third of the inset at the sides: a 36dp circle gives the image 30x18dp for its word.
            sForwardIcon.setBounds(rect.left + inset / 3, rect.top + inset, rect.right - inset / 3, rect.bottom - inset);
            sForwardIcon.draw(canvas);
        }
    }

    /**
     * Same answer as VCHistoryView.fsItemWithContentPreview: whether the file's picture can be
     * shown in the chat.
     */
    public static boolean fsItemWithContentPreview(VHistoryRecord record, VHistoryRecord.VFileTransferRecord file) {
        return VCHistoryView.fsItemWithContentPreview(record, file);
    }

    /**
     * Flat text button of a B-style row: the upper-case caption in the primary colour, centred
     * within its bounds.
     */
    public static void initTextLayoutButton(TextLayoutView view, int textResId) {
        Context context = view.getContext();
        int hPadding = Android.dpToSz(8);
        int vPadding = Android.dpToSz(10);
        view.setPadding(hPadding, vPadding, hPadding, vPadding);
        view.setTextSize(Android.sChatMessagesTextSize - 2);
        view.setTextColor(Android.getColor(context, R.color.primary_color));
        view.setText(context.getString(textResId).toUpperCase(), android.text.Layout.Alignment.ALIGN_CENTER);
        view.setClickable(true);
    }

    /**
     * Outlined text button: the upper-case caption in the primary colour on the blue outline
     * background, centred within its bounds.
     */
    public static void initTextLayoutOutlineButtonBChat(TextLayoutView view, int textResId) {
        Context context = view.getContext();
        view.setBackgroundResource(R.drawable.button_blue_outline);
        int hPadding = Android.dpToSz(12);
        int vPadding = Android.dpToSz(8);
        view.setPadding(hPadding, vPadding, hPadding, vPadding);
        view.setTextSize(Android.sChatMessagesTextSize - 2);
        view.setTextColor(Android.getColor(context, R.color.primary_color));
        view.setBold();
        view.setText(context.getString(textResId).toUpperCase(), android.text.Layout.Alignment.ALIGN_CENTER);
        view.setClickable(true);
    }

    /**
     * Gives a chat area its background colour of the current theme.
     */
    public static void setChatBackground(View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.window_background));
    }
}
