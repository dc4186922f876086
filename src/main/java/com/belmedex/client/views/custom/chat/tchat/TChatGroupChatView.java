/*
 * Renders a group-chat invitation record: a 56dp group-chat icon, a message text to its right, and
 * join and open buttons below the message. bind first computes the width left for text, then runs
 * the base bind, then bindContent creates a new message view and hands it, the record, the width
 * and both click listeners to GroupChatUtils.bind. Measure, layout and draw all start below
 * getBaseHeight. Both buttons sit at the same position. Touches reach them only through
 * viewPressed, which tests join before open.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatGroupChatView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;
import com.belmedex.client.views.custom.chat.utils.GroupChatUtils;

/**
 * Tab chat full group chat view
 */

class TChatGroupChatView extends TChatView implements ChatGroupChatView {

    // region Variables

    private Rect mIconRect = new Rect();
    private TextLayoutView mJoinGroupChatView;
    private TextLayoutView mOpenGroupChatView;
    /**
     * Null until the first bind; each bind replaces it with a new instance.
     */
    private TextLayoutView mMessageView;

    /**
     * Text width passed to GroupChatUtils.bind. It is computed from the chat width, not the
     * measured width, so it is known before layout.
     */
    private int mTextOuterWidth = 0;

    // endregion Variables

    // region Constructors
    public TChatGroupChatView(Context context, boolean incoming, ImageLoader imgLoader) {
        super(context, incoming, imgLoader);
        init();
    }
    // endregion Constructors

    private void init() {
        mJoinGroupChatView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mJoinGroupChatView, R.string.join_forum);
        // Each button gets 48dp of horizontal and 8dp of vertical inner padding, plus an 8dp left
        // margin.
        final int padding = Android.dpToSz(48);
        final int topPadding = Android.dpToSz(8);
        mJoinGroupChatView.setPadding(padding,topPadding, padding, topPadding);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, 0);
        mJoinGroupChatView.setLayoutParams(params);

        mOpenGroupChatView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mOpenGroupChatView, R.string.open_forum);
        mOpenGroupChatView.setPadding(padding,topPadding, padding, topPadding);
        params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, 0);
        mOpenGroupChatView.setLayoutParams(params);
    }

    @Override
    protected void viewPressed(MotionEvent e) {
        super.viewPressed(e);
        if (e != null) {
            // The buttons are laid out at the same point, so a touch inside both goes to the join
            // button, which is tested first.
            if (isViewInEvent(mJoinGroupChatView, e)) {
                mJoinGroupChatView.performClick();
            } else if (isViewInEvent(mOpenGroupChatView, e)) {
                mOpenGroupChatView.performClick();
            }
        }
    }

    private OnClickListener mJoinClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both listeners act on whatever record is bound at click time, via getRecord().
            GroupChatUtils.joinChat(mListener, getRecord());
        }
    };

    private OnClickListener mOpenClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupChatUtils.openChat(mListener, getRecord());
        }
    };

    private void addMessageView() {
        // Creates a new view on every call, with 8dp right padding and 8dp margins on all sides
        // but the top.
        mMessageView = new TextLayoutView(getContext());
        int rPadding = Android.dpToSz(8);
        mMessageView.setPadding(0, 0, rPadding, 0);
        mMessageView.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mMessageView);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int padding = Android.dpToSz(8);
        int top = Android.dpToSz(0);
        params.setMargins(padding, top, padding, padding);
        mMessageView.setLayoutParams(params);
    }


    // region View methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The icon's 56dp is counted as used width, so the children are measured in the space to
        // the right of it.
        int width = getBaseWidth();
        int height = getBaseHeight();

        int iconSize = Android.dpToSz(56);
        width += iconSize;

        measureChildWithMargins(mMessageView, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mJoinGroupChatView, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mOpenGroupChatView, widthMeasureSpec, width, heightMeasureSpec, height);

        // Height is base + max(icon, message) + the taller button + bottom and top/bottom padding.
        // For example, base 30, message 40 and buttons 36 give 30 + 56 + 36 plus paddings.
        height += Math.max(Android.dpToSz(56), getHeightInLayout(mMessageView)) + Math.max(getHeightInLayout(mOpenGroupChatView), getHeightInLayout(mJoinGroupChatView)) +
                (getPaddingBottom() + getTBPadding());

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int iconSize = Android.dpToSz(56);

        // The icon is a 56dp square placed after the left padding and avatar, at the top of the
        // content area.
        mIconRect.set(l + getLRPadding() + getAvatarWidth(), getBaseHeight(), l + getLRPadding() + getAvatarWidth() + iconSize, getBaseHeight() + iconSize);

        int layoutHeight = getBaseHeight();
        // center the message vertically against the icon when it is shorter
        int messageTop = (Android.dpToSz(56) > getHeightInLayout(mMessageView)) ? (layoutHeight + (Android.dpToSz(56) - getHeightInLayout(mMessageView)) / 2) : layoutHeight;
        layoutChild(mMessageView, l + getLRPadding() + Android.dpToSz(56) + getAvatarWidth(), messageTop);
        // Both buttons start directly below the taller of the icon and the message, at the same x
        // as the message.
        layoutChild(mJoinGroupChatView, l + getLRPadding() + Android.dpToSz(56) + getAvatarWidth(), getBaseHeight() + Math.max(Android.dpToSz(56), getHeightInLayout(mMessageView)));
        layoutChild(mOpenGroupChatView, l + getLRPadding() + Android.dpToSz(56) + getAvatarWidth(), getBaseHeight() + Math.max(Android.dpToSz(56), getHeightInLayout(mMessageView)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until readyToDraw holds. After that the icon is drawn before the
        // message and buttons.
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, R.drawable.vector_group_chat_outline);
        drawChild(mMessageView, canvas);
        drawChild(mJoinGroupChatView, canvas);
        drawChild(mOpenGroupChatView, canvas);
    }
    // endregion View methods

    @Override
    public TextLayoutView getMessageView() {
        return mMessageView;
    }

    @Override
    public View getJoinGroupChatView() {
        return mJoinGroupChatView;
    }

    @Override
    public View getOpenGroupChatView() {
        return mOpenGroupChatView;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(final ContactPageAdapter.ContactPageAdapterListener listener,
                     boolean isSameAuthor,
                     boolean isSameClient,
                     boolean displayDate,
                     boolean showAuthor,
                     boolean showUnreaded,
                     boolean activated,
                     VHistoryRecord record) {
        // Computed before the base bind so that bindContent has it ready.
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, isSameAuthor, isSameClient, displayDate, showAuthor, showUnreaded, activated, record);

        // Runs after the base bind so that GroupChatUtils.bind sees the record that getRecord()
        // now returns.
        bindContent();

        requestLayout();
    }

    private void bindContent() {
        addMessageView();

        GroupChatUtils.bind(
                getContext(), this,
                getRecord(),
                mTextOuterWidth,
                mJoinClickListener,
                mOpenClickListener
        );

        requestLayout();
    }
}
