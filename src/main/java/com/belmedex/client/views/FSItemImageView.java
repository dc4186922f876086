/*
 * Shows a zoomable image for one file item in a frame that also paints its own download overlay:
 * an opaque black cover with either a round download button or a progress ring with a clear icon.
 * bind stores the item and posts doBind, which sets the overlay flags and progress from the item's
 * state and, once the file is synched locally, starts an image load task through ImagesLoader.
 * onLayout places the overlay rects and ring from those flags, and onDraw paints them. A tap
 * routes to the listener as begin download, pause download or toolbar toggle, using the same
 * flags, and destroy hands the current task back to the loader.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belmedex.client.R;
import com.belmedex.client.imagesloader.ImagesLoader;
import com.belmedex.client.imagesloader.task.FSItemImageTask;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VHistoryRecord.FSStates;
import com.belmedex.client.model.VHistoryRecord.VFSItem;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.views.custom.CircularProgressBar;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.photoview.PhotoView;

public class FSItemImageView extends FrameLayout {

    /**
     * Callbacks fired by a tap on this view; which one fires depends on the overlay flags set by
     * doBind.
     */
    public interface Listener {
        void beginDownload(VFSItem fsItem);
        void pauseDownload(VFSItem fsItem);
        void showHideToolbars();
    }

    /**
     * Full-size rect for the black cover; onLayout refreshes it only while an overlay flag is set.
     */
    private Rect mBgRect = new Rect();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mDownloadRect = new Rect();
    private Rect mPauseDownloadRect = new Rect();
    /**
     * After doBind at most one of these two flags is true: a transfer sets exactly one, an
     * unsynched item sets only the download flag, and a synched item clears both.
     */
    private boolean mIsDownloadVisible = true;
    private boolean mIsPauseDownloadVisible = false;
    private int mDownloadProgress;
    /**
     * The ring is never added as a child, so this view measures, lays out and draws it by hand,
     * and the ring's invalidate requests are forwarded here through its listener.
     */
    private CircularProgressBar mProgressBar;

    public void rotate() {
        mImageView.setRotationTo(90);
    }

    public View getImageView() {
        return mImageView;
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    private Listener mListener;

    public FSItemImageView(@NonNull Context context, Listener listener) {
        super(context);
        mListener = listener;
        LayoutParams newLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        mImageView = new PhotoView(getContext());
        mImageView.setLayoutParams(newLayoutParams);
        addView(mImageView);

        mPaint.setColor(0xFF000000);
        mBgPaint.setColor(0x33FFFFFF);

        // A FrameLayout skips onDraw by default; clearing this flag lets onDraw paint the overlay.
        setWillNotDraw(false);
        // Taps on the photo are passed on to this view's own click listener, so the overlay rules
        // below apply to them too.
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               performClick();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: a visible download button wins over pause, and the toolbars
                // toggle only when no overlay is showing.
                if(mListener != null) {
                    if(mIsDownloadVisible) {
                        mListener.beginDownload(mItem);
                    } else if(mIsPauseDownloadVisible) {
                        mListener.pauseDownload(mItem);
                    } else {
                        mListener.showHideToolbars();
                    }
                }
            }
        });

        mProgressBar = new CircularProgressBar(getContext());
        mProgressBar.setBackgroundDrawable(ChatResources.getDrawable(R.drawable.circular_gray_bg));
        // 56dp matches the centred box that onLayout gives the ring.
        mProgressBar.setLayoutParams(new LayoutParams(Android.dpToSz(56), Android.dpToSz(56)));
        mProgressBar.setVisibility(View.GONE);
        // Stays indeterminate until doBind has a positive percentage.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                FSItemImageView.this.invalidate();
            }
        });
    }

    public VHistoryRecord.VFSItem getItem() {
        return mItem;
    }

    private VFSItem mItem;
    /**
     * A single shared runnable; doBind reads mItem when it runs, so after several quick bind calls
     * each run uses the latest item.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doBind();
        }
    };
    /**
     * doBind is deferred onto the view's message queue rather than run inline.
     */
    public void bind(VFSItem fsItem) {
        mItem = fsItem;
        post(mRunnable);
    }
    public void doBind() {
        if(mItem == null) {
            return;
        }

        mIsDownloadVisible = false;
        mIsPauseDownloadVisible = false;
        // Download states count as transferring, and so do upload states when the file has a local
        // path.
        boolean isDownloading = (mItem.getState() == FSStates.STATE_DOWNLOADING || mItem.getState() == FSStates.STATE_DOWNLOAD_PENDING
                || ((mItem.getState() == FSStates.STATE_UPLOAD_PENDING || mItem.getState() == FSStates.STATE_UPLOADING)
                && mItem.localPath != null));
        boolean isSynched = (mItem.getState() == FSStates.STATE_SYNCHED && !TextUtils.isEmpty(mItem.localPath));
        if(isDownloading) {
            // Integer percentage with long arithmetic: progress 512 of size 2048 gives 51200 /
            // 2048 = 25.
            mDownloadProgress = (int) (mItem.progress * 100L / mItem.size);
            // A paused transfer shows the download button to resume it; a running one shows the
            // ring with the clear icon.
            mIsPauseDownloadVisible = !mItem.is_paused;
            mIsDownloadVisible = mItem.is_paused;

            mProgressBar.setDrawCircle(true);
            mProgressBar.setProgress(mDownloadProgress);
            mProgressBar.setIndeterminate(mDownloadProgress <= 0);
        } else if(!isSynched) {
            // Neither transferring nor synched with a local file, so the download button is
            // offered.
            mIsDownloadVisible = true;
        }

        mProgressBar.setVisibility(mIsPauseDownloadVisible ? View.VISIBLE : View.GONE);
        // Zooming is allowed only when no overlay covers the image.
        mImageView.setZoomable(!mIsDownloadVisible && !mIsPauseDownloadVisible);

        if(isSynched) {
            // Start a new image load only when the bound item has changed
            if(mTask == null || !mTask.getFSItem().guid.equals(mItem.guid)) {
                // Detach the old task from the image view so it no longer targets this view.
                if(mTask != null) {
                    mTask.setImageView(null);
                    mTask = null;
                }
                mTask = new FSItemImageTask(mItem, BitmapUtils.isBlurSupported());
                mTask.setImageView(mImageView);
                ImagesLoader.getInstance().loadImage(mTask);
            }
        }
        // Repaint so the overlay matches the new flags.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure skips the ring because it is not a child, so it is measured here against
        // its 56dp params.
        measureChildWithMargins(mProgressBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // When both flags are false the rect keeps its old bounds, which onDraw then ignores.
        if(mIsDownloadVisible || mIsPauseDownloadVisible) {
            mBgRect.set(0,0, getMeasuredWidth(), getMeasuredHeight());
        }
        
        if(mIsDownloadVisible) {
            // Centres a 64dp box: at 3 px per dp in a 1080 px wide view, 1080 / 2 − 192 / 2 = 444,
            // so the box spans 444 to 636.
            final int l = getMeasuredWidth() / 2 - Android.dpToSz(64) / 2;
            final int t = getMeasuredHeight() / 2 - Android.dpToSz(64) / 2;
            mDownloadRect.set(l, t, l + Android.dpToSz(64), t + Android.dpToSz(64));
        }
        {
            // The pause rect is recomputed on every layout, unlike the download rect.
            final int l = getMeasuredWidth() / 2 - Android.dpToSz(48) / 2;
            final int t = getMeasuredHeight() / 2 - Android.dpToSz(48) / 2;
            mPauseDownloadRect.set(l, t, l + Android.dpToSz(48), t + Android.dpToSz(48));
        }
        {
            final int l = getMeasuredWidth() / 2 - Android.dpToSz(56) / 2;
            final int t = getMeasuredHeight() / 2 - Android.dpToSz(56) / 2;
            mProgressBar.layout(l, t, l + Android.dpToSz(56), t + Android.dpToSz(56));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mIsDownloadVisible || mIsPauseDownloadVisible) {
            // Opaque black, so the image is fully hidden while an overlay shows.
            canvas.drawRect(mBgRect.left, mBgRect.top, mBgRect.right, mBgRect.bottom, mPaint);
        }

        if(mIsPauseDownloadVisible) {
            canvas.save();
            // The ring draws in its own coordinates, so the canvas is shifted to its laid-out
            // position and restored afterwards.
            canvas.translate(mProgressBar.getLeft(), mProgressBar.getTop());
            mProgressBar.draw(canvas);
            canvas.restore();

            Drawable cancelIcon = ChatResources.getDrawable(R.drawable.ic_clear_black);
            // A 12dp inset on each side leaves a 24dp icon inside the 48dp box.
            cancelIcon.setBounds(mPauseDownloadRect.left + Android.dpToSz(12), mPauseDownloadRect.top + Android.dpToSz(12),
                    mPauseDownloadRect.right - Android.dpToSz(12), mPauseDownloadRect.bottom - Android.dpToSz(12));
            cancelIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            cancelIcon.draw(canvas);
        }

        if (mIsDownloadVisible) {
            // Translucent white disc with a 32dp radius, filling the 64dp box.
            canvas.drawCircle(mDownloadRect.left + mDownloadRect.width() / 2,
                    mDownloadRect.top + mDownloadRect.height() / 2,
                    mDownloadRect.width() / 2, mBgPaint);

            Drawable d = ChatResources.getDrawable(R.drawable.ic_file_download_white);
            // A 16dp inset on each side leaves a 32dp icon inside the disc.
            d.setBounds(mDownloadRect.left + Android.dpToSz(16), mDownloadRect.top + Android.dpToSz(16),
                    mDownloadRect.right - Android.dpToSz(16), mDownloadRect.bottom - Android.dpToSz(16));
            d.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            d.draw(canvas);
        }
    }

    public void destroy() {
        // With mTask cleared, the next synched doBind starts a fresh load even for the same item.
        ImagesLoader.getInstance().recycleTask(mTask);
        mTask = null;
    }

    private FSItemImageTask mTask;
    private PhotoView mImageView;
}
