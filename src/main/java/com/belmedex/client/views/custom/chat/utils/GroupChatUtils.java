/*
 * Static helpers for a chat item that shows a group chat invitation. bind fills the item with the
 * invitation text and shows either the join or the open button, depending on whether the forum id
 * is already in the stored contact list. openChat and joinChat pass the record's forum id, access
 * code, key and name to a listener held through a weak reference. The caller supplies both button
 * click listeners.
 */
package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.custom.chat.ChatGroupChatView;

import java.lang.ref.WeakReference;

public class GroupChatUtils {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private GroupChatUtils() {
    }

    public static void bind(Context context, ChatGroupChatView groupChatView, VHistoryRecord record, int nameSize,
                            View.OnClickListener joinClick, View.OnClickListener openClick) {

        // A null record or view leaves the item unchanged, including its old listeners and
        // visibility.
        if (record != null && groupChatView != null) {

            // Incoming records use the received wording and outgoing ones the sent wording; in
            // both, forumName fills the format placeholder.
            String text = String.format(record.incoming ? context.getString(R.string.invite_forum_received) :
                    context.getString(R.string.invite_forum_sent), record.forumName);
            groupChatView.getMessageView().setText(text, nameSize);
            groupChatView.getJoinGroupChatView().setOnClickListener(joinClick);
            groupChatView.getOpenGroupChatView().setOnClickListener(openClick);

            VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
            // A missing contact list gives a null item, so the forum then counts as not joined.
            VContactList.ContactItem contactItem = contactList != null ? contactList.getContact(record.forumId) : null;

            // The group chat is already in the contact list, so it can be opened instead of joined
            boolean alreadyInForum = contactList != null && contactItem != null;

            // Both visibilities come from the same flag, so after bind exactly one of the two
            // buttons is shown.
            groupChatView.getOpenGroupChatView().setVisibility(
                    alreadyInForum ? View.VISIBLE : View.GONE);

            groupChatView.getJoinGroupChatView().setVisibility(
                    alreadyInForum ? View.GONE : View.VISIBLE);
        }
    }

    public static void openChat(WeakReference<ContactPageAdapter.ContactPageAdapterListener> adapterListener,
                                VHistoryRecord record) {

        // Does nothing when the reference is null, its listener has been collected, or the record
        // is null.
        if (adapterListener != null && adapterListener.get() != null && record != null)
            adapterListener.get().onForumOpen(record.forumId, record.forumAccessCode, record.forumKey, record.forumName);
    }

    public static void joinChat(WeakReference<ContactPageAdapter.ContactPageAdapterListener> adapterListener,
                                VHistoryRecord record) {

        // Same guards as openChat; the only difference is that it calls onForumJoin.
        if (adapterListener != null && adapterListener.get() != null && record != null)
            adapterListener.get().onForumJoin(record.forumId, record.forumAccessCode, record.forumKey, record.forumName);
    }
}
