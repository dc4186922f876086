/*
 * A header row for one group in the contact list, with its laid-out children drawn in code: a bold
 * single-line title on the left, an expand/collapse icon on the right and a one-high divider along
 * the bottom. init creates the three children. onMeasure and onLayout position them by hand, using
 * sizing helpers from CustomViewGroup. bind fills in the title and icon from a group model and
 * records its guid.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.cache.Android;

public class ContactListGroupView extends CustomViewGroup {
    private TextView mGroupTitleView;
    private View mBottomLineView;

    public AppCompatImageView mLessMoreView;
    private String mGuid;
    private int mItemHeight;

    public ContactListGroupView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        // Dimension cast to int after adding 0.5, so it rounds to nearest rather than truncating:
        // 47.6 becomes 48.
        mItemHeight = (int) (getContext().getResources().getDimension(R.dimen.list_group_item_height) + 0.5);
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mGroupTitleView = new AppCompatTextView(getContext(), attrs, defStyleAttr);
        mGroupTitleView.setSingleLine();
        mGroupTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mGroupTitleView.setTypeface(null, Typeface.BOLD);
        mGroupTitleView.setTextColor(Theme.chat.group_title_color);
        mGroupTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mGroupTitleView.setGravity(Gravity.CENTER_VERTICAL);
        // The title's height is fixed at the item height, and it is inset on the left by the
        // shared margin.
        MarginLayoutParams layoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, mItemHeight);
        layoutParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mGroupTitleView.setLayoutParams(layoutParams);
        addView(mGroupTitleView);

        mLessMoreView = new AppCompatImageView(getContext(), attrs, defStyleAttr);
        mLessMoreView.setImageResource(R.drawable.vector_ic_expand_less_black_24dp);
        mLessMoreView.setColorFilter(Theme.chat.group_title_color);
        MarginLayoutParams layoutParams2 = new MarginLayoutParams(Android.dpToSz(40), Android.dpToSz(24));
        // The icon's right margin is 10 on phones or in landscape and 18 otherwise; this is read
        // once, when the view is created.
        boolean show_more_margin = VEnvironment.isPhone() || Android.isLandscape();
        layoutParams2.setMargins(0, 0, Android.dpToSz(show_more_margin ? 10 : 18), 0);
        mLessMoreView.setLayoutParams(layoutParams2);
        addView(mLessMoreView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        MarginLayoutParams layoutParams3 = new MarginLayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        layoutParams3.setMargins(0, 0, 0, 0);
        mBottomLineView.setLayoutParams(layoutParams3);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call runs first, then each child is measured against the full width spec minus
        // horizontal padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mLessMoreView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mGroupTitleView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0);
        // The row height comes only from the icon and the title; the divider is left out and is
        // drawn over the bottom edge instead of adding to the height.
        int height = Math.max(getHeightInLayout(mLessMoreView), getHeightInLayout(mGroupTitleView));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The icon is right-aligned: x is the row width minus its layout width, and it is centered
        // vertically. Example: a 48-high row with a 24-high icon puts it at y = 12.
        int x = (r - l) - getWidthInLayout(mLessMoreView);
        int y = (getMeasuredHeight() - getHeightInLayout(mLessMoreView)) / 2;
        layoutChild(mLessMoreView, x, y);

        y = (getMeasuredHeight() - getHeightInLayout(mGroupTitleView)) / 2;
        x = 0;
        layoutChild(mGroupTitleView, x, y);

        // The divider sits on the last rows of pixels, y = height minus its own height, over
        // whatever the title covers there.
        y = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        x = 0;
        layoutChild(mBottomLineView, x, y);
    }

    public String getGuid() {
        return mGuid;
    }

    /**
     * A null group returns early, and the view keeps its previous content and guid. The guid is
     * stored before the new-events check, so getGuid also works for a header whose title and icon
     * are hidden.
     */
    public void bind(VContactList.GroupItem group, boolean need_replace_hole_name) {
        if (group == null) {
            return;
        }

        mGuid = group.guid;
        // The new-events group hides both the title and the icon, so only the divider stays
        // visible.
        if (group.isNewEventsGroup()) {
            mLessMoreView.setVisibility(GONE);
            mGroupTitleView.setVisibility(GONE);
        }
        else {
            mLessMoreView.setVisibility(VISIBLE);
            mGroupTitleView.setVisibility(VISIBLE);

            mLessMoreView.setImageResource(group.expanded ?
                    R.drawable.vector_ic_expand_more_black_24dp :
                    R.drawable.vector_ic_expand_less_black_24dp);

            String group_name;
            // When the flag is set, the title gets the member count appended: a group named
            // Friends with 3 vids shows "Friends - 3".
            if (need_replace_hole_name) {
                group_name = String.format("%s - %s", group.name, String.valueOf(group.vids.size()));
            }
            else {
                group_name = group.name;
            }
            mGroupTitleView.setText(group_name);
        }
    }
}
