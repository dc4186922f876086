/*
 * Static helpers that fill a question view from a history record and report the user's answer.
 * bind shows the question text, then either the recorded answer, the three answer buttons wired to
 * the given listeners, or a not-answered note. The click helpers send the record's guid and a
 * fixed answer code to the weakly held adapter listener, and do nothing when that listener is gone
 * or the record is null.
 */
package com.belmedex.client.views.custom.chat.utils;

import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.custom.chat.ChatAskView;

import java.lang.ref.WeakReference;

public class ChatAskUtils {

    private ChatAskUtils() {
        // empty
    }

    public static void bind(ChatAskView askView, VHistoryRecord askRecord, int maxLinesCount, View.OnClickListener yesClickListener,
                            View.OnClickListener noClickListener, View.OnClickListener dontknownClickListener) {
        // A null record leaves the view untouched.
        if (askRecord != null) {
            askView.getQuestionLayout().setVisibility(View.VISIBLE);
            askView.getQuestionLayout().setText(
                    askRecord.getSpannablePresentContent(askView.getQuestionLayout()
                            .getContext().getApplicationContext(), false), maxLinesCount);
            if (askRecord.answered) {
                askView.setButtonsVisible(false);
                askView.getAnswerLayout().setVisibility(View.VISIBLE);
                // answer is used directly as an index into the ask_results array, so it must lie
                // within that array.
                askView.getAnswerLayout().setText(askView.getAnswerLayout().getContext().getResources()
                        .getStringArray(R.array.ask_results)[askRecord.answer]);
            } else {
                // Unanswered incoming questions get the buttons; unanswered outgoing ones show the
                // not-answered text.
                if (askRecord.incoming) {
                    askView.setButtonsVisible(true);
                    askView.getAnswerLayout().setVisibility(View.GONE);
                    askView.getYesView().setOnClickListener(yesClickListener);
                    askView.getNoView().setOnClickListener(noClickListener);
                    askView.getDontKnowNoView().setOnClickListener(dontknownClickListener);
                } else {
                    askView.setButtonsVisible(false);
                    askView.getAnswerLayout().setVisibility(View.VISIBLE);
                    askView.getAnswerLayout().setText(askView.getAnswerLayout().getContext().getResources()
                            .getString(R.string.notanswered));
                }
            }
        }
    }

    public static void yesClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener, VHistoryRecord askRecord) {
        if (listener == null || listener.get() == null || askRecord == null) {
            return;
        }
        // Each click helper sends a different code: 1 here, 2 for no and 0 for don't know.
        listener.get().askClickListener(askRecord.guid, 1);
    }

    public static void noClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener,  VHistoryRecord askRecord) {
        if (listener == null || listener.get() == null || askRecord == null) {
            return;
        }
        listener.get().askClickListener(askRecord.guid, 2);
    }


    public static void dontnoClicked(WeakReference<ContactPageAdapter.ContactPageAdapterListener> listener,  VHistoryRecord askRecord) {
        if (listener == null || listener.get() == null || askRecord == null) {
            return;
        }
        listener.get().askClickListener(askRecord.guid, 0);
    }
}
