package com.belmedex.client.views.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that fits its picture into the view (optionally turned by a rotation) and lets the
 * user zoom it with a pinch or a double tap and move the zoomed picture with a finger. A single tap
 * is reported as a click. While the picture is not zoomed, or is dragged against one of its edges,
 * the parent (e.g. a ViewPager) may take the gesture over.
 */
public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    /** Fits the (rotated) drawable into the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the base matrix. */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();

    private boolean mZoomable = true;
    private float mBaseRotation = 0;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mZoomable || getDrawable() == null) {
                    return false;
                }
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // Keeps the result inside MIN_SCALE..MAX_SCALE.
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < MIN_SCALE) {
                    factor = MIN_SCALE / scale;
                }
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mZoomable || getDrawable() == null) {
                    return false;
                }
                // Steps through 1x, 2x and 3x around the tapped point, then back to 1x.
                float scale = getScale();
                float target = scale < MID_SCALE - 0.01f ? MID_SCALE : (scale < MAX_SCALE - 0.01f ? MAX_SCALE : MIN_SCALE);
                float factor = target / scale;
                mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mZoomable || getDrawable() == null || mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At an edge the parent may take the drag over, so paging still works.
                RectF rect = getDisplayRect();
                boolean atHorizontalEdge = rect == null
                        || (distanceX < 0 && rect.left >= -0.5f)
                        || (distanceX > 0 && rect.right <= getViewWidth() + 0.5f);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(!atHorizontalEdge);
                }
                return true;
            }
        });
    }

    /**
     * Turns zooming on or off; turning it off also brings the picture back to its fitted size.
     */
    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        if (!zoomable) {
            mSuppMatrix.reset();
            applyMatrix();
        }
    }

    /**
     * Shows the picture turned clockwise by degrees from its natural orientation, fitted again into
     * the view; the zoom is reset.
     */
    public void setRotationTo(float degrees) {
        mBaseRotation = degrees % 360;
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The picture is always placed by this view's own matrix.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mGestureDetector == null) {
            // called from the ImageView constructor, before this view is set up
            return;
        }
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mGestureDetector == null) {
            // called from the ImageView constructor, before this view is set up
            return;
        }
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (mGestureDetector == null) {
            // called from the ImageView constructor, before this view is set up
            return;
        }
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
            // A zoomed picture keeps the gesture unless onScroll hands it back at an edge.
            parent.requestDisallowInterceptTouchEvent(mZoomable && getScale() > MIN_SCALE + 0.01f);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Current zoom relative to the fitted picture.
     */
    private float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        mBaseMatrix.reset();
        if (drawable == null) {
            applyMatrix();
            return;
        }
        float viewWidth = getViewWidth();
        float viewHeight = getViewHeight();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            applyMatrix();
            return;
        }
        // Rotate around the drawable's centre, then fit the rotated bounds centred into the view.
        mBaseMatrix.postRotate(mBaseRotation, drawableWidth / 2f, drawableHeight / 2f);
        RectF rotated = new RectF(0, 0, drawableWidth, drawableHeight);
        mBaseMatrix.mapRect(rotated);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        Matrix fit = new Matrix();
        fit.setRectToRect(rotated, viewRect, Matrix.ScaleToFit.CENTER);
        mBaseMatrix.postConcat(fit);
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Keeps the picture centred along an axis where it is smaller than the view, and without a
     * gap at its edges along an axis where it is larger, then shows it.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewWidth = getViewWidth();
            float viewHeight = getViewHeight();
            float dx = 0;
            float dy = 0;
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            mSuppMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(getDrawMatrix());
    }
}
