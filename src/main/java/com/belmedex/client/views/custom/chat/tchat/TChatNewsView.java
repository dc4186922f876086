/*
 * Renders a news message in the chat as a title, a teaser and an outlined show-news button. All
 * three are TextLayoutView instances created once in the constructor and reused across binds. bind
 * fills the title and teaser from the record's news_info and hides either one when it is empty.
 * onMeasure stacks their heights under the base height, and onLayout places them in that order
 * below it. Touches arrive through the parent chat view's press hooks and go to whichever child
 * the event falls in; a completed press on the button calls the listener's showNews with the news
 * id, while taps on title or teaser click the whole view.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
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
import com.belmedex.client.views.custom.chat.ChatNewsView;

class TChatNewsView extends TChatView implements ChatNewsView {

    private TextLayoutView mTitleLayout;
    private TextLayoutView mTextLayout;
    private TextLayoutView mShowNewsLayout;

    /**
     * Wrap width for title and teaser, recomputed on every bind as the content width of the chat
     * width minus the base width; e.g. 900 minus 150 wraps text at 750 px.
     */
    private int mTextOuterWidth = 0;

    public TChatNewsView(Context context, boolean isOutgoing, ImageLoader imageLoader) {
        super(context, isOutgoing, imageLoader);
        int paddingTop = Android.dpToSz(2);

        mTitleLayout = new TextLayoutView(getContext());
        mTitleLayout.setTextSize(Android.sChatMessagesTextSize);
        mTitleLayout.setLongClickable(false);
        mTitleLayout.setPadding(0, paddingTop, 0, 0);
        styleChatTextLayout(mTitleLayout);
        mTitleLayout.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Android.dpToSz(4);
        mTitleLayout.setLayoutParams(params);
        handleSelfProtocolLinks(mTitleLayout);
        // Title and teaser clicks call doClick, so tapping the text acts as a click on the whole
        // chat view rather than on the child.
        mTitleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });

        mTextLayout = new TextLayoutView(getContext());
        mTextLayout.setTextSize(Android.sChatMessagesTextSize);
        mTextLayout.setLongClickable(false);
        mTextLayout.setPadding(0, paddingTop, 0, 0);
        styleChatTextLayout(mTextLayout);

        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextLayout.setLayoutParams(params);
        handleSelfProtocolLinks(mTextLayout);
        mTextLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });

        mShowNewsLayout = new TextLayoutView(getContext());
        mShowNewsLayout.setBackgroundResource(R.drawable.button_blue_outline);
        mShowNewsLayout.setPadding(Android.dpToSz(24), Android.dpToSz(12),
                Android.dpToSz(24), Android.dpToSz(2));
        mShowNewsLayout.setTextColor(0xFF00A0C8);
        mShowNewsLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        mShowNewsLayout.setClickable(true);
        mShowNewsLayout.setText(getContext().getText(R.string.show_news).toString().toUpperCase(), Layout.Alignment.ALIGN_CENTER);
        // The button is fixed at 38dp tall, with 16dp margins above and below and 4dp on the
        // right; onLayout later gives it a 54dp tall slot.
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Android.dpToSz(38));
        params.setMargins(Android.dpToSz(0), Android.dpToSz(16), Android.dpToSz(4), Android.dpToSz(16));

        mShowNewsLayout.setText(getContext().getText(R.string.show_news).toString().toUpperCase(), getContentWidth(Android.getChatWidth()), true);
        mShowNewsLayout.setLayoutParams(params);
        mShowNewsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fires only when the listener reference and its target are both present and the
                // bound record carries news_info, so a tap before bind or on a record without news
                // does nothing.
                if (mListener != null && mListener.get() != null && getRecord() != null && getRecord().news_info != null) {
                    mListener.get().showNews(getRecord().news_info.id);
                }
            }
        });
        // The field initializer below runs before this constructor body, so the listener is
        // already non-null when it is registered here.
        mShowNewsLayout.setInvalidateListener(mInvalidateListener);

    }

    /**
     * Redraws the button's area whenever its text layout reports a change; only the button
     * registers it, while title and teaser have no such listener.
     */
    private TextLayoutView.OnTextLayoutInvalidateListener mInvalidateListener = new TextLayoutView.OnTextLayoutInvalidateListener() {

        @Override
        public void onInvalidate() {
            invalidateView(mShowNewsLayout);
        }
    };

    /**
     * Runs at press start: if the event is inside the teaser or the button, that child's result
     * replaces the superclass result, and the button is also shown pressed. The title is not
     * consulted at this stage.
     */
    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        boolean returnValue = super.viewBeforePressed(event);
        if (event != null) {
            if (isViewInEvent(mTextLayout, event)) {
                returnValue = mTextLayout.onTouchEvent(event);
            } else if (isViewInEvent(mShowNewsLayout, event)) {
                returnValue = mShowNewsLayout.onTouchEvent(event);
                mShowNewsLayout.setPressed(true);
                mShowNewsLayout.invalidate();
            }
        }
        return returnValue;
    }

    /**
     * On cancel the event is passed to the child it falls in, and the button is cleared from
     * pressed in every branch, so dragging off it leaves no highlight.
     */
    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        if (event != null) {
            if (isViewInEvent(mTitleLayout, event)) {
                mTitleLayout.onTouchEvent(event);
            } else if (isViewInEvent(mTextLayout, event)) {
                mTextLayout.onTouchEvent(event);
            } else if (isViewInEvent(mShowNewsLayout, event)) {
                mShowNewsLayout.onTouchEvent(event);
                mShowNewsLayout.setPressed(false);
                mShowNewsLayout.invalidate();
            } else {
                mShowNewsLayout.setPressed(false);
                mShowNewsLayout.invalidate();
            }
            mShowNewsLayout.setPressed(false);
            mShowNewsLayout.invalidate();
        }
    }

    /**
     * On a completed press the event goes to the child it lands in; for the button this also calls
     * performClick, which reaches its click listener and so showNews.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if (event != null) {
            if (isViewInEvent(mTitleLayout, event)) {
                mTitleLayout.onTouchEvent(event);
            } else if (isViewInEvent(mTextLayout, event)) {
                mTextLayout.onTouchEvent(event);
            } else if (isViewInEvent(mShowNewsLayout, event)) {
                mShowNewsLayout.onTouchEvent(event);
                mShowNewsLayout.setPressed(false);
                mShowNewsLayout.invalidate();
                mShowNewsLayout.performClick();
            }
            mShowNewsLayout.setPressed(false);
            mShowNewsLayout.invalidate();
        }
    }

    private void doClick() {
        this.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height accumulates from the base height: each text child is measured with the base width
        // already used and the running height, then its height in layout is added.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int baseWidth = getBaseWidth();
        int height = getBaseHeight();

        measureChildWithMargins(mTitleLayout, widthMeasureSpec, baseWidth, heightMeasureSpec, height);
        height += getHeightInLayout(mTitleLayout);
        measureChildWithMargins(mTextLayout, widthMeasureSpec, baseWidth, heightMeasureSpec, height);
        height += getHeightInLayout(mTextLayout);
        // The button is measured with no used width or height, so its size does not depend on the
        // space the text already takes.
        measureChildWithMargins(mShowNewsLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);

        height += getHeightInLayout(mShowNewsLayout);
        height += getTBPadding();

        // Width is taken straight from the spec; only the height is computed.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measureWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int left = l + getLRPadding() + getAvatarWidth();
        layoutChild(mTitleLayout, left, getBaseHeight());
        // The teaser starts at the title's bottom, but never above the base height.
        layoutChild(mTextLayout, left, Math.max(getBottomInLayout(mTitleLayout), getBaseHeight()));
        int offset = Math.max(getBottomInLayout(mTextLayout), getBottomInLayout(mTitleLayout));
        offset = Math.max(offset, getBaseHeight());
        // The button spans from the content left edge to the right edge minus padding, in a fixed
        // 54dp slot starting below the lower of the two text bottoms.
        layoutChild(mShowNewsLayout, left, offset, r - getLRPadding(), offset + Android.dpToSz(54));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the superclass part, until readyToDraw allows it.
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(mTitleLayout, canvas);
        drawChild(mTextLayout, canvas);
        drawChild(mShowNewsLayout, canvas);
    }

    @Override
    public TextLayoutView getShowNewsView() {
        return null;
    }

    @Override
    public TextLayoutView getTitleLayoutView() {
        return null;
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayout;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isSelectable, boolean checked,
                     boolean isAnimatePosition, boolean isForwarding, boolean animateDownload,
                     boolean showDate, VHistoryRecord aRecord) {
        super.bind(listener, isSelectable, checked, isAnimatePosition, isForwarding, animateDownload, showDate, aRecord);
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getBaseWidth();

        // When the record or its news_info is missing, the children keep the text and visibility
        // left by the previous bind.
        if (getRecord() != null && getRecord().news_info != null) {
            mTitleLayout.setVisibility((TextUtils.isEmpty(getRecord().news_info.title)) ? GONE : VISIBLE);
            mTextLayout.setVisibility((TextUtils.isEmpty(getRecord().news_info.teaser)) ? GONE : VISIBLE);

            styleChatTextLayout(mTextLayout);
            // A deleted news item keeps its title but replaces the teaser with the italic deleted
            // string, which is set without a wrap width.
            if (getRecord().deleted) {
                mTitleLayout.setText(getRecord().news_info.title, mTextOuterWidth);
                mTextLayout.setItalic();
                mTextLayout.setText(getResources().getString(R.string.deleted));
            } else {
                mTitleLayout.setText(getRecord().news_info.title, mTextOuterWidth);
                mTextLayout.setText(getRecord().news_info.teaser, mTextOuterWidth);
            }
            mTextLayout.setFocusable(false);
        }
        // Bound content can change the height, so layout is always requested after binding.
        requestLayout();
    }

}
