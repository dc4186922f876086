/*
 * Draws a clickable section header for a list: one bold, single-line title and a 1dp divider along
 * the bottom edge. Both are created in code in init. onMeasure sizes the row from the title,
 * onLayout centers the title vertically and pins the divider to the bottom, and bind only swaps
 * the title text.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.cache.Android;

public class ForumUserGroupView extends CustomViewGroup {

    private TextView mGroupTitleView;

    private View mBottomLineView;

    /**
     * Fixed title height in pixels, read from a dimension and rounded to the nearest pixel by
     * adding 0.5 before the int cast, e.g. 47.6 becomes 48.1 and then 48.
     */
    private int mItemHeight;

    public ForumUserGroupView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);

        // mMarginLeftRight is inherited; here it becomes the title's left margin, taken from the
        // same dimension that ForumUserView uses for its avatar margin.
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = (int) (getContext().getResources().getDimension(R.dimen.list_group_item_height) + 0.5);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        // attrs and defStyle are passed through, so with the null and 0 from the constructor the
        // text view starts from its default style, and the settings below then override it.
        mGroupTitleView = new AppCompatTextView(getContext(), attrs, defStyle);
        mGroupTitleView.setSingleLine();
        mGroupTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mGroupTitleView.setTypeface(null, Typeface.BOLD);
        mGroupTitleView.setTextColor(Theme.chat.group_title_color);
        mGroupTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mGroupTitleView.setGravity(Gravity.CENTER_VERTICAL);
        // Giving the title the fixed height mItemHeight instead of WRAP_CONTENT makes it the child
        // that sets the row height; CENTER_VERTICAL gravity centers the text inside that height.
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mItemHeight);
        params.setMargins(mMarginLeftRight, 0, 0, 0);
        mGroupTitleView.setLayoutParams(params);
        addView(mGroupTitleView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        ViewGroup.MarginLayoutParams marginLayoutParams =
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        marginLayoutParams.setMargins(0, 0, 0, 0);
        mBottomLineView.setLayoutParams(marginLayoutParams);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both children are measured before getHeightInLayout reads the title's size. The row
        // takes the full width of the spec and the title's height, whatever the height spec says.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int xPadding = getPaddingLeft() + getPaddingRight();
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mGroupTitleView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        int measuredHeight = getHeightInLayout(mGroupTitleView);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int t, int right, int bottom) {
        int top;

        // Centers the title vertically. Because the row height comes from the title, this is
        // normally 0, e.g. (48 - 48) / 2.
        top = (getMeasuredHeight() - getHeightInLayout(mGroupTitleView)) / 2;
        layoutChild(mGroupTitleView, 0, top);

        // Puts the divider's bottom edge on the row's bottom edge, so it overlaps the lowest pixel
        // of the title area rather than adding height.
        top = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        layoutChild(mBottomLineView, 0, top);
    }

    public void bind(String groupName) {
        mGroupTitleView.setText(groupName);
    }
}
