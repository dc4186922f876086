/*
 * Draws a list footer with a centred, bold, upper-case text that shows how many more results there
 * are. It is at least 48dp tall and grows when the text wraps. init creates the single text child,
 * onMeasure sizes the row from it, and onLayout centres it vertically.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;

public class SearchContactsHasMoreView extends CustomViewGroup {
    private TextView mTitleNameView;
    private int mItemHeight;

    public SearchContactsHasMoreView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);

        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(48);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mTitleNameView = new AppCompatTextView(getContext(), attrs, defStyle);
        // Multi-line, so a long translated string wraps instead of being cut; the ellipsize
        // setting has no single-line limit to act on.
        mTitleNameView.setSingleLine(false);
        mTitleNameView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleNameView.setTextColor(Android.getColor(getContext(), R.color.primary_dark_color_red));
        mTitleNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mTitleNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        UIUtils.setBold(mTitleNameView);
        ViewGroup.MarginLayoutParams titleNameParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 16dp top and bottom margins are part of the text's layout height, so even one line
        // needs more than the bare text height.
        titleNameParams.setMargins(Android.dpToSz(24), Android.dpToSz(16),
                Android.dpToSz(24), Android.dpToSz(16));
        mTitleNameView.setLayoutParams(titleNameParams);
        addView(mTitleNameView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int selfWidth = getPaddingLeft() + getPaddingRight();
        final int selfHeight = mItemHeight;

        // The title gets the width left after padding. The height passed in is the 48dp minimum,
        // not the parent's spec.
        measureChildWithMargins(mTitleNameView, widthMeasureSpec, selfWidth, heightMeasureSpec, selfHeight);

        // The row is the larger of 48dp and the title's laid-out height. A short label keeps 48dp,
        // while text wrapped onto several lines makes the row taller.
        int height = Math.max(selfHeight, getHeightInLayout(mTitleNameView));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the title is what sets the height, this gives 0 and the title starts at the top;
        // otherwise it is centred in the 48dp.
        layoutChild(mTitleNameView, l, (getMeasuredHeight() - getHeightInLayout(mTitleNameView)) / 2);
    }

    public void bind(int count) {
        // The count is formatted into the string resource and the whole result is upper-cased with
        // the default locale.
        mTitleNameView.setText(String.format(getContext().getString(R.string.search_contacts_has_more), count).toUpperCase());
    }
}
