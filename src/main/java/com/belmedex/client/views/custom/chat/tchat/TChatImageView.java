/*
 * Renders one chat message that carries an image file: a rounded image child, a circular progress
 * bar centred on it, and overlay buttons for actions, forward, download and pause. bind stores the
 * record, loader and vid, then hands the view to ChatImageUtils.bindChatImageView and requests
 * layout. The visibility setters change only boolean flags, which are read again by onLayout,
 * onDraw and viewPressed. onLayout fills the hit rectangles that onDraw paints into and
 * viewPressed tests taps against, so both depend on a layout pass having run with the current
 * flags.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CircularProgressBar;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.RoundedRectImageView;
import com.belmedex.client.views.custom.chat.ChatImageView;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils;
import com.belmedex.client.views.custom.chat.utils.ChatImageUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * Package-private, and implements ChatImageView so that shared helpers can drive it through the
 * visibility and progress setters and reach the preview image.
 */
class TChatImageView extends TChatView
        implements ChatImageView {

    private static final String LOG_TAG = "TChatImageView";

    /**
     * Child that this view lays out and draws itself through layoutChild and drawChild; its
     * invalidate callback is wired in init.
     */
    private RoundedRectImageView mImageView;
    private ImageLoader mImageLoader;
    /**
     * Replaced only when bind gets both a record and a file record, otherwise the earlier value
     * stays.
     */
    private VHistoryRecord.VFileTransferRecord mFileTransferRecord;
    /**
     * White text paint for the file-size label; setFileSize measures the text with it into
     * mSizeBounds.
     */
    protected Paint mImageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of mFileSize measured with mImageTextPaint; its width sets the label's x position in
     * onLayout and its height sizes the label background in onDraw.
     */
    protected Rect mSizeBounds = new Rect();
    private String mVid;
    private CircularProgressBar mProgressBar;

    /**
     * Hit and draw rectangles, recomputed in onLayout and tested by viewPressed; mDownloadRect is
     * updated only when the download button is visible at layout time.
     */
    private Rect mForwardRect = new Rect();
    private Rect mActionsRect = new Rect();
    private Rect mDownloadRect = new Rect();
    private Rect mPauseDownloadRect = new Rect();

    /**
     * Puts the actions and forward buttons left of the image on the next layout, as mUseAvatars
     * does.
     */
    private boolean mIsLeftSideButtons = false;

    private String mFileSize;

    private ChatFileUtils.InvalidateChildListener mInvalidateChildListener;

    private boolean mIsFileSizeVisible = false;

    /**
     * Top-left corner of the file-size text; stays -1 until the first onLayout.
     */
    protected int mSizeLeft = -1;
    protected int mSizeTop = -1;

    /**
     * Set only through the interface setters below, which neither invalidate nor request layout.
     */
    private boolean mIsDownloadVisible = false;
    private boolean mIsActionsVisible = false;
    private boolean mIsPauseDownloadVisible = false;

    /**
     * Called directly from viewPressed rather than attached to a child view.
     */
    private View.OnClickListener mForwardFileCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatFileUtils.forwardFile(mListener, getRecord(), mFileTransferRecord);
        }
    };

    /**
     * Not used inside this class; getOnFileClickListener hands it out.
     */
    private View.OnClickListener mOnFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatFileUtils.showFile(mListener, getRecord(), mFileTransferRecord);
        }
    };

    public TChatImageView(Context context, boolean left, ImageLoader imageLoader) {
        super(context, left, imageLoader);
        init();
    }

    /**
     * Builds both children once. The image gets a 4dp corner radius, equal 4dp padding, a 4dp top
     * margin and the configured chat image size. The progress bar is 56dp square, hidden and
     * indeterminate until real progress arrives.
     */
    private void init() {
        mImageView = new RoundedRectImageView(getContext(), false);
        mImageView.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                // Redraws the image area, then lets the registered listener react to the change.
                invalidateView(mImageView);
                invalidateChild();
            }
        });
        mImageView.setCornerRadius(Android.dpToSzF(4), true);
        int radius = Android.dpToSz(4);
        mImageView.setPadding(radius, radius, radius, radius);
        mImageView.setAdjustViewBounds(true);
        CustomView.CoordinateLayoutParams params =
                new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT);
        params.setMargins(0, Android.dpToSz(4), 0, 0);
        mImageView.setLayoutParams(params);

        // When no chat image size is configured the image keeps wrap-content params.
        Utils.Size size = Android.getChatImageSize();
        if (size != null) {
            resizeImageTo(size);
        }

        mProgressBar = new CircularProgressBar(getContext());
        mProgressBar.setBackgroundResource(R.drawable.circular_gray_bg);
        int padding = Android.dpToSz(4);
        mProgressBar.setPadding(padding, padding, padding, padding);
        CustomView.CoordinateLayoutParams params2 =
        new CustomView.CoordinateLayoutParams(Android.dpToSz(56), Android.dpToSz(56));
        mProgressBar.setLayoutParams(params2);
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                // A progress bar change redraws the whole message view.
                TChatImageView.this.invalidate();
            }
        });

        initImagePaint();

    }

    /**
     * Takes effect on the next onLayout only.
     */
    public void setLeftSideButtons(boolean isLeftSideButtons) {
        mIsLeftSideButtons = isLeftSideButtons;
    }

    protected void initImagePaint() {
        mImageTextPaint.setColor(Color.WHITE);
        // Text size is 12dp plus half a pixel.
        mImageTextPaint.setTextSize(Android.dpToSzF(12) + 0.5F);
    }

    public void setInvalidateChildListener(ChatFileUtils.InvalidateChildListener l) {
        mInvalidateChildListener = l;
    }

    /**
     * Does nothing until setInvalidateChildListener has supplied a listener; passes this view so
     * the listener knows which row changed.
     */
    public void invalidateChild() {
        if (mInvalidateChildListener != null) {
            mInvalidateChildListener.invalidate(this);
        }
    }

    /**
     * Tests the tap against the button rectangles in a fixed priority, and the first hit returns.
     * Actions and forward accept taps up to 8dp outside their rects, while download, pause and the
     * image need an exact hit. Because pause and download sit over the image's centre, they win
     * over a plain image tap there.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);

        if (event != null) {
            if (mIsActionsVisible) {
                // The tap is consumed even when there is no listener or file item, so it never
                // falls through to the image.
                if (isViewInEventWithDelta(mActionsRect, event, Android.dpToSz(8))) {
                    if (mListener != null && mListener.get() != null) {

                        if (mFileTransferRecord != null && mFileTransferRecord.fsItem != null) {
                            String path = mFileTransferRecord.fsItem.localPath;
                            String name = mFileTransferRecord.name;
                            // Inside this branch fsItem is non-null, so this takes
                            // fsItem.is_encrypted.
                            boolean isEcr = mFileTransferRecord.fsItem == null ||
                                    mFileTransferRecord.fsItem.is_encrypted;
                            String guid = mFileTransferRecord.fsItem.guid;
                            mListener.get().showFileContextMenu(name, path, guid, true, isEcr);
                        }
                    }
                    return;
                }
            }
            // Unlike the other buttons, forward is tested with no visibility flag.
            if (isViewInEventWithDelta(mForwardRect, event, Android.dpToSz(8))) {
                mForwardFileCLickListener.onClick(this);
                return;
            }


            if (mIsDownloadVisible) {
                if (isViewInEvent(mDownloadRect, event)) {
                    ChatFileUtils.fileClicked(mListener, getRecord(), mFileTransferRecord);
                    return;
                }
            }

            if (mIsPauseDownloadVisible) {
                if (isViewInEvent(mPauseDownloadRect, event)) {
                    ChatFileUtils.pauseDownload(mListener, getRecord(), mFileTransferRecord);
                    return;
                }
            }

            if (isViewInEvent(mImageView, event)) {
                ChatFileUtils.fileClicked(mListener, getRecord(), mFileTransferRecord);
            }
        }
    }

    /**
     * Height is the base height from the parent class plus the image's laid-out height and the top
     * and bottom padding. For example, a base of 40, an image of 200 and padding of 8 give 248.
     * The width is taken whole from the width spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int usedHeight = getBaseHeight();
        measureChildWithMargins(mImageView, widthMeasureSpec, getBaseWidth(), heightMeasureSpec, usedHeight);

        // The progress bar is measured with no used space, since it floats over the image rather
        // than taking room.
        measureChildWithMargins(mProgressBar, widthMeasureSpec, 0, heightMeasureSpec, 0);

        usedHeight += getHeightInLayout(mImageView)  + getTBPadding();

        int height = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(height, usedHeight);

    }

    public View.OnClickListener getOnFileClickListener() {
        return mOnFileClickListener;
    }

    /**
     * Keeps a 3:2 box: a size width of 300 gives a height of 300 * 2 / 3 = 200.
     */
    public void resizeImageTo(Utils.Size size) {
        if (mImageView.getLayoutParams() instanceof  CustomView.CoordinateLayoutParams) {
            int width;
            if (size == null) {
                width = CustomView.CoordinateLayoutParams.WRAP_CONTENT;
            } else {
                width = size.width;
            }
            int height = width * 2 / 3;

            CustomView.CoordinateLayoutParams params = (CustomView.CoordinateLayoutParams) mImageView.getLayoutParams();
            // Params are written back only when they change, so rebinding with the same size does
            // not trigger another layout.
            if (params.width != width || params.height != height) {
                params.width = width;
                params.height = height;
                mImageView.setLayoutParams(params);

            }
        }
    }

    /**
     * Places the image after the left padding and avatar and below the base content. The button
     * rects are then derived from the image's final position, so they always follow it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(mImageView, getLRPadding() + getAvatarWidth(), getBaseHeight());

        int actionsLeft;
        int actionsTop;
        int forwardLeft;
        int forwardTop;

        // Left-side layout puts actions 36dp left of the image, 16dp below the avatar, and forward
        // 48dp (12 + 36) left of the image. Right-side layout puts actions 4dp past the image's
        // right edge at its top, and forward 12dp past it.
        if (mUseAvatars || mIsLeftSideButtons) {
            actionsLeft = getLeft(mImageView) - Android.dpToSz(36);
            actionsTop = getBottomInLayout(mAvatarView) + Android.dpToSz(16);

            forwardLeft = getLeftInLayout(mImageView) - Android.dpToSz(12) - Android.dpToSz(36);
            // Centres the 36dp forward button vertically: an image 200dp tall at top 10dp gives 10
            // + (200 - 36) / 2 = 92dp.
            forwardTop = getTopInLayout(mImageView) + (getHeightInLayout(mImageView) - Android.dpToSz(36)) / 2;
        } else {
            actionsLeft = getRightInLayout(mImageView) + Android.dpToSz(4);
            actionsTop = mImageView.getTop();

            forwardLeft = getRightInLayout(mImageView) + Android.dpToSz(12);
            forwardTop = getTopInLayout(mImageView) + (getHeightInLayout(mImageView) - Android.dpToSz(36)) / 2;
        }

        // The actions rect is a 24dp square (36 - 12).
        mActionsRect.set(actionsLeft,
                actionsTop,
                actionsLeft + Android.dpToSz(36) - Android.dpToSz(12),
                actionsTop + Android.dpToSz(36) - Android.dpToSz(12));

        mForwardRect.set(
                forwardLeft,
                forwardTop,
                forwardLeft + Android.dpToSz(36),
                forwardTop + Android.dpToSz(36)
                );

        layoutChild(mProgressBar,
                mImageView.getLeft() + getWidthInLayout(mImageView) / 2 - getWidthInLayout(mProgressBar) / 2,
                mImageView.getTop() + getHeightInLayout(mImageView) / 2 - getHeightInLayout(mProgressBar) / 2);

        // The 48dp pause rect is centred on the image.
        int pauseDownloadLeft = getLeft(mImageView) + getWidthInLayout(mImageView) / 2 - Android.dpToSz(48) / 2;
        int pauseDownloadTop = getTop(mImageView) + getHeightInLayout(mImageView) / 2 - Android.dpToSz(48) / 2;


        mPauseDownloadRect.set(pauseDownloadLeft, pauseDownloadTop, pauseDownloadLeft + Android.dpToSz(48), pauseDownloadTop + Android.dpToSz(48));

        if (mIsDownloadVisible) {
            // The 64dp download rect is centred on the image.
            int dLeft = mImageView.getLeft() + getWidthInLayout(mImageView) / 2 - Android.dpToSz(64) / 2;
            int dTop = mImageView.getTop() + getHeightInLayout(mImageView) / 2 - Android.dpToSz(64) / 2;

            mDownloadRect.set(dLeft, dTop, dLeft + Android.dpToSz(64), dTop + Android.dpToSz(64));
        }

        // Right-aligns the size text 8dp inside the image's right edge, level with its top; the
        // width comes from the last setFileSize.
        setFileSizeCoords(getRight(mImageView) - getFileSizeWidth() - Android.dpToSz(8), getTop(mImageView));
    }


    /**
     * Shows the label only when asked and the text passes Utils.checkString, remeasuring its
     * bounds. Otherwise the label is hidden and the old text and bounds remain. The new width
     * affects position only after the next layout.
     */
    public void setFileSize(boolean visible, String size) {
        mIsFileSizeVisible = visible;
        if (mIsFileSizeVisible && Utils.checkString(size)) {
            mFileSize = size;
            mImageTextPaint.getTextBounds(mFileSize, 0, mFileSize.length(), mSizeBounds);
        } else {
            mIsFileSizeVisible = false;
        }
    }

    protected int getFileSizeWidth() {
        return mSizeBounds.width();
    }

    protected void setFileSizeCoords(int left, int top) {
        mSizeLeft = left;
        mSizeTop = top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips all drawing, including the parent's, until readyToDraw allows it.
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);

        // Paint order sets stacking: image, progress bar, pause, download, actions, forward, then
        // the size label on top of all.
        drawChild(mImageView, canvas);
        drawChild(mProgressBar, canvas);


        if (mIsPauseDownloadVisible) {
           Drawable drawable = ChatResources.getDrawable(R.drawable.ic_clear_black);
            // 6dp at the sides: a 36x24dp icon, room for its word.
            drawable.setBounds(mPauseDownloadRect.left + Android.dpToSz(6),
                    mPauseDownloadRect.top + Android.dpToSz(12),
                    mPauseDownloadRect.right - Android.dpToSz(6),
                    mPauseDownloadRect.bottom - Android.dpToSz(12));
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


            drawable.draw(canvas);
        }

        if (mIsDownloadVisible) {
            Drawable dnBackgroundDrawable = ChatResources.getDrawable(R.drawable.rectangle_radius8_gray);
            dnBackgroundDrawable.setBounds(mDownloadRect);
            dnBackgroundDrawable.draw(canvas);
            Drawable drawable = ChatResources.getDrawable(R.drawable.ic_file_download_white);
            // 4dp at the sides and 18dp at the top and bottom: a 56x28dp icon, room for its word.
            drawable.setBounds(mDownloadRect.left + Android.dpToSz(4),
                    mDownloadRect.top + Android.dpToSz(18),
                    mDownloadRect.right - Android.dpToSz(4),
                    mDownloadRect.bottom - Android.dpToSz(18));
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


            drawable.draw(canvas);


        }

        if (mIsActionsVisible) {
            Drawable drawable = ChatResources.getDrawable(R.drawable.ic_more_vert_black);
            // As in ChatUtils.drawActions: a quarter of the rect past its right edge, 30x24dp.
            drawable.setBounds(mActionsRect.left, mActionsRect.top, mActionsRect.right + mActionsRect.width() / 4, mActionsRect.bottom);

            // The dark theme tints the icon white at 0x99 alpha (about 60%); otherwise it is
            // opaque white.
            drawable.setColorFilter(Android.sIsDarkTheme ? 0x99FFFFFF : Color.WHITE, PorterDuff.Mode.SRC_IN);

            drawable.draw(canvas);
        }

        // Forward is always drawn, matching the unconditional tap test.
        ChatUtils.drawForward(canvas, mForwardRect);

        if (mIsFileSizeVisible && Utils.checkString(mFileSize)) {
            Drawable drawable = Drawables.getChatImageSizeBackground();
            // The background extends 8dp either side of the text and 8dp below its height. The
            // baseline sits 2dp plus the text height below mSizeTop.
            drawable.setBounds(mSizeLeft - Android.dpToSz(8), mSizeTop, mSizeLeft + mSizeBounds.width() + Android.dpToSz(8), mSizeTop + mSizeBounds.height() + Android.dpToSz(8));
            drawable.draw(canvas);
            canvas.drawText(mFileSize, mSizeLeft, mSizeTop + Android.dpToSz(2) + mSizeBounds.height(), mImageTextPaint);
        }
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public ImageView getContentPreviewImage() {
        return mImageView;
    }

    @Override
    public void setDownloadVisible(boolean isVisible) {
        mIsDownloadVisible = isVisible;
    }

    @Override
    public void setActionsVisible(boolean isVisible) {
        mIsActionsVisible = isVisible;
    }

    @Override
    public void setPauseDownloadVisible(boolean isVisible) {
        mIsPauseDownloadVisible = isVisible;
    }

    /**
     * The first positive value switches the bar to determinate and it never reverts. Zero or a
     * negative value leaves the current mode unchanged.
     */
    @Override
    public void setDownloadProgress(int progress) {
        if (progress > 0) {
            mProgressBar.setIndeterminate(false);
        }
        mProgressBar.setProgress(progress);
    }

    @Override
    public void setDownloadStatusLayoutVisibility(int visibility) {
        // The pause button shares this visibility, so INVISIBLE and GONE both hide it.
        mIsPauseDownloadVisible = visibility == View.VISIBLE;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
        }
    }

    private void bindContent() {
        ChatImageUtils.bindChatImageView(getContext(), this, getRecord(), mFileTransferRecord, mImageLoader, mVid);
    }

    /**
     * Stores the loader before the parent bind, then binds the image content and requests layout
     * so the new flags and size reach the rectangles.
     */
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean useAvatars,
                     boolean showDateSeparator, boolean isSelected, boolean hideTimeView, boolean fileEncrypted,
                     boolean imageAutoDownload, VHistoryRecord record, ImageLoader loader,
                     String vid, VHistoryRecord.VFileTransferRecord fileTransferRecord) {
        // Clears the old bitmap only when both records exist and the old guid is non-null and
        // differs. A rebind of the same message keeps its image visible while loading.
        if (getRecord() != null && record != null && getRecord().guid != null && !getRecord().guid.equals(record.guid)) {
            mImageView.setImageDrawable(null);
        }
        mImageLoader = loader;

        super.bind(listener, useAvatars, showDateSeparator, isSelected, hideTimeView, fileEncrypted, imageAutoDownload, record);

        // Without a file record, the previous file record and vid are kept and passed on to
        // bindContent.
        if (record != null && fileTransferRecord != null) {
            mFileTransferRecord = fileTransferRecord;
            mVid = vid;
        }

        bindContent();
        requestLayout();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
