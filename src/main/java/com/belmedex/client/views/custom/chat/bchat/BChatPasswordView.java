/*
 * Renders a password chat record as a bubble: a key icon in a dpToSz(64) square, a title and a
 * description to its right, a BChatIconsView row along the icon's bottom, and a small actions
 * marker beside the text. bind replaces both text layouts, binds the icons row, hands the view to
 * ChatPasswordUtils with a width limit and requests layout; onMeasure, onLayout and onDraw then
 * size, place and paint the children. A tap inside the background, tested with a dpToSz(8)
 * tolerance, asks the listener for the password context menu. Touches inside the actions rect are
 * kept out of background updates.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatPasswordView;
import com.belmedex.client.views.custom.chat.utils.ChatPasswordUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

class BChatPasswordView extends BChatView implements ChatPasswordView {
    private final static String LOG_TAG = "BChatPasswordView";

    /**
     * Square where the key icon is drawn; onLayout sets it and uses it to place the text, the
     * icons row and the background's left edge.
     */
    private Rect iconRect = new Rect();
    private TextLayoutView notice;
    private TextLayoutView subNotice;
    private BChatIconsView iconsView;

    /**
     * Bounds of the actions marker, set in onLayout; it starts empty, so the first layoutTime call
     * of the first layout sees a right edge of 0.
     */
    private Rect mActionsRect = new Rect();
    /**
     * Gates only the drawing of the marker; a hidden marker is still laid out and still blocks
     * background updates.
     */
    private boolean mIsActionsVisible = true;

    public BChatPasswordView(Context context, boolean incoming, ImageLoader icomingIcon) {
        super(context, incoming, icomingIcon);
        iconsView = new BChatIconsView(getContext());
        iconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT));
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        // Returns true for touches inside the actions rect, telling the base class to leave the
        // background as it is for them.
        return isViewInEvent(mActionsRect, event);
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        boolean lclick = false;
        // The hit test uses a dpToSz(8) tolerance around the background rect, and the flag tells
        // the base class the tap was handled.
        if (event != null && isViewInEventWithDelta(this.mBgRect, event, Android.dpToSz(8))) {
            onClick();
            lclick = true;
        }

        super.viewPressed(event, lclick);

    }

    private void onClick() {
        // Does nothing when no listener was set or its reference no longer holds one.
        if (mListener != null && mListener.get() != null) {
            mListener.get().showPasswordContextMenu(getRecord());
        }
    }

    /**
     * Runs on every bind, so each bind drops the previous title layout and creates a new one.
     */
    private void addTitle() {
        notice = createTitleTextLayout();
        styleChatTextLayout2(notice);
    }

    private void addDescription() {
        subNotice = createDetailsTextLayout();
        subNotice.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        styleChatTextLayout2(subNotice);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int constraintW = getBaseWidth() + this.mSpaceLR + getLOPadding() + getROPadding();
        int constraintH = getBaseHeight() + getErrorHeight() + getPaddingBottom() + mBTBPadding * 2 + getTOPadding() + getBOPadding() + getHeightInLayout(mNickNameTextLayoutView);

        constraintW += mBLRPadding * 2 + Android.dpToSz(64); //gap between avatar and icon + icon

        measureChildWithMargins(iconsView, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);

        // The text is measured with dpToSz(24) less room than the icons row, the same size as the
        // actions marker placed after it.
        constraintW += Android.dpToSz(24);

        measureChildWithMargins(notice, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);
        measureChildWithMargins(subNotice, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);


        // Content height is at least the icon's 64: with dpToSz as identity, title 20 and
        // description 30 give max(64, 50) = 64, while 40 and 40 give 80.
        constraintH += Math.max(Android.dpToSz(64), getHeightInLayout(notice) + getHeightInLayout(subNotice));

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), constraintH);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int hostBlkTop = top + getTOPadding();

        left += getLOPadding() + getAvatarWidth();
        top = hostBlkTop;
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        int iconLeft;
        if (mIsIncoming) {
            iconLeft = left + getPaddingLeft() + mBLRPadding;
        } else {
            // Outgoing bubbles are right-aligned. Example with dpToSz as identity: nickname 100,
            // icons row 40, title 150 and description 90 give mw = max(100, 112) = 112, then
            // max(112, 150 + 88) = 238, so the icon starts 238 plus mBLRPadding left of right.
            int mw = Math.max(getWidthInLayout(mNickNameTextLayoutView), Android.dpToSz(64) + Android.dpToSz(8) + getWidthInLayout(iconsView));
            iconLeft = right - mBLRPadding - Math.max(mw, Math.max(getWidthInLayout(notice), getWidthInLayout(subNotice)) + Android.dpToSz(64) + Android.dpToSz(24));
        }

        correctNickname(iconLeft);

        int iconTop = getBaseHeight() + this.mBTBPadding + (getTOPadding() + getHeightInLayout(mNickNameTextLayoutView));
        iconRect.set(iconLeft, iconTop, iconLeft + Android.dpToSz(64), iconTop + Android.dpToSz(64));

        // Centres the title, description and icons row against the icon: heights 20, 16 and 12
        // give (64 - 48) / 2 = 8; the offset turns negative once they exceed 64.
        top = iconRect.top + (Android.dpToSz(64) - getHeightInLayout(notice) - getHeightInLayout(subNotice) - getHeightInLayout(iconsView)) / 2;

        layoutChild(notice, iconRect.right, top);
        layoutChild(subNotice, iconRect.right, getBottomInLayout(notice));

        // This first pass uses the previous mActionsRect, since the actions rect is derived from
        // the icons row's right edge; the second call below repositions the row with the new rect.
        layoutTime();

        left = Math.max(Math.max(getRightInLayout(mNickNameTextLayoutView) - Android.dpToSz(24), Math.max(getRightInLayout(notice), getRightInLayout(subNotice))), getRightInLayout(iconsView) - Android.dpToSz(24));

        // The marker is a square of 36 - 12 = 24, starting at the text's right edge or 24 short of
        // the nickname's or icons row's right edge, whichever is furthest right.
        mActionsRect.set(left, iconRect.top, left + Android.dpToSz(36) - Android.dpToSz(12), iconRect.top + Android.dpToSz(36) - Android.dpToSz(12));

        layoutTime();

        right = Math.max(Math.max(getRightInLayout(mNickNameTextLayoutView), mActionsRect.right), getRightInLayout(iconsView));
        setBgBounds(iconRect.left - mBLRPadding + getBgLeftAdditionalPadding(), getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(), right + mBLRPadding + getBgRightAdditionalPadding(), getBottomInLayout(iconsView) + mBTBPadding + getBgBottomAdditionalPadding());

        childOnLayoutEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }

        super.onDraw(canvas);

        drawIcon(canvas, iconRect, getIconBackgroundColor(), R.drawable.vector_key_outline);
        if (mIsActionsVisible) {
            ChatUtils.drawActions(getContext(), canvas, mActionsRect);
        }

        drawChild(notice, canvas);
        drawChild(subNotice, canvas);
        drawChild(iconsView, canvas);
    }

    private void layoutTime() {
        // The icons row ends at the rightmost of the marker, nickname and text but starts no
        // closer than 8 to the icon; its bottom matches the icon's bottom.
        int width = Math.max(Math.max(Math.max(mActionsRect.right, getRightInLayout(mNickNameTextLayoutView)), getRightInLayout(notice)), getRightInLayout(subNotice)) - getWidthInLayout(iconsView);
        int left = Math.max(iconRect.right + Android.dpToSz(8), width);

        int top = iconRect.bottom - getHeightInLayout(iconsView);
        layoutChild(iconsView, left, top);
    }

    @Override
    public TextLayoutView getTitleView() {
        return notice;
    }

    @Override
    public void setActionsVisible(boolean isVisible) {
        mIsActionsVisible = isVisible;
    }

    @Override
    public TextLayoutView getDescriptionView() {
        return subNotice;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setViewSelected(selected);
    }

    @Override
    public TextLayoutView getTimeView() {
        return null;
    }

    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isSelected, boolean withSelect, boolean isFirstInGroup, boolean isLastInGroup, boolean isHighlighted, boolean hasPresentation, VHistoryRecord record) {
        super.bind(listener, isSelected, withSelect, isFirstInGroup, isLastInGroup, isHighlighted, hasPresentation, record);

        // Width limit for the text: chat content width minus the icon and the actions marker.
        int maxWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout() - getActionsWidth();

        addTitle();

        addDescription();

        // With a null record the icons row keeps its previous binding, while ChatPasswordUtils
        // still receives the null record.
        if (getRecord() != null) {
            iconsView.bind(getRecord());
        }

        // Called after the new layouts exist, since getTitleView and getDescriptionView return
        // them only from this point.
        ChatPasswordUtils.bind(this, getRecord(), maxWidth);

        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
