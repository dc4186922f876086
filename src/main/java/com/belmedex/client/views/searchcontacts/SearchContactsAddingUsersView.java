package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shown by SearchContactsActivity while the chosen users are being added to the contact list: a
 * progress indicator in the middle of the screen, over the window background.
 */
public class SearchContactsAddingUsersView extends FrameLayout {

    public SearchContactsAddingUsersView(Context context) {
        super(context);
        init();
    }

    public SearchContactsAddingUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
