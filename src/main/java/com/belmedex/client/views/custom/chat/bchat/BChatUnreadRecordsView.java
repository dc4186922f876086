package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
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
import com.belmedex.client.views.custom.chat.ChatUnreadRecordsView;

import java.lang.ref.WeakReference;

/**
 * Marker row above the first unread message: a centred line of text (for example "3 new
 * messages") on a full-width band. It has no date header, sender or bubble.
 */
class BChatUnreadRecordsView extends BChatView implements ChatUnreadRecordsView {

    private final TextLayoutView mTextLayout;
    private final Paint mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBandRect = new Rect();

    public BChatUnreadRecordsView(Context context) {
        super(context, false, null);
        mTextLayout = new TextLayoutView(getContext());
        mTextLayout.setTextColor(Android.getColor(getContext(), R.color.primary_color));
        UIUtils.setBold(mTextLayout);
        mTextLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        CustomView.CoordinateLayoutParams lp = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Android.dpToSz(16), Android.dpToSz(6), Android.dpToSz(16), Android.dpToSz(6));
        mTextLayout.setLayoutParams(lp);
        mBandPaint.setColor(Android.sIsDarkTheme ? 0x33FFFFFF : 0xFFEEEEEE);
        setClickable(false);
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        // The marker is not a record: a tap does nothing.
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(mTextLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int height = getHeightInLayout(mTextLayout) + Android.dpToSz(8);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int top = Android.dpToSz(4);
        layoutChild(mTextLayout, (getMeasuredWidth() - getWidthInLayout(mTextLayout)) / 2, top);
        mBandRect.set(0, top, getMeasuredWidth(), top + getHeightInLayout(mTextLayout));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) return;
        canvas.drawRect(mBandRect, mBandPaint);
        drawChild(mTextLayout, canvas);
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return mTextLayout;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        // The marker can't be selected.
    }

    /**
     * Only keeps the record; none of the base row parts is shown. A record that carries a title
     * shows it; otherwise the text set through getTextLayoutView() stays.
     */
    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean fromSelfGroup, boolean withDate,
                     boolean withNames, boolean useAvatars, boolean isAllHistory, boolean showLogins, VHistoryRecord record) {
        mListener = new WeakReference<ContactPageAdapter.ContactPageAdapterListener>(listener);
        setRecord(record);
        if (record != null && !TextUtils.isEmpty(record.title)) {
            mTextLayout.setText(record.title, Android.getChatWidth(), true);
        }
        requestLayout();
    }
}
