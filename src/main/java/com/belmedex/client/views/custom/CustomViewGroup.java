/*
 * Provides static helpers that place real ViewGroup children by their margin layout params and
 * read back their edges and sizes with margins added, plus the same init hook as CustomView.
 * Unlike CustomView, the edge helpers read the child's own getLeft, getTop, getRight and
 * getBottom, so they return meaningful values only after the child has been laid out.
 */
package com.belmedex.client.views.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;

public class CustomViewGroup extends ViewGroup {
    /**
     * Screen-edge margin in pixels, set only by init, which none of the constructors here call.
     */
    protected int mMarginLeftRight;
    protected CustomViewGroup(Context context) {
        super(context);
    }

    protected CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected CustomViewGroup(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected CustomViewGroup(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Overrides must call through so the margin field gets loaded; the dimension is truncated to
     * whole pixels.
     */
    @CallSuper
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes){
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.screen_edge_left_and_right_margin);
    }

    /**
     * Offsets the child by its left and top margins and uses its measured size, so it must be
     * measured first.
     */
    public static void layoutChild(View child, int parentLeft, int parentTop){
        if (child == null) return;
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int left = parentLeft + lp.leftMargin;
        int top = parentTop + lp.topMargin;
        int right = left + child.getMeasuredWidth();
        int bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
    }

    /**
     * Stretches the child horizontally: its width is parentRight minus both side margins, added to
     * the computed left. Example: parentLeft 0, parentRight 1080 and margins of 16 give left 16
     * and right 1064. The height stays the measured height.
     */
    public static void layoutChild(View child, int parentLeft, int parentTop, int parentRight){
        if (child == null) return;
        int childMeasuredHeight = child.getMeasuredHeight();
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int left = parentLeft + lp.leftMargin;
        int top = parentTop + lp.topMargin;
        int right = parentRight - (lp.leftMargin + lp.rightMargin) + left;
        int bottom = top + childMeasuredHeight;
        child.layout(left, top, right, bottom);
    }

    /**
     * Measured width plus side margins; 0 for a null or GONE child.
     */
    public static int getWidthInLayout(View child){
        int width = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        return width;
    }

    /**
     * The outer-edge helpers from here on take the laid-out position and add or subtract the
     * matching margin.
     */
    public static int getLeftInLayout(View child){
        int left = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            left = child.getLeft() - lp.leftMargin;
        }
        return left;
    }

    public static int getRightInLayout(View child){
        int rightInLayout = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            rightInLayout = child.getRight() + lp.rightMargin;
        }
        return rightInLayout;
    }

    public static int getTopInLayout(View child){
        int top = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            top = child.getTop() - lp.topMargin;
        }
        return top;
    }

    public static int getBottomInLayout(View child){
        int bottom = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            bottom = child.getBottom() + lp.bottomMargin;
        }
        return bottom;
    }

    /**
     * Measured height plus top and bottom margins; 0 for a null or GONE child.
     */
    public static int getHeightInLayout(View child){
        int height = 0;
        if (child != null && child.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return height;
    }

    /**
     * Does nothing, so children are placed by explicit layoutChild calls.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Always returns false without calling the ViewGroup implementation.
     */
    @Override
    public boolean resolveRtlPropertiesIfNeeded() {
        return false;
    }
}
