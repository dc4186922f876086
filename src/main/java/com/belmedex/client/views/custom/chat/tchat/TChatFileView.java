/*
 * Draws one file of a file-transfer row and routes taps on it. bind stores the file record, works
 * out the text width and creates fresh name and size views. ChatFileUtils.bindChatFileView then
 * fills the row through the ChatFileView setters (setFileName, setError, setDownloadProgress,
 * visibility flags). onMeasure and onLayout place the children at absolute positions below
 * getBaseHeight and record the icon and actions rectangles. onDraw and viewPressed both read those
 * rectangles, so drawing and hit tests follow the last layout.
 */
package com.belmedex.client.views.custom.chat.tchat;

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
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CircularProgressBar;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatFileView;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * One file of a T-style file transfer row: a 56dp icon square (file type, or download / upload
 * arrow) with the progress ring and cancel button over it while the file moves, the file name and
 * size to its right and a 24dp actions icon at the right edge. A tap on the row opens, resumes or
 * starts the download (ChatFileUtils.fileClicked); forwarding is offered by the enclosing
 * TChatFilesView, so this row has no forward button.
 */
class TChatFileView extends TChatView implements ChatFileView {

    /**
     * Both text views are replaced on every bind by addTextLayouts, so they exist only after the
     * first bind.
     */
    private TextLayoutView mFileNameLayout;
    private TextLayoutView mFileSizeLayout;
    private CircularProgressBar mProgressBar;
    private ImageView mPauseDownloadView;

    /**
     * Filled in onLayout and read by onDraw (where to paint) and viewPressed (where a tap lands).
     */
    private Rect mIconRect = new Rect();
    private Rect mActionsRect = new Rect();

    /**
     * Gates both the drawing of the actions icon and its tap test; setError clears it.
     */
    private boolean mIsActionsVisible = false;
    private boolean mImageVisible = true;
    /**
     * Width limit for the name or error text. It stays 0 until bind computes it, which happens
     * before ChatFileUtils passes in the name.
     */
    private int mTextOuterWidth = 0;

    /**
     * Kept so that the single-record bind overload can bind again with the same file.
     */
    private VHistoryRecord.VFileTransferRecord mFile;
    /**
     * Icon id and colour used by onDraw. It is refreshed only when both record and file are
     * present, so a bind without a file leaves the previous value.
     */
    private ChatFileUtils.IconInfo mInfo;

    public TChatFileView(Context context, boolean useAvatars, ImageLoader imageLoader) {
        super(context, useAvatars, imageLoader);
        init();
    }

    private void init() {
        mProgressBar = new CircularProgressBar(getContext());
        mProgressBar.setDrawCircle(true);
        // setDownloadProgress switches the ring to determinate once a positive value arrives.
        mProgressBar.setIndeterminate(true);
        int progressPadding = Android.dpToSz(6);
        mProgressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
        // Same size as the icon square and placed at its top-left corner in onLayout, so the ring
        // covers the icon exactly.
        mProgressBar.setLayoutParams(new CustomView.CoordinateLayoutParams(Android.dpToSz(ITEM_WITH_ICON_SIZE),
                Android.dpToSz(ITEM_WITH_ICON_SIZE)));
        mProgressBar.setVisibility(GONE);
        // Drawn by this view rather than attached, so its redraws are routed here.
        mProgressBar.setListener(new CustomView.ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                TChatFileView.this.invalidate();
            }
        });

        mPauseDownloadView = new ImageView(getContext());
        int pausePadding = Android.dpToSz(12);
        // Half the padding at the sides leaves the image 36x24dp for its word.
        mPauseDownloadView.setPadding(pausePadding / 2, pausePadding, pausePadding / 2, pausePadding);
        mPauseDownloadView.setScaleType(ImageView.ScaleType.FIT_XY);
        mPauseDownloadView.setImageResource(R.drawable.ic_clear_black);
        mPauseDownloadView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        // In onLayout this 48dp square is centred on the 56dp icon square, giving an offset of
        // (56-48)/2 = 4dp on each side.
        mPauseDownloadView.setLayoutParams(new CustomView.CoordinateLayoutParams(Android.dpToSz(48), Android.dpToSz(48)));
        mPauseDownloadView.setVisibility(GONE);
    }

    /**
     * Builds new name and size views on each bind. The size view uses a text size 2 smaller than
     * the name and sits 2dp below it, with 8dp side margins on both.
     */
    private void addTextLayouts() {
        mFileNameLayout = new TextLayoutView(getContext());
        mFileNameLayout.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mFileNameLayout);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, Android.dpToSz(8), 0);
        mFileNameLayout.setLayoutParams(params);

        mFileSizeLayout = new TextLayoutView(getContext());
        mFileSizeLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        mFileSizeLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(8), 0);
        mFileSizeLayout.setLayoutParams(params);
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        // The base handling runs first; a null event gets only that.
        super.viewPressed(event);
        if (event == null) {
            return;
        }
        // The actions icon is tested first and only while it is shown, then the cancel button; a
        // tap anywhere else counts as a tap on the file.
        if (mIsActionsVisible && isViewInEventWithDelta(mActionsRect, event, Android.dpToSz(8))) {
            // The menu needs fsItem for the local path and guid; without it the tap on actions
            // does nothing.
            if (mListener != null && mListener.get() != null && mFile != null && mFile.fsItem != null) {
                mListener.get().showFileContextMenu(mFile.name, mFile.fsItem.localPath, mFile.fsItem.guid,
                        false, mFile.fsItem.is_encrypted);
            }
        } else if (isViewInEvent(mPauseDownloadView, event)) {
            ChatFileUtils.pauseDownload(mListener, getRecord(), mFile);
        } else {
            ChatFileUtils.fileClicked(mListener, getRecord(), mFile);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The file content starts below the base height, which onLayout also uses as its top
        // offset.
        int height = getBaseHeight();
        // Text leaves room for the icon column and the actions icon.
        int textWidth = getBaseWidth() + getAvatarWidth() + Android.dpToSz(ITEM_WITH_ICON_SIZE) + Android.dpToSz(24);

        // The progress ring and cancel button are measured with the base height as already used
        // height and no width used.
        measureChildWithMargins(mProgressBar, widthMeasureSpec, 0, heightMeasureSpec, height);
        measureChildWithMargins(mPauseDownloadView, widthMeasureSpec, 0, heightMeasureSpec, height);
        measureChildWithMargins(mFileNameLayout, widthMeasureSpec, textWidth, heightMeasureSpec, height);
        measureChildWithMargins(mFileSizeLayout, widthMeasureSpec, textWidth, heightMeasureSpec, height);

        // The row is at least as tall as the icon; longer names make it taller.
        height += Math.max(Android.dpToSz(ITEM_WITH_ICON_SIZE),
                getHeightInLayout(mFileNameLayout) + getHeightInLayout(mFileSizeLayout)) + Android.dpToSz(4);
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The icon column starts after the side padding and the avatar column.
        int left = getLRPadding() + getAvatarWidth();
        int top = getBaseHeight() + getPaddingTop();
        mIconRect.set(left, top, left + Android.dpToSz(ITEM_WITH_ICON_SIZE), top + Android.dpToSz(ITEM_WITH_ICON_SIZE));
        layoutChild(mProgressBar, mIconRect.left, mIconRect.top);
        layoutChild(mPauseDownloadView,
                mIconRect.left + (mIconRect.width() - getWidthInLayout(mPauseDownloadView)) / 2,
                mIconRect.top + (mIconRect.height() - getHeightInLayout(mPauseDownloadView)) / 2);

        int width = r - l;
        // Measured from the view's own width (r - l), so the 24dp square hugs the right padding
        // and is top-aligned with the icon.
        mActionsRect.set(width - getLRPadding() - Android.dpToSz(24), top,
                width - getLRPadding(), top + Android.dpToSz(24));

        // Name and size are centred on the icon when they are shorter than it.
        int textHeight = getHeightInLayout(mFileNameLayout) + getHeightInLayout(mFileSizeLayout);
        // For example, with 36dp of text inside a 56dp icon, textTop moves down (56-36)/2 = 10dp.
        int textTop = top;
        if (Android.dpToSz(ITEM_WITH_ICON_SIZE) > textHeight) {
            textTop += (Android.dpToSz(ITEM_WITH_ICON_SIZE) - textHeight) / 2;
        }
        // Text starts at the icon's right edge; the size line goes directly under the name.
        layoutChild(mFileNameLayout, mIconRect.right, textTop);
        layoutChild(mFileSizeLayout, mIconRect.right, textTop + getHeightInLayout(mFileNameLayout));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until the view is ready, nothing is drawn, not even the base content.
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        // Colour and bounds are set on every draw before the background is painted.
        ShapeDrawable background = Drawables.getRoundedCornersRect4();
        background.getPaint().setColor(Android.getColor(getContext(), R.color.chat_icon_tint));
        background.setBounds(mIconRect);
        background.draw(canvas);
        // The pause button, drawn in the same place, takes the icon's place while it shows.
        if (mImageVisible && mPauseDownloadView.getVisibility() != VISIBLE && mInfo != null && mInfo.isValid()) {
            Drawable icon = ChatResources.getDrawable(mInfo.mIconId);
            if (icon != null) {
                // mutate keeps the tint off the shared cached drawable.
                icon = icon.mutate();
                int padding = Android.dpToSz(ITEM_WITH_ICON_PADDING);
                icon.setBounds(mIconRect.left + padding, mIconRect.top + padding,
                        mIconRect.right - padding, mIconRect.bottom - padding);
                // OR-ing in 0xFF000000 forces full opacity whatever alpha the colour resource
                // carries.
                icon.setColorFilter(ContextCompat.getColor(getContext(), mInfo.mColor) | 0xFF000000, PorterDuff.Mode.SRC_IN);
                icon.draw(canvas);
                // The filter is removed after drawing so that the next draw starts clean.
                icon.clearColorFilter();
            }
        }
        // Drawing order puts the ring over the icon, the cancel button over the ring, and the
        // actions icon last.
        drawChild(mProgressBar, canvas);
        drawChild(mPauseDownloadView, canvas);
        drawChild(mFileNameLayout, canvas);
        drawChild(mFileSizeLayout, canvas);
        if (mIsActionsVisible) {
            ChatUtils.drawActions(getContext(), canvas, mActionsRect);
        }
    }

    @Override
    public void setDownloadProgress(int progress) {
        // Stays indeterminate until the first positive value.
        if (progress > 0) {
            mProgressBar.setIndeterminate(false);
        }
        // Zero and below keep the ring spinning but are still passed on as the value.
        mProgressBar.setProgress(progress);
    }

    @Override
    public void setFileName(String fileName) {
        // The normal size is restored here because setError shrinks the text by 2; the size line
        // is shown again too.
        mFileNameLayout.setTextSize(Android.sChatMessagesTextSize);
        // Middle truncation keeps the extension visible.
        mFileNameLayout.setText(fileName, mTextOuterWidth, TextUtils.TruncateAt.MIDDLE);
        mFileSizeLayout.setVisibility(VISIBLE);
    }

    /**
     * Shows error in place of the name; size, progress, cancel and actions are hidden.
     */
    @Override
    public void setError(String error) {
        // Error text uses the smaller size and, with no truncation mode given here, is laid out
        // within mTextOuterWidth.
        mFileNameLayout.setTextSize(Android.sChatMessagesTextSize - 2);
        mFileNameLayout.setText(error, mTextOuterWidth);
        mFileSizeLayout.setVisibility(GONE);
        mProgressBar.setVisibility(GONE);
        mPauseDownloadView.setVisibility(GONE);
        mIsActionsVisible = false;
    }

    @Override
    public void setActionsVisible(boolean visible) {
        // Only stores the flag; it takes effect at the next draw and the next tap.
        mIsActionsVisible = visible;
    }

    @Override
    public void setImageVisible(boolean visible) {
        mImageVisible = visible;
    }

    @Override
    public ImageView getPauseDownloadView() {
        return mPauseDownloadView;
    }

    @Override
    public View getDownloadProgressBar() {
        return mProgressBar;
    }

    @Override
    public boolean withForward() {
        return false;
    }

    @Override
    public TextLayoutView getFileSizeView() {
        return mFileSizeLayout;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isLastInGroup, boolean displayDateOrUnread,
                     boolean displaySenderName, boolean displayNickname, boolean isAllHistory, boolean isImportant,
                     VHistoryRecord record) {
        // Reuses the file from the previous bind, which is null before the first one.
        bind(listener, isLastInGroup, displayDateOrUnread, displaySenderName, displayNickname, isAllHistory, isImportant,
                record, mFile);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isLastInGroup, boolean displayDateOrUnread,
                     boolean displaySenderName, boolean displayNickname, boolean isAllHistory, boolean isImportant,
                     VHistoryRecord record, VHistoryRecord.VFileTransferRecord fileRecord) {
        // Stored before super.bind so that the file is in place while the base binds the record.
        mFile = fileRecord;
        super.bind(listener, isLastInGroup, displayDateOrUnread, displaySenderName, displayNickname, isAllHistory, isImportant, record);
        // The name must leave room for the icon column and the actions icon; set before
        // ChatFileUtils calls setFileName.
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout() - Android.dpToSz(24);
        // Created after the width is known and before bindChatFileView fills them.
        addTextLayouts();
        if (getRecord() != null && mFile != null) {
            ChatFileUtils.bindChatFileView(this, this, getRecord(), mFile);
            // Looked up after binding, for onDraw's file-type icon.
            mInfo = ChatFileUtils.getFileIconInfo(getRecord(), mFile);
        }
        // A new layout pass is needed because the text children were just replaced.
        requestLayout();
    }
}
