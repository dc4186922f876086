/*
 * Draws a horizontal seek bar with the current time at the left, the total time at the right, a
 * track between insets of 56 dp from each edge, and a round thumb at mCurrentPositionX.
 * setDuration fixes the start and end values and their labels, and setProgress then moves the
 * thumb proportionally between them while no drag is in progress. Touch input drags the thumb,
 * turns its offset into a 0 to 1 fraction of the track, refreshes the left label and reports
 * start, end and fraction to the listener. onDraw both paints and clamps the shared thumb
 * position, so drawing also changes state.
 */
package com.belmedex.client.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;

public class ProgressView extends View {
    /**
     * Receives the start and end values last given to setDuration with the thumb's fraction of the
     * track, clamped from 0 at the left inset to 1 at the right one.
     */
    public interface OnProgressStateListener {
        public void onProgressSet(int start, int end, float position);
    }

    private int mProgress;
    private int mCurrentPositionY;
    /**
     * Thumb centre in view pixels, written by touch handling and setProgress and rewritten by
     * onDraw after clamping.
     */
    private int mCurrentPositionX;
    /**
     * The view's own area in local coordinates, set in onLayout; every track bound is derived from
     * it.
     */
    private Rect mPlayProgressRect;
    private Paint mPastLinePaint, mLinePaint, mCirclePaint, mTimePaint;
    private OnProgressStateListener mListener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it makes setProgress return early
     * and switches drawing to the blue colours and the larger thumb.
     */
    private boolean mIsProgressMoving;
    private String mTime, mTimeDuration;
    private Rect mTimeBounds, mTimeDurationBounds;
    private Integer mStartTs, mEndTs;

    public ProgressView(Context context, Bundle savedInstanceState) {
        super(context);
        mProgress = 0;
        mCurrentPositionY = 0;
        mCurrentPositionX = 0;
        mPlayProgressRect = new Rect();
        mPastLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIsProgressMoving = false;
        mTime = "00:00";
        mTimeDuration = "00:00";
        mTimeBounds = new Rect();
        mTimeDurationBounds = new Rect();
        mStartTs = 0;
        mEndTs = 0;

        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mPastLinePaint.setColor(Color.WHITE);
        mPastLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mPastLinePaint.setStrokeWidth(Android.dpToSz(2));

        mLinePaint.setColor(0x88FFFFFF);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(Android.dpToSz(2));

        mTimePaint.setColor(Color.WHITE);
        mTimePaint.setTextSize(Android.dpToSz(12) + 0.5f);
        mTimePaint.setFakeBoldText(true);

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // result is true only for ACTION_DOWN, which claims the gesture so the later move
                // and up events reach this listener; handled marks events whose position must be
                // reported.
                boolean result = false;
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        result = true;
                        mIsProgressMoving = true;
                        mCurrentPositionX = (int) event.getX();
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ending the drag only redraws in the idle colours; no listener call is
                        // made, so the last reported position stands.
                        mIsProgressMoving = false;
                        ProgressView.this.invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mIsProgressMoving) {
                            handled = true;
                            mCurrentPositionX = (int) event.getX();
                            // Here the x is kept inside the view only; the tighter clamp to the
                            // track happens below, and only when a listener is set.
                            if (mCurrentPositionX < mPlayProgressRect.left) {
                                mCurrentPositionX = mPlayProgressRect.left;
                            } else if (mCurrentPositionX > mPlayProgressRect.right) {
                                mCurrentPositionX = mPlayProgressRect.right;
                            }
                            ProgressView.this.invalidate(mPlayProgressRect);
                        }
                        break;
                }

                // ACTION_DOWN reports too, so a tap jumps to the touched spot. Example: with a 150
                // px inset and a 1200 px view the track runs from 150 to 1050, 900 px wide; a
                // touch at x=600 gives diff 450 and position 0.5, and with start 0 and end 60000
                // the label becomes getDuration(30000).
                if (handled && mListener != null) {
                    if (mCurrentPositionX < getProgressLeft()) {
                        mCurrentPositionX = getProgressLeft();
                    }

                    if (mCurrentPositionX > getProgressRight()) {
                        mCurrentPositionX = getProgressRight();
                    }

                    int diff = mCurrentPositionX - getProgressLeft();
                    float position = (float) diff / (float) getProgressWidth();
                    mTime = Utils.getDuration(mStartTs + (int) ((mEndTs - mStartTs) * position));
                    mListener.onProgressSet(mStartTs, mEndTs, position);
                }

                return result;
            }
        });
    }

    public void setListener(OnProgressStateListener listener) {
        mListener = listener;
    }

    /**
     * Takes exactly the sizes in the parent's specs whatever their mode, so the parent must offer
     * the intended size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Stored at origin 0,0 to match the view-local coordinates from MotionEvent.getX that the
        // touch code compares against it.
        mPlayProgressRect.set(0, 0, right - left, bottom - top);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left label is measured on every draw because mTime changes with each drag and
        // progress update, while the right label's bounds come from setDuration. Each baseline
        // sits at half the view height plus half the text height, which centres the text
        // vertically.
        mTimePaint.getTextBounds(mTime, 0, mTime.length(), mTimeBounds);
        canvas.drawText(mTime, mPlayProgressRect.left + Android.dpToSz(2), mPlayProgressRect.height() / 2 + mTimeBounds.height() / 2, mTimePaint);
        canvas.drawText(mTimeDuration, mPlayProgressRect.right - mTimeDurationBounds.width() - Android.dpToSz(2), mPlayProgressRect.height() / 2 + mTimeDurationBounds.height() / 2, mTimePaint);

        mPastLinePaint.setColor(mIsProgressMoving ? Android.BLUE_COLOR : Color.WHITE);

        mLinePaint.setColor(mIsProgressMoving ? Android.BLUE_COLOR_88 : 0x88FFFFFF);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        mCirclePaint.setColor(mIsProgressMoving ? Android.BLUE_COLOR : Color.WHITE);

        // Keeps the whole circle inside the insets using the radius of the current state and
        // stores the result back; with a 150 px inset and an 18 px radius, x=100 becomes 168.
        int x = mCurrentPositionX;
        int Radius = Android.dpToSz(mIsProgressMoving ? 8 : 6);
        if (x - Radius < mPlayProgressRect.left + Android.dpToSz(56))
            x = mPlayProgressRect.left + Radius + Android.dpToSz(56);
        if (x + Radius > mPlayProgressRect.right - Android.dpToSz(56)) 
            x = mPlayProgressRect.right - Radius - Android.dpToSz(56);
        mCurrentPositionX = x;

        // The passed part runs from 60 dp in, 4 dp beyond the inset, to the thumb; the rest runs
        // from the thumb to 60 dp from the right edge in the fainter paint.
        canvas.drawLine(mPlayProgressRect.left + Android.dpToSz(56 + 4), mPlayProgressRect.top +
                mPlayProgressRect.height() / 2, mCurrentPositionX, mPlayProgressRect.top +
                mPlayProgressRect.height() / 2, mPastLinePaint);
        canvas.drawLine(mCurrentPositionX, mPlayProgressRect.top + mPlayProgressRect.height() / 2,
                mPlayProgressRect.right - Android.dpToSz(56 + 4), mPlayProgressRect.top +
                        mPlayProgressRect.height() / 2, mLinePaint);
        mCurrentPositionY = mPlayProgressRect.top + mPlayProgressRect.height() / 2;
        canvas.drawCircle(mCurrentPositionX, mCurrentPositionY, Radius, mCirclePaint);
    }

    /**
     * Sets the range that turns a fraction into a time, resets the left label to the start value
     * and measures both labels; it neither redraws nor moves the thumb.
     */
    public void setDuration(Integer startTs, Integer endTs) {
        mStartTs = startTs;
        mEndTs = endTs;
        mTime = Utils.getDuration(mStartTs);
        mTimePaint.getTextBounds(mTime, 0, mTime.length(), mTimeBounds);
        mTimeDuration = Utils.getDuration(mEndTs);
        mTimePaint.getTextBounds(mTimeDuration, 0, mTimeDuration.length(), mTimeDurationBounds);
    }

    public void setProgress(int progress) {
        // Skipping updates during a drag keeps playback from pulling the thumb away from the
        // finger.
        if (mIsProgressMoving) {
            return;
        }
        mProgress = progress;
        mTime = Utils.getDuration(progress);
        int pWidth = getProgressWidth();

        // Maps progress linearly onto the track: with the track at 150 px, 900 px wide, start 0,
        // end 60000 and progress 15000, x = 150 + 900 * 15000 / 60000 = 375. Values outside the
        // range land off the track until onDraw clamps them.
        mCurrentPositionX = mPlayProgressRect.left + Android.dpToSz(56) + (int)((float)pWidth * (progress - mStartTs) / (mEndTs - mStartTs));
        invalidate();
    }

    /**
     * Track length between the two insets and the divisor of the touch fraction; it is positive
     * only when the view is wider than twice the inset.
     */
    private int getProgressWidth() {
        return mPlayProgressRect.right - Android.dpToSz(56) - mPlayProgressRect.left  - Android.dpToSz(56);
    }

    private int getProgressLeft() {
        return mPlayProgressRect.left + Android.dpToSz(56);
    }

    private int getProgressRight() {
        return mPlayProgressRect.right - Android.dpToSz(56);
    }

    public void saveInstanceState(Bundle outState) {
    }
}
