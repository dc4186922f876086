/*
 * Static helpers that fill an authorisation request view from a history record and report the
 * user's choice. bind shows the request message when present, decides whether the accept, decline,
 * ignore and blacklist buttons appear and wires them, then sets the title. Each click helper sends
 * the record's guid with one AuthStatuses value to the weakly held adapter listener, and returns
 * without effect if the listener is gone or the record is null.
 */
package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.view.View;

import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.views.custom.chat.ChatAuthView;

import java.lang.ref.WeakReference;

public class ChatAuthUtils {

    private ChatAuthUtils() {
        // empty
    }

    public static void bind(Context context, ChatAuthView authView, VHistoryRecord authRecord, int maxLinesCount, View.OnClickListener acceptClicklistener,
                            View.OnClickListener declineClicklistener, View.OnClickListener ignoreClicklistener, View.OnClickListener blacklistClickListener) {
        // A null record leaves the view untouched.
        if (authRecord != null) {
            // The message is hidden when Utils.checkString rejects it, but its text is still set
            // either way.
            authView.getAuthMsg().setVisibility(Utils.checkString(authRecord.auth_msg) ? View.VISIBLE : View.GONE);
            authView.getAuthMsg().setText(authRecord.auth_msg, maxLinesCount);
            // Buttons appear only for incoming records whose auth_code and self_auth are both
            // AUTH_REQUEST. When they are hidden, their click listeners are left as they were.
            boolean areButtonsVesible = authRecord.auth_code == AuthStatuses.AUTH_REQUEST && authRecord.self_auth == AuthStatuses.AUTH_REQUEST
                && authRecord.incoming;
            authView.setButtonsVisibility(areButtonsVesible ? View.VISIBLE : View.GONE);
            if (areButtonsVesible) {
                authView.getAuthAccept().setOnClickListener(acceptClicklistener);
                authView.getAuthDecline().setOnClickListener(declineClicklistener);
                authView.getAuthIgnore().setOnClickListener(ignoreClicklistener);
                authView.getAuthBlacklist().setOnClickListener(blacklistClickListener);
            }
            // The title is set last, after button visibility, using the title view's own context.
            authView.getAuthTitle().setText(authRecord.getTitle(authView.getAuthTitle().getContext()), maxLinesCount);
        }
    }

    /**
     * The four click helpers differ only in the status sent: AUTH_ACCEPT, AUTH_DENY, AUTH_IGNORE
     * or AUTH_BLACKLIST.
     */
    public static void acceptClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord authRecord) {
        if (listener == null || listener.get() == null || authRecord == null) {
            return;
        }
        listener.get().authClickListener(authRecord.guid, AuthStatuses.AUTH_ACCEPT);
    }

    public static void declineClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord authRecord) {
        if (listener == null || listener.get() == null || authRecord == null) {
            return;
        }
        listener.get().authClickListener(authRecord.guid, AuthStatuses.AUTH_DENY);
    }

    public static void ignoreClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord authRecord) {
        if (listener == null || listener.get() == null || authRecord == null) {
            return;
        }
        listener.get().authClickListener(authRecord.guid, AuthStatuses.AUTH_IGNORE);
    }

    public static void blacklistClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord authRecord) {
        if (listener == null || listener.get() == null || authRecord == null) {
            return;
        }
        listener.get().authClickListener(authRecord.guid, AuthStatuses.AUTH_BLACKLIST);
    }
}
