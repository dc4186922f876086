/*
 * Shows an SMS or bot exchange as one wrapped text block under the base header area. Each bind
 * builds a new text view through bindContent and picks its content: incoming bot text, a note
 * naming the button an outgoing reply pressed, or the record's spannable content. Press start,
 * completion and cancel are all forwarded to the text view, and each one ends by redrawing this
 * view. Content width and outer paddings are overridden so the bubble uses the full chat width.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatSmsView;

class TChatSmsView extends TChatView implements ChatSmsView {

    private TextLayoutView mTextLayoutView;

    /**
     * Wrap width from bind: chat width minus base width, since getContentWidth here ignores its
     * argument; e.g. 1000 minus 140 is 860.
     */
    private int mTextOuterWidth = 0;

    public TChatSmsView(Context context, boolean isOutgoing, ImageLoader imageLoader) {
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

    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if (event != null && isViewInEvent(mTextLayoutView, event)) {
            mTextLayoutView.onTouchEvent(event);
        }
        invalidate();
    }

    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        boolean returnValue = super.viewBeforePressed(event);
        // The text view's result replaces the superclass result only when the press starts inside
        // it.
        if (event != null && isViewInEvent(mTextLayoutView, event)) {
            returnValue = mTextLayoutView.onTouchEvent(event);
        }
        invalidate();
        return returnValue;
    }

    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        if (event != null) {
            // Cancel goes to the text view wherever the event lies, with no bounds check unlike
            // the other press hooks.
            mTextLayoutView.onTouchEvent(event);
        }
        invalidate();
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

        // Body height is the larger of the text height and the burning view stacked on the sending
        // view; e.g. text 30 with 24 and 20 gives 44.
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
    public int getContentWidth(int width) {
        return Android.getChatWidth();
    }

    @Override
    public int getLOPadding() {
        return 0;
    }

    @Override
    public int getROPadding() {
        return 0;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    /**
     * Bind content and handlers
     */
    private void bindContent() {
        // A new text view is made on each bind; it is null before the first bind, and measuring,
        // layout and drawing assume bind has run.
        addTextLayout();

        if (getRecord() != null) {
            // Incoming bot messages show their own text when it is non-empty.
            if (getRecord().incoming && getRecord().botMessage != null &&
                    getRecord().botMessage.message != null &&
                    !TextUtils.isEmpty(getRecord().botMessage.message.text)) {
                getTextLayoutView().setText(getRecord().botMessage.message.text, mTextOuterWidth);
            } else if (!getRecord().incoming && getRecord().botMessageReply != null &&
                    getRecord().botMessageReply.message != null &&
                    !TextUtils.isEmpty(getRecord().botMessageReply.message.button_text)) {
                // For an outgoing button press, the text is the localized phrase, a space and the
                // button text in double quotes; e.g. button text Yes gives the phrase followed by
                // Yes in quotes.
                getTextLayoutView().setText(getContext().getResources().getString(R.string.you_pressed_the_button) + " "
                        + "\"" + getRecord().botMessageReply.message.button_text + "\"", mTextOuterWidth);
            } else {
                // All other cases, including bot records with empty text, fall back to the
                // record's spannable content.
                getTextLayoutView().setText(getRecord().getSpannablePresentContent(getTextLayoutView().getContext(), false), mTextOuterWidth);
            }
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
