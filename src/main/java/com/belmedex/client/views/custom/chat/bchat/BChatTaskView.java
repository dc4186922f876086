/*
 * Renders a task chat record as a bubble: a calendar icon in a dpToSz(64) square, the task title
 * to its right and a BChatIconsView row under the title. bind recreates the title layout, sets
 * task_title wrapped to the content width minus the icon, binds the icons row and requests layout.
 * onLayout places the icon, then the title, then the icons row, and finally the background, whose
 * bounds depend on the icons row. Presses are passed to the base class as unhandled.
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
import com.belmedex.client.views.custom.chat.ChatTaskView;

public class BChatTaskView extends BChatView implements ChatTaskView {

    private Rect iconRect = new Rect();
    private TextLayoutView mMessageView;
    private BChatIconsView iconsView;

    /**
     * Title wrap width; bind sets it before the title text is assigned.
     */
    private int mTextOuterWidth = 0;

    public BChatTaskView(Context context, boolean incoming, ImageLoader icomingIcon) {
        super(context, incoming, icomingIcon);
        iconsView = new BChatIconsView(getContext());
        iconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event, false);
    }

    /**
     * Runs on every bind, so each bind replaces the title layout with a new instance.
     */
    private void addTitle() {
        mMessageView = new TextLayoutView(getContext());

        int rgPad = Android.dpToSz(8);
        mMessageView.setPadding(0, 0, rgPad, 0);
        mMessageView.setTextSize(Android.sChatMessagesTextSize);

        this.styleChatTextLayout(mMessageView);

        CustomView.CoordinateLayoutParams ln = new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT);
        // The 8 side margins count when measureChildWithMargins sizes the title.
        ln.setMargins(Android.dpToSz(8), 0, Android.dpToSz(8), 0);
        mMessageView.setLayoutParams(ln);

        handleSelfProtocolLinks(mMessageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int constraintW = getBaseWidth() + this.mSpaceLR + getLOPadding() + getROPadding();
        int constraintH = getBaseHeight() + getErrorHeight() + mBTBPadding * 2 + getTOPadding() + getBOPadding() + getHeightInLayout(mNickNameTextLayoutView);

        constraintW += mBLRPadding * 2 + Android.dpToSz(64); //gap between avatar and icon + icon

        measureChildWithMargins(mMessageView, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);
        measureChildWithMargins(iconsView, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);

        // Content height is the icon's 64 or the title plus the icons row, whichever is taller.
        constraintH += Math.max(Android.dpToSz(64), getHeightInLayout(mMessageView) + getHeightInLayout(iconsView));

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), constraintH);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        left += getLOPadding() + getAvatarWidth();
        top = top + getTOPadding();
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        final int nickNameLeft = getLeft(mNickNameTextLayoutView);

        if (mIsIncoming) {
            left += getPaddingLeft() + mBLRPadding;
        } else {
            // Outgoing bubbles are right-aligned. With dpToSz as identity, title 150 and icons row
            // 40 give max(150, 48) = 150, so left = right - mBLRPadding - 64 - 150 - paddingRight;
            // the next line moves it further left if the nickname starts earlier.
            left = right - mBLRPadding - Android.dpToSz(64) - Math.max(getWidthInLayout(mMessageView), Android.dpToSz(8) + getWidthInLayout(iconsView)) - getPaddingRight();
            left = Math.min(left, nickNameLeft == 0 ? left : nickNameLeft);
        }

        int iconTop = getBaseHeight() + mBTBPadding + (getTOPadding() + getHeightInLayout(mNickNameTextLayoutView));
        iconRect.set(left, iconTop, left + Android.dpToSz(64), iconTop + Android.dpToSz(64));

        top = iconRect.top;

        // Centring applies only when the icon is taller than the title plus the row: heights 30
        // and 14 give (64 - 44) / 2 = 10; otherwise the title starts at the icon's top.
        if (Android.dpToSz(64) > getHeightInLayout(mMessageView) + getHeightInLayout(iconsView)) {
            top += (Android.dpToSz(64) - getHeightInLayout(mMessageView) - getHeightInLayout(iconsView)) / 2;
        }

        layoutChild(mMessageView, iconRect.right, top);

        correctNickname(getLeft(mMessageView));

        // The icons row has to be placed before layoutBg, which reads its right and bottom edges.
        layoutTime();

        layoutBg();

        childOnLayoutEnd();
    }

    private void layoutBg() {
        // The right edge follows the icons row and the nickname only.
        int right = Math.max(getRightInLayout(iconsView), getRightInLayout(mNickNameTextLayoutView));
        setBgBounds(iconRect.left - mBLRPadding + getBgLeftAdditionalPadding(), getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(), right + mBLRPadding + getBgRightAdditionalPadding(), getBottomInLayout(iconsView) + mBTBPadding + getBgBottomAdditionalPadding());
    }

    private void layoutTime() {
        // The row ends at the right edge of the nickname or the title, whichever is further right,
        // but starts no closer than 8 to the icon.
        int left = Math.max(Math.max(getRightInLayout(getNickNameView()) - getWidthInLayout(iconsView), getRightInLayout(mMessageView) - getWidthInLayout(iconsView)), iconRect.right + Android.dpToSz(8));
        // Uses the lower of the title's bottom and the icon's bottom minus the row height, so the
        // row never overlaps the title and ends no higher than the icon's bottom.
        int top = Math.max(iconRect.bottom - getHeightInLayout(iconsView), getBottomInLayout(mMessageView));
        layoutChild(iconsView, left, top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }

        super.onDraw(canvas);

        drawIcon(canvas, iconRect, getIconBackgroundColor(), R.drawable.vector_calendar_outline);
        drawChild(mMessageView, canvas);
        drawChild(iconsView, canvas);
    }

    @Override
    public TextLayoutView getTitleView() {
        return mMessageView;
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

        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();

        addTitle();
        // With a null record the new title layout stays empty and the icons row keeps its previous
        // binding.
        if (getRecord() != null) {
            getTitleView().setText(getRecord().task_title, mTextOuterWidth);
            iconsView.bind(getRecord());
        }

        requestLayout();
    }

}
