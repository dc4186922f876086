/*
 * Builds one tab per adapter page inside a horizontal scroll view and keeps the tab looks, the
 * indicator line and the scroll position in step with the pager. setViewPager swaps the page
 * listener and builds the tabs through populateTabs. Swipes then reach onPageScrolled, which moves
 * the TabStrip indicator and centres the tab, while onPageSelected records the selection and
 * restyles the tabs. mSelectedPosition is shared by populateTabs, the listener and updateTabs.
 * Tabs are built only inside setViewPager, so the pager's adapter must already be set when it is
 * called.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;

/**
 * Scrollable strip of tabs for a ViewPager: one tab per page, a line under the current tab that
 * follows the swipe, and a tap on a tab opens its page. A tab shows the page icon when the adapter
 * is a PageIconSource that has one for the page, otherwise the page title.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Implemented by a pager adapter whose tabs show icons.
     */
    public interface PageIconSource {
        /**
         * Drawable resource of the tab of page position in its selected or unselected look, or 0
         * for none.
         */
        int getPageIcon(int position, boolean selected);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private int mSelectedPosition;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, so a few weighted tabs share
        // the whole width instead of shrinking to their content.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Removes the old tabs and unhooks the previous pager before hooking up the new one, so an
        // old pager can no longer move this strip. Passing null leaves the strip empty and
        // detached.
        mTabStrip.removeAllViews();
        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset is the fraction swiped from page position toward position + 1,
                // from 0 up to but not including 1. For example, halfway from page 1 to page 2
                // arrives as position 1 with offset 0.5.
                mTabStrip.setPosition(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPosition = position;
                // Restyles the tabs before the indicator and scroll are reset to a whole tab, with
                // no offset.
                updateTabs();
                mTabStrip.setPosition(position, 0f);
                scrollToTab(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(mPageChangeListener);
        populateTabs();
    }

    private void populateTabs() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // Takes the selection from the pager, so the tab of the page already showing starts out
        // highlighted.
        mSelectedPosition = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            // The kind of tab is fixed when it is built, using the unselected icon. A page whose
            // icon is 0 gets a text tab, so one strip can mix icons and titles.
            if (adapter instanceof PageIconSource && ((PageIconSource) adapter).getPageIcon(i, false) != 0) {
                ImageView icon = new ImageView(getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER);
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                title.setAllCaps(true);
                CharSequence pageTitle = adapter.getPageTitle(i);
                title.setText(pageTitle != null ? pageTitle : "");
                tab = title;
            }
            int padding = Android.dpToSz(16);
            tab.setPadding(padding, 0, padding, 0);
            tab.setBackgroundResource(Android.sSelectableItemBackground);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            mTabStrip.addView(tab, params);
        }
        updateTabs();
        mTabStrip.setPosition(mSelectedPosition, 0f);
    }

    /**
     * Gives each tab the look of its state: the selected or unselected icon, or the primary or
     * secondary text colour.
     */
    private void updateTabs() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            boolean selected = i == mSelectedPosition;
            tab.setSelected(selected);
            // An icon tab only changes its image when the adapter has a nonzero icon for that
            // state; text tabs switch between the primary and secondary colour.
            if (tab instanceof ImageView && adapter instanceof PageIconSource) {
                int icon = ((PageIconSource) adapter).getPageIcon(i, selected);
                if (icon != 0) {
                    ((ImageView) tab).setImageResource(icon);
                }
            } else if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(Android.getColor(getContext(),
                        selected ? R.color.text_color_primary : R.color.text_color_secondary));
            }
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // The scroll target is the tab's left edge plus the swiped part of its width, minus half
        // the free space, which centres it. For example, a tab at 300 that is 100 wide, in a 400
        // wide view at offset 0.5, gives 300 + 50 - 150 = 200. HorizontalScrollView clamps this to
        // its scroll range, so the first and last tabs stop at the edges.
        int offset = (int) (positionOffset * tab.getWidth());
        scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
    }

    /**
     * Row of tabs that draws the indicator line under the current tab, sliding it between two
     * tabs while the pager is swiped.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mPosition;
        private float mPositionOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default; without this the indicator is never drawn.
            setWillNotDraw(false);
            mIndicatorHeight = Android.dpToSz(2);
            mIndicatorPaint.setColor(Android.getColor(context, R.color.primary_color));
        }

        void setPosition(int position, float positionOffset) {
            mPosition = position;
            mPositionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // An out-of-range position, as with an empty adapter, gives null here, and no
            // indicator is drawn.
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            if (mPositionOffset > 0f && next != null) {
                // Both edges slide linearly toward the next tab's edges. For example, a tab at
                // 0..100 with the next at 100..250 and offset 0.4 gives left 40 and right 160.
                left += mPositionOffset * (next.getLeft() - left);
                right += mPositionOffset * (next.getRight() - right);
            }
            // The bar is mIndicatorHeight tall and sits on the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}
