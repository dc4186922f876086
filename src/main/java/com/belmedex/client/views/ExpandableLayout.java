package com.belmedex.client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical list of rows that grows by sliding a new row open and shrinks by sliding a row shut
 * before removing it, so the content below moves smoothly.
 */
public class ExpandableLayout extends LinearLayout {

    private static final long ANIMATION_DURATION = 200;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Appends view at the bottom and expands it from zero to its natural height.
     */
    public void addViewToLayout(final View view) {
        addView(view);
        int widthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()),
                getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        final int originalHeight = view.getLayoutParams().height;

        view.getLayoutParams().height = 0;
        view.requestLayout();
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to the row's own height rule, e.g. WRAP_CONTENT, once it is fully open.
                view.getLayoutParams().height = originalHeight;
                view.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Collapses the first row whose tag equals tag and removes it when it is shut. Does nothing
     * if no row carries that tag.
     */
    public void removeViewByTag(Object tag) {
        if (tag == null) {
            return;
        }
        View found = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (tag.equals(child.getTag())) {
                found = child;
                break;
            }
        }
        if (found == null) {
            return;
        }
        final View view = found;
        // The row no longer counts as present while it closes.
        view.setTag(null);
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        });
        animator.start();
    }
}
