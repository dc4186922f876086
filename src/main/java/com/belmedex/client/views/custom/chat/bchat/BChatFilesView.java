/*
 * Renders one chat record that carries several file transfers as a vertical stack of child views,
 * one per file, over a shared tinted background, with a row of "download all" and "forward all"
 * buttons beneath. bind walks the record's files and reuses or replaces the cached child at each
 * position, depending on whether the file gets an image preview or a plain file view. It also
 * counts hidden and unsynchronised files to decide which buttons show. onMeasure, onLayout and
 * onDraw all handle the children in list order and then the button row, while viewPressed routes a
 * touch to a button or to the child under it.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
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

class BChatFilesView extends BChatView implements ChatFilesView {

    private static final String LOG_TAG = BChatFilesView.class.getSimpleName();

    /**
     * Bundle key under which bind stores the record guid in the tag shared by both buttons;
     * KEY_ALL is only ever read, by the download click handler, with true as its fallback.
     */
    private static final String KEY_GUID = "KEY_GUID";
    private static final String KEY_ALL = "KEY_ALL";

    /**
     * Background behind the file children, darker on the dark theme; onLayout sets its bounds and
     * onDraw reuses them for the selection highlight.
     */
    private ColorDrawable mFilesBgView;

    /**
     * Cached child views kept in the same order as the record's files; bind clears them when the
     * file count changes, and bindFSItem replaces an entry whose type no longer fits its file.
     */
    private ArrayList<View> mChildViews = new ArrayList<>();

    private TextLayoutView mDownloadAllView;
    private TextLayoutView mForwardAllView;

    /**
     * Given to each image child so it can ask this view to redraw it through invalidateView.
     */
    private ChatFileUtils.InvalidateChildListener mInvalidateChildListener = new ChatFileUtils.InvalidateChildListener() {
        @Override
        public void invalidate(View view) {
            invalidateView(view);
        }
    };

    public BChatFilesView(Context context, boolean autoAdd, ImageLoader imageLoader) {
        super(context, autoAdd, imageLoader);
        // Inner side and top/bottom paddings are zeroed so the file children and their background
        // span the whole row.
        mLeftRightPadding = 0;
        mBTBPadding = 0;
        mFilesBgView = new ColorDrawable(
                Android.sIsDarkTheme ? 0x33000000 : 0x1E303030);

        // The buttons are created once here; bind only retags, rewires and shows or hides them.
        addForwardAllView();
        addDownloadAllView();
        setLRPaddingsEnabled(false);
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        boolean consumed = false;
        if (event != null) {
            // Any non-null event counts as handled even if it hits no button or child; only a
            // child's own dispatchTouchEvent result can turn it back to false.
            consumed = true;
            if (isViewInEvent(mDownloadAllView, event)) {
                mDownloadAllView.performClick();
            } else if (isViewInEvent(mForwardAllView, event)) {
                mForwardAllView.performClick();
            } else {
                // Children are tested in stack order, and only the first one hit receives the
                // event.
                for (View v : mChildViews) {
                    if (isViewInEvent(v, event)) {
                        // translate the event into the child's coordinates
                        event.offsetLocation((getLOPadding()) * -1, getTopInLayout(v) * -1);
                        consumed = v.dispatchTouchEvent(event);
                        break;
                    }
                }
            }
        }
        super.viewPressed(event, consumed);
    }

    private void addForwardAllView() {
        mForwardAllView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mForwardAllView, R.string.forward_all);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(8), 0, Android.dpToSz(8));
        mForwardAllView.setLayoutParams(params);
    }

    private void addDownloadAllView() {
        mDownloadAllView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mDownloadAllView, R.string.download_all);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(8), 0, Android.dpToSz(8));
        mDownloadAllView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Children are measured with the base width as already used, and each child's height is
        // added to h before the next one is measured against what remains.
        int w = getBaseWidth();
        int h = getBaseHeight() + getErrorHeight() + getHeightInLayout(mNickNameTextLayoutView);

        for (View v : mChildViews) {
            measureChildWithMargins(v, widthMeasureSpec, w, heightMeasureSpec, h);
            h += getHeightInLayout(v);
        }
        // Both buttons are measured against the same used height because they share one row, which
        // adds only the taller of the two.
        measureChildWithMargins(mForwardAllView, widthMeasureSpec, 0, heightMeasureSpec, h);
        measureChildWithMargins(mDownloadAllView, widthMeasureSpec, 0, heightMeasureSpec, h);
        h += Math.max(getHeightInLayout(mForwardAllView), getHeightInLayout(mDownloadAllView));

        // The width is taken straight from the spec whatever the content; only the height is
        // computed.
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The unshifted left is kept because the file children and the background start at the
        // row's own left edge, while the base layout and the buttons use the left shifted past
        // padding and avatar.
        int origLeft = l;
        l += getLOPadding() + getAvatarWidth();
        super.onLayout(changed, l, t, r, b);
        // Children start below the base area, top padding and nickname, each in a band exactly its
        // height, so top ends at the bottom of the last child.
        int top = getBaseHeight() + getTOPadding() + getHeightInLayout(mNickNameTextLayoutView);

        for (View v : mChildViews) {
            layoutChild(v, origLeft, top, r, top + getHeightInLayout(v));
            top += getHeightInLayout(v);
        }
        // Incoming rows put download at the left and forward at download's right edge; if
        // download's right edge reads as 0, forward falls back to the same left position.
        if (mIsIncoming) {
            int left = l + (mUseAvatars ? Android.dpToSz(16) : getLOPadding()) +
                    Android.dpToSz(VEnvironment.isTablet() ? 8 : 4);
            // The button row is raised 2dp toward the last child.
            layoutChild(mDownloadAllView, left, top - Android.dpToSz(2));
            layoutChild(mForwardAllView, getRightInLayout(mDownloadAllView) != 0?
                    getRightInLayout(mDownloadAllView) : left, top - Android.dpToSz(2));
        } else {
            // Outgoing rows give both buttons the same right-aligned x, inset 12dp from the right
            // (16dp on tablets).
            layoutChild(mForwardAllView, r - getWidthInLayout(mForwardAllView) -
                            (VEnvironment.isTablet() ? Android.dpToSz(16) : Android.dpToSz(12)),
                    top - Android.dpToSz(2));
            layoutChild(mDownloadAllView, r - getWidthInLayout(mDownloadAllView) -
                    (VEnvironment.isTablet() ? Android.dpToSz(16) : Android.dpToSz(12)),
                    top - Android.dpToSz(2));
        }
        // The background covers the full unshifted width from the first child's top down to the
        // button row's top plus the bottom padding, so the buttons themselves lie below it.
        mFilesBgView.setBounds(origLeft, getBaseHeight() + getTOPadding() +
                getHeightInLayout(mNickNameTextLayoutView), r,
                top +
                        getBOPadding());

        childOnLayoutEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        // The selection highlight takes the file background's bounds and is drawn first, so the
        // translucent file background is painted over it.
        if (mIsSelected) {
            mSelectableBgView.setBounds(mFilesBgView.getBounds());
            mSelectableBgView.draw(canvas);
        }
        mFilesBgView.draw(canvas);
        // Children are painted over the background in stack order, and the buttons last.
        for (View v : mChildViews) {
            drawChild(v, canvas);
        }
        drawChild(mDownloadAllView, canvas);
        drawChild(mForwardAllView, canvas);
    }


    @Override
    public View getDownloadAllView() {
        return mDownloadAllView;
    }

    @Override
    public View getForwardAllView() {
        return mForwardAllView;
    }

    @Override
    public void setChatViewSelected(boolean isSelected) {
        super.setViewSelected(isSelected);
    }

    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener,
                     boolean isOpenedGroupChat,
                     boolean shouldShowNickname,
                     boolean isFirst,
                     boolean allowForward,
                     boolean allowDownload,
                     boolean allowDelete,
                     VHistoryRecord r,
                     ImageLoader avatarLoader, String avatarValue) {
        // The record is set before the base bind, which always receives false as its second flag
        // regardless of isOpenedGroupChat.
        setRecord(r);
        super.bind(listener, false, shouldShowNickname, isFirst, allowForward,
                allowDownload, allowDelete, r);
        // The nickname is hidden even when shouldShowNickname is true.
        if (mNickNameTextLayoutView != null) {
            mNickNameTextLayoutView.setVisibility(View.GONE);
        }

        if (r != null) {
            // Cached children survive only when the count matches; otherwise all are dropped and
            // the loop recreates them from position 0 upward.
            if (mChildViews.size() != r.files.size()) {
                mChildViews.clear();
            }
            int index = 0;
            int hiddenCount = 0;
            int nonSynchedCount = 0;
            for (VHistoryRecord.VFileTransferRecord vFile : r.files) {
                // index is 1-based, so only the first file is bound with isFirst true.
                index++;
                int arrayIndex = r.files.indexOf(vFile);
                boolean differentTypes = false;
                // Past the end of the cache v is null, and bindFSItem then adds a new child at
                // that position.
                View v = arrayIndex >= mChildViews.size() ? null : mChildViews.get(arrayIndex);
                bindFSItem(r, vFile, v, arrayIndex, listener, differentTypes,
                        (index == 1),
                        allowForward, allowDownload, allowDelete, avatarLoader, avatarValue);
                // A file is hidden when it is null or cancelled, when an outgoing record has no
                // fsItem for it, or when its fsItem is deleted; the null test comes first so the
                // later tests never dereference a null file.
                if ((vFile == null || vFile.getStatus() == VHistoryRecord.FileStatuses.STATUS_CANCEL)
                        || (vFile.fsItem == null && !r.incoming)
                        || (vFile.fsItem != null && vFile.fsItem.deleted)) {
                    hiddenCount++;
                } else if (vFile.fsItem == null || vFile.fsItem.state == 0 ||
                        vFile.fsItem.state != VHistoryRecord.FSStates.STATE_SYNCHED.ordinal()) {
                    // Every other file counts as unsynchronised unless its fsItem state equals the
                    // STATE_SYNCHED ordinal. For example, one cancelled, one synched and one
                    // state-0 file give hiddenCount 1 and nonSynchedCount 1, so download is shown.
                    nonSynchedCount++;
                }
            }
            getDownloadAllView().setVisibility(nonSynchedCount > 0 ? View.VISIBLE : View.GONE);
            // One Bundle holding only the guid is shared as the tag of both buttons, and the click
            // handlers read it back.
            Bundle b = new Bundle();
            b.putString(KEY_GUID, r.guid);
            getDownloadAllView().setTag(b);
            getDownloadAllView().setOnClickListener(downloadAllClickListener);

            getForwardAllView().setTag(b);
            getForwardAllView().setOnClickListener(forwardAllClickListener);

            // When every file is hidden both buttons are removed, overriding the download
            // visibility set above; otherwise forward shows only if
            // ChatFileUtils.isAllFilesSynched accepts the record, and download keeps its
            // count-based visibility.
            if (hiddenCount == r.files.size()) {
                getDownloadAllView().setVisibility(View.GONE);
                getForwardAllView().setVisibility(View.GONE);
            } else {
                getForwardAllView().setVisibility(ChatFileUtils.isAllFilesSynched(
                        getRecord()) ? View.VISIBLE : View.GONE);
            }
        }
        // Children may have been replaced or rebound, so the stack is measured and laid out again.
        requestLayout();
    }

    /**
     * Binds one file into the child at position i: a BChatImageView when
     * ChatUtils.fsItemWithContentPreview accepts the file and a loader is present, a BChatFileView
     * otherwise. A cached child of the wrong type is removed and the new one inserted at i,
     * keeping the cache aligned with the files; with v null the remove changes nothing. Each child
     * gets full-width params, no padding and a hidden base. Its incoming flag mirrors this row,
     * with the second argument true for every file after the first. It always returns true.
     */
    private boolean bindFSItem(VHistoryRecord r,
                               VHistoryRecord.VFileTransferRecord vFile, View v, int i,
                               ContactPageAdapter.ContactPageAdapterListener listener,
                               boolean differentTypes, boolean isFirst,
                               boolean allowForward,
                               boolean allowDownload,
                               boolean allowDelete,
                               ImageLoader imageLoader, String ownerLogin) {

        if (ChatUtils.fsItemWithContentPreview(r, vFile) && imageLoader != null) {
            BChatImageView ichat = v instanceof BChatImageView ? (BChatImageView) v : null;
            if (ichat == null) {
                ichat = new BChatImageView(getContext(), false, null);
                mChildViews.remove(v);
                mChildViews.add(i, ichat);
            }
            ichat.setInvalidateChildListener(mInvalidateChildListener);
            ichat.setLayoutParams(new CustomView.CoordinateLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ichat.setPadding(0, 0, 0, 0);
            ichat.hideBase();
            // The image child uses the avatar loader and avatar value passed into bind as its
            // loader and owner login.
            ichat.bind(listener, false, false, false, allowForward, allowDownload, allowDelete, getRecord(), imageLoader,
                    ownerLogin, vFile);
            if (i > 0) {
                ichat.setIsIncoming(mIsIncoming, true);
            } else {
                ichat.setIsIncoming(mIsIncoming, false);
            }
        } else {
            BChatFileView cv = v instanceof BChatFileView ? (BChatFileView) v : null;
            if (cv == null) {
                cv = new BChatFileView(getContext(), false, null);
                mChildViews.remove(v);
                mChildViews.add(i, cv);
            }
            cv.setLayoutParams(new CustomView.CoordinateLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cv.setPadding(0, 0, 0, 0);
            cv.hideBase();

            cv.bind(listener, false, differentTypes, isFirst, allowForward,
                    allowDownload, allowDelete, getRecord(), vFile);
            if (i > 0) {
                cv.setIsIncoming(mIsIncoming, true);
            } else {
                cv.setIsIncoming(mIsIncoming, false);
            }

        }
        return true;
    }

    /**
     * Asks the listener to download by the guid stored in the tag, passing null for both file
     * arguments; bind never puts KEY_ALL into that Bundle, so the all flag is always its true
     * fallback.
     */
    private View.OnClickListener downloadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens without a tag, or while the listener reference is missing or empty.
            if (v.getTag() != null && mListener != null && mListener.get() != null) {
                Bundle b = (Bundle) v.getTag();
                mListener.get().downloadClickListener(b.getString(KEY_GUID), null, null,
                        b.getBoolean(KEY_ALL, true));
            }
        }
    };

    private View.OnClickListener forwardAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && mListener != null && mListener.get() != null) {
                // Joins, with semicolons, the paths of all files whose fsItem has a path accepted
                // by Utils.checkString; paths a and b give "a;b", and with no such file the
                // listener receives null.
                String path = null;
                for (VHistoryRecord.VFileTransferRecord f : getRecord().files) {
                    if (f != null
                            && f.fsItem != null
                            && Utils.checkString(f.fsItem.path)) {
                        if (Utils.checkString(path)) {
                            path = path + ";" + f.fsItem.path;
                        } else {
                            path = f.fsItem.path;
                        }
                    }
                }
                mListener.get().forwardAllClickListener(path);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * This view has no separate files container or time view; its children are drawn directly by
     * this view.
     */
    @Override
    public ViewGroup getFilesContainer() {
        return null;
    }

    @Override
    public TextLayoutView getTimeView() {
        return null;
    }


}
