package com.belmedex.client.views.custom.chat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.custom.chat.ChatPasswordView;

/**
 * Static helper that binds a password record to a ChatPasswordView.
 */
public class ChatPasswordUtils {

    private ChatPasswordUtils() {
        // empty
    }

    /**
     * The title is the record's title; the description lists the login and the address, each on
     * its own line, and is hidden when both are empty. The password itself is never shown: the
     * actions menu copies it. maxWidth limits both texts.
     */
    public static void bind(ChatPasswordView passwordView, VHistoryRecord passwordRecord, int maxWidth) {
        if (passwordView == null || passwordRecord == null) {
            return;
        }
        Context context = passwordView.getTitleView().getContext();
        String title = passwordRecord.getTitle(context);
        passwordView.getTitleView().setText(title == null ? "" : title, maxWidth);

        StringBuilder description = new StringBuilder();
        if (!TextUtils.isEmpty(passwordRecord.login)) {
            description.append(passwordRecord.login);
        }
        if (!TextUtils.isEmpty(passwordRecord.url)) {
            if (description.length() > 0) {
                description.append('\n');
            }
            description.append(passwordRecord.url);
        }
        passwordView.getDescriptionView().setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        passwordView.getDescriptionView().setText(description.toString(), maxWidth);

        // A deleted record has nothing left to copy or save.
        passwordView.setActionsVisible(!passwordRecord.deleted);
    }
}
