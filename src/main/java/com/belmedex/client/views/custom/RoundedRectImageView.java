/*
 * Draws an image clipped to an oval or a rounded rectangle that fills the view, and can cross-fade
 * from the previous bitmap to a new one. setImageDrawable caches the bitmap and builds a clamped
 * BitmapShader for it, which draw paints itself; a LetterTileDrawable is drawn directly and any
 * other drawable is left to ImageView. setImageDrawableAndFadeInWithSelf saves the old bitmap and
 * shader, and startFading records a start time from which draw derives the new image's alpha on
 * each frame. Redraw requests go to the listener when one is set, otherwise to the view itself,
 * and layout keeps the drawing bounds at the view's size.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.utils.LetterTileDrawable;

public class RoundedRectImageView extends ImageView {
    private static final String LOG_TAG = "RoundedRectImageView";

    private Paint mPaint;
    private RectF mBoundsF;
    private Rect mBounds;
    private float mCornerRadius;

    /**
     * Drawn last, over whichever branch drew the image, so the border always sits on top.
     */
    Drawable mBorderDrawable;

    private long mStartTimeMillis;

    private BitmapShader mPrevBitmapShader;
    /**
     * Fade parameters, all set by startFading; draw reads them only while mFadeInBitmap is true.
     */
    private int mFrom;
    private int mTo;
    private int mDuration;

    /**
     * Non-null only when the current drawable is a BitmapDrawable with a bitmap; draw uses mBitmap
     * being non-null to pick the shader path.
     */
    BitmapShader mBitmapShader;

    /**
     * Never reset to false; after a fade ends, each later draw finds the elapsed time past
     * mDuration and treats the fade as finished.
     */
    private boolean mFadeInBitmap = false;
    private boolean mCircular = false;
    private CustomView.ListenerForNonViewGroup mListener;

    public RoundedRectImageView(Context context, boolean circular) {
        super(context);
        mCircular = circular;
        init();
    }

    public void setListener(CustomView.ListenerForNonViewGroup listener) {
        mListener = listener;
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBounds = new Rect();   	// store rectangle of drawable region for square corners
        mBoundsF = new RectF(); 	// store rectangle of drawable region for rounded corners
    }

    /**
     * The radius reaches a LetterTileDrawable only when setImageDrawable runs later, so call this
     * before setting the image.
     */
    public void setCornerRadius(float radius, boolean border) {
        mCornerRadius = radius;
        if (border) {
            mBorderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.tchat_image_border);
        } else {
            mBorderDrawable = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mBounds.set(0, 0, r-l, b-t);
        mBoundsF.set(0, 0, r-l, b-t);
    }

    /**
     * setFrame runs inside layout() before onLayout, so the bounds are already sized on any draw
     * that follows; origin is 0,0 because the canvas is in view-local coordinates, e.g. l=10, r=58
     * gives a width of 48.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);

        mBounds.set(0, 0, r-l, b-t);
        mBoundsF.set(0, 0, r-l, b-t);

        return changed;
    }

    Drawable mDrawable = null;
    Bitmap mBitmap = null;

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Setting the same drawable again does nothing and sends no invalidate; the bitmap and
     * LetterTileDrawable branches never call super, so ImageView keeps its previous drawable and
     * draw paints these itself.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (mDrawable != drawable) {
            mBitmap = null;
            mBitmapShader = null;
            mDrawable = drawable;
            if (drawable instanceof BitmapDrawable) {
                mBitmap = ((BitmapDrawable)drawable).getBitmap();
                if (mBitmap != null)
                    mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else {
                if (drawable instanceof LetterTileDrawable) {
                    ((LetterTileDrawable) drawable).setCornerRadius(mCornerRadius);
                } else {
                    super.setImageDrawable(drawable);
                }
            }
            if (mListener != null) {
                mListener.invalidate();
            }
        }
    }

    private Bitmap mPrevBitmap = null;

    /**
     * Both previous fields must be captured before setImageDrawable, because that call clears
     * mBitmap and mBitmapShader.
     */
    public void setImageDrawableAndFadeInWithSelf(Drawable drawable) {
        mPrevBitmap = mBitmap;
        mPrevBitmapShader = mBitmapShader;

        setImageDrawable(drawable);

        mFadeInBitmap = true;

        startFading();
    }

    @Override
    public void draw(Canvas canvas) {
        int alpha = 255;
        boolean isFinished = true;
        if (mFadeInBitmap) {
            isFinished = false;
            // With mFrom 33, mTo 255 and 200 ms, a draw 100 ms after the start gives fraction 0.5
            // and alpha 33 + 222 * 0.5 = 144.
            float totalAnimationFraction = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration;
            if (totalAnimationFraction >= 1f) {
                isFinished = true;
            }
            totalAnimationFraction = Math.min(totalAnimationFraction, 1f);
            alpha = (int) (mFrom + (mTo - mFrom) * totalAnimationFraction);
        }

        // Dropping the previous bitmap here stops it being drawn and frees the references once the
        // fade ends or when no fade is active.
        if (isFinished) {
            mPrevBitmap = null;
            mPrevBitmapShader = null;
            alpha = 255;
        }

        if (mBitmap != null) {
            // The old image is painted at full opacity underneath, so the new one fading in from
            // low alpha reads as a cross-fade instead of a flash.
            if (mFadeInBitmap && (mPrevBitmap != null) && (mPrevBitmapShader != null) && !isFinished) {
                mPaint.setShader(mPrevBitmapShader);
                mPaint.setAlpha(255);
                if (mCircular) {
                    canvas.drawOval(mBoundsF, mPaint);
                } else {
                    canvas.drawRoundRect(mBoundsF, mCornerRadius, mCornerRadius, mPaint);
                }
            }

            mPaint.setShader(mBitmapShader);
            mPaint.setAlpha(alpha);
            if (mCircular) {
                canvas.drawOval(mBoundsF, mPaint);
            } else {
                canvas.drawRoundRect(mBoundsF, mCornerRadius, mCornerRadius, mPaint);
            }

            // Each unfinished frame requests another draw, so the fade runs with no timer until
            // the fraction reaches 1.
            if (!isFinished) {
                doInvalidate();
            }
        } else if (mDrawable instanceof LetterTileDrawable) {
            mDrawable.setBounds(mBounds);
            mDrawable.draw(canvas);
        } else {
            super.draw(canvas);
        }

        // colour border
        if ((mBorderDrawable != null) && (mBounds != null)) {
            mBorderDrawable.setBounds(mBounds);
            mBorderDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


    public void startFading() {
        // Starting alpha is (int)(255 * 0.13f) = 33, so the new image never begins fully
        // transparent.
        mFrom = (int) (255 * 0.13f);
        mTo = 255;
        mDuration = 200;

        mStartTimeMillis = SystemClock.uptimeMillis();
        doInvalidate();
    }

    /**
     * A parent that draws this view itself, through the listener, needs the request, because
     * invalidating only this view would not redraw that parent.
     */
    private void doInvalidate() {
        if (mListener != null)
            mListener.invalidate();
        else
            invalidate();
    }

    /**
     * Drawable callbacks, such as an animating drawable, are also forwarded to the listener, as
     * doInvalidate does for every other redraw.
     */
    @Override
    public void invalidateDrawable(@NonNull Drawable drawable) {
        super.invalidateDrawable(drawable);
        doInvalidate();
    }
}
