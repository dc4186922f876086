/*
 * Draws the picture through a mask bitmap in an offscreen layer and puts the border on top.
 * onSizeChanged renders the mask drawable into a view-sized bitmap and sizes the border. onDraw
 * draws the picture into a layer, cuts it with that bitmap and composites the layer back through a
 * paint that may carry the grey filter. drawableStateChanged forwards the state to a stateful
 * border and asks for a redraw when desaturation is on, so the filter follows the press.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its picture to the shape of a mask drawable (for example a circle) and
 * draws an optional border drawable over it. With desaturateOnPress the picture turns grey while
 * the view is pressed.
 */
public class BezelImageView extends ImageView {

    private Drawable mMaskDrawable;
    private Drawable mBorderDrawable;
    private boolean mDesaturateOnPress;

    /**
     * Null when there is no mask or no usable size yet; onDraw then falls back to plain ImageView
     * drawing.
     */
    private Bitmap mMaskBitmap;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mLayerPaint = new Paint();
    private ColorMatrixColorFilter mDesaturateColorFilter;

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null, null, false);
    }

    public BezelImageView(Context context, Drawable maskDrawable, Drawable borderDrawable, boolean desaturateOnPress) {
        super(context);
        init(maskDrawable, borderDrawable, desaturateOnPress);
    }

    private void init(Drawable maskDrawable, Drawable borderDrawable, boolean desaturateOnPress) {
        mMaskDrawable = maskDrawable;
        mBorderDrawable = borderDrawable;
        mDesaturateOnPress = desaturateOnPress;

        if (mMaskDrawable != null) {
            // The callback, together with verifyDrawable below, lets these drawables invalidate
            // this view when they change.
            mMaskDrawable.setCallback(this);
        }
        if (mBorderDrawable != null) {
            mBorderDrawable.setCallback(this);
        }
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        if (mDesaturateOnPress) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            mDesaturateColorFilter = new ColorMatrixColorFilter(cm);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask is rendered once per size; onDraw only composes it.
        mMaskBitmap = null;
        // Bitmap.createBitmap rejects a zero width or height, so a collapsed view keeps no mask.
        if (mMaskDrawable != null && w > 0 && h > 0) {
            mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mMaskBitmap);
            mMaskDrawable.setBounds(0, 0, w, h);
            mMaskDrawable.draw(maskCanvas);
        }
        if (mBorderDrawable != null) {
            mBorderDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (mMaskBitmap == null || width <= 0 || height <= 0) {
            super.onDraw(canvas);
        } else {
            mLayerPaint.setColorFilter(mDesaturateOnPress && isPressed() ? mDesaturateColorFilter : null);
            // The layer isolates the picture, so DST_IN cuts only it and not what the parent drew
            // beneath; the layer paint's colour filter is applied when restoreToCount composites
            // the layer back.
            int saveCount = canvas.saveLayer(0, 0, width, height, mLayerPaint, Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            // DST_IN keeps the picture only where the mask is opaque.
            canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
            canvas.restoreToCount(saveCount);
        }
        // Drawn after the layer is restored, so the border is neither masked nor greyed.
        if (mBorderDrawable != null) {
            mBorderDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mBorderDrawable != null && mBorderDrawable.isStateful()) {
            mBorderDrawable.setState(getDrawableState());
        }
        if (mDesaturateOnPress) {
            // Redraws so onDraw picks the colour filter for the new pressed state.
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mMaskDrawable || who == mBorderDrawable || super.verifyDrawable(who);
    }
}
