/*
 * Lets the user choose a rectangular crop region on a gallery image and returns it to the caller
 * as fractions of the image size. The activity takes an image file name from its intent, or from
 * saved state after recreation, and loads a screen-sized bitmap on a background task. It then
 * hands the bitmap to the nested PictureCropping view, which draws a dimmed overlay and a frame
 * with third-lines, and lets the frame be dragged or resized by its edges. One second after each
 * touch ends, the view animates its zoom and offset to center the frame. OK returns the frame as
 * 0..1 values with RESULT_OK, and back or Cancel returns RESULT_CANCELED; all three are ignored
 * until the bitmap is shown.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.utils.ImageEditorFactory;

import java.io.FileNotFoundException;

public class GalleryImageCropActivity extends AppCompatActivity{
    private final String TAG = GalleryImageCropActivity.class.getSimpleName();
    /**
     * These keys name the incoming extra, the result extras and the saved-state entries alike, so
     * a caller reads the crop edges from the result under the same CROP_RECT_ keys.
     */
    public static final String INTENT_IMAGE_FILE = "ImageFileName";
    public static final String CROP_RECT_LEFT = "CropRectLeft";
    public static final String CROP_RECT_TOP = "CropRectTop";
    public static final String CROP_RECT_RIGHT = "CropRectRight";
    public static final String CROP_RECT_BOTTOM = "CropRectBottom";

    /**
     * Size limit passed to the loader in PrepareData; set to the smaller of the display's pixel
     * width and height.
     */
    private int mMaxImageSize;
    /**
     * Crop restored from saved state, as fractions 0..1 of the bitmap; on a fresh start it stays
     * all zeros, which update() treats as empty, so the default frame is kept.
     */
    private RectF mCropRect = new RectF();
    private PictureCropping mEditableImageView;
    /**
     * Set only in onPostExecute after the bitmap is in the view; it gates back, OK and reading the
     * live frame in onSaveInstanceState.
     */
    private boolean mDataInitialized = false;
    private String mImageFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery_image_crop);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithConfirm();
            }
        });
        mEditableImageView = (PictureCropping)findViewById(R.id.editable_image);
        // Measured before loading starts because PrepareData reads mMaxImageSize on its background
        // thread.
        updateMaxImageSize();
        // After recreation the saved file name and crop fractions take precedence over the intent,
        // so the user's frame carries over.
        if(savedInstanceState != null){
            mImageFile = savedInstanceState.getString(INTENT_IMAGE_FILE);
            mCropRect.left   = savedInstanceState.getFloat(CROP_RECT_LEFT);
            mCropRect.top    = savedInstanceState.getFloat(CROP_RECT_TOP);
            mCropRect.right  = savedInstanceState.getFloat(CROP_RECT_RIGHT);
            mCropRect.bottom = savedInstanceState.getFloat(CROP_RECT_BOTTOM);
        }
        else {
            Intent intent = getIntent();
            // No loading is started in this case.
            if(intent == null){
                Log.e(TAG, "No intent!");
                return;
            }
            mImageFile = intent.getStringExtra(INTENT_IMAGE_FILE);
        }
        // Loading runs off the main thread, and its onPostExecute applies mCropRect, so mCropRect
        // must be filled before this call.
        new PrepareData().execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the delayed re-centering Runnable and any animation steps still queued on the
        // view's Handler.
        mEditableImageView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Until the image is shown, back is swallowed; the Cancel button routes here too, so it is
        // swallowed as well.
        if(!mDataInitialized)
            return;
        finishWithCancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString(INTENT_IMAGE_FILE, mImageFile);
        // Before loading finishes the view has no bitmap, so the previously restored mCropRect is
        // saved again instead of the view's frame.
        if(mDataInitialized && mEditableImageView != null)
            mCropRect = mEditableImageView.getCropFrameRect();
        outState.putFloat(CROP_RECT_LEFT, mCropRect.left);
        outState.putFloat(CROP_RECT_TOP, mCropRect.top);
        outState.putFloat(CROP_RECT_RIGHT, mCropRect.right);
        outState.putFloat(CROP_RECT_BOTTOM, mCropRect.bottom);
    }

    private void updateMaxImageSize(){
        WindowManager window = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outDM = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(outDM);
        // Example: a 1080 x 1920 display gives 1080.
        mMaxImageSize = (outDM.widthPixels < outDM.heightPixels)?outDM.widthPixels:outDM.heightPixels;
    }

    /**
     * Also used when loading fails; the result carries the file name but no crop keys.
     */
    private void finishWithCancel(){
        Intent retIntent = new Intent();
        retIntent.putExtra(INTENT_IMAGE_FILE, mImageFile);
        setResult(Activity.RESULT_CANCELED, retIntent);
        finish();
    }

    private void finishWithConfirm(){
        if(!mDataInitialized) {
            return;
        }
        // Fractions of the loaded bitmap's width and height, e.g. left 0.1 means 10% in from the
        // bitmap's left edge.
        RectF rect = mEditableImageView.getCropFrameRect();
        Intent retIntent = new Intent();
        retIntent.putExtra(INTENT_IMAGE_FILE, mImageFile);
        retIntent.putExtra(CROP_RECT_LEFT, rect.left);
        retIntent.putExtra(CROP_RECT_TOP, rect.top);
        retIntent.putExtra(CROP_RECT_RIGHT, rect.right);
        retIntent.putExtra(CROP_RECT_BOTTOM, rect.bottom);
        setResult(Activity.RESULT_OK, retIntent);
        finish();
    }

    /**
     * Crop view. The frame and image rects live in bitmap pixel coordinates, and drawing maps them
     * to the screen as screen = mCurrentView + bitmap * mScale. Touches are hit-tested against the
     * frame mapped into screen space, drags are converted back with unscaled(), and a
     * Handler-driven animation re-centers and re-zooms on the frame after each touch. The class is
     * public and static so the layout inflater can build it through the (Context, AttributeSet)
     * constructor.
     */
    public static class PictureCropping extends ImageView {

        /**
         * These are instance finals rather than static constants, so each of the three
         * constructors must assign every one of them; keep the assignments identical.
         */
        protected final float MAX_ADJUST_SCALE;
        protected final float MIN_SCALE_ADJUST;
        protected final int FRAME_STROKE_WIDTH_DP;
        protected final int GUIDE_STROKE_WIDTH_DP;
        protected final float GUIDE_COLS_COUNT;
        protected final float INITIAL_FRAME_BORDER; /* fraction of the image for each side */
        protected final int FRAME_HANDLE_SIZE_DP;
        protected final int MIN_FRAME_SIZE_DP;
        /**
         * Touch area codes; onMove switches on the same values written as literals.
         */
        protected final int TOUCH_AREA_OUT_OF_BOUNDS;
        protected final int TOUCH_AREA_CENTER;
        protected final int TOUCH_AREA_LEFT;
        protected final int TOUCH_AREA_TOP;
        protected final int TOUCH_AREA_RIGHT;
        protected final int TOUCH_AREA_BOTTOM;
        /**
         * Extra room around the frame, as a fraction of the frame's size, used in the zoom-to-fit
         * divisor.
         */
        protected final float MIN_BORDER_SPACE;
        /**
         * Wait after a touch ends before re-centering starts, then the animation step period and
         * the total animation length in seconds.
         */
        protected final int VIEW_UPDATE_DELAY_MS;
        protected final int VIEW_ANIMATION_UPDATE_MS;
        protected final float ANIMATION_TIME_S;

        private int mOverlayColor;
        private int mFrameColor;
        private int mGuideColor;

        /**
         * Kept in bitmap coordinates: the view's size divided by mScale, centered and clipped
         * inside the bitmap by updateViewRect.
         */
        private RectF mViewRect = new RectF(); /* Visible area */
        /**
         * Bitmap coordinates; converted to or from 0..1 fractions only by getCropFrameRect and
         * setCropRect.
         */
        private RectF mFrameRect = new RectF(); /* Cropping frame */
        private RectF mImageRect = new RectF(); /* Borders of image when scale = 1 */
        /**
         * Screen position of the bitmap's top-left corner, used as the canvas translation in
         * onDraw.
         */
        private PointF mCurrentView = new PointF(); /* Getting image position */
        /**
         * Start and target offsets of the current re-centering animation.
         */
        private PointF mStartPosition = new PointF();
        private PointF mEndPosition = new PointF();

        /**
         * These starting values are replaced by updateScaleEdges once the view has a size and a
         * bitmap; mScaleMax copies mScale's initial 0.1 because field initializers run in order.
         */
        private float mScale = 0.1f; /* Zoom */
        private float mScaleMin = 0.15f;
        private float mScaleMax = mScale;
        private float mStartScale = 0f;
        private float mEndScale = 0f;
        /**
         * Last touch position in screen pixels; onMove applies only the difference from it, so
         * each event adds just the increment since the previous one.
         */
        private float mLastX;
        private float mLastY;

        private float mAnimationTime = 0f;
        private int mViewWidth = 0;
        private int mViewHeight = 0;
        private long mLastTimeMillis = 0;

        private Paint mPaintTransparent = new Paint();
        private Paint mPaintBitmap = new Paint();
        private Paint mPaintFrame = new Paint();
        private int mTouchArea = 0; /* TOUCH_AREA_OUT_OF_BOUNDS */
        /**
         * True while an animation is in progress; the Runnable uses it to tell its first run from
         * later ones.
         */
        private boolean mAnimation = false;

        private Handler mHandler = new Handler();
        /**
         * The first run, after the post-touch delay, captures start and target through
         * startAnimation. Later runs advance the interpolation every VIEW_ANIMATION_UPDATE_MS
         * until updateAnimation returns false, and then stop reposting. Every run invalidates, so
         * each step is drawn.
         */
        private Runnable mAnimationAction = new Runnable() {
            @Override
            public void run() {
                if (mAnimation) {
                    if (updateAnimation())
                        mHandler.postDelayed(mAnimationAction, VIEW_ANIMATION_UPDATE_MS);
                } else {
                    startAnimation();
                    mHandler.postDelayed(mAnimationAction, VIEW_ANIMATION_UPDATE_MS);
                }
                invalidate();
            }
        };

        public PictureCropping(Context context) {
            super(context);
            MAX_ADJUST_SCALE = 10f;
            MIN_SCALE_ADJUST = 0.05f;
            FRAME_STROKE_WIDTH_DP = 2;
            GUIDE_STROKE_WIDTH_DP = 1;
            GUIDE_COLS_COUNT = 3f;
            INITIAL_FRAME_BORDER = 0.1f;
            FRAME_HANDLE_SIZE_DP = 20;
            MIN_FRAME_SIZE_DP = 50;
            TOUCH_AREA_OUT_OF_BOUNDS = 0;
            TOUCH_AREA_CENTER = 1;
            TOUCH_AREA_LEFT = 2;
            TOUCH_AREA_TOP = 3;
            TOUCH_AREA_RIGHT = 4;
            TOUCH_AREA_BOTTOM = 5;
            MIN_BORDER_SPACE = 0.3f;
            VIEW_UPDATE_DELAY_MS = 1000;
            VIEW_ANIMATION_UPDATE_MS = 10;
            ANIMATION_TIME_S = 0.5f;
            initialize(context);
        }

        public PictureCropping(Context context, AttributeSet attrs) {
            super(context, attrs);
            MAX_ADJUST_SCALE = 10f;
            MIN_SCALE_ADJUST = 0.05f;
            FRAME_STROKE_WIDTH_DP = 2;
            GUIDE_STROKE_WIDTH_DP = 1;
            GUIDE_COLS_COUNT = 3f;
            INITIAL_FRAME_BORDER = 0.1f;
            FRAME_HANDLE_SIZE_DP = 20;
            MIN_FRAME_SIZE_DP = 50;
            TOUCH_AREA_OUT_OF_BOUNDS = 0;
            TOUCH_AREA_CENTER = 1;
            TOUCH_AREA_LEFT = 2;
            TOUCH_AREA_TOP = 3;
            TOUCH_AREA_RIGHT = 4;
            TOUCH_AREA_BOTTOM = 5;
            MIN_BORDER_SPACE = 0.3f;
            VIEW_UPDATE_DELAY_MS = 1000;
            VIEW_ANIMATION_UPDATE_MS = 10;
            ANIMATION_TIME_S = 0.5f;
            initialize(context);
        }

        public PictureCropping(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            MAX_ADJUST_SCALE = 10f;
            MIN_SCALE_ADJUST = 0.05f;
            FRAME_STROKE_WIDTH_DP = 2;
            GUIDE_STROKE_WIDTH_DP = 1;
            GUIDE_COLS_COUNT = 3f;
            INITIAL_FRAME_BORDER = 0.1f;
            FRAME_HANDLE_SIZE_DP = 20;
            MIN_FRAME_SIZE_DP = 50;
            TOUCH_AREA_OUT_OF_BOUNDS = 0;
            TOUCH_AREA_CENTER = 1;
            TOUCH_AREA_LEFT = 2;
            TOUCH_AREA_TOP = 3;
            TOUCH_AREA_RIGHT = 4;
            TOUCH_AREA_BOTTOM = 5;
            MIN_BORDER_SPACE = 0.3f;
            VIEW_UPDATE_DELAY_MS = 1000;
            VIEW_ANIMATION_UPDATE_MS = 10;
            ANIMATION_TIME_S = 0.5f;
            initialize(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full sizes offered by the parent whatever their mode, so the view fills
            // its slot instead of wrapping the drawable.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension( widthSize, heightSize);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Zero sizes are skipped, so mViewWidth and mViewHeight only take real layout sizes.
            if ( width <= 0 || height <= 0) {
                return;
            }
            mViewWidth = width;
            mViewHeight = height;
            // Passing null keeps the current frame and only refits the scale limits, visible area,
            // zoom and offset to the new size.
            update(null);
        }

        @Override
        public void onDraw(Canvas canvas){
            mPaintBitmap.setFilterBitmap(true);
            // Since super.onDraw is never called, nothing at all is drawn when the drawable is not
            // a BitmapDrawable.
            Bitmap bitmap = getBitmap();
            if(bitmap == null)
                return;

            canvas.save(); /* Store current canvas state */

            // After these two calls the canvas works in bitmap pixels, so every rect below is
            // drawn in the same coordinates as mFrameRect and mImageRect.
            canvas.translate(mCurrentView.x, mCurrentView.y);
            canvas.scale(mScale, mScale);
            canvas.drawBitmap(bitmap, 0, 0, mPaintBitmap);

            /* Transparent background */
            mPaintTransparent.setFilterBitmap(true);
            mPaintTransparent.setColor(mOverlayColor);
            mPaintTransparent.setStyle(Paint.Style.FILL);

            float l = mImageRect.left;
            float t = mImageRect.top;
            float r = mImageRect.right;
            float b = mImageRect.bottom;

            // Four bands dim the image outside the frame: full-width strips above and below it,
            // then side strips only between the frame's top and bottom, so no area is dimmed
            // twice.
            canvas.drawRect(l, t, r, mFrameRect.top, mPaintTransparent);
            canvas.drawRect(l, mFrameRect.bottom, r, b, mPaintTransparent);
            canvas.drawRect(l, mFrameRect.top, mFrameRect.left, mFrameRect.bottom, mPaintTransparent);
            canvas.drawRect(mFrameRect.right, mFrameRect.top, r, mFrameRect.bottom, mPaintTransparent);

            /* Border */
            mPaintFrame.setAntiAlias(true);
            mPaintFrame.setFilterBitmap(true);
            mPaintFrame.setStyle(Paint.Style.STROKE);
            mPaintFrame.setColor(mFrameColor);
            // Dividing by mScale cancels the canvas scale, so the stroke keeps the same on-screen
            // width at every zoom; e.g. 2 dp at density 2 and scale 0.5 gives 8 bitmap pixels,
            // drawn as 4 screen pixels.
            mPaintFrame.setStrokeWidth(dpToPixels(FRAME_STROKE_WIDTH_DP) / mScale);

            float frameLeft = mFrameRect.left;
            float frameTop = mFrameRect.top;
            float frameRight = mFrameRect.right;
            float frameBottom = mFrameRect.bottom;

            canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, mPaintFrame);

            /* Guide lines */
            mPaintFrame.setColor(mGuideColor);
            mPaintFrame.setStrokeWidth(dpToPixels(GUIDE_STROKE_WIDTH_DP) / mScale);

            // Rule-of-thirds lines, computed inward from each edge: a frame from 0 to 300 gets
            // vertical lines at 100 and 200.
            float guideW = (frameRight - frameLeft) / GUIDE_COLS_COUNT;
            float guideH = (frameBottom - frameTop) / GUIDE_COLS_COUNT;

            float guideV1 = frameLeft + guideW;
            float guideV2 = frameRight - guideW;
            final float guideH1 = frameTop + guideH;
            final float guideH2 = frameBottom - guideH;

            canvas.drawLine(guideV1, frameTop, guideV1, frameBottom, mPaintFrame);
            canvas.drawLine(guideV2, frameTop, guideV2, frameBottom, mPaintFrame);
            canvas.drawLine(frameLeft, guideH1, frameRight, guideH1, mPaintFrame);
            canvas.drawLine(frameLeft, guideH2, frameRight, guideH2, mPaintFrame);

            canvas.restore(); /* Restore canvas state */
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // A disabled view reports the event as unhandled, so it passes on.
            if (!isEnabled()) {
                return false;
            }
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onDown(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    onMove(e);
                    // Once a part of the frame is grabbed, the parent is told not to intercept the
                    // gesture; UP and CANCEL lift that request.
                    if (mTouchArea != TOUCH_AREA_OUT_OF_BOUNDS)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    onUp();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    onCancel();
                    return true;
                default:
                    return super.onTouchEvent(e);
            }
        }

        /**
         * Sets the default frame, inset by INITIAL_FRAME_BORDER on every side; e.g. a 1000 x 800
         * bitmap gives 100, 80, 900, 720. It also sets mImageRect to the bitmap bounds, which
         * setCropRect and the clamps depend on, so it must run before update().
         */
        public void makeCropFrame(){
            Bitmap bitmap = getBitmap();
            if(bitmap == null) {
                return;
            }
            /* Frame rect */
            mFrameRect.left = bitmap.getWidth() * INITIAL_FRAME_BORDER;
            mFrameRect.top = bitmap.getHeight() * INITIAL_FRAME_BORDER;
            mFrameRect.right = bitmap.getWidth() - bitmap.getWidth() * INITIAL_FRAME_BORDER;
            mFrameRect.bottom = bitmap.getHeight() -  bitmap.getHeight() * INITIAL_FRAME_BORDER;
            /* Image rect */
            mImageRect.left = 0;
            mImageRect.right = bitmap.getWidth();
            mImageRect.top = 0;
            mImageRect.bottom = bitmap.getHeight();
            mCurrentView.x = getOffsetX();
            mCurrentView.y = getOffsetY();
        }

        /**
         * Order matters: scale limits first, because updateViewRect divides by mScale; then the
         * visible area, then the requested frame, then the zoom that fits that frame. Offsets come
         * last because they depend on both scale and frame. A null or empty rect keeps the current
         * frame.
         */
        public void update(RectF cropFrameRect){
            updateScaleEdges();
            updateViewRect();
            if (cropFrameRect != null && !cropFrameRect.isEmpty()) {
                setCropRect(cropFrameRect);
            }
            updateZoomForCropFrame();
            mCurrentView.x = getOffsetX();
            mCurrentView.y = getOffsetY();
        }

        /**
         * Maps 0..1 fractions to bitmap pixels, e.g. 0.25, 0.25, 0.75, 0.75 on a 1000 x 800 image
         * gives 250, 200, 750, 600, then clamps each edge into the image. The offsets are
         * recomputed with the current scale, but the zoom is not refit here.
         */
        public void setCropRect(RectF cropRect){
            Bitmap bitmap = getBitmap();
            if(bitmap == null)
                return;

            float imageWidth = mImageRect.width();
            float imageHeight = mImageRect.height();

            mFrameRect.left = mImageRect.left + cropRect.left * imageWidth;
            mFrameRect.top = mImageRect.top + cropRect.top * imageHeight;
            mFrameRect.right = mImageRect.left + cropRect.right * imageWidth;
            mFrameRect.bottom = mImageRect.top + cropRect.bottom * imageHeight;

            checkScaleBounds();

            mCurrentView.x = getOffsetX();
            mCurrentView.y = getOffsetY();
            invalidate();
        }

        /**
         * Inverse of setCropRect, dividing by the bitmap size. With no bitmap it returns an empty
         * rect, which update() ignores when it is passed back in.
         */
        public RectF getCropFrameRect(){
            Bitmap bitmap = getBitmap();
            if(bitmap == null) {
                return new RectF();
            }
            float w = bitmap.getWidth(); /* Width of the original bitmap */
            float h = bitmap.getHeight();

            return new RectF(mFrameRect.left / w, mFrameRect.top / h, mFrameRect.right / w, mFrameRect.bottom / h); /* From 0 to 1 */
        }

        /**
         * Every drawing and geometry method treats a non-bitmap drawable like a missing image and
         * returns early.
         */
        private Bitmap getBitmap(){
            Bitmap bitmap = null;
            Drawable drawable = getDrawable();
            if(drawable != null && drawable instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap;
        }

        private void initialize(Context context){
            mOverlayColor = ContextCompat.getColor(context, R.color.photo_crop_overlay);
            mFrameColor = ContextCompat.getColor(context, R.color.photo_crop_frame);
            mGuideColor = ContextCompat.getColor(context, R.color.photo_crop_guide_color);
        }

        private void destroy(){
            // Clears the animation Runnable, whether it is still waiting out the delay or already
            // stepping.
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Clamps into [mScaleMin, mScaleMax]; if the minimum ever exceeds the maximum, the minimum
         * wins because it is applied last.
         */
        private float getCorrectScale(float scale){
            return Math.max(mScaleMin, Math.min(scale, mScaleMax));
        }

        /**
         * Translation that puts the frame's center at the view's center; e.g. view width 1080 and
         * frame 108..972 at scale 1 give 540 - 540 = 0. At exactly the minimum scale the visible
         * area's center is used instead, so a fully zoomed-out image stays centered instead of
         * following the frame.
         */
        private float getOffsetX(){
            float dx = mViewWidth / 2f;
            return (mScaleMin == mScale)?
                    (dx - (mViewRect.left + mViewRect.width() / 2f) * mScale):
                    (dx - (mFrameRect.left + mFrameRect.width() / 2f) * mScale);
        }

        private float getOffsetY(){
            float dy = mViewHeight / 2f;
            return (mScaleMin == mScale)?
                    (dy - (mViewRect.top + mViewRect.height() / 2f) * mScale):
                    (dy - (mFrameRect.top + mFrameRect.height() / 2f) * mScale);
        }

        /**
         * The matrix maps bitmap points to the screen the same way onDraw does (translate, then
         * scale). The frame is converted in place so it can be hit-tested against screen-pixel
         * touch coordinates and handle bands, and then the bitmap-space copy is put back. Any
         * pending or running re-centering is stopped so the image holds still under the finger.
         */
        private void onDown(MotionEvent e) {
            invalidate();

            mLastX = e.getX();
            mLastY = e.getY();

            Matrix m = new Matrix();
            m.preTranslate(mCurrentView.x, mCurrentView.y);
            m.preScale(mScale, mScale);

            RectF tmpRect = new RectF(mFrameRect);
            m.mapRect(mFrameRect);
            checkTouchArea(e.getX(), e.getY());
            mFrameRect = tmpRect;
            resetViewUpdateDelay();
        }

        private void onMove(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            // Deltas are in screen pixels.
            float dx = x - mLastX;
            float dy = y - mLastY;

            // Case labels are literals because the TOUCH_AREA_ fields are set in constructors and
            // so are not constant expressions; keep them equal to those values. A frame move is
            // unscaled here, while the handle methods unscale their own argument.
            switch (mTouchArea) {
                case 0: /* TOUCH_AREA_OUT_OF_BOUNDS */
                    break;
                case 1: /* TOUCH_AREA_CENTER */
                    moveFrame(unscaled(dx), unscaled(dy));
                    break;
                case 2: /* TOUCH_AREA_LEFT */
                    moveHandleLeft(dx);
                    break;
                case 4: /* TOUCH_AREA_RIGHT */
                    moveHandleRight(dx);
                    break;
                case 3: /* TOUCH_AREA_TOP */
                    moveHandleTop(dy);
                    break;
                case 5: /* TOUCH_AREA_BOTTOM */
                    moveHandleBottom(dy);
                    break;
            }
            invalidate();

            mLastX = x;
            mLastY = y;
        }

        /**
         * Ending the gesture clears the grab and schedules the re-center and zoom one second
         * later.
         */
        private void onUp() {
            mTouchArea = TOUCH_AREA_OUT_OF_BOUNDS;
            invalidate();
            updateCurrentViewWithDelay();
        }

        /**
         * Handled like onUp, so a cancelled gesture also re-centers.
         */
        private void onCancel() {
            mTouchArea = TOUCH_AREA_OUT_OF_BOUNDS;
            invalidate();
            updateCurrentViewWithDelay();
        }

        /**
         * Clearing first keeps at most one Runnable pending, so quick successive touches restart
         * the one-second wait.
         */
        private void updateCurrentViewWithDelay(){
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(mAnimationAction, VIEW_UPDATE_DELAY_MS);
        }

        private void resetViewUpdateDelay(){
            mHandler.removeCallbacksAndMessages(null);
            // Clearing the flag makes the next Runnable run start a fresh animation from the
            // current position.
            mAnimation = false;
        }

        /**
         * Sides are checked in order left, top, right, bottom, then center, so near a corner the
         * side tested first wins: a touch inside both bands at the top-left corner selects the
         * left edge. This is called while mFrameRect holds screen coordinates.
         */
        private void checkTouchArea(float x, float y){
            if(onLeftSide(x, y)) {
                mTouchArea = TOUCH_AREA_LEFT;
            }
            else if(onTopSide(x, y)) {
                mTouchArea = TOUCH_AREA_TOP;
            }
            else if(onRightSide(x, y)) {
                mTouchArea = TOUCH_AREA_RIGHT;
            }
            else if(onBottomSide(x, y)) {
                mTouchArea = TOUCH_AREA_BOTTOM;
            }
            else if(mFrameRect.contains(x , y)){
                mTouchArea = TOUCH_AREA_CENTER;
            }
            else {
                mTouchArea = TOUCH_AREA_OUT_OF_BOUNDS;
            }
        }

        /**
         * A band of s screen pixels on both sides of the left edge, limited to the frame's
         * vertical extent; s is FRAME_HANDLE_SIZE_DP in pixels, e.g. 40 at density 2.
         */
        private boolean onLeftSide(float x, float y){
            int s = dpToPixels(FRAME_HANDLE_SIZE_DP);
            return (x >= mFrameRect.left - s && x <= mFrameRect.left + s && y >= mFrameRect.top && y <= mFrameRect.bottom);
        }

        /**
         * The same kind of band along the top edge, limited to the frame's horizontal extent.
         */
        private boolean onTopSide(float x, float y){
            int s = dpToPixels(FRAME_HANDLE_SIZE_DP);
            return (x >= mFrameRect.left && x <= mFrameRect.right && y >= mFrameRect.top - s && y <= mFrameRect.top + s);
        }

        private boolean onRightSide(float x, float y){
            int s = dpToPixels(FRAME_HANDLE_SIZE_DP);
            return (x >= mFrameRect.right - s && x <= mFrameRect.right + s && y >= mFrameRect.top && y <= mFrameRect.bottom);
        }

        private boolean onBottomSide(float x, float y){
            int s = dpToPixels(FRAME_HANDLE_SIZE_DP);
            return (x >= mFrameRect.left && x <= mFrameRect.right && y >= mFrameRect.bottom - s && y <= mFrameRect.bottom + s);
        }

        /**
         * Shifts the whole frame by bitmap-pixel amounts, then pushes it back inside the image
         * without changing its size.
         */
        private void moveFrame(float x, float y) {
            mFrameRect.left += x;
            mFrameRect.right += x;
            mFrameRect.top += y;
            mFrameRect.bottom += y;
            checkMoveBounds();
        }

        /**
         * If the drag would make the frame narrower than the minimum, the left edge is pulled back
         * by the shortfall; e.g. with a 100 px minimum and a width of 80, left moves back 20 so
         * the width is 100. The minimum is compared in bitmap pixels, and the edges are then
         * clamped to the image.
         */
        private void moveHandleLeft(float x){ 
            mFrameRect.left += unscaled(x);
            if(isWidthTooSmall())
                mFrameRect.left -= dpToPixels(MIN_FRAME_SIZE_DP) - mFrameRect.width();
            checkScaleBounds();
        }

        private void moveHandleTop(float y) { 
            mFrameRect.top += unscaled(y);
            if(isHeightTooSmall())
                mFrameRect.top -= dpToPixels(MIN_FRAME_SIZE_DP) - mFrameRect.height();
            checkScaleBounds();
        }

        /**
         * Mirrors moveHandleLeft, except that the shortfall is added to the right edge.
         */
        private void moveHandleRight(float x) { 
            mFrameRect.right += unscaled(x);
            if(isWidthTooSmall())
                mFrameRect.right += dpToPixels(MIN_FRAME_SIZE_DP) - mFrameRect.width();
            checkScaleBounds();
        }

        private void moveHandleBottom(float y) { 
            mFrameRect.bottom += unscaled(y);
            if(isHeightTooSmall())
                mFrameRect.bottom += dpToPixels(MIN_FRAME_SIZE_DP) - mFrameRect.height();
            checkScaleBounds();
        }

        private boolean isWidthTooSmall(){ 
            return mFrameRect.width() < dpToPixels(MIN_FRAME_SIZE_DP);
        }

        private boolean isHeightTooSmall(){ 
            return mFrameRect.height() < dpToPixels(MIN_FRAME_SIZE_DP);
        }

        /**
         * Clamps each edge separately, so an edge past the image is cut back and the frame
         * shrinks; resizing uses this, while moves use checkMoveBounds.
         */
        private void checkScaleBounds() {
            float scaleLeft = (mFrameRect.left - mImageRect.left);
            float scaleRight = (mFrameRect.right - mImageRect.right);
            float scaleTop = (mFrameRect.top - mImageRect.top);
            float scaleBottom = (mFrameRect.bottom - mImageRect.bottom);

            if (scaleLeft < 0)
                mFrameRect.left -= scaleLeft;
            if (scaleRight > 0)
                mFrameRect.right -= scaleRight;
            if (scaleTop < 0)
                mFrameRect.top -= scaleTop;
            if (scaleBottom > 0)
                mFrameRect.bottom -= scaleBottom;
        }

        /**
         * Shifts both opposite edges by the overflow so the frame keeps its size; e.g. left at -15
         * moves the frame 15 to the right. A frame larger than the image ends flush with the right
         * or bottom edge, because those checks run last.
         */
        private void checkMoveBounds() {
            float scaleLeft = mFrameRect.left - mImageRect.left;
            if (scaleLeft < 0) {
                mFrameRect.left -= scaleLeft;
                mFrameRect.right -= scaleLeft;
            }

            float scaleRight = mFrameRect.right - mImageRect.right;
            if (scaleRight > 0) {
                mFrameRect.left -= scaleRight;
                mFrameRect.right -= scaleRight;
            }

            float scaleTop = mFrameRect.top - mImageRect.top;
            if (scaleTop < 0) {
                mFrameRect.top -= scaleTop;
                mFrameRect.bottom -= scaleTop;
            }

            float scaleBottom = mFrameRect.bottom - mImageRect.bottom;
            if (scaleBottom > 0) {
                mFrameRect.top -= scaleBottom;
                mFrameRect.bottom -= scaleBottom;
            }
        }

        /**
         * Picks a zoom at which the frame, enlarged by MIN_BORDER_SPACE of its own size on each
         * axis, fits, then clamps that zoom. Example: with view and image both 1080 wide and a
         * frame 864 wide, the extra term is 0 and scaleW = 1080 / (864 * 1.3), about 0.96; the
         * smaller of the width and height results is used. Skipped when either rect is empty.
         */
        private void updateZoomForCropFrame(){
            if (mImageRect.isEmpty() || mFrameRect.isEmpty())
                return;
            float imageViewWidth = Math.max(mViewWidth / 2f - mImageRect.width() / 2f, 0f);
            float imageViewHeight = Math.max(mViewHeight / 2f - mImageRect.height() / 2f, 0f);
            float scaleW = (mImageRect.width() + imageViewWidth) /
                    (mFrameRect.width() + mFrameRect.width() * MIN_BORDER_SPACE);
            float scaleH = (mImageRect.height() + imageViewHeight)
                    / (mFrameRect.height() + mFrameRect.height() * MIN_BORDER_SPACE);
            mScale = getCorrectScale(Math.min(scaleW, scaleH));
        }

        /**
         * Truncates to whole pixels, e.g. 20 dp at density 2.625 gives 52.
         */
        private int dpToPixels(int dp) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }

        private float scaled(float screenPixels){
            return screenPixels * mScale;
        }

        /**
         * Converts a screen-pixel distance to bitmap pixels at the current zoom.
         */
        private float unscaled(float screenPixels){
            return screenPixels / mScale;
        }

        /**
         * Keeps the old visible-area center but moves it so a view-sized box (the view size
         * divided by mScale) stays inside the bitmap; e.g. at scale 0.5 a 1080-wide view covers
         * 2160 bitmap pixels, a half-width of 1080. On the first call the rect is empty, so the
         * center starts at 0,0 and is pushed out to the half sizes.
         */
        private void updateViewRect(){
            Bitmap bitmap = getBitmap();
            if(bitmap == null)
                return;
            float x = (mViewRect.left + mViewRect.right) / 2f;
            float y = (mViewRect.top + mViewRect.bottom) / 2f;
            float widthScale = unscaled(mViewWidth) / 2f;
            float heightScale = unscaled(mViewHeight) / 2f;
            if(x - widthScale < 0f)
                x = widthScale;
            else if(x + widthScale > bitmap.getWidth())
                x = bitmap.getWidth() - widthScale;
            if(y - heightScale < 0f)
                y = heightScale;
            else if(y + heightScale > bitmap.getHeight())
                y = bitmap.getHeight() - heightScale;
            setRect(x, y, widthScale, heightScale);
        }

        /**
         * Builds the rect from a center and half sizes, then clips it to the bitmap, which matters
         * when the box is larger than the image.
         */
        private void setRect(float x, float y, float width, float height){
            Bitmap bitmap = getBitmap();
            if(bitmap == null)
                return;

            mViewRect.left = x - width;
            mViewRect.top = y - height;
            mViewRect.right = x + width;
            mViewRect.bottom = y + height;

            if(mViewRect.left < 0) mViewRect.left = 0;
            if(mViewRect.top < 0) mViewRect.top = 0;
            if(mViewRect.right > bitmap.getWidth()) mViewRect.right = bitmap.getWidth();
            if(mViewRect.bottom > bitmap.getHeight()) mViewRect.bottom = bitmap.getHeight();
        }

        /**
         * Uses the edge that limits fitting the bitmap on screen, as chosen by isHorizontal.
         * Example: when width limits, a 2160-wide bitmap in a 1080-wide view gives a maximum of 2,
         * raised to 10, and a minimum of 0.5. The current scale is then clamped to the new range.
         */
        private void updateScaleEdges() {
            Bitmap bitmap = getBitmap();
            if(bitmap == null)
                return;
            float bitmapEdge = bitmap.getWidth();
            float displayEdge = mViewWidth;
            if (!isHorizontal(bitmap.getWidth(), bitmap.getHeight(), mViewWidth, mViewHeight)) {
                bitmapEdge = bitmap.getHeight();
                displayEdge = mViewHeight;
            }
            if (displayEdge != 0) {
                mScaleMax = bitmapEdge / displayEdge;
                if (mScaleMax < MAX_ADJUST_SCALE) {
                    mScaleMax = MAX_ADJUST_SCALE;
                }
            }
            if (bitmapEdge != 0) {
                mScaleMin = displayEdge / bitmapEdge;
                if (mScaleMin < MIN_SCALE_ADJUST) {
                    mScaleMin = MIN_SCALE_ADJUST;
                }
            }
            mScale = getCorrectScale(mScale);
        }

        /**
         * Records where the view is now and computes the target by running the zoom-fit and offset
         * formulas. It then puts mScale back, so the animation starts from the current zoom.
         */
        private void startAnimation(){
            mStartPosition.x = mCurrentView.x;
            mStartPosition.y = mCurrentView.y;
            mStartScale = mScale;
            updateZoomForCropFrame();
            mEndPosition.x = getOffsetX();
            mEndPosition.y = getOffsetY();
            mEndScale = mScale;
            mScale = mStartScale;
            mAnimationTime = 0f;
            mLastTimeMillis = System.currentTimeMillis();
            mAnimation = true;
        }

        /**
         * Uses wall-clock time, so the speed does not depend on how often the Handler fires. The
         * remaining fraction is squared for an ease-out: at 0.25 s of 0.5 s, t = 0.25 and the view
         * is 75% of the way to the target. On completion it snaps to the exact target and returns
         * false to stop reposting.
         */
        private boolean updateAnimation(){
            long ms = System.currentTimeMillis();
            float step = (ms - mLastTimeMillis) / 1000f;
            mLastTimeMillis = ms;
            mAnimationTime += step;

            if(mAnimationTime >= ANIMATION_TIME_S){
                mAnimation = false;
                mCurrentView.x = mEndPosition.x;
                mCurrentView.y = mEndPosition.y;
                mScale = mEndScale;
                return false;
            }

            float t = 1f - mAnimationTime / ANIMATION_TIME_S;
            t *= t;
            mCurrentView.x = mEndPosition.x - (mEndPosition.x - mStartPosition.x) * t;
            mCurrentView.y = mEndPosition.y - (mEndPosition.y - mStartPosition.y) * t;
            mScale = mEndScale - (mEndScale - mStartScale) * t;
            return true;
        }

        /**
         * Fits the bitmap to the display by first matching the display height, then shrinking it
         * to the display width if it is still too wide; true means the fitted height falls short,
         * so width is the limiting edge. Example: 2000 x 1000 into 1080 x 1920 becomes 3840 x
         * 1920, then 1080 x 540, and 540 < 1920 gives true.
         */
        private boolean isHorizontal(int bitmapWidth, int bitmapHeight, int displayWidth, int displayHeight) {
            int bitmapNewWidth = bitmapWidth;
            int bitmapNewHeight = bitmapHeight;

            if (bitmapNewHeight != displayHeight) {
                float k = (float) bitmapNewHeight / (float) displayHeight;
                if (k != 0) {
                    bitmapNewHeight = displayHeight;
                    bitmapNewWidth = (int) (bitmapNewWidth / k);
                }
            }
            if (bitmapNewWidth > displayWidth) {
                float k = (float) bitmapNewWidth / (float) displayWidth;
                if (k != 0) {
                    bitmapNewWidth = displayWidth;
                    bitmapNewHeight = (int) (bitmapNewHeight / k);
                }
            }
            return bitmapNewHeight < displayHeight;
        }
    }

    /**
     * Non-static so it can read mImageFile and mMaxImageSize and drive the activity's view;
     * doInBackground runs off the main thread and onPostExecute runs on it.
     */
    private class PrepareData extends AsyncTask<Object, Object, Bitmap> {

        @Override
        protected Bitmap doInBackground(Object[] objects) {
            ImageEditorFactory.ScaledBitmapInfo bitmapInfo;
            try {
                // Out-of-memory and a missing file are logged and turned into a null result, which
                // onPostExecute treats as cancel.
                bitmapInfo = ImageEditorFactory.loadWithRequiredSize(mImageFile, mMaxImageSize, true);
            }
            catch (OutOfMemoryError error){
                Log.e(TAG, "OutOfMemory when loading file: " + mImageFile);
                return null;
            }
            catch(FileNotFoundException e){
                Log.e(TAG, "File not found: " + mImageFile);
                return null;
            }
            if(bitmapInfo == null)
                return null;
            return bitmapInfo.image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Without a bitmap there is nothing to crop, so the activity closes with
            // RESULT_CANCELED.
            if(bitmap == null){
                finishWithCancel();
                return;
            }
            mEditableImageView.setImageBitmap(bitmap);
            // makeCropFrame must come before update so mImageRect exists when a restored crop is
            // applied; on a fresh start mCropRect is all zeros, so it is empty and the default
            // frame stays.
            mEditableImageView.makeCropFrame();
            mEditableImageView.update(mCropRect);
            // Set last, so back, OK and state saving only read the frame once it exists.
            mDataInitialized = true;
        }
    }
}
