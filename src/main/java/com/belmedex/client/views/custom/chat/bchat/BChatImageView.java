/*
 * Renders one chat message that carries an image file. It shows a rounded image preview with a
 * status-icons badge over its corner, an optional file-size label, and either a download button or
 * a progress ring with a pause icon over the image centre, plus forward and actions targets beside
 * it. bind stores the record and transfer data, then bindContent fills the icons view and hands
 * the image to ChatImageUtils.bindChatImageView. onLayout derives every child position and touch
 * rect from where the image view lands, and onDraw and the touch code read those rects, so they
 * hold values only after a layout pass.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.Utils.Size;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CircularProgressBar;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.CustomView.CoordinateLayoutParams;
import com.belmedex.client.views.custom.CustomView.ListenerForNonViewGroup;
import com.belmedex.client.views.custom.RoundedRectImageView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatImageView;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils.InvalidateChildListener;
import com.belmedex.client.views.custom.chat.utils.ChatImageUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * The image, progress and icons children are measured, positioned and painted explicitly by this
 * class's overrides through measureChildWithMargins, layoutChild and drawChild. Their
 * invalidations come back through listeners so this view repaints.
 */
class BChatImageView extends BChatView implements ChatImageView {

    private static final String LOG_TAG = "BChatImageView";

    private RoundedRectImageView mImageView;
    private BChatIconsView mIconsView;
    private CircularProgressBar mProgressBar;
    /**
     * A single paint measures and draws both the time and the file-size text. initImagePaint sets
     * its size during construction, before any getTextBounds call made from bind, so the measured
     * bounds match what is drawn.
     */
    private Paint mImageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mImageTime;
    private String mFileSize;
    /**
     * mSizeBounds and mImageTimeBounds are filled by getTextBounds in the setters. mForwardRect is
     * recomputed in every onLayout.
     */
    private Rect mSizeBounds = new Rect();
    private Rect mImageTimeBounds = new Rect();
    private Rect mForwardRect = new Rect();

    /**
     * These touch and draw rects are in this view's coordinates and are rebuilt in onLayout.
     * mDownloadRect is updated only while the download flag is set at layout time.
     */
    private Rect mActionsRect = new Rect();
    private Rect mDownloadRect = new Rect();
    private Rect mPauseDownloadRect = new Rect();
    private ImageLoader mImageLoader;
    private VHistoryRecord.VFileTransferRecord mFileTransferRecord;

    /**
     * Repaints the image child and also notifies the owner through mInvalidateChildListener, so a
     * late-loading bitmap shows up in the list row.
     */
    private ListenerForNonViewGroup mInvalidateListener = new ListenerForNonViewGroup() {
        @Override
        public void invalidate() {
            invalidateView(mImageView);
            invalidateChild();
        }
    };

    private boolean mIsPauseDownloadVisible = false;
    private boolean mIsDownloadVisible = false;
    private boolean mIsActionsVisible = false;

    /**
     * The value -1 means the view has not been laid out yet; onLayout fills these through
     * setImageTimeCoords.
     */
    protected int mImageTimeLeft = -1;
    protected int mImageTimeTop = -1;

    private boolean mIsFileSizeVisible = false;

    protected int mSizeLeft = -1;
    protected int mSizeTop = -1;
    private InvalidateChildListener mInvalidateChildListener;
    private String mVid;

    public BChatImageView(Context context, boolean useAvatars, ImageLoader imageLoader) {
        super(context, useAvatars, imageLoader);
        init();
    }

    protected void init() {
        mImageView = new RoundedRectImageView(getContext(), false);
        // Gives the preview a 2dp corner radius. Adjusted bounds let the drawable keep its aspect
        // ratio inside the sized box.
        mImageView.setCornerRadius(Android.dpToSzF(2), false);
        mImageView.setAdjustViewBounds(true);
        CoordinateLayoutParams params = new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        mImageView.setLayoutParams(params);
        // When a chat image size is already known, the box is preset to it; otherwise it stays
        // WRAP_CONTENT until resizeImageTo is called.
        Size size = Android.getChatImageSize();
        if (size != null) {
            resizeImageTo(size);
        }
        mImageView.setListener(mInvalidateListener);

        mProgressBar = new CircularProgressBar(getContext());
        mProgressBar.setBackgroundDrawable(
                ChatResources.getDrawable(
                        R.drawable.circular_gray_bg)
        );
        // A 4dp padding inside the 56dp bar leaves a 48dp area. That matches the 48dp pause rect,
        // and both are centred on the image, so the pause icon sits inside the ring.
        final int pad = Android.dpToSz(4);
        mProgressBar.setPadding(pad, pad, pad, pad);
        CoordinateLayoutParams progressBarParams = new CoordinateLayoutParams(
                Android.dpToSz(56),
                Android.dpToSz(56));
        mProgressBar.setLayoutParams(progressBarParams);
        // The bar starts hidden and spinning. setDownloadStatusLayoutVisibility shows it, and the
        // first positive value in setDownloadProgress makes it determinate.
        mProgressBar.setVisibility(GONE);
        mProgressBar.setIndeterminate(true);
        // Progress redraws invalidate this whole view directly, unlike image invalidations, which
        // also go to the child listener.
        mProgressBar.setListener(new ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                BChatImageView.this.invalidate();
            }
        });

        initImagePaint();

        mIconsView = new BChatIconsView(getContext());
        CoordinateLayoutParams iconsViewParams = new CoordinateLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mIconsView.setLayoutParams(iconsViewParams);
    }

    protected void initImagePaint() {
        mImageTextPaint.setColor(Color.WHITE);
        // The text is 12dp in pixels plus half a pixel.
        mImageTextPaint.setTextSize(Android.dpToSzF(12) + 0.5f);
    }

    public void setInvalidateChildListener(InvalidateChildListener listener) {
        mInvalidateChildListener = listener;
    }

    /**
     * Passes this view so the listener can tell which row needs refreshing.
     */
    public void invalidateChild() {
        if (mInvalidateChildListener != null) mInvalidateChildListener.invalidate(this);
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent ev) {
        // These hit tests use the exact rects. viewPressed widens the actions, pause and forward
        // rects by 8dp, so a touch just outside one of them can fire its action here and still let
        // the background react.
        if (mIsActionsVisible && isViewInEvent(mActionsRect, ev)) return true;
        else if (mIsDownloadVisible && isViewInEvent(mDownloadRect, ev)) return true;
        else if (mIsPauseDownloadVisible && isViewInEvent(mPauseDownloadRect, ev))
            return true;
        else if (isViewInEvent(mImageView, ev)) return true;
        else return isViewInEvent(mForwardRect, ev);
    }

    @Override
    protected void viewPressed(MotionEvent ev) {
        // Targets are tried in a fixed order: actions, download, pause, image, forward. The first
        // match wins. The download and pause rects lie over the image's centre, so checking them
        // first lets them take the tap instead of the generic image click.
        boolean imageActionConsumed = false;
        if (ev != null) {
            // The 8dp slack enlarges the 24dp actions square to an effective 40dp touch area.
            if (mIsActionsVisible && isViewInEventWithDelta(mActionsRect, ev, Android.dpToSz(8))) {
                if (mListener != null
                        && mListener.get() != null) {
                    // The context menu needs a transfer record with fsItem. Without one the tap is
                    // still marked consumed, but no menu opens.
                    if (mFileTransferRecord != null && mFileTransferRecord.fsItem != null) {
                        final String fPath = mFileTransferRecord.fsItem.localPath;
                        final String fName = mFileTransferRecord.name;
                        final boolean mediaStoreSuitable = mFileTransferRecord.fsItem == null ||
                                mFileTransferRecord.fsItem.is_encrypted;
                        final String fuid = mFileTransferRecord.fsItem.guid;
                        mListener.get().showFileContextMenu(fName, fPath, fuid, true, mediaStoreSuitable);
                    }
                }
                imageActionConsumed = true;
            } else if (mIsDownloadVisible && isViewInEvent(mDownloadRect, ev)) {
                ChatFileUtils.fileClicked(mListener, getRecord(), mFileTransferRecord);
                imageActionConsumed = true;
            } else if (mIsPauseDownloadVisible && isViewInEventWithDelta(mPauseDownloadRect, ev, Android.dpToSz(8))) {
                ChatFileUtils.pauseDownload(mListener, getRecord(), mFileTransferRecord);
                imageActionConsumed = true;
            } else if (isViewInEvent(mImageView, ev)) {
                ChatFileUtils.fileClicked(mListener, getRecord(), mFileTransferRecord);
                imageActionConsumed = true;
            } else if (isViewInEventWithDelta(mForwardRect, ev, Android.dpToSz(8))) {
                mForwardFileCLickListener.onClick(BChatImageView.this);
                imageActionConsumed = true;
            }
        }
        // Whether a target consumed the tap is passed to the base handling.
        super.viewPressed(ev, imageActionConsumed);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // w and h are the space already taken by paddings, the base header and the nickname. They
        // are passed as used space, so the icons and progress children measure against what
        // remains.
        int w = getBaseWidth() + mSpaceLR + getLOPadding() + getROPadding();
        int h = getBaseHeight() + getErrorHeight() + getPaddingBottom() + getTOPadding() + getBOPadding() + mBTBPadding * 2
                + getHeightInLayout(mNickNameTextLayoutView);
        measureChildWithMargins(mIconsView, widthMeasureSpec, w, heightMeasureSpec, h);
        measureChildWithMargins(mProgressBar, widthMeasureSpec, w, heightMeasureSpec, h);

        // The image is measured with only the base width counted as used horizontally, so its
        // width is limited less than the other children's.
        measureChildWithMargins(mImageView, widthMeasureSpec, getBaseWidth(), heightMeasureSpec,
                h);

        // The final height stacks the image below everything counted so far. The width is taken
        // from the spec size whatever its mode.
        h += getHeightInLayout(mImageView) + (getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are shrunk by the outer paddings and the avatar width before the base class lays
        // out its own parts inside them.
        l = l + getLOPadding() + getAvatarWidth();
        t = t + getTOPadding();
        r = r - getROPadding();
        b = b - getBOPadding();
        super.onLayout(changed, l, t, r, b);
        l = l + getPaddingLeft() + mBLRPadding;
        int xImageViewLeft = l;
        // The image top sits below the base height, the padding and the nickname line, so a shown
        // nickname pushes the image down.
        int yImageViewTop = getBaseHeight() + mBTBPadding + getTOPadding() + getHeightInLayout(mNickNameTextLayoutView);
        // For outgoing messages the image is right-aligned. Its left edge is measured back from r
        // by the base width, the paddings and the image's own width.
        if (!mIsIncoming) {
            xImageViewLeft = r - getBaseWidth() - getPaddingRight() - mBLRPadding - getWidthInLayout(mImageView);
        }
        layoutChild(mImageView, xImageViewLeft, yImageViewTop);

        // The time anchor sits 8dp in from the image's bottom-right corner, using the text bounds
        // measured in setImageTime.
        int xImageTimeViewLeft = getRight(mImageView) - mImageTimeBounds.width() - Android.dpToSz(8);
        int yImageTimeViewTop = getBottom(mImageView) - mImageTimeBounds.height() - Android.dpToSz(8);
        setImageTimeCoords(xImageTimeViewLeft, yImageTimeViewTop);

        int xActionViewLeft;
        int yForwardViewTop;
        int xForwardViewLeft;
        int yActionViewTop;
        // For incoming messages without avatars, the actions and forward targets go to the right
        // of the image. In every other case they go to its left, with mBLRPadding doubled when
        // avatars are used.
        if ((mIsIncoming) && !mUseAvatars) {
            xActionViewLeft = getRightInLayout(mImageView) + mBLRPadding + Android.dpToSz(8);
            yActionViewTop = getTop(mImageView);
            xForwardViewLeft = getRightInLayout(mImageView) + mBLRPadding + Android.dpToSz(8);
            yForwardViewTop = getTop(mImageView) + (getHeightInLayout(mImageView) - Android.dpToSz(36)) / 2;
        } else {
            xActionViewLeft = getLeft(mImageView) - Android.dpToSz(36) - mBLRPadding * (mUseAvatars ? 2 : 1);
            // On this branch the actions target is pushed down by the avatar view's height.
            yActionViewTop = getTop(mImageView) + getHeightInLayout(mAvatarView);
            xForwardViewLeft = getLeft(mImageView) - Android.dpToSz(36) - mBLRPadding * (mUseAvatars ? 2 : 1) - Android.dpToSz(8);
            yForwardViewTop = getTop(mImageView) + (getHeightInLayout(mImageView) - Android.dpToSz(36)) / 2;
        }

        // The actions rect is 36dp minus 12dp, a 24dp square. The forward rect is a 36dp square
        // centred on the image vertically. For a 200dp-tall image its top is (200 − 36) / 2 = 82dp
        // below the image top.
        mActionsRect.set(xActionViewLeft, yActionViewTop, xActionViewLeft + Android.dpToSz(36) - Android.dpToSz(12), yActionViewTop + Android.dpToSz(36) - Android.dpToSz(12));
        mForwardRect.set(xForwardViewLeft, yForwardViewTop, xForwardViewLeft + Android.dpToSz(36), yForwardViewTop + Android.dpToSz(36));

        if (mIsDownloadVisible) {
            // The download rect is a 64dp square centred on the image. For a 300×200dp image its
            // left is 150 − 32 = 118dp from the image's left and its top is 100 − 32 = 68dp from
            // the image's top.
            int xDLeft = getLeft(mImageView) + getWidthInLayout(mImageView) / 2 - Android.dpToSz(64) / 2;
            int yDTop = getTop(mImageView) + getHeightInLayout(mImageView) / 2 - Android.dpToSz(64) / 2;
            mDownloadRect.set(xDLeft, yDTop, xDLeft + Android.dpToSz(64), yDTop + Android.dpToSz(64));
        }
        if (mProgressBar != null) {
            layoutChild(mProgressBar, getLeft(mImageView) + getWidthInLayout(mImageView) / 2 - getWidthInLayout(mProgressBar) / 2,
                    getTop(mImageView) + getHeightInLayout(mImageView) / 2 - getHeightInLayout(mProgressBar) / 2);
        }
        // The 48dp pause rect is recomputed on every layout, whatever the pause flag, so it always
        // tracks the image centre.
        int xDPLeft = getLeft(mImageView) + getWidthInLayout(mImageView) / 2 - Android.dpToSz(48) / 2;
        int yDPTop = getTop(mImageView) + getHeightInLayout(mImageView) / 2 - Android.dpToSz(48) / 2;
        mPauseDownloadRect.set(xDPLeft, yDPTop, xDPLeft + Android.dpToSz(48), yDPTop + Android.dpToSz(48));

        // The file-size label's left is placed so its measured text ends 8dp before the image's
        // right edge, level with the image top.
        int xSizeViewLeft = getRight(mImageView) - getFileSizeWidth() - Android.dpToSz(8);
        int ySizeViewTop = getTop(mImageView);
        setFileSizeCoords(xSizeViewLeft, ySizeViewTop);

        int rr = Math.max(getRightInLayout(mImageView), getRightInLayout(mImageView));
        int bb = Math.max(getBottomInLayout(mImageView), getBottomInLayout(mImageView)) + mBTBPadding + getBgBottomAdditionalPadding();

        // The bubble background wraps the image horizontally with mBLRPadding on each side. It
        // starts at the base height and ends mBTBPadding below the image, each side adjusted by
        // its additional padding.
        setBgBounds(getLeft(mImageView) - mBLRPadding + getBgLeftAdditionalPadding(),
                getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(),
                rr + mBLRPadding + getBgRightAdditionalPadding(), bb);

        // The nickname shares the image's left edge and sits just under the base height, in the
        // gap that yImageViewTop leaves for it.
        layoutChild(mNickNameTextLayoutView, xImageViewLeft, getBaseHeight() + mBTBPadding);
        // The icons badge hugs the image's right edge and ends 6dp above the image bottom.
        layoutChild(mIconsView, getRight(mImageView) - getWidthInLayout(mIconsView) - Android.dpToSz(0),
                getBottom(mImageView) - getHeightInLayout(mIconsView) - Android.dpToSz(6));


        childOnLayoutEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until readyToDraw allows it. The order below matters because later
        // items paint over earlier ones: the image, then the overlays, then the badges.
        if (!readyToDraw()) return;
        if (canvas != null) {
            super.onDraw(canvas);

            drawChild(mImageView, canvas);

            drawChild(mProgressBar, canvas);

            if (mIsPauseDownloadVisible) {
                Drawable pauseDownloadBg= ChatResources.getDrawable(R.drawable.ic_clear_black);

                // A 12dp inset at the top and bottom and 6dp at the sides turns the 48dp pause rect
                // into a 36x24dp icon, room for its word.
                pauseDownloadBg.setBounds(mPauseDownloadRect.left+Android.dpToSz(6), mPauseDownloadRect.top+Android.dpToSz(12),
                        mPauseDownloadRect.right-Android.dpToSz(6), mPauseDownloadRect.bottom-Android.dpToSz(12));
                pauseDownloadBg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                pauseDownloadBg.draw(canvas);
            }

            if (mIsDownloadVisible) {
                Drawable downloadBg = ChatResources.getDrawable(R.drawable.rectangle_radius8_gray);
                downloadBg.setBounds(mDownloadRect);
                downloadBg.draw(canvas);

                Drawable ic = ChatResources.getDrawable(R.drawable.ic_file_download_white);
                // A 4dp inset at the sides and 18dp at the top and bottom turns the 64dp download
                // rect into a 56x28dp icon, room for its word.
                ic.setBounds(mDownloadRect.left + Android.dpToSz(4),
                        mDownloadRect.top + Android.dpToSz(18),
                        mDownloadRect.right - Android.dpToSz(4),
                        mDownloadRect.bottom - Android.dpToSz(18));
                ic.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                ic.draw(canvas);
            }

            if (mIsActionsVisible) {
                ChatUtils.drawActions(getContext(), canvas, mActionsRect);
            }
            ChatUtils.drawForward(canvas, mForwardRect);
            // The size badge's background extends 8dp either side of the text and 9dp below its
            // height. The text baseline sits 2dp plus the text height below mSizeTop.
            if (mIsFileSizeVisible && Utils.checkString(mFileSize)) {
                Drawable bg = Drawables.getChatImageSizeBackground();
                bg.setBounds(mSizeLeft - Android.dpToSz(8), mSizeTop,
                        mSizeLeft + mSizeBounds.width() + Android.dpToSz(8),
                        mSizeTop + mSizeBounds.height() + Android.dpToSz(9));
                bg.draw(canvas);
                canvas.drawText(mFileSize, mSizeLeft, mSizeTop + Android.dpToSz(2) + mSizeBounds.height(), mImageTextPaint);
            }

            // This background is drawn before the icons view, so it shows behind the icons. It
            // extends 3dp past their left, 1dp below their top and 4dp below their bottom, and
            // stops 2dp short of their right.
            Drawable drawable = Drawables.getChatImageTimeBackground(4);
            drawable.setBounds(getLeftInLayout(mIconsView) - Android.dpToSz(3), getTopInLayout(mIconsView) + Android.dpToSz(1),
                    getRightInLayout(mIconsView) - Android.dpToSz(2), getBottomInLayout(mIconsView) + Android.dpToSz(4));
            drawable.draw(canvas);
            drawChild(mIconsView, canvas);
        }
    }

    /**
     * Runs when viewPressed detects a tap in the forward rect.
     */
    private OnClickListener mForwardFileCLickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatFileUtils.forwardFile(mListener, getRecord(), mFileTransferRecord);
        }
    };

    @Override
    public OnClickListener getOnFileClickListener() {
        return mOnFileClickListener;
    }

    /**
     * Not used by the tap handling here; it is handed out through getOnFileClickListener for
     * callers to attach.
     */
    private OnClickListener mOnFileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatFileUtils.showFile(mListener, getRecord(), mFileTransferRecord);
        }
    };

    @Override
    public void resizeImageTo(Size size) {
        if (mImageView.getLayoutParams() instanceof CoordinateLayoutParams) {
            final int w = size == null ? ViewGroup.LayoutParams.WRAP_CONTENT : size.width;
            // height is two thirds of the width
            final int h = w * 2 / 3;
            CoordinateLayoutParams params = (CoordinateLayoutParams) mImageView.getLayoutParams();
            // Params are reassigned only on change, so repeated binds with the same size avoid
            // extra layout requests.
            if (params.width != w || params.height != h) {
                params.width = w;
                params.height = h;
                mImageView.setLayoutParams(params);
            }
        }
    }

    @Override
    public ImageView getContentPreviewImage() {
        return mImageView;
    }

    @Override
    public void setPauseDownloadVisible(boolean visible) {
        // The visibility setters only store flags and request nothing. The change appears at the
        // next layout or draw. The download rect in particular stays stale until a layout runs
        // with the flag set.
        mIsPauseDownloadVisible = visible;
    }

    @Override
    public void setDownloadVisible(boolean visible) {
        mIsDownloadVisible = visible;
    }

    @Override
    public void setActionsVisible(boolean visible) {
        mIsActionsVisible = visible;
    }

    @Override
    public void setDownloadProgress(int progress) {
        // A zero or negative value leaves the bar's mode unchanged, and nothing here switches it
        // back to indeterminate.
        if (progress > 0)
            mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(progress);
    }

    protected void setImageTimeCoords(int l, int t) {
        mImageTimeLeft = l;
        mImageTimeTop = t;
    }

    /**
     * A null time becomes an empty string, so getTextBounds always gets a string and yields empty
     * bounds for it.
     */
    public void setImageTime(String imageTime) {
        mImageTime = imageTime;
        if (mImageTime == null) mImageTime = "";
        mImageTextPaint.getTextBounds(mImageTime, 0, mImageTime.length(), mImageTimeBounds);
    }


    @Override
    public void setFileSize(boolean visible, String fileSize) {
        mIsFileSizeVisible = visible;
        if (mIsFileSizeVisible && Utils.checkString(fileSize)) {
            mFileSize = fileSize;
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
    public void setDownloadStatusLayoutVisibility(int visibility) {
        // The pause icon follows the progress bar: VISIBLE shows both, while INVISIBLE or GONE
        // hides the icon and passes the same value to the bar.
        mIsPauseDownloadVisible = visibility == VISIBLE;
        if (mProgressBar != null)
            mProgressBar.setVisibility(visibility);
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setViewSelected(selected);
    }

    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The time is set before the icons bind. hideEdited runs last, so the edited mark stays hidden
     * whatever the record holds.
     */
    protected void bindContent() {
        if (getRecord() != null)
            setImageTime(getRecord().datetimeString);
        mIconsView.setIsInImage();
        mIconsView.bind(getRecord());
        mIconsView.setColor(Color.WHITE);
        ChatImageUtils.bindChatImageView(getContext(), this, getRecord(), mFileTransferRecord, mImageLoader, mVid);
        mIconsView.hideEdited();
    }

    @Override
    protected int getNicknameWidth() {
        // The nickname width follows the configured image width and is 0 while no size is known.
        Size size = Android.getChatImageSize();
        if (size == null) return 0;
        else return size.width;
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean useAvatars, boolean showNickName,
                     boolean isGroupChat, boolean isEditable, boolean isSelected, boolean isViewSelected,
                     VHistoryRecord record, ImageLoader imageLoader, String sUid, VHistoryRecord.VFileTransferRecord dataFileTransferRecord) {
        // When the new record's guid differs from the old one, the previous bitmap is cleared.
        // That way the old image is not shown under the new record while ChatImageUtils binds it.
        if (getRecord() != null && record != null && ((VHistoryRecord) getRecord()).guid != null && !((VHistoryRecord) getRecord()).guid.equals(record.guid)) {
            mImageView.setImageDrawable(null);
        }
        mImageLoader = imageLoader;
        // The record is stored before the base bind runs. The vid and transfer record are assigned
        // before bindContent, which reads both.
        setRecord(record);
        super.bind(listener, useAvatars, showNickName, isGroupChat, isEditable, isSelected, isViewSelected, record);
        mImageLoader = imageLoader;
        mVid = sUid;
        mFileTransferRecord = dataFileTransferRecord;
        bindContent();
        // A new layout pass recomputes the image position and every touch rect for the new
        // content.
        requestLayout();
    }

    @Override
    public TextLayoutView getTimeView() {
        return null;
    }
}
