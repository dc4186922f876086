/*
 * Implements a horizontal video trim bar whose two draggable edges select a start and end time in
 * milliseconds out of mDuration. The touch listener picks an edge on ACTION_DOWN, moves and clamps
 * it on ACTION_MOVE, converts its pixel position to a time, and reports both times to the
 * VideoTrimListener. onLayout sizes the track rectangle that every pixel-to-time conversion uses,
 * and onDraw rebuilds the selection rectangle that the touch code reads back for hit tests and
 * clamps. Times survive recreation through saveInstanceState and the Bundle constructor, but their
 * pixel positions can only be rebuilt after the first layout.
 */
package com.belmedex.client.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;

public class VideoTrim extends View {

    private VideoTrimListener mListener;
    /**
     * Zero until setDuration or a restored Bundle supplies it; every pixel-to-time conversion
     * scales by this value.
     */
    private int mDuration = 0; // in millis
    private Paint mCirclePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint mVideoTrimCroppedPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint mVideoTrimPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Full track area, set in onLayout; its width is the pixel span that maps onto 0..mDuration.
     */
    private Rect mVideoTrimFrameRect = new Rect();

    /**
     * At most one is true at a time: set on a DOWN over a handle and cleared on UP or CANCEL.
     * onDraw also reads them to enlarge the handle and show the time bubble.
     */
    private boolean mIsLeftSideMoving = false, mIsRightSideMoving = false;
    private int mTimeLeft = 0, mTimeRight = 0;
    private String mTimeLeftStr = "00:00", mTimeRightStr = "00:00";

    /**
     * Pixel x of each edge in view coordinates; 0 means not yet placed, and onDraw then snaps it
     * to the matching track edge.
     */
    private int mVideoTrimLeft = 0;
    private int mVideoTrimRight = 0;
    /**
     * Current selection rectangle, rebuilt only in onDraw, so the touch code sees the edges as of
     * the last drawn frame.
     */
    private Rect mVideoTrimFrameRectP = new Rect();
    private Rect mVideoTrimFrameRectLeft = new Rect();
    private Rect mVideoTrimFrameRectRight = new Rect();
    private Paint mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mTimeBounds = new Rect();
    private Drawable mRightTimeBackground, mLeftTimeBackground;
    /**
     * Pixel positions can't be derived from restored times until the track width is known, so the
     * work is deferred to the next onLayout.
     */
    private boolean mRestoreStateAfterLayout = false;

    public VideoTrim(Context context, Bundle savedInstanceState) {
        super(context);
        this.setOnTouchListener(mOnTouchListener);

        mVideoTrimCroppedPaint.setColor(0x77000000);

        mVideoTrimPaint.setColor(0xFFFFFFFF);
        mVideoTrimPaint.setStyle(Paint.Style.STROKE);
        mVideoTrimPaint.setStrokeCap(Paint.Cap.ROUND);
        mVideoTrimPaint.setStrokeWidth(Android.dpToSz(3));

        mCirclePaint.setColor(0xFFFFFFFF);
        mCirclePaint.setStyle(Paint.Style.FILL);

        // The subtraction gives 0xAA000000, a partly transparent black.
        mTimePaint.setColor(0xFF000000 - 0x55000000);
        mTimePaint.setTextSize(Android.dpToSz(12) + 0.5f);
        mTimePaint.setFakeBoldText(true);

        int radius = Android.dpToSz(14);
        int zeroRadius = Android.dpToSz(2);
        // RoundRectShape takes x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners; here only the bottom-left corner, which sits on the left handle,
        // stays nearly square.
        float[] radiuses = new float[]{radius, radius, radius, radius, radius, radius, zeroRadius, zeroRadius};
        RoundRectShape rr = new RoundRectShape(radiuses, null, null);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(rr);
        drawable.getPaint().setColor(0xFFFFFFFF);
        mLeftTimeBackground = drawable;

        // Mirror of the left bubble: the nearly square corner is the bottom-right one, which sits
        // on the right handle.
        radiuses = new float[]{radius, radius, radius, radius, zeroRadius, zeroRadius, radius, radius};
        rr = new RoundRectShape(radiuses, null, null);
        drawable = new ShapeDrawable();
        drawable.setShape(rr);
        drawable.getPaint().setColor(0xFFFFFFFF);
        mRightTimeBackground = drawable;

        // Keys must match those written by saveInstanceState.
        if (savedInstanceState != null) {
            mDuration = savedInstanceState.getInt("duration");
            mTimeLeft = savedInstanceState.getInt("time_left");
            mTimeRight = savedInstanceState.getInt("time_right");
            mRestoreStateAfterLayout = true;
        }
    }

    public void saveInstanceState(Bundle bundle) {
        bundle.putInt("duration", mDuration);
        bundle.putInt("time_left", mTimeLeft);
        bundle.putInt("time_right", mTimeRight);
    }

    /**
     * Called on every touch event the view receives, including those that hit no handle, with both
     * flags false after UP.
     */
    public interface VideoTrimListener {
        void onVideoTrim(boolean leftPosChanged, boolean rightPosChanged, int leftPos, int rightPos, int max);
    }

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The left zone reaches 32dp outward and 16dp inward from the left edge, and
                    // 16dp beyond the selection's top and bottom. The inward reach drops to 0 once
                    // the selection is 40dp wide or less, so the two zones don't overlap; the left
                    // check runs first.
                    if (ViewHelper.isEventIn(event,
                            mVideoTrimFrameRectP.left,
                            mVideoTrimFrameRectP.top,
                            mVideoTrimFrameRectP.bottom,
                            Android.dpToSz(32),
                            Android.dpToSz((mVideoTrimFrameRectP.width() > Android.dpToSz(40)) ? 16 : 0))) {
                        mIsLeftSideMoving = true;
                        mIsRightSideMoving = false;
                        handled = true;
                    } else {
                        // Same zone mirrored around the right edge: 16dp inward (0 when narrow)
                        // and 32dp outward.
                        if (ViewHelper.isEventIn(event,
                                mVideoTrimFrameRectP.right,
                                mVideoTrimFrameRectP.top,
                                mVideoTrimFrameRectP.bottom,
                                Android.dpToSz((mVideoTrimFrameRectP.width() <= Android.dpToSz(40)) ? 0 : 16),
                                Android.dpToSz(32))) {
                            mIsLeftSideMoving = false;
                            mIsRightSideMoving = true;
                            handled = true;
                        }
                    }
                    break;
                }
                // Redraws once more so the enlarged handle and time bubble disappear now that no
                // edge is dragged.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mIsLeftSideMoving || mIsRightSideMoving) {
                        invalidate(mVideoTrimFrameRectP);
                    }
                    mIsLeftSideMoving = false;
                    mIsRightSideMoving = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mIsLeftSideMoving) {
                        int lastVideoTrimLeft = mVideoTrimLeft;
                        mVideoTrimLeft = (int) event.getX();
                        // The left edge stays between the track start and the current right edge.
                        if (mVideoTrimLeft < mVideoTrimFrameRect.left) {
                            mVideoTrimLeft = mVideoTrimFrameRect.left;
                        } else {
                            if (mVideoTrimLeft > mVideoTrimFrameRectP.right) {
                                mVideoTrimLeft = mVideoTrimFrameRectP.right;
                            }
                        }
                        // If the new span would fall under 1000ms the edge goes back to where it
                        // was, so the selection never shrinks below about one second; with a 960px
                        // track and 120000ms, that is about 8px.
                        int newTimeLeft = (int) ((mVideoTrimLeft / (float) getTrimWidth() * mDuration));
                        int duration = (int) ((mVideoTrimRight / (float) getTrimWidth() * mDuration)) - newTimeLeft;
                        if (duration < 1000) {
                            mVideoTrimLeft = lastVideoTrimLeft;
                        }
                        // Triggers onDraw, which rebuilds the selection rectangle that the next
                        // MOVE clamps against.
                        invalidate(mVideoTrimFrameRectP);
                    } else {
                        if (mIsRightSideMoving) {
                            int lastVideoTrimRight = mVideoTrimRight;
                            mVideoTrimRight = (int) event.getX();
                            // The right edge stays between the current left edge and the track
                            // end.
                            if (mVideoTrimRight < mVideoTrimFrameRectP.left) {
                                mVideoTrimRight = mVideoTrimFrameRectP.left;
                            } else {
                                if (mVideoTrimRight > mVideoTrimFrameRect.right) {
                                    mVideoTrimRight = mVideoTrimFrameRect.right;
                                }
                            }
                            int newTimeLeft = (int) ((mVideoTrimLeft / (float) getTrimWidth() * mDuration));
                            int duration = (int) ((mVideoTrimRight / (float) getTrimWidth() * mDuration)) - newTimeLeft;
                            if (duration < 1000) {
                                mVideoTrimRight = lastVideoTrimRight;
                            }
                            invalidate(mVideoTrimFrameRectP);
                        }
                    }
                    break;
                }
            }
            // Runs after every action: after UP the flags are already cleared, so pos stays -1 and
            // the stored times keep their last values.
            int pos = -1;
            if (mIsLeftSideMoving) {
                pos = mVideoTrimLeft - mVideoTrimFrameRect.left;
            } else {
                if (mIsRightSideMoving) {
                    pos = mVideoTrimRight - mVideoTrimFrameRect.left;
                }
            }
            if (pos >= 0) {
                // Time is the offset from the track start scaled to the duration, e.g. track left
                // 24, width 960, x 504 gives pos 480 and 480/960*120000 = 60000ms, capped at
                // mDuration.
                int timeMs = (int) (pos / (float) getTrimWidth() * mDuration);
                if (timeMs > mDuration) {
                    timeMs = mDuration;
                }
                String timeInfo = Utils.getDuration(timeMs);
                if (mIsLeftSideMoving) {
                    mTimeLeft = timeMs;
                    mTimeLeftStr = timeInfo;
                } else {
                    if (mIsRightSideMoving) {
                        mTimeRight = timeMs;
                        mTimeRightStr = timeInfo;
                    }
                }
            }
            if (mListener != null) {
                mListener.onVideoTrim(mIsLeftSideMoving, mIsRightSideMoving, mTimeLeft, mTimeRight, mDuration);
            }
            // Only a DOWN on a handle returns true, which is what claims the rest of the gesture
            // for this listener.
            return handled;
        }
    };

    public void setListener(VideoTrimListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Insets the track 8dp left, 7dp right and 16dp below, leaving 40dp on top for the time
        // bubble.
        mVideoTrimFrameRect.set(Android.dpToSz(8), Android.dpToSz(40), (right - left - Android.dpToSz(7)), (bottom - top - Android.dpToSz(16)));
        if (mRestoreStateAfterLayout) {
            mRestoreStateAfterLayout = false;
            mVideoTrimLeft = mVideoTrimFrameRect.left;
            mVideoTrimRight = mVideoTrimFrameRect.right;
            if (mTimeLeft > 0) {
                // Rebuilds x from the stored time, e.g. 30000ms of 120000ms on a 960px track
                // starting at 24 gives 24 + 240 = 264.
                mVideoTrimLeft = mVideoTrimFrameRect.left + (int) (getTrimWidth() * (mTimeLeft / (float) mDuration));
            }
            if (mTimeRight > 0) {
                // A right time at or past the duration leaves the edge at the track end.
                if (mTimeRight < mDuration) {
                    mVideoTrimRight = mVideoTrimFrameRect.left + (int) (getTrimWidth() * (mTimeRight / (float) mDuration));
                }
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Falls back to the full track when an edge has never been placed.
        if (mVideoTrimLeft == 0) {
            mVideoTrimLeft = mVideoTrimFrameRect.left;
        }
        if (mVideoTrimRight == 0) {
            mVideoTrimRight = mVideoTrimFrameRect.right;
        }

        // Insets the selection vertically by half the stroke width so the stroke stays inside the
        // track.
        mVideoTrimFrameRectP.set(mVideoTrimLeft, (int) (mVideoTrimFrameRect.top + mVideoTrimPaint.getStrokeWidth() / 2.f), mVideoTrimRight, (int) (mVideoTrimFrameRect.bottom - mVideoTrimPaint.getStrokeWidth() / 2.f));

        // The parts of the track outside the selection are dimmed with the translucent overlay.
        mVideoTrimFrameRectLeft.set(mVideoTrimFrameRect);
        mVideoTrimFrameRectLeft.right = mVideoTrimFrameRectP.left;

        mVideoTrimFrameRectRight.set(mVideoTrimFrameRect);
        mVideoTrimFrameRectRight.left = mVideoTrimFrameRectP.right;
        canvas.drawRect(mVideoTrimFrameRectLeft, mVideoTrimCroppedPaint);
        canvas.drawRect(mVideoTrimFrameRectRight, mVideoTrimCroppedPaint);

        mVideoTrimPaint.setColor(Color.WHITE);
        mCirclePaint.setColor(Color.WHITE);
        // The float-coordinate drawRoundRect overload exists from API 21; older versions draw
        // square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(mVideoTrimFrameRectP.left, mVideoTrimFrameRectP.top, mVideoTrimFrameRectP.right, mVideoTrimFrameRectP.bottom,
                    Android.dpToSz(1), Android.dpToSz(1), mVideoTrimPaint);
        } else {
            canvas.drawRect(mVideoTrimFrameRectP, mVideoTrimPaint);
        }
        // Handles sit on the selection edges at the track's vertical centre, growing from 6dp to
        // 8dp while dragged.
        canvas.drawCircle(mVideoTrimFrameRectP.left, mVideoTrimFrameRect.top + mVideoTrimFrameRect.height() / 2, Android.dpToSz(mIsLeftSideMoving ? 8 : 6), mCirclePaint);
        canvas.drawCircle(mVideoTrimFrameRectP.right, mVideoTrimFrameRect.top + mVideoTrimFrameRect.height() / 2, Android.dpToSz(mIsRightSideMoving ? 8 : 6), mCirclePaint);

        // Shifts each bubble by half the stroke so its outer side lines up with the outer edge of
        // the stroke.
        int strokeOffset = (int) (mVideoTrimPaint.getStrokeWidth() / 2.f);
        if (mIsLeftSideMoving) {
            mTimePaint.getTextBounds(mTimeLeftStr, 0, mTimeLeftStr.length(), mTimeBounds);
            // The left bubble starts at the left edge and grows rightward: text width plus 8dp
            // padding each side, ending 8dp above the selection.
            mLeftTimeBackground.setBounds(mVideoTrimFrameRectP.left - strokeOffset, mVideoTrimFrameRectP.top - mTimeBounds.height() - Android.dpToSz(28), mVideoTrimFrameRectP.left + Android.dpToSz(16) + mTimeBounds.width() - strokeOffset, mVideoTrimFrameRectP.top - Android.dpToSz(8));
            mLeftTimeBackground.draw(canvas);
            canvas.drawText(mTimeLeftStr, mVideoTrimFrameRectP.left + Android.dpToSz(8) - strokeOffset, mVideoTrimFrameRectP.top - mTimeBounds.height() - Android.dpToSz(8), mTimePaint);
        } else if (mIsRightSideMoving) {
            mTimePaint.getTextBounds(mTimeRightStr, 0, mTimeRightStr.length(), mTimeBounds);
            // The right bubble ends at the right edge and grows leftward, so it stays inside the
            // track near its end.
            mRightTimeBackground.setBounds(mVideoTrimFrameRectP.right - mTimeBounds.width() - Android.dpToSz(16) + strokeOffset, mVideoTrimFrameRectP.top - mTimeBounds.height() - Android.dpToSz(28), mVideoTrimFrameRectP.right + strokeOffset, mVideoTrimFrameRectP.top - Android.dpToSz(8));
            mRightTimeBackground.draw(canvas);
            canvas.drawText(mTimeRightStr, mVideoTrimFrameRectP.right - Android.dpToSz(8) - mTimeBounds.width() + strokeOffset, mVideoTrimFrameRectP.top - mTimeBounds.height() - Android.dpToSz(8), mTimePaint);
        }
    }

    /**
     * The right time becomes the full length only when it is still 0, so a restored right time is
     * kept.
     */
    public void setDuration(Integer duration) {
        mDuration = duration;
        if (mTimeRight == 0) {
            mTimeRight = mDuration;
        }
    }

    /**
     * Zero before the first layout, when conversions that divide by it can't give usable times.
     */
    private int getTrimWidth() {
        return (mVideoTrimFrameRect.right - mVideoTrimFrameRect.left);
    }

    public int getTimeLeft() {
        return mTimeLeft;
    }

    public int getTimeRight() {
        return mTimeRight;
    }

    public int getDuration() {
        return mDuration;
    }
}
