/*
 * Renders a group-chat authorisation record as a centred, bold text line on a full-width tinted
 * band, with an optional date header above and a time label at the bottom right. bind must run
 * before measuring, layout or drawing: it builds the text layout and band colour through
 * addTextLayout, passes the view to ChatGroupChatAuthUtils, sets the date and time, then requests
 * layout. onMeasure stacks the text below the parent's base height, onLayout centres it and stores
 * its band in mBgRect, and onDraw paints that band under the text. Touches inside the text layout
 * are forwarded to it.
 */
package com.belmedex.client.views.custom.chat.tchat;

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
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatGroupChatAuthView;
import com.belmedex.client.views.custom.chat.utils.ChatGroupChatAuthUtils;

import java.lang.ref.WeakReference;

class TGroupChatAuthView extends TChatView implements ChatGroupChatAuthView {

    /**
     * Replaced on every bind by addTextLayout; null before the first bind, which the measure,
     * layout, draw and touch methods depend on.
     */
    private TextLayoutView 	mTextLayout;
    private Paint           mPaint;
    /**
     * Full-width band behind the text; set in onLayout and read in onDraw.
     */
    private Rect            mBgRect;

    public TGroupChatAuthView(Context context) {
        super(context, false, null);
        mBgRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        // When the touch lands inside the text layout, that layout's own result replaces the
        // parent view's result.
        boolean handled = super.viewBeforePressed(event);
        if(event != null && isViewInEvent(mTextLayout, event)) {
            handled = mTextLayout.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        // Unlike the two press handlers, the cancel reaches the text layout wherever the event
        // happened.
        if(event != null) {
            mTextLayout.onTouchEvent(event);
        }
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if(event != null && isViewInEvent(mTextLayout, event)) {
            mTextLayout.onTouchEvent(event);
        }
    }

    private void addTextLayout() {
        mTextLayout = new TextLayoutView(getContext());
        if(Android.sIsDarkTheme) {
            mTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        } else {
            mTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        }
        UIUtils.setBold(mTextLayout);
        // Two units smaller than the chat message text size.
        mTextLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        CustomView.CoordinateLayoutParams lp = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Android.dpToSz(36), Android.dpToSz(14), Android.dpToSz(36), Android.dpToSz(14));
        mTextLayout.setLayoutParams(lp);
        handleSelfProtocolLinks(mTextLayout);
        setBackgroundIgnored(true);

        // Band colour: translucent white on the dark theme, opaque light grey otherwise.
        if(Android.sIsDarkTheme) {
            mPaint.setColor(0x33FFFFFF & 0xFFFFFFFF);
        } else {
            mPaint.setColor(0xFFEEEEEE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int l = getBaseWidth();
        int t = getBaseHeight() + getPaddingTop();

        measureChildWithMargins(mTextLayout, widthMeasureSpec, l, heightMeasureSpec, t);
        // Height is base height, top padding, the text's height with margins, bottom padding and
        // 8dp; base 100, no padding and text 40 give 140 plus 8dp.
        t += getHeightInLayout(mTextLayout) + getPaddingBottom() + Android.dpToSz(8);
        
        // Width takes the full size of the spec whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = t;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centres the text vertically in the space below the base height: measured 200, base 100
        // and text 40 give a top of 100 + 30 = 130.
        t = getBaseHeight() + (getMeasuredHeight() - getBaseHeight() - getHeightInLayout(mTextLayout)) / 2;
        // Centred across the chat width rather than this view's own width.
        layoutChild(mTextLayout, (Android.getChatWidth()  - getWidthInLayout(mTextLayout)) / 2, t);

        if(mTimeTextLayoutView != null) {
            // Time label sits at the right edge, 8dp above the bottom.
            layoutChild(mTimeTextLayoutView, r - mTimeTextLayoutView.getMeasuredWidth(), getMeasuredHeight() - mTimeTextLayoutView.getHeight() - Android.dpToSz(8));
        }
        mBgRect.set(0, t, getMeasuredWidth(), t + getHeightInLayout(mTextLayout));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!readyToDraw()) return;
        drawChild(mDateView, canvas);
        // The band is inset 4dp top and bottom, and drawn before the selection background and text
        // so both sit on top of it.
        canvas.drawRect(mBgRect.left, mBgRect.top + Android.dpToSz(4), mBgRect.right, mBgRect.bottom - Android.dpToSz(4), mPaint);
        if(mIsViewSelected) {
            drawChild(mBackgroundView, canvas);
        }
        drawChild(mTextLayout, canvas);
        drawChild(mTimeTextLayoutView, canvas);
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayout;
    }
    
    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean withAvatar, boolean withDate,
                     boolean isLast, boolean isPrevious, boolean isNeedDrawAvatar, boolean isSelected, VHistoryRecord record) {
        super.bind(listener, withAvatar, withDate, isLast, isPrevious, isNeedDrawAvatar, isSelected, record);
        mListener = new WeakReference<ContactPageAdapter.ContactPageAdapterListener> (listener);        
        // Runs before the helper so getTextLayoutView returns the new layout when the helper uses
        // it.
        addTextLayout();
  
        ChatGroupChatAuthUtils.bind(this, getRecord());
        
        if(withDate) {
            createHeaderIfNeeded();
            getDateView().setVisibility(VISIBLE);
            getDateView().setText(record.date_dd_mm_y);
        } else {
            // Without a date header a time label is created instead; either way the time view is
            // shown below.
            createTime();
        }
        
        getTimeView().setVisibility(View.VISIBLE);
        // Formats the time once and caches it on the record for later binds.
        if(record.datetimeString==null)
        	record.datetimeString = DateUtils.timeToStringForRecord(record.datetime);
        String time = record.datetimeString;
        getTimeView().setText(time);
        
        requestLayout();
    }
}
