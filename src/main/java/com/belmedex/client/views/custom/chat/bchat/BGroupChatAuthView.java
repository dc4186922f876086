package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatGroupChatAuthView;
import com.belmedex.client.views.custom.chat.utils.ChatGroupChatAuthUtils;

/**
 * Group chat event row (someone joined, left or was added): one centred bold line on a full-width
 * band instead of a bubble, under the date header when the row starts a day. No sender name or
 * avatar is shown.
 */
class BGroupChatAuthView extends BChatView implements ChatGroupChatAuthView {

    private TextLayoutView mTextLayout;
    private final Paint mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBandRect = new Rect();

    public BGroupChatAuthView(Context context) {
        super(context, false, null);
    }

    /**
     * A new text layout is built on every bind, two sizes smaller than chat messages, with 36dp
     * side margins and 10dp above and below.
     */
    private void addTextLayout() {
        mTextLayout = new TextLayoutView(getContext());
        mTextLayout.setTextColor(Android.getColor(getContext(),
                Android.sIsDarkTheme ? R.color.text_color_secondary : R.color.text_color_primary));
        UIUtils.setBold(mTextLayout);
        mTextLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        CustomView.CoordinateLayoutParams lp = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Android.dpToSz(36), Android.dpToSz(10), Android.dpToSz(36), Android.dpToSz(10));
        mTextLayout.setLayoutParams(lp);
        handleSelfProtocolLinks(mTextLayout);
        // Translucent white on the dark theme, light grey on the light one.
        mBandPaint.setColor(Android.sIsDarkTheme ? 0x33FFFFFF : 0xFFEEEEEE);
    }

    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        // Over the text, the text's own touch result (a link press) replaces the base result.
        boolean handled = super.viewBeforePressed(event);
        if (event != null && isViewInEvent(mTextLayout, event)) {
            handled = mTextLayout.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        if (event != null && mTextLayout != null) {
            mTextLayout.onTouchEvent(event);
        }
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        boolean handled = false;
        if (event != null && isViewInEvent(mTextLayout, event)) {
            mTextLayout.onTouchEvent(event);
            handled = true;
        }
        super.viewPressed(event, handled);
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        // There is no bubble to highlight.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getBaseHeight() + getTOPadding();
        measureChildWithMargins(mTextLayout, widthMeasureSpec, 0, heightMeasureSpec, height);
        height += getHeightInLayout(mTextLayout) + getErrorHeight() + getBOPadding();
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int top = getBaseHeight() + getTOPadding();
        layoutChild(mTextLayout, (getMeasuredWidth() - getWidthInLayout(mTextLayout)) / 2, top);
        mBandRect.set(0, top, getMeasuredWidth(), top + getHeightInLayout(mTextLayout));
        childOnLayoutEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) return;
        super.onDraw(canvas);
        canvas.drawRect(mBandRect.left, mBandRect.top + Android.dpToSz(4), mBandRect.right,
                mBandRect.bottom - Android.dpToSz(4), mBandPaint);
        if (mIsSelected) {
            mSelectableBgView.setBounds(mBandRect);
            mSelectableBgView.draw(canvas);
        }
        drawChild(mTextLayout, canvas);
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayout;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean fromSelfGroup, boolean withDate,
                     boolean withNames, boolean useAvatars, boolean isAllHistory, boolean showLogins, VHistoryRecord record) {
        super.bind(listener, fromSelfGroup, withDate, withNames, useAvatars, isAllHistory, showLogins, record);
        // Only the date header of the base row is kept.
        setTitleViewVisible(false);
        addTextLayout();
        ChatGroupChatAuthUtils.bind(this, getRecord());
        requestLayout();
    }
}
