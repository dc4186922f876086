/*
 * Renders one chat record that carries several file transfers as a single view. It shows a column
 * of per-file child views, each an image preview or a file row, with a "download all" and a
 * "forward all" button on one row beneath them. bind builds or reuses one child per file and sets
 * the buttons' visibility from each file's status. onMeasure and onLayout stack the children down
 * from getBaseHeight and then place the buttons; onDraw paints them in the same order. Touches
 * reach children and buttons only through viewPressed, which tests the buttons first and then the
 * children. The buttons carry a Bundle tag holding the record guid, which the download listener
 * reads.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatFilesView;
import com.belmedex.client.views.custom.chat.utils.ChatFileUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.util.ArrayList;

/**
 * Tab chat full files view
 */

class TChatFilesView extends TChatView implements ChatFilesView {

    // region Variables
    private static final String LOG_TAG = "TChatFilesView";

    /**
     * One child per entry of record.files, at the same index. bind clears the list when the counts
     * differ, and bindFSItem swaps an entry whose type no longer fits its file.
     */
    private ArrayList<View> mChildViews = new ArrayList<>();

    private TextLayoutView mDownloadAllView;
    private TextLayoutView mForwardAllView;
    /**
     * Bundle keys for the button tags. bind stores only KEY_GUID, so reading KEY_ALL falls back to
     * its default of true.
     */
    private static final String KEY_GUID = "KEY_GUID";
    private static final String KEY_ALL = "KEY_ALL";
    // endregion Variables

    // region Constructors
    public TChatFilesView(Context context, boolean incoming, ImageLoader imgLoader) {
        super(context, incoming, imgLoader);
        // Both buttons exist from construction, so measure, layout and draw can use them before
        // the first bind.
        addForwardAllView();
        addDownloadAllView();
        setLRPaddingsEnabled(false);
    }
    // endregion Constructors

    // region Callbacks
    private ChatFileUtils.InvalidateChildListener mInvalidateChildListener = new ChatFileUtils.InvalidateChildListener() {
        @Override
        public void invalidate(View child) {
            invalidateView(child);
        }
    };
    // endregion Callbacks

    @Override
    protected void viewPressed(MotionEvent e) {
        super.viewPressed(e);
        // just to process click
        if (e != null) {
            // The buttons are tested before the children, so a point inside a button never reaches
            // a file child.
            if (isViewInEvent(mDownloadAllView, e)) {
                mDownloadAllView.performClick();
            } else if (isViewInEvent(mForwardAllView, e)) {
                mForwardAllView.performClick();
            } else {
                for (View view : mChildViews) {
                    // The hit test adds the avatar width and left/right padding because onLayout
                    // places the children at l + getAvatarWidth().
                    if (isViewInEvent(view, e, getAvatarWidth(), getLRPadding())) {
                        // MotionEvent.offsetLocation method accumulates previous values
                        e.offsetLocation(getAvatarWidth() * -1, getTopInLayout(view) * -1);
                        // The event is shifted into the child's own frame before dispatch. Because
                        // the shift changes e itself, the break keeps a second child from
                        // receiving it or shifting it again.
                        view.dispatchTouchEvent(e);
                        break;
                    }
                }
            }
        }
    }

    private View.OnClickListener downloadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set only when bind gets a non-null record, so until then a click does
            // nothing. It also does nothing when the listener holder is null or its get() returns
            // null.
            if ((v.getTag() != null) && (mListener != null) && (mListener.get() != null)) {
                Bundle args = (Bundle) v.getTag();
                // Passes the guid, two nulls and the KEY_ALL flag. That flag is true because bind
                // never stores it.
                mListener.get().downloadClickListener(args.getString(KEY_GUID), null, null, args.getBoolean(KEY_ALL, true));
            }
        }
    };


    private View.OnClickListener forwardAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v.getTag() != null) && (mListener != null) && (mListener.get() != null)) {
                // Joins the local paths of the record's files with ";", skipping null records,
                // records with no fsItem and paths that fail Utils.checkString. For example, paths
                // "/a", (no fsItem), "/b" give "/a;/b". If no file qualifies, null is passed on.
                String allFilesPaths = null;
                for (VHistoryRecord.VFileTransferRecord fileRec : getRecord().files) {
                    if ((fileRec != null) && (fileRec.fsItem != null) && (Utils.checkString(fileRec.fsItem.path))) {
                        if (Utils.checkString(allFilesPaths)) {
                            allFilesPaths += ";" + fileRec.fsItem.path;
                        } else {
                            allFilesPaths = fileRec.fsItem.path;
                        }
                    }
                }
                mListener.get().forwardAllClickListener(allFilesPaths);
            }
        }
    };

    private void addForwardAllView() {
        mForwardAllView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mForwardAllView, R.string.forward_all);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins of 8dp on the left, top and bottom, and none on the right, leave a gap between
        // this button and the download button that is laid out to its left.
        int padding = Android.dpToSz(8);
        params.setMargins(padding, padding, 0, padding);
        mForwardAllView.setLayoutParams(params);
    }

    private void addDownloadAllView() {
        mDownloadAllView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mDownloadAllView, R.string.download_all);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int padding = Android.dpToSz(8);
        // The left margin uses the history item's left/right padding dimension, so this button
        // lines up with the list padding.
        int lrPadding = (int) getResources().getDimension(R.dimen.item_history_left_right_padding);
        params.setMargins(lrPadding, padding, 0, padding);
        mDownloadAllView.setLayoutParams(params);
    }

    // region View methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each child is measured with the running height as the height already used, and then its
        // height is added. The buttons share one row whose height is the taller of the two. For
        // example, base 40, children 100 and 80, buttons 36 and 40, bottom padding 8 give
        // 40+100+80+40+8 = 268. The width always takes the size from the spec.
        int height = getBaseHeight();
        for (View view : mChildViews) {
            measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, height);
            height += getHeightInLayout(view);
        }

        measureChildWithMargins(mForwardAllView, widthMeasureSpec, 0, heightMeasureSpec, height);
        measureChildWithMargins(mDownloadAllView, widthMeasureSpec, 0, heightMeasureSpec, height);
        height += Math.max(getHeightInLayout(mForwardAllView), getHeightInLayout(mDownloadAllView)) + getPaddingBottom();

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int layoutHeight = getBaseHeight();
        for (View view : mChildViews) {
            // Children span from l + avatar width to r, each starting where the previous one
            // ended.
            layoutChild(view, l + getAvatarWidth(), layoutHeight, r, layoutHeight + getHeightInLayout(view));
            layoutHeight += getHeightInLayout(view);
        }
        // The button row starts 2dp above the end of the last child.
        layoutChild(mDownloadAllView, l + getAvatarWidth(), layoutHeight - Android.dpToSz(2));
        // The forward button starts at the download button's right edge. When getRightInLayout
        // reports 0 for it, the forward button starts instead at the avatar offset plus 16dp on
        // tablets or 8dp otherwise.
        layoutChild(
                mForwardAllView,
                getRightInLayout(mDownloadAllView) == 0 ? l + getAvatarWidth() + Android.dpToSz(VEnvironment.isTablet() ? 16 : 8) : getRightInLayout(mDownloadAllView),
                layoutHeight - Android.dpToSz(2)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the base, until readyToDraw holds.
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        for (View child : mChildViews) {
            drawChild(child, canvas);
        }
        drawChild(mDownloadAllView, canvas);
        drawChild(mForwardAllView, canvas);
    }
    // endregion View methods

    // region ChatFilesView implementation
    @Override
    public View getDownloadAllView() {
        return mDownloadAllView;
    }
    @Override
    public View getForwardAllView() {
        return mForwardAllView;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener,
                     boolean isSameAuthor,
                     boolean isSameClient,
                     boolean displayTime,
                     boolean displaDate,
                     boolean showContactName,
                     boolean showUnreaded,
                     VHistoryRecord record,
                     ImageLoader imgLoader,
                     String memberID) {
        // The base bind gets neither the image loader nor memberID; both go only to image children
        // through bindFSItem.
        super.bind(listener, isSameAuthor, isSameClient, displayTime, displaDate, showContactName, showUnreaded, record);

        if (record != null) {
            // When the counts match, existing children are reused by index and bindFSItem retypes
            // any that don't fit. When they differ, every child is rebuilt.
            if (mChildViews.size() != record.files.size()) {
                mChildViews.clear();
            }

            int hiddenCount = 0;
            int missingCount = 0;
            for (VHistoryRecord.VFileTransferRecord fileRecord : record.files) {
                int position = record.files.indexOf(fileRecord);
                // Each child is bound with isSameAuthor and isSameClient false, whatever the
                // parent received.
                bindFSItem(
                        record, fileRecord,
                        position < mChildViews.size() ? mChildViews.get(position) : null,
                        position, listener, false, false, displaDate, showContactName, showUnreaded, imgLoader, memberID
                );
                // A file is hidden if it is null, cancelled, deleted, or outgoing with no fsItem.
                boolean hidden = (fileRecord == null) || (fileRecord.getStatus() == VHistoryRecord.FileStatuses.STATUS_CANCEL)
                        || (((fileRecord.fsItem == null) && !record.incoming))
                        || ((fileRecord.fsItem != null) && (fileRecord.fsItem.deleted));
                if (hidden) {
                    hiddenCount += 1;
                }
                if (!hidden) {
                    // A visible file counts as missing unless its fsItem state is STATE_SYNCHED; a
                    // missing fsItem or state 0 also counts.
                    if ((fileRecord.fsItem == null) || (fileRecord.fsItem.state == 0) || (fileRecord.fsItem.state != VHistoryRecord.FSStates.STATE_SYNCHED.ordinal())) {
                        missingCount += 1;
                    }
                }
            }
            // For example, with three files where one is cancelled, one synced and one not,
            // hiddenCount is 1 and missingCount is 1, so the download button shows.
            getDownloadAllView().setVisibility(missingCount > 0 ? VISIBLE : GONE);
            // One Bundle is shared as the tag of both buttons.
            Bundle bundle = new Bundle();
            bundle.putString(KEY_GUID, record.guid);
            getDownloadAllView().setTag(bundle);
            getDownloadAllView().setOnClickListener(downloadAllClickListener);
            getForwardAllView().setTag(bundle);
            getForwardAllView().setOnClickListener(forwardAllClickListener);
            // If every file is hidden, both buttons go away. Otherwise the forward button is shown
            // only when ChatFileUtils reports all files of the record as synced. When record is
            // null, visibility is left as it was.
            if (hiddenCount == record.files.size()) {
                getDownloadAllView().setVisibility(GONE);
                getForwardAllView().setVisibility(GONE);
            } else {
                getForwardAllView().setVisibility(ChatFileUtils.isAllFilesSynched(getRecord()) ? VISIBLE : GONE);
            }
        }
        // The burning and sending indicators are always hidden in this view, whatever the record.
        if (mBurningView != null) {
            mBurningView.setVisibility(GONE);
        }
        if (mSendingMsgView != null) {
            mSendingMsgView.setVisibility(GONE);
        }
        requestLayout();
    }

    /**
     * Bind full file transfer record
     *
     * @param record           parent records
     * @param fileRecord     file record
     * @param position         position in parent view
     * @param listener         callback
     * @param isSameAuthor   true if current and past and next records created by one author
     * @param isSameClient   true if current and past and next records created by one client
     * @param displayDate      true if date should be displayed
     * @param showAuthor       need to show contact name
     * @param showUnreaded   indicates that need to show/hide new messages indicator
     * @param imgLoader        image loader
     * @param memberID         Group member ID
     */

    private boolean bindFSItem(VHistoryRecord record,
                               VHistoryRecord.VFileTransferRecord fileRecord,
                               View view,
                               int position,
                               ContactPageAdapter.ContactPageAdapterListener listener,
                               boolean isSameAuthor,
                               boolean isSameClient,
                               boolean displayDate,
                               boolean showAuthor,
                               boolean showUnreaded,
                               ImageLoader imgLoader,
                               String memberID) {
        // An image preview child is used when the file has a content preview and an image loader
        // was given; otherwise a file row is used.
        if (
                ChatUtils.fsItemWithContentPreview(record, fileRecord)
                        && (imgLoader != null)
                ) {
            TChatImageView imageView;
            if (view instanceof TChatImageView) {
                imageView = (TChatImageView) view;
            } else {
                imageView = new TChatImageView(getContext(), false, null);
                // After bind clears the list, view is null here and position equals the list size,
                // so add appends; for example, position 0 goes to add(0) and position 1 to add(1).
                // Otherwise the old child of the wrong type is removed and the new one goes into
                // its slot.
                mChildViews.remove(view);
                mChildViews.add(position, imageView);
            }
            imageView.setLeftSideButtons(true);
            // The child skips its own background and base, has zero padding and takes the full
            // width, so it draws as a plain part of this record.
            imageView.setBackgroundIgnored(true);
            imageView.setInvalidateChildListener(mInvalidateChildListener);
            imageView.setLayoutParams(new CustomView.CoordinateLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            imageView.setPadding(0, 0, 0, 0);
            imageView.hideBase();
            // The child is bound to the parent record from getRecord() plus its own fileRecord.
            imageView.bind(listener, false, false, false, displayDate, showAuthor, showUnreaded, getRecord(), imgLoader, memberID, fileRecord);
        } else {
            TChatFileView fileView;
            if (view instanceof TChatFileView) {
                fileView = (TChatFileView) view;
            } else {
                fileView = new TChatFileView(getContext(), false, null);
                mChildViews.remove(view);
                mChildViews.add(position, fileView);
            }
            fileView.setBackgroundIgnored(true);
            fileView.setLayoutParams(new CustomView.CoordinateLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            fileView.setPadding(0, 0, 0, 0);
            fileView.hideBase();
            fileView.bind(listener, false, isSameAuthor, isSameClient, false, false, showUnreaded, getRecord(), fileRecord);
        }
        return true;
    }
    // endregion ChatFilesView implementation

    // region TChatView overrides
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public ViewGroup getFilesContainer() {
        // There is no separate container; children live in mChildViews and are placed by this
        // view's own measure and layout.
        return null;
    }

    // endregion TChatView overrides
}
