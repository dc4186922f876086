/*
 * Static helpers for placing child views by hand and for testing touches against rectangular
 * zones. The bounds and size getters add margins from MarginLayoutParams when a view has them: the
 * horizontal ones return 0 unless the view is VISIBLE, while the vertical ones return 0 only for
 * GONE, so an INVISIBLE view still takes vertical space. layoutView places a view at a
 * margin-inclusive origin using getHeightInLayout, and the isEventIn overloads check a touch point
 * against zones built from a centre x and reaches to each side.
 */
package com.belmedex.client.video.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.utils.cache.Android;

public class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Subtracting the left margin gives the left edge of the slot the view occupies, margin
     * included.
     */
    public static int getLeftInLayout(View view) {
        int left = 0;
        if (view.getVisibility() == View.VISIBLE) {
            left = view.getLeft();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                left -= ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
            }
        }
        return left;
    }

    public static int getRightInLayout(View view) {
        int right = 0;
        if (view.getVisibility() == View.VISIBLE) {
            right = view.getRight();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                right += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
            }
        }
        return right;
    }

    /**
     * Uses the measured width, so it is usable before layout, e.g. 100px wide with margins 8 and 4
     * gives 112.
     */
    public static int getWidthInLayout(View view) {
        int width = 0;
        if (view.getVisibility() == View.VISIBLE) {
            width += view.getMeasuredWidth();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                width += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin;
            }
        }
        return width;
    }

    /**
     * Not GONE is enough here, unlike the horizontal helpers that require VISIBLE.
     */
    public static int getHeightInLayout(View view) {
        int height = 0;
        if (view.getVisibility() != View.GONE) {
            height += view.getMeasuredHeight();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                height += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            }
        }
        return height;
    }

    public static int getBottomInLayout(View view) {
        int bottom = 0;
        if (view.getVisibility() != View.GONE) {
            bottom = view.getBottom();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                bottom += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            }
        }
        return bottom;
    }

    public static int getTopInLayout(View view) {
        int top = 0;
        if (view.getVisibility() != View.GONE) {
            top = view.getTop();
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                top -= ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
            }
        }
        return top;
    }

    /**
     * left and top name the slot origin; both sides shift by the left and top margins. E.g. top
     * 100, measured height 50, top margin 10, bottom margin 5: bottom is 100 + 65 - 5 = 160 and
     * top 110, so the view gets exactly its 50px.
     */
    public static void layoutView(View view, int left, int top) {
        if (view != null && view.getVisibility() != View.GONE) {
            int right = left + view.getMeasuredWidth();
            int bottom = top + getHeightInLayout(view);
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                left += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
                top += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
                right += ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
                bottom += -((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            }
            view.layout(left, top, right, bottom);
        }
    }

    /**
     * leftReach is how far the zone reaches left of centerX and rightReach how far it reaches
     * right. The vertical tolerance is a fixed 16dp each way, and all bounds are inclusive.
     */
    public static boolean isEventIn(MotionEvent event, int centerX, int centerY, int leftReach, int rightReach) {
        return event.getX() >= centerX - leftReach
                && event.getX() <= centerX + rightReach
                && event.getY() >= centerY - Android.dpToSz(16)
                && event.getY() <= centerY + Android.dpToSz(16);
    }

    /**
     * Same horizontal reach as the first overload, but the vertical band runs from 16dp above top
     * to 16dp below bottom, so tall zones need no centre y.
     */
    public static boolean isEventIn(MotionEvent event, int centerX, int top, int bottom, int leftReach, int rightReach) {
        return event.getX() >= centerX - leftReach
                && event.getX() <= centerX + rightReach
                && event.getY() >= top - Android.dpToSz(16)
                && event.getY() <= bottom + Android.dpToSz(16);
    }

    /**
     * Symmetric zone with 16dp reach on every side of the centre point.
     */
    public static boolean isEventIn(MotionEvent event, int centerX, int centerY) {
        return isEventIn(event, centerX, centerY, Android.dpToSz(16), Android.dpToSz(16));
    }
}
