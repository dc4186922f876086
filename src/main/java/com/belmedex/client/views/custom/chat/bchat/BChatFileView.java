/*
 * Shows one chat message that carries a file, as a bubble with a 64dp rounded tile holding a
 * file-type icon, the file name and size beside it, a circular download progress bar with a stop
 * image centred on it, an actions button and a forward button outside the bubble. bind stores the
 * file record, works out the text width and rebuilds the text layouts, then hands them to
 * ChatFileUtils, which fills them through the ChatFileView setters. onMeasure and onLayout place
 * every part by hand; incoming bubbles grow from the left edge and outgoing ones are pushed
 * against the right edge. Taps are routed by hit area in viewPressed, and onDraw paints the
 * children itself.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.views.custom.CircularProgressBar;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatFileView;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * ChatFileUtils drives the name, size, progress and visibility of this view through the
 * ChatFileView setters, while mFile and mInfo, both set in bind, feed tap handling and drawing.
 */
class BChatFileView extends BChatView implements ChatFileView {

    private static final String LOG_TAG = "BChatFileView";

    /**
     * onDraw casts this to ShapeDrawable so it can recolour its paint on every draw.
     */
    private Drawable mIconDrawable;
    /**
     * Hit and draw area of the forward button, a 36dp square next to the bubble, set at the end of
     * onLayout.
     */
    private Rect mForwardRect;
    /**
     * Cleared by setError and set again by setFileName; it gates the forward button's drawing, its
     * taps and its exclusion from the press highlight.
     */
    private boolean mIsForwardVisible = true;
    /**
     * Bounds of the 64dp icon tile, placed in onLayout and used as the anchor for the text, the
     * progress bar and the forward button.
     */
    private Rect mIconBgRect = new Rect();
    /**
     * 24dp square at the top of the content row, to the right of the file name.
     */
    private Rect mActionsRect = new Rect();
    private TextLayoutView mFileNameLayout;
    private TextLayoutView mFileSizeLayout;
    private CircularProgressBar mProgressBar;
    private ImageView mPauseDownloadView;
    /**
     * Widest the file name text may be; it stays 0 until bind computes it, and bind does so before
     * bindContent so that setFileName and setError see the new value.
     */
    private int mTextOuterWidth = 0;
    private VHistoryRecord.VFileTransferRecord mFile;
    /**
     * Icon id and colour for the tile, resolved in bind after the content is bound; onDraw draws
     * no icon while it is null or not valid.
     */
    private ChatFileUtils.IconInfo mInfo;

    private BChatIconsView mIconsView;

    public BChatFileView(Context context, boolean isIncoming,
                         ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);
        this.mForwardRect = new Rect();
        init();
    }

    /**
     * Builds the progress bar, stop image and icons view once per view; the two text layouts are
     * made again on every bind in bindContent.
     */
    protected void init() {
        mIconDrawable = getRoundedCornersRect(4, Android.getColor(getContext(), R.color.chat_icon_tint));
        //
        mProgressBar = new CircularProgressBar(getContext());
        mProgressBar.setDrawCircle(true);
        mProgressBar.setIndeterminate(true);
        // With 8dp padding on each side of a 64dp box, the ring is drawn in the middle 48dp.
        int progressPadding = Android.dpToSz(8);
        mProgressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
        CustomView.CoordinateLayoutParams layoutParams = new CustomView.CoordinateLayoutParams(
                Android.dpToSz(64),
                Android.dpToSz(64)
        );
        mProgressBar.setLayoutParams(layoutParams);
        mProgressBar.setVisibility(GONE);
        // The bar is painted by this view's onDraw through drawChild, so its redraw requests are
        // passed on as an invalidate of the whole bubble.
        mProgressBar.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                BChatFileView.this.invalidate();
            }
        });
        //
        mPauseDownloadView = new ImageView(getContext());
        int pauseDownloadViewPadding = Android.dpToSz(12);
        // Half the padding at the sides leaves the image 36x24dp for its word.
        mPauseDownloadView.setPadding(pauseDownloadViewPadding / 2,
                pauseDownloadViewPadding,
                pauseDownloadViewPadding / 2,
                pauseDownloadViewPadding);
        mPauseDownloadView.setScaleType(ImageView.ScaleType.FIT_XY);
        mPauseDownloadView.setImageResource(R.drawable.ic_clear_black);
        mPauseDownloadView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        CustomView.CoordinateLayoutParams pauseDownloadViewLayoutParams = new CustomView.CoordinateLayoutParams(
                Android.dpToSz(48),
                Android.dpToSz(48)
        );
        mPauseDownloadView.setLayoutParams(pauseDownloadViewLayoutParams);
        mPauseDownloadView.setVisibility(GONE);
        //
        mIconsView = new BChatIconsView(getContext());
        CustomView.CoordinateLayoutParams iconsViewLayoutParams = new CustomView.CoordinateLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mIconsView.setLayoutParams(iconsViewLayoutParams);
    }

    /**
     * Checks hit areas in a fixed order and acts on the first match only: actions (with 8dp of
     * slack), the stop image, the forward button, then the bubble background. Whether a target was
     * hit is passed to the base class as isPressed.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        boolean isPressed = false;
        if (event != null) {
            //
            if (mIsActionsVisible && isViewInEventWithDelta(mActionsRect, event, Android.dpToSz(8))) {
                // A tap on actions is still consumed when there is no listener or file data; only
                // the menu is skipped.
                if (mListener != null && mListener.get() != null
                        && mFile != null
                        && mFile.fsItem != null) {
                    String path = mFile.fsItem.localPath;
                    String name = mFile.name;
                    boolean shouldEncrypt = mFile.fsItem == null || mFile.fsItem.is_encrypted;
                    String guid = mFile.fsItem.guid;

                    mListener.get().showFileContextMenu(name, path, guid, false, shouldEncrypt);
                }
                isPressed = true;
            } else if (isViewInEvent(mPauseDownloadView, event)) {
                ChatFileUtils.pauseDownload(mListener, getRecord(), mFile);
                isPressed = true;
            } else if (mIsForwardVisible && isViewInEvent(mForwardRect, event)) {
                mForwardFileCLickListener.onClick(this);
                isPressed = true;
            } else if (isViewInEvent(mBgRect, event)) {
                ChatFileUtils.fileClicked(mListener, getRecord(), mFile);
                isPressed = true;
            }
        }
        super.viewPressed(event, isPressed);
    }

    /**
     * Kept as a field so that viewPressed can trigger forwarding by calling onClick directly.
     */
    private View.OnClickListener mForwardFileCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatFileUtils.forwardFile(mListener, getRecord(), mFile);
        }
    };

    /**
     * Returns true when the touch falls on a control, so the bubble background does not take its
     * pressed look. && binds tighter than ||, so the actions rect only counts while actions are
     * visible. The icon tile is listed too, though a tap there still reaches fileClicked through
     * the background rect.
     */
    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        return mIsActionsVisible && isViewInEvent(mActionsRect, event) ||
                isViewInEvent(mPauseDownloadView, event) ||
                isViewInEvent(mIconBgRect, event) ||
                (mIsForwardVisible && isViewInEvent(mForwardRect, event));
    }

    /**
     * A fresh layout is made on each bind, with text two size units smaller than message text.
     */
    private void addFileSize() {
        mFileSizeLayout = createDetailsTextLayout();
        mFileSizeLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mFileSizeLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        styleChatTextLayout2(mFileSizeLayout);
    }

    /**
     * Width taken by the base area, side gaps and bubble padding is summed first and passed as
     * used width to each child. The icons view and progress bar are measured before 64dp is added,
     * while the stop image, name and size are measured after, so they leave room for the tile.
     * Height is the base, error and nickname areas plus padding plus one 64dp tile row; width
     * always takes the full spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int myWidth = getBaseWidth() + mSpaceLR
                + getLOPadding()
                + getROPadding();
        int myHeight = getBaseHeight()
                + getErrorHeight()
                + 2 * mBTBPadding
                + getTOPadding()
                + getBOPadding()
                + getHeightInLayout(mNickNameTextLayoutView);

        myWidth += 2 * mBLRPadding;

        measureChildWithMargins(mIconsView, widthMeasureSpec, myWidth, heightMeasureSpec, myHeight);
        measureChildWithMargins(mProgressBar, widthMeasureSpec, myWidth, heightMeasureSpec, myHeight);

        myWidth += Android.dpToSz(64);

        measureChildWithMargins(mPauseDownloadView, widthMeasureSpec, myWidth, heightMeasureSpec, myHeight);
        measureChildWithMargins(mFileNameLayout, widthMeasureSpec, myWidth, heightMeasureSpec, myHeight);
        measureChildWithMargins(mFileSizeLayout, widthMeasureSpec, myWidth, heightMeasureSpec, myHeight);

        myHeight += Android.dpToSz(64);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The outer paddings and avatar width are removed before the base class lays out its own
        // parts.
        left += getLOPadding() + getAvatarWidth();
        top += getTOPadding();
        right -= getROPadding();
        super.onLayout(changed, left, top, right, bottom - getBOPadding());

        if (mIsIncoming) {
            left += getPaddingLeft() + mBLRPadding;
        } else {
            left = right - getPaddingRight() - mBLRPadding
                    - Math.max(getWidthInLayout(mNickNameTextLayoutView),
                    Math.max(
                            getWidthInLayout(mFileNameLayout) + Android.dpToSz(24),
                            getWidthInLayout(mFileSizeLayout)
                    ) + Android.dpToSz(64)
            );
        }
        // The tile row starts below the base area, the bubble's top padding and the nickname.
        top = getBaseHeight() + mBTBPadding + (getTOPadding() + getHeightInLayout(mNickNameTextLayoutView));

        mIconBgRect.set(left,
                top,
                left + Android.dpToSz(64),
                top + Android.dpToSz(64)
        );
        layoutChild(mProgressBar, left, top);

        int fileNameTop = mIconBgRect.top;

        // When name, size and icons view stacked are shorter than the tile, the stack is centred:
        // a 128px tile with 40+30+20px of text gets (128-90)/2 = 19px of top offset.
        if (Android.dpToSz(64) > getHeightInLayout(mFileNameLayout)
                + getHeightInLayout(mFileSizeLayout)
                + getHeightInLayout(mIconsView)) {
            fileNameTop += (Android.dpToSz(64) - getHeightInLayout(mFileNameLayout)
                    - getHeightInLayout(mFileSizeLayout)
                    - getHeightInLayout(mIconsView)) / 2;
        }
        layoutChild(mFileNameLayout,
                Math.max(mIconBgRect.right, getRightInLayout(mProgressBar)),
                fileNameTop
        );

        layoutChild(mFileSizeLayout,
                Math.max(mIconBgRect.right, getRightInLayout(mProgressBar)),
                getBottomInLayout(mFileNameLayout)
        );

        // Centres the stop image on the progress bar; a 64dp bar and 48dp image leave 8dp on each
        // side.
        layoutChild(mPauseDownloadView,
                left + (getWidthInLayout(mProgressBar) - getWidthInLayout(mPauseDownloadView)) / 2,
                top + (getHeightInLayout(mProgressBar) - getHeightInLayout(mPauseDownloadView)) / 2
        );

        // Actions sit just after the file name, or 24dp before the nickname's right edge if that
        // is farther. They are never left of the stop image and never past the right bound.
        int actionsLeft = Math.max(
                getRightInLayout(mFileNameLayout),
                getRightInLayout(mNickNameTextLayoutView) - Android.dpToSz(24)
        );
        actionsLeft = Math.min(
                Math.max(
                        actionsLeft,
                        getRightInLayout(mPauseDownloadView)
                ),
                right
        );

        mActionsRect.set(
                actionsLeft,
                top,
                actionsLeft + Android.dpToSz(24),
                top + Android.dpToSz(24)
        );

        // Must follow the mActionsRect update, because layoutTime reads its right edge.
        layoutTime();

        int bRight = Math.max(Math.max(Math.max(
                getRightInLayout(mFileNameLayout),
                getRightInLayout(mFileSizeLayout)
        ), mActionsRect.right), getRightInLayout(mIconsView));
        // Left edge of the bubble background, one bubble padding out from the tile, plus any extra
        // the base class adds.
        final int lLeft = Math.max(mIconBgRect.left, getLeft(mProgressBar)) - mBLRPadding + getBgLeftAdditionalPadding();
        // Bottom of the background comes from whichever of the tile, progress bar and icons view
        // reaches lowest.
        int rightViews = Math.max(getBottomInLayout(mIconsView),
                Math.max(
                        Math.max(
                                mIconBgRect.bottom, getBottomInLayout(mProgressBar)
                        ),
                        getBottomInLayout(mIconsView))
        );
        setBgBounds(
                lLeft,
                getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(),
                bRight + mBLRPadding + getBgRightAdditionalPadding(),
                rightViews + mBTBPadding + getBgBottomAdditionalPadding()
        );
        // Aligns the nickname with the tile's left edge.
        correctNickname(Math.max(mIconBgRect.left, getLeft(mProgressBar)));

        // Centres the 36dp forward button on the tile row: with a 64dp tile it starts (64-36)/2 =
        // 14dp below the tile top.
        top = Math.max(mIconBgRect.top, getTopInLayout(mProgressBar))
                + (Math.max(mIconBgRect.height(), getHeightInLayout(mProgressBar)) - Android.dpToSz(36)) / 2;
        // Incoming bubbles put the button 12dp right of the content; outgoing ones put it 8dp left
        // of the background.
        if (mIsIncoming) {
            left = bRight + Android.dpToSz(12);
        } else {
            left = lLeft - Android.dpToSz(36) - Android.dpToSz(8);
        }
        mForwardRect.set(left,
                top,
                left + Android.dpToSz(36),
                top + Android.dpToSz(36)
        );

        childOnLayoutEnd();
    }

    /**
     * Draws nothing until the base class reports it is ready. The order sets overlap: tile, text,
     * progress and stop image, forward and actions, the file icon, and the icons view last, on
     * top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        //
        mIconDrawable.setBounds(mIconBgRect);
        ((ShapeDrawable) mIconDrawable).getPaint().setColor(getIconBackgroundColor());
        mIconDrawable.draw(canvas);
        //
        drawChild(mFileNameLayout, canvas);
        drawChild(mFileSizeLayout, canvas);

        drawChild(mProgressBar, canvas);
        drawChild(mPauseDownloadView, canvas);
        if (mIsForwardVisible) {
            ChatUtils.drawForward(canvas, mForwardRect);
        }
        if (mIsActionsVisible) {
            ChatUtils.drawActions(getContext(), canvas, mActionsRect);
        }

        // The pause button, drawn in the same place, takes the icon's place while it shows.
        if (mImageVisible && mPauseDownloadView.getVisibility() != VISIBLE) {
            if (mInfo != null && mInfo.isValid()) {
                Drawable icon = ChatResources.getDrawable(mInfo.mIconId);
                if (icon != null) {
                    // mutate gives this drawable its own state, so the colour filter set below
                    // does not tint other uses of the shared resource.
                    icon = icon.mutate();
                    // A 20dp inset on each side of the 64dp tile leaves a 24dp icon.
                    int padding = Android.dpToSz(20);
                    int left = mIconBgRect.left + padding;
                    int top = mIconBgRect.top + padding;
                    int right = mIconBgRect.right - padding;
                    int bottom = mIconBgRect.bottom - padding;
                    icon.setBounds(left, top, right, bottom);
                    // OR-ing in 0xFF000000 forces full alpha whatever alpha the colour resource
                    // holds.
                    icon.setColorFilter(ContextCompat.getColor(getContext(), mInfo.mColor) | 0xFF000000,
                            PorterDuff.Mode.SRC_IN);
                    icon.draw(canvas);
                    icon.clearColorFilter();
                }
            }
        }

        drawChild(mIconsView, canvas);
    }

    /**
     * Puts the icons view's right edge at the furthest right of actions, nickname, name and size,
     * and its bottom on the bottom of the tile or progress bar.
     */
    private void layoutTime() {
        int rightViews = Math.max(Math.max(Math.max(
                mActionsRect.right, getRightInLayout(mNickNameTextLayoutView)),
                getRightInLayout(mFileNameLayout)), getRightInLayout(mFileSizeLayout)) - getWidthInLayout(mIconsView);
        int bottomViews = Math.max(mIconBgRect.bottom, getBottomInLayout(mProgressBar));
        int top = bottomViews - getHeightInLayout(mIconsView);
        layoutChild(mIconsView, rightViews, top);
    }

    /**
     * Show error text in place of the file name
     *
     * @param name - error text
     */
    @Override
    public void setError(String name) {
        // The error text uses the smaller size and no middle truncation; size, progress, stop
        // image, actions and forward are all hidden.
        mFileNameLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        mFileSizeLayout.setVisibility(GONE);
        mFileNameLayout.setText(name, mTextOuterWidth);
        mProgressBar.setVisibility(GONE);

        mIsActionsVisible = false;
        mIsForwardVisible = false;

        mPauseDownloadView.setVisibility(GONE);
        styleChatTextLayout2(mFileNameLayout);
    }

    /**
     * Set file name
     *
     * @param name - file name
     */
    @Override
    public void setFileName(String name) {
        // Middle truncation keeps both ends of the name, so its end stays visible. This undoes
        // what setError changed except for actions, which stay under setActionsVisible.
        mFileNameLayout.setText(name, mTextOuterWidth, TextUtils.TruncateAt.MIDDLE);
        mFileSizeLayout.setVisibility(VISIBLE);
        mFileNameLayout.setTextSize(Android.sChatMessagesTextSize);
        mIsForwardVisible = true;
        styleChatTextLayout2(mFileNameLayout);
    }

    private void addTitleLayout() {
        mFileNameLayout = createTitleTextLayout();
        styleChatTextLayout2(mFileNameLayout);
    }

    /**
     * Return text layout for file size
     *
     * @return TextLayoutView
     */
    @Override
    public TextLayoutView getFileSizeView() {
        return mFileSizeLayout;

    }

    /**
     * Read only in onDraw; when false the tile is drawn without its file icon.
     */
    private boolean mImageVisible = true;

    /**
     * Show\Hide Icon image
     *
     * @param flag - if true, icon will be shown, otherwise hidden
     */
    @Override
    public void setImageVisible(boolean flag) {
        mImageVisible = flag;
    }

    /*
     * Returns view of progress bar
     *
     * @return view of download progress bar
     */
    @Override
    public View getDownloadProgressBar() {
        return mProgressBar;
    }

    @Override
    public ImageView getPauseDownloadView() {
        return mPauseDownloadView;
    }

    /*
     * Updates progress
     *
     * @param percents of downloading file
     */
    @Override
    public void setDownloadProgress(int percents) {
        // The first positive value turns the bar determinate for good; 0 or less leaves it
        // spinning if it still is.
        if (percents > 0) {
            mProgressBar.setIndeterminate(false);
        }
        mProgressBar.setProgress(percents);
    }

    private boolean mIsActionsVisible = false;

    @Override
    public void setActionsVisible(boolean visible) {
        mIsActionsVisible = visible;
    }

    @Override
    public void setChatViewSelected(boolean flag) {
        super.setViewSelected(flag);
    }

    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    @Override
    public boolean withForward() {
        return true;
    }

    /**
     * mFile is set before the base bind runs. The text width is the chat content width less the
     * tile and twice the actions width, and it must be ready before bindContent sets the name.
     * mInfo is read after the content is bound, and requestLayout then re-places everything for
     * the new record.
     */
    @Override
    public void bind(
            ContactPageAdapter.ContactPageAdapterListener listener,
            boolean isFirstInGroup,
            boolean isLastInGroup,
            boolean isLastViewed,
            boolean isUnViewMyMes,
            boolean hasUnViewMessages,
            boolean privatKeyAvailable,
            VHistoryRecord record,
            VHistoryRecord.VFileTransferRecord fileRecord) {
        mFile = fileRecord;
        super.bind(listener, isFirstInGroup, isLastInGroup, isLastViewed, isUnViewMyMes, hasUnViewMessages, privatKeyAvailable, record);
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout() - getActionsWidth() * 2;

        bindContent();

        mInfo = ChatFileUtils.getFileIconInfo(getRecord(), mFile);

        requestLayout();
    }

    /**
     * Replaces both text layouts on each bind; the icons view and file content are bound only when
     * a record is present, and the edited mark is always hidden.
     */
    protected void bindContent() {
        addFileSize();
        addTitleLayout();

        if (getRecord() != null) {
            mIconsView.bind(getRecord());
            mIconsView.hideEdited();
            ChatFileUtils.bindChatFileView(this, this, getRecord(), mFile);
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

    @Override
    public TextLayoutView getTimeView() {
        return null;
    }
}
