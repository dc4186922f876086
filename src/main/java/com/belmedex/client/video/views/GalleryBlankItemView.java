/*
 * Fills grid cells that have no thumbnail and always measures square from its width. The camera
 * variant paints a black square with an icon centred in it, and the plain variant draws nothing.
 */
package com.belmedex.client.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;

/**
 * Square view for the non-thumbnail gallery cells.
 * Draws nothing, or a camera icon on black when showCamera is set.
 */

public class GalleryBlankItemView extends View {

    private boolean mShowCamera = false;
    private Rect mRect;
    private Rect mDrawableRect;
    private Paint mRectPaint;
    private Drawable mCameraDrawable;

    public GalleryBlankItemView(Context context, boolean showCamera) {
        super(context);
        mShowCamera = showCamera;
        // The drawing objects are allocated only for the camera variant, so they are null
        // otherwise and every use is guarded by mShowCamera.
        if(mShowCamera){
            mRect = new Rect();
            mDrawableRect = new Rect();
            mRectPaint = new Paint();
            mRectPaint.setColor(Color.BLACK);
            mCameraDrawable = ContextCompat.getDrawable(getContext(), R.drawable.vector_ic_videocam_always_white_24dp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is taken from the width spec so the cell is square whatever height the grid
        // offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
        if(mShowCamera){
            int sz = MeasureSpec.getSize(widthMeasureSpec);

            mRect.set(0, 0, sz, sz);
            // Centres a square icon area: if Android.dpToSz(36) returns 72 and sz is 300, offset
            // is 114 and the icon bounds are 114 to 186 on both axes.
            int offset = (sz - Android.dpToSz(36)) /2;
            mDrawableRect.set(offset, offset, sz - offset, sz - offset);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mShowCamera) {
            canvas.drawRect(mRect, mRectPaint);
            mCameraDrawable.setBounds(mDrawableRect);
            mCameraDrawable.draw(canvas);
        }
    }
}
