/*
 * Wraps an inflated grid of action tiles for a contact page. After inflation, every tile is wired
 * to one shared click handler, which maps the tapped tile's id to the matching callback on an
 * optional listener. Most remove methods take a tile out of the grid. They do nothing until
 * inflation has set the grid, and nothing if the tile is already gone. The title view of the
 * message-burning tile is exposed so outside code can change its text.
 */
package com.belmedex.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmedex.client.R;

public class ContactPageActionsView extends FrameLayout {

    /**
     * Null until setListener is called; taps are ignored while it is null.
     */
    private OnContactPageButtonClickListener mListener;

    public ContactPageActionsView(Context context) {
        super(context);
    }

    public ContactPageActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactPageActionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContactPageActionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(OnContactPageButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Set only in onFinishInflate, outside edit mode; while it is null, every remove method does
     * nothing.
     */
    private GridLayout mGridLayout;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor no lookups or listeners are set up, so the fields stay null there.
        if (!isInEditMode()) {
            mGridLayout = (GridLayout) findViewById(R.id.grid_layout);


            // Each of these ten ids must exist in the inflated layout, because the lookup result
            // is used without a null check.
            findViewById(R.id.invite_to_chat_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.chat_users_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.ask_question_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.show_files_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.send_phone_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.send_contact_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.press_and_talk_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.messages_burning_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.security_layout).setOnClickListener(mOnViewClickListener);
            findViewById(R.id.history_layout).setOnClickListener(mOnViewClickListener);

            // Stays null in edit mode, so callers of getMessagesBurningTitle must allow for null.
            mMessagesBurningTitle = (TextView) findViewById(R.id.messages_burning_title);
        }

    }

    private TextView mMessagesBurningTitle;

    public TextView getMessagesBurningTitle() {
        return mMessagesBurningTitle;
    }

    /**
     * Calling this twice is harmless: once the tile is removed, findViewById no longer finds it,
     * and the guard skips the second removal.
     */
    public void removePressAndTalk() {
        if (mGridLayout != null && findViewById(R.id.press_and_talk_layout) != null)
            mGridLayout.removeView(findViewById(R.id.press_and_talk_layout));
    }

    public void removeBurning() {
        if (mGridLayout != null && findViewById(R.id.messages_burning_layout) != null)
            mGridLayout.removeView(findViewById(R.id.messages_burning_layout));
    }

    public void removeAccountSecurity() {
        if (mGridLayout != null && findViewById(R.id.security_layout) != null)
            mGridLayout.removeView(findViewById(R.id.security_layout));
    }

    public void removeHistory() {
        if (mGridLayout != null && findViewById(R.id.history_layout) != null)
            mGridLayout.removeView(findViewById(R.id.history_layout));
    }

    public void removeQuestion() {
        if (mGridLayout != null && findViewById(R.id.ask_question_layout) != null)
            mGridLayout.removeView(findViewById(R.id.ask_question_layout));
    }

    public void removeConferences() {
    }

    public void removeInviteToChat() {
        if (mGridLayout != null && findViewById(R.id.invite_to_chat_layout) != null)
            mGridLayout.removeView(findViewById(R.id.invite_to_chat_layout));
    }

    public void removeUserList() {
        if (mGridLayout != null && findViewById(R.id.chat_users_layout) != null)
            mGridLayout.removeView(findViewById(R.id.chat_users_layout));
    }

    /**
     * Each of the ten wired tile ids has a case here; any other id falls through without a
     * callback.
     */
    private OnClickListener mOnViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                switch (v.getId()) {
                    case R.id.messages_burning_layout:
                        mListener.onMessagesBurning();
                        break;
                    case R.id.invite_to_chat_layout:
                        mListener.onInviteToChat();
                        break;
                    case R.id.security_layout:
                        mListener.onAccountSecurity();
                        break;
                    case R.id.history_layout:
                        mListener.onHistory();
                        break;
                    case R.id.show_files_layout:
                        mListener.onShowFiles();
                        break;
                    case R.id.send_phone_layout:
                        mListener.onSendPhoneContact();
                        break;
                    case R.id.send_contact_layout:
                        mListener.onSendBelmeDexContact();
                        break;
                    case R.id.chat_users_layout:
                        mListener.onUserList();
                        break;
                    case R.id.press_and_talk_layout:
                        mListener.onPressAndTalk();
                        break;
                    case R.id.ask_question_layout:
                        mListener.onAsk();
                        break;
                }
            }
        }
    };

    /**
     * One callback per tile. onUserList answers the chat users tile, onAsk the ask-question tile,
     * and onSendBelmeDexContact the send-contact tile.
     */
    public interface OnContactPageButtonClickListener {
        void onMessagesBurning();
        void onAccountSecurity();

        void onHistory();

        void onPressAndTalk();

        void onShowFiles();

        void onSendBelmeDexContact();

        void onSendPhoneContact();

        void onInviteToChat();

        void onUserList();

        void onAsk();

    }
}
