/*
 * Provides a plain View that measures, places, draws and hit-tests other views itself, keeping
 * each one's position in a CoordinateLayoutParams instead of relying on a parent ViewGroup. A
 * child is measured with measureChildWithMargins and placed with layoutChild, which records
 * leftCoord and topCoord. drawChild and the isViewInEvent checks then read those stored
 * coordinates. Until layoutChild runs, leftCoord and topCoord stay 0, so drawing and hit tests
 * treat the child as sitting at this view's origin. Every helper casts the child's layout params
 * to CoordinateLayoutParams, so each child must carry that type.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;

public class CustomView extends View {

    /**
     * Horizontal screen-edge margin in pixels; stays 0 until init runs, because the constructor
     * does not call init.
     */
    protected int mMarginLeftRight;

    protected CustomView(Context context) {
        super(context);
    }

    /**
     * Overrides must call through, or mMarginLeftRight keeps 0. The dimension is cast to int,
     * dropping any fraction, so 16.5 pixels becomes 16.
     */
    @CallSuper
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes){
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.screen_edge_left_and_right_margin);
    }

    /**
     * Redraws only the area the given view covers, taking its own left, top, right and bottom as a
     * rectangle in this view's coordinates; a null view is ignored.
     */
    protected void invalidateView(View view) {
        if (view != null){
            invalidate(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    /**
     * Builds child specs with getChildMeasureSpec from the child's layout width and height,
     * subtracting widthUsed and heightUsed from the available size; the child's margins are not
     * subtracted here.
     */
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, widthUsed, lp.width);
        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, heightUsed, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Skips INVISIBLE and GONE children. Saving before the translate and restoring after keeps the
     * shift from carrying over to whatever is drawn next.
     */
    public void drawChild(View child, Canvas canvas) {
        if (child!= null && canvas != null && child.getVisibility() == VISIBLE){
            CoordinateLayoutParams layoutParams = (CoordinateLayoutParams) child.getLayoutParams();
            canvas.save();
            canvas.translate(layoutParams.leftCoord, layoutParams.topCoord);
            child.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Combines a parent spec, the space already used and the child's requested size. Example:
     * parent EXACTLY 1080 with padding 32 leaves 1048; a child of 200 gets EXACTLY 200,
     * MATCH_PARENT gets EXACTLY 1048, WRAP_CONTENT gets AT_MOST 1048. Under UNSPECIFIED the child
     * still receives the leftover size rather than 0.
     */
    public static int getChildMeasureSpec(int spec, int padding, int childDimension) {
        int specMode = View.MeasureSpec.getMode(spec);
        int specSize = View.MeasureSpec.getSize(spec);
        // Padding larger than the parent size clamps to 0 instead of going negative.
        int size = Math.max(0, specSize - padding);
        // Both stay 0 when childDimension is negative but neither MATCH_PARENT nor WRAP_CONTENT,
        // giving a size-0 spec whose mode 0 is UNSPECIFIED.
        int resultSize = 0;
        int resultMode = 0;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                }
                break;
            case MeasureSpec.AT_MOST:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.UNSPECIFIED;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.UNSPECIFIED;
                }
                break;
        }
        return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
    }

    /**
     * Edges count as inside. The left and top bounds are leftCoord and topCoord, while the right
     * and bottom bounds add the right and bottom margins: with leftCoord 10, measured width 100
     * and right margin 8, x from 10 to 118 passes. Null arguments or a child that is not VISIBLE
     * give false.
     */
    protected boolean isViewInEvent(View view, MotionEvent event){
        if (view != null && event != null && view.getVisibility() == VISIBLE){
            float eventX = event.getX();
            float eventY = event.getY();
            return eventX >= getLeft(view) && eventX <= getRightInLayout(view) &&
                    eventY >= getTop(view) && eventY <= getBottomInLayout(view);
        }
        return false;
    }

    /**
     * Moves the left bound out by deltaLeft and the right bound by deltaRight; the vertical bounds
     * stay as in the plain test.
     */
    protected boolean isViewInEvent(View view, MotionEvent event, int deltaLeft, int deltaRight){
        if (view != null && event != null && view.getVisibility() == VISIBLE){
            float eventX = event.getX();
            float eventY = event.getY();
            return eventX >= getLeft(view)-deltaLeft && eventX <= getRightInLayout(view)+deltaRight &&
                    eventY >= getTop(view) && eventY <= getBottomInLayout(view);
        }
        return false;
    }

    /**
     * Tests against a rectangle in this view's coordinates, all four edges included.
     */
    protected boolean isViewInEvent(Rect rect, MotionEvent event){
        if (rect != null && event != null){
            float eventX = event.getX();
            float eventY = event.getY();
            return eventX >= rect.left && eventX <= rect.right && eventY >= rect.top && eventY <= rect.bottom;
        }
        return false;
    }

    /**
     * Widens the child's area by delta on every side, so a delta of 12 accepts touches up to 12
     * pixels outside it.
     */
    protected boolean isViewInEventWithDelta(View view, MotionEvent event, int delta){
        if (view != null && event != null && view.getVisibility() == VISIBLE){
            float eventX = event.getX();
            float eventY = event.getY();
            return eventX >= getLeft(view)-delta && eventX <= getRightInLayout(view)+delta &&
                    eventY >= getTop(view)-delta && eventY <= getBottomInLayout(view)+delta;
        }
        return false;
    }

    protected boolean isViewInEventWithDelta(Rect rect, MotionEvent event, int delta){
        if (rect != null && event != null){
            float eventX = event.getX();
            float eventY = event.getY();
            return eventX >= rect.left-delta && eventX <= rect.right+delta &&
                    eventY >= rect.top-delta && eventY <= rect.bottom+delta;
        }
        return false;
    }

    /**
     * Adds the left and top margins to the parent offset and stores that corner for drawChild and
     * the hit tests. Example: parentLeft 20, leftMargin 8, measured width 100 give left 28 and
     * right 128. The child must already be measured.
     */
    public static void layoutChild(View child, int parentLeft, int parentTop){
        if (child == null) return;
        CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
        int left = parentLeft + lp.leftMargin;
        int top = parentTop + lp.topMargin;
        lp.setCoordinates(left, top);
        int right = left + child.getMeasuredWidth();
        int bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
    }

    /**
     * Stores the corner the same way, but takes right and bottom straight from the arguments,
     * ignoring the measured size and the right and bottom margins.
     */
    public static void layoutChild(View child, int parentLeft, int parentTop, int parentRight, int parentBottom){
        if (child == null) return;
        CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
        int left = parentLeft + lp.leftMargin;
        int top = parentTop + lp.topMargin;
        lp.setCoordinates(left, top);
        int right = parentRight;
        int bottom = parentBottom;
        child.layout(left, top, right, bottom);
    }

    /**
     * Measured width plus both side margins; a null or GONE child counts as 0, as in every edge
     * and size helper below.
     */
    public static int getWidthInLayout(View child){
        int width = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        return width;
    }

    /**
     * leftCoord minus leftMargin; subtracting this from getRightInLayout yields getWidthInLayout.
     */
    public static int getLeftInLayout(View child){
        int left = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            left = lp.leftCoord - lp.leftMargin;
        }
        return left;
    }

    public static int getLeft(View child){
        int left = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            left = lp.leftCoord;
        }
        return left;
    }

    public static int getRightInLayout(View child){
        int rightInLayout = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            rightInLayout = lp.leftCoord + child.getMeasuredWidth() + lp.rightMargin;
        }
        return rightInLayout;
    }

    /**
     * Computed from the measured width, not from the width passed to layout.
     */
    public static int getRight(View child){
        int right = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            right = lp.leftCoord + child.getMeasuredWidth();
        }
        return right;
    }

    public static int getBottom(View child){
        int bottom = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            bottom = lp.topCoord + child.getMeasuredHeight();
        }
        return bottom;
    }

    /**
     * Includes the bottom margin; the hit tests use it as their lower bound.
     */
    public static int getBottomInLayout(View child){
        int bottom = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            bottom = lp.topCoord + child.getMeasuredHeight() + lp.bottomMargin;
        }
        return bottom;
    }

    public static int getTop(View child){
        int top = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            top = lp.topCoord;
        }
        return top;
    }

    public static int getTopInLayout(View child){
        int top = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            top = lp.topCoord - lp.topMargin;
        }
        return top;
    }

    public static int getHeightInLayout(View child){
        int height = 0;
        if (child != null && child.getVisibility() != GONE) {
            CoordinateLayoutParams lp = (CoordinateLayoutParams) child.getLayoutParams();
            height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return height;
    }

    /**
     * Does nothing, so child placement comes from explicit layoutChild calls.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    /**
     * Always returns false without calling the View implementation.
     */
    @Override
    public boolean resolveRtlPropertiesIfNeeded() {
        return false;
    }

    /**
     * Single-method callback; FooterItemView passes one whose invalidate redraws the footer.
     */
    public interface ListenerForNonViewGroup {
        void invalidate();
    }

    /**
     * Margin params plus the child's top-left corner in the host's coordinates; leftCoord and
     * topCoord start at 0 and are written by layoutChild through setCoordinates.
     */
    public static class CoordinateLayoutParams extends ViewGroup.MarginLayoutParams {
        public int leftCoord = 0;
        public int topCoord = 0;

        public CoordinateLayoutParams(int w, int h) {
            super(w, h);
        }

        public void setCoordinates(int leftCoord, int topCoord) {
            this.leftCoord = leftCoord;
            this.topCoord = topCoord;
        }
    }
}
