/*
 * Draws one gallery cell: a square, centre-cropped video thumbnail with a rounded duration badge
 * in the bottom-right corner, or a black square until data arrives. setData handles both cases.
 * With null data it starts, keeps, or replaces a GalleryCache thumbnail load for the position.
 * With real data it precomputes the crop rectangle and the text bounds that onDraw uses.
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
import android.util.Log;
import android.view.View;

import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.GalleryCache;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.video.GalleryItemTask;

public class GalleryItemView extends View {
    private static final String LOG_TAG = GalleryItemView.class.getSimpleName();
    private GalleryItemData mData;
    private Rect mRect = new Rect();
    private Rect mBitmapRect  = new Rect();
    private Paint mDurationPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Paint mRectPaint = new Paint();
    private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Drawable mDurationDrawable;
    private Rect mDurationBounds = new Rect();
    private GalleryItemTask mTask;
    /**
     * Stays at -1 until setData records a position.
     */
    private int mPosition = -1;

    public GalleryItemView(Context context) {
        super(context);
        mRectPaint.setColor(Color.BLACK);
        mDurationPaint.setColor(Color.WHITE);
        mDurationPaint.setTextSize(Android.dpToSzf(12f) + .5f);
        // Built once per view and only repositioned in onDraw.
        mDurationDrawable = getDurationBackground();
    }

    private static Drawable getDurationBackground() {
        float r = (float)Android.dpToSz(4);
        // All four corners use the same radius, given as x and y pairs.
        float[] outerR = new float[] {r, r, r, r, r, r, r, r};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(rr);
        // Semi-transparent black so the thumbnail shows through behind the text.
        drawable.getPaint().setColor(0x88000000);
        return drawable;
    }

    public void setData(int position, GalleryItemData data) {
        if( data == null && mTask != null ) {
            // A load for the same position is already running, so the method returns before
            // touching mPosition or mData.
            if( mTask.getPosition() == position ) {
                Log.d(LOG_TAG, "already loading");
                return;
            }else{
                Log.d(LOG_TAG, "removeThumbnailLoad " + mTask.getPosition() +" != " + position);
                // The view was rebound to another position, so the old load is dropped before a
                // new one starts.
                GalleryCache.removeThumbnailLoad(mTask);
                mTask = GalleryCache.startThumbnailLoad(this, position);
            }

        }else if( data == null ){
            mTask = GalleryCache.startThumbnailLoad(this, position);
        }
        mPosition = position;

        mData = data;
        // Cleared so a previous item's duration label is not drawn when the new data has none.
        mDurationBounds.set(0,0,0,0);

        if( mData != null && mData.bitmap != null) {
            int l = 0;
            int t = 0;
            int w = mData.bitmap.getWidth();
            int h = mData.bitmap.getHeight();

            // Centre-crops to a square: a 320x240 bitmap gives l = 40 and side 240, so the source
            // rect is 40,0 to 280,240. Square bitmaps keep the full rect.
            if (mData.bitmap.getWidth() > mData.bitmap.getHeight()) {
                l = (mData.bitmap.getWidth() - mData.bitmap.getHeight()) / 2;
                w = mData.bitmap.getHeight();
                h = mData.bitmap.getHeight();
            }else if (mData.bitmap.getWidth() < mData.bitmap.getHeight()) {
                t = (mData.bitmap.getHeight() - mData.bitmap.getWidth() ) / 2;
                w = mData.bitmap.getWidth();
                h = mData.bitmap.getWidth();
            }

            mBitmapRect.set(l, t, l + w, t + h);

            if( mData.durationString != null && mData.durationString.length() > 0 ){
                mDurationPaint.getTextBounds(mData.durationString, 0, mData.durationString.length(), mDurationBounds);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
        // Destination rect for both the bitmap and the black fallback, square from the width spec.
        mRect.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Missing data, a missing bitmap, or a zero-size bitmap all fall back to a black square.
        if( mData == null || mData.bitmap == null || mData.bitmap.getWidth() == 0 || mData.bitmap.getHeight() == 0  ) {
            canvas.drawRect(mRect, mRectPaint);
        }else{
            canvas.drawBitmap(mData.bitmap, mBitmapRect, mRect, mBitmapPaint);

            if( mDurationBounds.width() > 0 && mData.durationString != null && mData.durationString.length() > 0 ){
                // The badge is the text plus 6dp padding on each side, placed 4dp in from the
                // bottom-right corner.
                int w = Android.dpToSz(6) + mDurationBounds.width() + Android.dpToSz(6);
                int h = Android.dpToSz(6) + mDurationBounds.height() + Android.dpToSz(6);
                int x = mRect.right - Android.dpToSz(4) - w;
                int y = mRect.bottom - Android.dpToSz(4) - h;
                mDurationDrawable.setBounds(x, y, x + w, y + h);
                mDurationDrawable.draw(canvas);
                // drawText takes a baseline, so y is placed at the top padding plus the measured
                // text height.
                canvas.drawText(mData.durationString, x + Android.dpToSz(6), y + Android.dpToSz(6) + mDurationBounds.height(), mDurationPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public int getPosition(){ return  mPosition;}

    public GalleryItemData getData() {
        return mData;
    }

}
