/*
 * Base for custom chat view groups: all four constructors call one init that stores the screen
 * density and makes the view clickable, and protected helpers let subclasses place and size
 * children with margins counted as part of each child's box. Each helper casts the child's layout
 * params to MarginLayoutParams and throws ClassCastException for any other type. Size helpers need
 * a finished measure pass, while edge helpers read positions from the last layout.
 */
package com.belmedex.client.views.custom.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseView extends ViewGroup {
    public static final int CONTROL_GRAY_COLOR = -6381922;
    /**
     * Static, so one value is shared by all instances; each construction overwrites it, and it
     * stays 0 until the first view exists.
     */
    public static float density;

    public BaseView(Context context) {
        super(context);
        this.init(context, null, 0, 0);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument ViewGroup constructor exists only from API 21.
     */
    @TargetApi(21)
    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        density = context.getResources().getDisplayMetrics().density;
        // Clickable views consume touches in View.onTouchEvent instead of passing them on to views
        // beneath.
        this.setClickable(true);
    }

    /**
     * Returning false lets alpha be applied without an offscreen buffer.
     */
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * x, y is the corner of the margin box: x=10, leftMargin=4 and measured width 50 give left 14,
     * right 64.
     */
    protected void layoutChild(View child, int x, int y) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
        x += params.leftMargin;
        y += params.topMargin;
        child.layout(x, y, x + childWidth, y + childHeight);
    }

    /**
     * Width ignores the measure pass: a constraint of 100 with margins 8 and 12 gives width 80,
     * starting at x+8.
     */
    protected void layoutChild(View child, int x, int y, int widthConstraint) {
        int childHeight = child.getMeasuredHeight();
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
        x += params.leftMargin;
        y += params.topMargin;
        int childWidth = widthConstraint - (params.leftMargin + params.rightMargin);
        child.layout(x, y, x + childWidth, y + childHeight);
    }

    /**
     * GONE children count as 0, so they add nothing to summed widths.
     */
    protected int getWidthInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }
    }

    /**
     * Here and in the edge helpers below, a GONE child yields coordinate 0, not its real edge.
     */
    protected int getLeftInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getLeft() - params.leftMargin;
        }
    }

    protected int getRightInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getRight() + params.rightMargin;
        }
    }

    protected int getTopInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getTop() - params.topMargin;
        }
    }

    protected int getBottomInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getBottom() + params.bottomMargin;
        }
    }

    protected int getHeightInLayout(View child) {
        if(child.getVisibility() == View.GONE) {
            return 0;
        } else {
            MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
            return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
    }
}
