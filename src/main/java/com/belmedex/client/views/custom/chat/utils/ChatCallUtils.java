/*
 * Static helpers that fill a call record view and report button presses. bind sets the title,
 * hides all four buttons, then shows only those that fit the call state, the call direction and
 * whether this device took part, and shows the duration once the call is finished. Listeners are
 * attached to all four buttons whatever their visibility. The click helpers send the record's guid
 * and a fixed action code to the weakly held adapter listener, and skip the call when that
 * listener is gone or the record is null.
 */
package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.custom.chat.ChatCallView;

import java.lang.ref.WeakReference;

public class ChatCallUtils {

    private ChatCallUtils() {
        // empty
    }

    public static void bind(Context context, ChatCallView callView, VHistoryRecord callRecord, int maxLinesCount, View.OnClickListener acceptClickListener,
                            View.OnClickListener declineClickListener, View.OnClickListener ignoreClickListener, View.OnClickListener finishClickListener) {
        // A null record or view leaves everything unchanged.
        if (callRecord == null || callView == null) {
            return;
        }
        callView.getCallTitle().setText(callRecord.getTitle(context), maxLinesCount);
        // All buttons start hidden, so each branch below only needs to reveal what it shows.
        callView.getCallAccept().setVisibility(View.GONE);
        callView.getCallIgnore().setVisibility(View.GONE);
        callView.getCallDecline().setVisibility(View.GONE);
        callView.getCallFinish().setVisibility(View.GONE);
        VHistoryRecord.CallState state = callRecord.getCallState();
        if (state == VHistoryRecord.CallState.STATE_CALLING) {
            // A ringing incoming call offers accept, ignore and decline.
            if (callRecord.incoming) {
                callView.getCallAccept().setVisibility(View.VISIBLE);
                callView.getCallIgnore().setVisibility(View.VISIBLE);
                callView.getCallDecline().setVisibility(View.VISIBLE);
                callView.getCallFinish().setVisibility(View.GONE);
            } else {
                // A ringing outgoing call shows finish only on this device; placed from elsewhere,
                // every button stays hidden.
                if (callRecord.this_resource) {
                    callView.getCallAccept().setVisibility(View.GONE);
                    callView.getCallIgnore().setVisibility(View.GONE);
                    callView.getCallDecline().setVisibility(View.GONE);
                    callView.getCallFinish().setVisibility(View.VISIBLE);
                }
            }
        } else if (state == VHistoryRecord.CallState.STATE_ACTIVE || state == VHistoryRecord.CallState.STATE_CONNECTING) {
            if (callRecord.this_resource) {
                callView.getCallAccept().setVisibility(View.GONE);
                callView.getCallIgnore().setVisibility(View.GONE);
                callView.getCallDecline().setVisibility(View.GONE);
                callView.getCallFinish().setVisibility(View.VISIBLE);
            } else {
                callView.getCallAccept().setVisibility(View.GONE);
                callView.getCallIgnore().setVisibility(View.GONE);
                callView.getCallDecline().setVisibility(View.GONE);
                callView.getCallFinish().setVisibility(View.GONE);
            }
        } else {
            callView.getCallAccept().setVisibility(View.GONE);
            callView.getCallIgnore().setVisibility(View.GONE);
            callView.getCallDecline().setVisibility(View.GONE);
            callView.getCallFinish().setVisibility(View.GONE);
        }
        // call_state is range-checked before indexing values(), so an out-of-range value counts as
        // not finished instead of throwing.
        boolean isCallFinished = callRecord.call_state < VHistoryRecord.CallState.values().length &&
                callRecord.call_state >= 0 && callRecord.call_state < VHistoryRecord.CallState.values().length &&
                VHistoryRecord.CallState.values()[callRecord.call_state] == VHistoryRecord.CallState.STATE_FINISHED;

        callView.getCallMsg().setVisibility(isCallFinished ? View.VISIBLE : View.GONE);
        if (isCallFinished) {
            // Shown as the duration_ string, a space, then the raw duration field.
            callView.getCallMsg().setText(context.getResources().getString(R.string.duration_) + " " + callRecord.duration, maxLinesCount);
        }
        // Listeners are set even on hidden buttons; a hidden button takes no taps, so this is
        // harmless.
        callView.getCallAccept().setOnClickListener(acceptClickListener);
        callView.getCallIgnore().setOnClickListener(ignoreClickListener);
        callView.getCallDecline().setOnClickListener(declineClickListener);
        callView.getCallFinish().setOnClickListener(finishClickListener);
    }

    public static void acceptClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord callRecord) {
        if (listener == null || listener.get() == null || callRecord == null) {
            return;
        }
        // Codes sent per helper: 3 accept, 6 ignore, 5 decline, 2 finish.
        listener.get().callClickListener(callRecord.guid, 3);
    }

    public static void ignoreClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord callRecord) {
        if (listener == null || listener.get() == null || callRecord == null) {
            return;
        }
        listener.get().callClickListener(callRecord.guid, 6);
    }

    public static void declineClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord callRecord) {
        if (listener == null || listener.get() == null || callRecord == null) {
            return;
        }
        listener.get().callClickListener(callRecord.guid, 5);
    }

    public static void finishClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord callRecord) {
        if (listener == null || listener.get() == null || callRecord == null) {
            return;
        }
        listener.get().callClickListener(callRecord.guid, 2);
    }

}
