/*
 * A clickable list row that shows one bold, centered title in primary_dark_color_red and grows
 * taller with the text. onMeasure measures the title inside the row's padding and takes the larger
 * of 48dp and the title's height. onLayout then centers the title vertically in that height.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;

public class CheckCertificatesTitleView extends CustomViewGroup {

    private TextView mTitleNameView;
    private int mItemHeight;

    public CheckCertificatesTitleView(Context context) {
        super(context);
        init(null,0,0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);
        // mMarginLeftRight comes from CustomViewGroup and is set here from the
        // contactlist_avatar_margin_left dimension.
        mMarginLeftRight = (int)getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(48);
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);
        // The title gets the row's own attrs and style, may take several lines, and has 24dp side
        // margins and 16dp top and bottom margins.
        mTitleNameView = new AppCompatTextView(getContext(), attrs, defStyleAttr);
        mTitleNameView.setSingleLine(false);
        mTitleNameView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleNameView.setTextColor(Android.getColor(getContext(), R.color.primary_dark_color_red));
        mTitleNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        UIUtils.setBold(mTitleNameView);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(
                Android.dpToSz(24), Android.dpToSz(16), Android.dpToSz(24),
                Android.dpToSz(16)
        );
        mTitleNameView.setLayoutParams(layoutParams);
        addView(mTitleNameView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The horizontal padding is passed as used width when measuring the title. The row is then
        // 48dp for a short single line, or the title's full height once wrapped lines need more.
        final int paddings = getPaddingLeft() + getPaddingRight();
        final int contentHeight = mItemHeight;
        int maxHeight = contentHeight;
        //title
        measureChildWithMargins(mTitleNameView, widthMeasureSpec, paddings, heightMeasureSpec, contentHeight);
        int height = getHeightInLayout(mTitleNameView);
        maxHeight = Math.max(maxHeight, height);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int height = getMeasuredHeight();
        //title, centered vertically
        int childTop = (height - getHeightInLayout(mTitleNameView)) / 2;
        layoutChild(mTitleNameView, left, childTop);
    }

    /**
     * Only the title text changes here; the row's style is fixed in init.
     */
    public void bind(String title){
        mTitleNameView.setText(title);
    }
}
