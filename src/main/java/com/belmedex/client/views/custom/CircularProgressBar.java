/*
 * Draws a round progress indicator: an optional faint track circle, plus either a fixed arc for a
 * percentage or a 45 degree arc that keeps spinning. onMeasure sets the arc bounds, and onDraw
 * reads the shared mProgress, whose meaning depends on mIsIndeterminate. While spinning, each draw
 * that happens while the view is visible advances the angle from elapsed uptime and requests the
 * next frame. The loop therefore runs only while visible, and setVisibility restarts it.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.belmedex.client.utils.cache.Android;

public class CircularProgressBar extends View {
    private static final String LOG_TAG = CircularProgressBar.class.getSimpleName();

    /**
     * The constructor replaces this default with a theme-dependent colour before it is given to
     * mPaint.
     */
    private int PROGRESS_COLOR = 0xFFEEEEEE;
    private final int mStrokeWidth = Android.dpToSz(3);
    private final Paint mPaint;
    private final Paint mCirclePaint;
    private RectF mOval;
    private int mOldProgress = 0;
    private int mNewProgress = 0;
    /**
     * Percent from 0 to 100 in determinate mode, and the start angle in degrees while
     * indeterminate.
     */
    private int mProgress = 0;
    private CustomView.ListenerForNonViewGroup mListener;
    /**
     * Uptime of the last animated frame, used to turn elapsed milliseconds into degrees.
     */
    private long mLastTs = SystemClock.uptimeMillis();
    private boolean mDrawCircle = false;
    private boolean mIsIndeterminate = false;

    public CircularProgressBar(Context context) {
        super(context);
        PROGRESS_COLOR = Android.sIsDarkTheme ? 0xFFEEEEEE : 0xFF09D261;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(PROGRESS_COLOR);
        mOval = new RectF(0f, 0f, 0f, 0f);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);
        // The track colour is a faint translucent tint chosen by theme.
        mCirclePaint.setColor(Android.sIsDarkTheme ? 0x22FFFFFF : 0x11000000);
    }

    public void setListener(CustomView.ListenerForNonViewGroup listener){
        mListener = listener;
    }

    public void setDrawCircle(boolean draw) {
        mDrawCircle = draw;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // inset by half the stroke so the arc stays inside the padded bounds
        mOval.set(getPaddingLeft() + mStrokeWidth / 2,
                getPaddingTop() + mStrokeWidth / 2,
                getMeasuredWidth() - getPaddingRight() - mStrokeWidth / 2,
                getMeasuredHeight() - getPaddingBottom() - mStrokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawCircle) {
            canvas.drawArc(mOval, 0f, 360f, false, mCirclePaint);
        }
        if (mIsIndeterminate) {
            if (getVisibility() == VISIBLE) {
                // For example, 16 ms since the last frame adds 5 degrees, because integer division
                // drops the remainder.
                mProgress += (SystemClock.uptimeMillis() - mLastTs) / 3; //1 full rotation per 1.1 second
                mLastTs = SystemClock.uptimeMillis();
                // An angle of 370 wraps to 10, while exactly 360 is kept, which draws the same as
                // 0.
                if (mProgress > 360) {
                    mProgress = mProgress % 360;
                }
                canvas.drawArc(mOval, mProgress, 45, false, mPaint);
                // Schedules the next frame; without it the arc would stop after a single draw.
                doInvalidate();
            }
        } else {
            // Starts at the top (-90 degrees), so a progress of 25 sweeps 360 * 25 / 100 = 90
            // degrees clockwise.
            canvas.drawArc(mOval, -90f, 360 * mProgress / 100, false, mPaint);
        }
    }

    private void doInvalidate() {
        invalidate();
        // The listener, if set, is asked to redraw as well on every call.
        if (mListener != null) {
            mListener.invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setProgress(int progress) {
        // Negative input, and zero while spinning (mProgress is then the start angle), keeps the
        // previous progress and only redraws.
        if (progress < 0 || (progress == 0 && mIsIndeterminate)) {
            invalidate();
            return;
        }
        mProgress = progress;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        // Changing the mode does not redraw by itself; a later setProgress, setVisibility or
        // invalidate call does.
        if (mIsIndeterminate == indeterminate) return;
        mIsIndeterminate = indeterminate;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // onDraw stops requesting frames while hidden, so becoming visible must start the loop
        // again.
        if (mIsIndeterminate && visibility == VISIBLE) {
            doInvalidate();
        }
    }

    public void setProgressColor(int color) {
        mPaint.setColor(color);
    }

}
