package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatTypingView;

import java.lang.ref.WeakReference;

/**
 * Last row of the chat while peers are typing: a small italic line such as "Anna is typing…" on
 * the incoming side. With nothing to show the row is one pixel high, so that at the end of the
 * list the chat still finds its last item on screen (and hides the scroll-down button).
 */
class BChatTypingView extends BChatView implements ChatTypingView {

    private final TextLayoutView mTextLayout;
    private boolean mIsEmpty = true;

    public BChatTypingView(Context context) {
        super(context, false, null);
        mTextLayout = new TextLayoutView(getContext());
        mTextLayout.setItalic();
        mTextLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        mTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        CustomView.CoordinateLayoutParams lp = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(mLeftRightPadding + mBLRPadding, Android.dpToSz(4), mLeftRightPadding, Android.dpToSz(8));
        mTextLayout.setLayoutParams(lp);
        setClickable(false);
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        // Not a record: a tap does nothing.
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mTextLayout.setVisibility(mIsEmpty ? GONE : VISIBLE);
        measureChildWithMargins(mTextLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), Math.max(1, getHeightInLayout(mTextLayout)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(mTextLayout, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) return;
        drawChild(mTextLayout, canvas);
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayout;
    }

    /**
     * Shows text, wrapped to the chat width; empty (or an empty text) hides the line.
     */
    @Override
    public void setText(boolean empty, String text) {
        mIsEmpty = empty || TextUtils.isEmpty(text);
        mTextLayout.setText(mIsEmpty ? "" : text, Android.getChatWidth());
        requestLayout();
        invalidate();
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        // The typing line can't be selected.
    }

    /**
     * Only keeps the listener and record; the text comes from setText.
     */
    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean fromSelfGroup, boolean withDate,
                     boolean withNames, boolean useAvatars, boolean isAllHistory, boolean showLogins, VHistoryRecord record) {
        mListener = new WeakReference<ContactPageAdapter.ContactPageAdapterListener>(listener);
        setRecord(record);
        requestLayout();
    }
}
