/*
 * Lets the user type an optional message to send with contact requests. Next stores the text in
 * VCSearchContacts and then asks the listener to add the users. Skip and the toolbar close icon
 * both only call onBackPressed. Hiding the view also closes the keyboard.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCSearchContacts;

public class SearchContactsAuthMessageView extends RelativeLayout {
    /**
     * addUsers is called after the message is stored; onBackPressed is shared by the close icon
     * and Skip.
     */
    public interface Listener {
        void addUsers();
        void onBackPressed();
    }

    private Listener mListener;
    private Toolbar mAuthMessageToolbar;
    private EditText mAuthMessage;
    private View mSkipView;
    private View mNextView;
    private TextView mConnectionLostTextView;

    /**
     * Only toggles the warning label; this screen has no pending request to reset.
     */
    public void bindDisconnectedState(boolean r)  {
        mConnectionLostTextView.setVisibility(r ? VISIBLE : GONE);
    }

    public SearchContactsAuthMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skipped in the layout editor, where the ids and the listener are not available.
        if (isInEditMode())
            return;

        mAuthMessageToolbar = (Toolbar) findViewById(R.id.auth_message_toolbar);
        mAuthMessageToolbar.setNavigationIcon(R.drawable.vector_ic_close);
        mAuthMessageToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onBackPressed();
            }
        });

        mAuthMessage = (EditText) findViewById(R.id.auth_message);
        mSkipView = findViewById(R.id.skip_view);
        mNextView = findViewById(R.id.next_view);
        mSkipView.setOnClickListener(new  OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip does not store the message; it leaves the same way as the close icon.
                if (mListener != null)
                    mListener.onBackPressed();
            }
        });
        mNextView.setOnClickListener(new  OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is stored before addUsers runs, so whatever that call does later
                // finds it already set, even when the field is empty.
                VCSearchContacts.setAuthMessage(mAuthMessage.getText().toString());

                if (mListener != null)
                    mListener.addUsers();
            }
        });
        mConnectionLostTextView = (TextView) findViewById(R.id.connection_lost_textview);
        mConnectionLostTextView.setVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Closes the keyboard whenever the screen is hidden, so it does not stay over the next
        // screen.
        if (visibility == GONE || visibility == INVISIBLE)
            Utils.hideInputMethod(mAuthMessage);
    }
}
