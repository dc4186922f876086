/*
 * Shows a footer 112 dp tall and as wide as its width spec, with an indeterminate progress bar
 * centered horizontally 16 dp below the top. setProgressBarVisible waits 300 ms and applies only
 * the latest request, so a show followed by a hide within that time never makes the bar appear.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.os.Handler;

import com.belmedex.client.utils.cache.Android;

public class FooterItemView extends CustomViewGroup {
    private CircularProgressBar mProgressBar;
    /**
     * Created on the constructing thread's looper, so the visibility runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean mIsVisible = false;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(mIsVisible ? VISIBLE : GONE);
        }
    };

    public FooterItemView(final Context context) {
        super(context);
        mProgressBar = new CircularProgressBar(context);
        mProgressBar.setDrawCircle(true);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgressColor(Android.sIsDarkTheme ? 0xffEEEEEE : 0xff9E9E9E);
        // The bar asks for redraws through this callback, which invalidates the whole footer.
        mProgressBar.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                invalidateProgressBar();
            }
        });
        int padding = Android.dpToSz(4);
        mProgressBar.setPadding(padding, padding, padding, padding);
        mProgressBar.setLayoutParams(new CustomView.CoordinateLayoutParams(Android.dpToSz(52), Android.dpToSz(52)));
        addView(mProgressBar);
        mProgressBar.setVisibility(GONE);
    }

    private void invalidateProgressBar() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed at 112 dp whatever the spec says; setMeasuredDimension replaces what
        // the super call measured.
        int height = Android.dpToSz(112);
        measureChildWithMargins(mProgressBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int left = w-mProgressBar.getMeasuredWidth();
        int padding = Android.dpToSz(16);
        // Half the leftover width centers the bar: width 1080 and a bar of 104 give left 488. The
        // bar's params carry no margins, so layoutChild adds none.
        layoutChild(mProgressBar, left / 2, padding);
    }

    public boolean isProgressBarVisible() {
        return mProgressBar.getVisibility() == VISIBLE;
    }

    /**
     * Each call cancels the pending update and schedules a new one, so isProgressBarVisible keeps
     * reporting the old state for up to 300 ms.
     */
    public void setProgressBarVisible(boolean visible) {
        mIsVisible = visible;
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 300);
    }
}
