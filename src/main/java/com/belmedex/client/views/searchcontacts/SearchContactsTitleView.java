/*
 * Draws a section header row: a single-line title, with a full-width divider along the top and a
 * faint one along the bottom. init creates the three children, onMeasure gives them a fixed 48dp
 * row, and onLayout puts the title in the vertical middle with the lines at the top and bottom
 * edges. The header has its own grey or translucent background depending on the theme.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;

public class SearchContactsTitleView extends CustomViewGroup {
    private TextView mTitleNameView;
    private int mItemHeight;
    private View mLineView;
    private View mBottomLineView;

    public SearchContactsTitleView(Context context) {
        super(context);
        init(null, 0, 0);
        // Must come after init. init sets the selectable-item background, and this call replaces
        // it with a solid colour, so the header has no press highlight. The dark-theme colour is
        // semi-transparent.
        setBackgroundColor(Android.sIsDarkTheme ? 0x25616161 : 0xffeeeeee);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);

        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(48);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mTitleNameView = new AppCompatTextView(getContext(), attrs, defStyle);
        mTitleNameView.setSingleLine();
        mTitleNameView.setEllipsize(TextUtils.TruncateAt.END);
        // The title uses the secondary text colour, a 16dp left inset, and end ellipsis so long
        // titles stay on one line.
        mTitleNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mTitleNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ViewGroup.MarginLayoutParams titleNameParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleNameParams.setMargins(Android.dpToSz(16), 0,0, 0);
        mTitleNameView.setLayoutParams(titleNameParams);
        addView(mTitleNameView);

        mLineView = new View(getContext());
        mLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        ViewGroup.MarginLayoutParams divider = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Android.dpToSz(1));
        divider.setMargins(0, 0, 0, 0);
        mLineView.setLayoutParams(divider);
        addView(mLineView);

        mBottomLineView = new View(getContext());
        // The bottom line uses its own theme-dependent colour, fainter than the divider colour
        // used for the top line.
        mBottomLineView.setBackgroundColor(Android.sIsDarkTheme ? 0x35616161 : 0xffe8e8e8);
        ViewGroup.MarginLayoutParams b = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Android.dpToSz(1));
        b.setMargins(0, 0, 0, 0);
        mBottomLineView.setLayoutParams(b);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int selfWidth = getPaddingLeft() + getPaddingRight();
        final int selfHeight = mItemHeight;

        // The title is measured inside the padding, but both lines pass 0 as used width. They
        // therefore take the full width even if the row has horizontal padding.
        measureChildWithMargins(mTitleNameView, widthMeasureSpec, selfWidth, heightMeasureSpec, selfHeight);
        measureChildWithMargins(mLineView, widthMeasureSpec, 0, heightMeasureSpec, selfHeight);
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, 0, heightMeasureSpec, selfHeight);
        // The height is always 48dp, whatever the title or the parent spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The top line is placed at y = 0, and the bottom line at the row height minus its own
        // height. With 1dp lines in a 48dp row, they sit at 0dp and 47dp.
        layoutChild(mLineView, l, 0);
        // Centred against the fixed mItemHeight rather than the measured height; the two are equal
        // because onMeasure always sets 48dp.
        layoutChild(mTitleNameView, l, (mItemHeight - getHeightInLayout(mTitleNameView)) / 2);
        layoutChild(mBottomLineView, l, getMeasuredHeight() - getHeightInLayout(mBottomLineView));
    }

    public void bind(String title) {
        mTitleNameView.setText(title);
    }
}
