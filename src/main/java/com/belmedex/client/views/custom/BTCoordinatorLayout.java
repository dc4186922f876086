/*
 * Hosts one BTChildView at a time as a bottom sheet over a dimmed overlay that fills this layout.
 * The constructor fades the overlay in. setChild wraps the child with a shadow strip, attaches a
 * BottomSheetBehavior and parks the sheet hidden, and the first onLayout after that opens it
 * expanded or collapsed. A tap on the overlay, a call from the child or a swipe of the sheet to
 * hidden all end in hideWithAlpha. That method hides the sheet and fades the overlay; when the
 * fade ends, the view goes GONE and Listener.onHide fires. setChild resets mAfterLayout and
 * mHiding, so each child is shown once and hidden once.
 */
package com.belmedex.client.views.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.view.NestedScrollingChild2;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.cache.Android;

/**
 * BTCoordinatorLayout bottom sheet coordinator layout
 */
public class BTCoordinatorLayout extends CoordinatorLayout {

    /**
     * The overlay animates between fully transparent 0 and this value, in both directions.
     */
    private static final int BG_COLOR = 0x32000000; // 20% black
    private BottomSheetBehavior mContextMenuBehavior;
    private BTChildView mChildView;
    /**
     * The sheet container holds a shadow strip, then either the child or a NestedScrollView
     * wrapping it. The behavior is attached to this view.
     */
    private LinearLayout mLayout;
    /**
     * Stays false until the first layout after setChild, so the sheet opens exactly once per
     * child.
     */
    private boolean mAfterLayout = false;
    /**
     * Set once the fade-out has started, so it runs only once per child. setChild clears it.
     */
    private boolean mHiding = false;
    private ValueAnimator.AnimatorUpdateListener mBackgroundUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Applies each interpolated ARGB value as the overlay background.
            BTCoordinatorLayout.this.setBackgroundColor((int)valueAnimator.getAnimatedValue());
        }
    };
    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Only the fade-out animation gets this listener. After it ends, the overlay no longer
            // draws or takes touches.
            setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onHide();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
    private boolean mIsCollapsible = false;
    /**
     * Fires whenever the sheet reaches hidden, whether by swipe, overlay tap or hideWithAlpha, so
     * doDestroy runs on every route. The call to hideWithAlpha that follows returns at once if
     * mHiding is already set.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetContextMenuCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                if (mChildView != null) {
                    mChildView.doDestroy();
                }
                hideWithAlpha();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    private Listener mListener;

    public BTCoordinatorLayout(Context context, Listener listener) {
        super(context);
        mListener = listener;
        // At construction the overlay fades in from transparent.
        setBgColor(0, BG_COLOR, mBackgroundUpdateListener, null);
        setClickable(true);
        // Taps outside the sheet land on this clickable overlay rather than on views behind it,
        // and they hide the sheet. The handler uses mContextMenuBehavior directly, so setChild
        // must have run first.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWithAlpha();
                mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    /**
     * Starts a 200 ms animation at once. ArgbEvaluator interpolates each colour channel
     * separately, so the alpha changes smoothly instead of stepping through raw int values.
     */
    private void setBgColor(int startColor, int endColor, ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener animatorListener) {
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(startColor, endColor);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(updateListener);
        if (animatorListener != null) {
            colorAnimation.addListener(animatorListener);
        }
        colorAnimation.setDuration(200);
        colorAnimation.start();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }


    /**
     * Does nothing before setChild and after the first call for the current child. The sheet's
     * move to hidden also triggers the callback, whose own call to this method then returns at
     * once.
     */
    public void hideWithAlpha() {
        if (mContextMenuBehavior != null && !mHiding) {
            mHiding = true;
            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            setBgColor(BG_COLOR, 0, mBackgroundUpdateListener, mAnimationListener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super lays the sheet out first, so the behavior has its view and can animate out of the
        // hidden state.
        super.onLayout(changed, l, t, r, b);
        if (!mAfterLayout) {
            showBottomSheet();
        }
        mAfterLayout = true;
    }

    public void setChild(BTChildView child) {
        // The child's max height becomes the fixed layout height of its view.
        final int height = child.getMaxChildHeight();
        mChildView = child;
        mIsCollapsible = mChildView.isCollapsible();
        mChildView.setBTCoordinatorLayout(this);
        removeAllViews();
        mAfterLayout = false;
        mHiding = false;
        mLayout = new LinearLayout(getContext());
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // A 4 dp gradient above the sheet, darkest at its lower edge where it meets the child and
        // fading to transparent upward.
        GradientDrawable shadowBG = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x18000000, 0x00000000});
        View shadow = new View(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            shadow.setBackgroundDrawable(shadowBG);
        } else {
            shadow.setBackground(shadowBG);
        }
        shadow.setLayoutParams(new LinearLayout.LayoutParams(-1, Android.dpToSz(4)));
        mLayout.addView(shadow);
        CoordinatorLayout.LayoutParams layoutParams;
        // On tablets and in landscape, the sheet is a 440 dp wide column instead of full width.
        if (VEnvironment.isTablet() || Android.isLandscape()) {
            layoutParams = new CoordinatorLayout.LayoutParams(Android.dpToSz(440), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mContextMenuBehavior = new BottomSheetBehavior();
        layoutParams.setBehavior(mContextMenuBehavior);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            child.getView().setElevation(16.0f);
        }
        mLayout.setLayoutParams(layoutParams);

        this.addView(mLayout);
        // Views that already support nested scrolling are added directly at the fixed height.
        // Other views are wrapped in a NestedScrollView so the behavior can coordinate drags with
        // scrolling of content taller than the sheet.
        if (child.getView() instanceof NestedScrollingChild2) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            child.getView().setLayoutParams(lp);
            mLayout.addView(child.getView());
        } else {
            NestedScrollView scrollView = new NestedScrollView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(lp);
            mLayout.addView(scrollView);
            FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height);
            child.getView().setLayoutParams(size);
            scrollView.addView(child.getView());
        }

        // from() reads the behavior back from mLayout's CoordinatorLayout.LayoutParams, so it
        // works only after those params were set above.
        mContextMenuBehavior = BottomSheetBehavior.from(mLayout);
        mContextMenuBehavior.setBottomSheetCallback(mBottomSheetContextMenuCallback);
        // Hideable is set before STATE_HIDDEN is requested, which the behavior accepts only for a
        // hideable sheet. The sheet then waits hidden until onLayout shows it.
        mContextMenuBehavior.setHideable(true);
        mContextMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void showBottomSheet() {
        // A collapsible child peeks at its own max height, or at 256 dp when that height is 0 or
        // less. Other children open fully and skip the collapsed state, so a drag down goes
        // straight to hidden.
        if (mIsCollapsible) {
            mContextMenuBehavior.setPeekHeight(mChildView != null && mChildView.getMaxChildHeight() > 0 ?
                    mChildView.getMaxChildHeight() : Android.dpToSz(256));
            mContextMenuBehavior.setSkipCollapsed(false);
            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            mContextMenuBehavior.setSkipCollapsed(true);
            mContextMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    /**
     * Contract for content passed to setChild. The layout hands itself to the child, reads its
     * height and collapsibility once, and calls doDestroy when the sheet becomes hidden.
     */
    public interface BTChildView {
        void setBTCoordinatorLayout(BTCoordinatorLayout layout);

        int getMaxChildHeight();

        View getView();

        boolean isCollapsible();

        void doDestroy();
    }

    public interface Listener {
        /**
         * Fires after the overlay fade-out ends and this view is GONE.
         */
        void onHide();
    }
}
