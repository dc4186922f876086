/*
 * Shows a plain note message as a single wrapped text block under the base header area of the chat
 * view. The text view is created inside bind through bindContent, so it does not exist until the
 * first bind, and a fresh one replaces it on every bind. Measuring, laying out and drawing
 * therefore assume that bind has already run.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatNoteView;

class TChatNoteView extends TChatView implements ChatNoteView {

    private TextLayoutView mTextLayoutView;

    /**
     * Wrap width, set in bind before bindContent uses it: the content width of the chat width
     * minus the base width.
     */
    private int mTextOuterWidth = 0;

    public TChatNoteView(Context context, boolean isOutgoing, ImageLoader imageLoader) {
        super(context, isOutgoing, imageLoader);
    }

    private void addTextLayout() {
        int paddingTop = Android.dpToSz(2);
        mTextLayoutView = new TextLayoutView(getContext());
        mTextLayoutView.setTextSize(Android.sChatMessagesTextSize);
        mTextLayoutView.setLongClickable(false);
        mTextLayoutView.setPadding(0, paddingTop, 0, 0);
        styleChatTextLayout(mTextLayoutView);

        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextLayoutView.setLayoutParams(params);
        handleSelfProtocolLinks(mTextLayoutView);
        mTextLayoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });
    }

    /**
     * Only a completed press inside the text is forwarded to it; press start and cancel are left
     * to the superclass.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if (event != null && isViewInEvent(mTextLayoutView, event)) {
            mTextLayoutView.onTouchEvent(event);
        }
    }

    private void doClick() {
        this.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int baseWidth = getBaseWidth();
        int height = getBaseHeight();
        measureChildWithMargins(mTextLayoutView, widthMeasureSpec, baseWidth, heightMeasureSpec, height);

        // Body height is the larger of the text height and the burning and sending views stacked;
        // e.g. text 40, burning 24 and sending 20 gives 44.
        height += Math.max(getHeightInLayout(mTextLayoutView),
                getHeightInLayout(mBurningView) + getHeightInLayout(getSendingMsgView()));
        height += getTBPadding();

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measureWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int left = l + getLRPadding() + getAvatarWidth();
        layoutChild(mTextLayoutView, left, getBaseHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(mTextLayoutView, canvas);
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayoutView;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    /**
     * Bind content and handlers
     */
    private void bindContent() {
        // Runs on every bind, so the record's text always goes into a new view with its style and
        // click handler freshly set.
        addTextLayout();

        if (getRecord() != null) {
            // The text is the record's spannable content, wrapped at the width computed in bind; a
            // null record leaves the new view empty.
            getTextLayoutView().setText(getRecord().getSpannablePresentContent(getTextLayoutView().getContext(), false), mTextOuterWidth);
            getTextLayoutView().setFocusable(false);
        }

    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isSelectable, boolean checked,
                     boolean isAnimatePosition, boolean isForwarding, boolean animateDownload,
                     boolean showDate, VHistoryRecord aRecord) {
        super.bind(listener, isSelectable, checked, isAnimatePosition, isForwarding, animateDownload, showDate, aRecord);
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getBaseWidth();

        bindContent();
        requestLayout();
    }
}
