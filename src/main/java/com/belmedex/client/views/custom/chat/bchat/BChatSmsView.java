/*
 * Renders a text message bubble: one text layout with link handling, plus a BChatIconsView row
 * placed according to the text's shape. bind stores the wrap width in mTextOuterWidth, then
 * bindContent picks the text and requests layout. onMeasure and onLayout choose one of three
 * arrangements: text and icons row on one line, the row tucked into free space on the text's last
 * line, or the row on its own line below. Group chats always get the last one. Touches that land
 * on the text are forwarded to it, and its result tells the base class whether a link took the
 * press.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatSmsView;

class BChatSmsView extends BChatView implements ChatSmsView {

    private TextLayoutView text;
    private BChatIconsView iconsView;
    /**
     * Width the text is wrapped to; set in bind before bindContent uses it, and 0 until the first
     * bind.
     */
    private int mTextOuterWidth = 0;

    public BChatSmsView(Context context, boolean isIncoming, ImageLoader icomingIcon) {
        super(context, isIncoming, icomingIcon);
        iconsView = new BChatIconsView(context);
        iconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT));

        addTextLayout();
    }

    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        boolean pressed = super.viewBeforePressed(event);
        // When the touch lands on the text, the text's answer replaces the base class's result.
        if (event != null && isViewInEvent(text, event)) {
            pressed = text.onTouchEvent(event);
        }
        return pressed;
    }

    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        // The cancel is forwarded without a hit test, so the text receives it wherever the touch
        // ended.
        if (event != null) {
            text.onTouchEvent(event);
        }
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        boolean pressedLink = false;
        if (event != null && isViewInEvent(text, event)) {
            pressedLink = text.onTouchEvent(event);
        }
        super.viewPressed(event, pressedLink);
    }

    private void addTextLayout() {
        text = new TextLayoutView(getContext());
        text.setTextSize(Android.sChatMessagesTextSize);
        // The text does not take clicks itself; touches reach it only through the forwarding
        // above.
        text.setLongClickable(false);
        text.setClickable(false);
        this.styleChatTextLayout(text);

        text.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));

        CustomView.CoordinateLayoutParams ln = new CustomView.CoordinateLayoutParams(CustomView.CoordinateLayoutParams.WRAP_CONTENT, CustomView.CoordinateLayoutParams.WRAP_CONTENT);
        text.setLayoutParams(ln);

        handleSelfProtocolLinks(text);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int constraintW = getBaseWidth() + this.mSpaceLR + getLOPadding() + getROPadding();
        int constraintH = getBaseHeight() + getErrorHeight() + getPaddingBottom() + mBTBPadding * 2 + getTOPadding() + getBOPadding();

        measureChildWithMargins(iconsView, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);

        constraintH += getHeightInLayout(mNickNameTextLayoutView);

        measureChildWithMargins(text, widthMeasureSpec, constraintW, heightMeasureSpec, constraintH);

        int h = getHeightInLayout(text) + constraintH + getPaddingBottom();

        // The single-line test reads the text's measured width, so it has to come after the text
        // is measured.
        final boolean isSingleLineWithLastLine = isMessageWithTimeIsSingleLine() || isSingleLineWithLastLine();

        if (!isSingleLineWithLastLine) {
            // Only the below-text arrangement adds the icons row's height and a 4 gap.
            h += iconsView.getMeasuredHeight() + Android.dpToSz(4);
        }

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        left += getLOPadding() + getAvatarWidth();
        top = top + getTOPadding();
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        final int nickNameLeft = getLeft(mNickNameTextLayoutView);

        top = getBaseHeight() + getTOPadding() + (this.mBTBPadding + getHeightInLayout(mNickNameTextLayoutView));

        final boolean isSingleLine = isMessageWithTimeIsSingleLine();

        if (isSingleLine) {
            left += mBLRPadding;

            if (!mIsIncoming) {
                left = right - mBLRPadding - getWidthInLayout(text) - getWidthInLayout(iconsView);
            }

            // A nickname left of 0 counts as no nickname position; otherwise the text starts no
            // further right than the nickname.
            layoutChild(text, Math.min(left, nickNameLeft == 0 ? left : nickNameLeft), top);

            // The icons row follows the text, or ends at the nickname's right edge if that is
            // further right, and its bottom sits 4 above the text's bottom.
            layoutChild(iconsView, Math.max(getRightInLayout(mNickNameTextLayoutView) - getWidthInLayout(iconsView), getRightInLayout(text)), getBottomInLayout(text) - getHeightInLayout(iconsView) - Android.dpToSz(4));

        } else {
            left += mBLRPadding;
            if (!mIsIncoming) {
                // Outgoing bubbles are right-aligned by the wider of the text and the icons row,
                // since the row sits inside or under the text here.
                left = right - mBLRPadding - Math.max(getWidthInLayout(text), getWidthInLayout(iconsView));
            }

            left = Math.min(left, nickNameLeft == 0 ? left : nickNameLeft);

            layoutChild(text, left, top);

            int iconLeft = Math.max(getRightInLayout(mNickNameTextLayoutView) - getWidthInLayout(iconsView), getRightInLayout(text) - getWidthInLayout(iconsView));

            // Bot messages with an inline keyboard move the icons row to the far edge of the
            // content width, measured from the text's left.
            boolean isBotMessage = getRecord() != null && getRecord().botMessage != null && "inline_keyboard".equals(getRecord().botMessage.type);

            if (isBotMessage) {
                iconLeft = left + getContentWidth(Android.getChatWidth()) - getWidthInLayout(iconsView);
            }

            // Keeps the icons row from starting left of the text when the nickname and text are
            // narrower than the row.
            if (iconLeft < getLeftInLayout(text)) {
                iconLeft = getLeftInLayout(text);
            }

            // If the last line has room, the row's bottom matches the text's bottom, beside the
            // last line; otherwise the row goes directly below the text.
            if (isSingleLineWithLastLine()) {
                layoutChild(iconsView, iconLeft, getBottomInLayout(text) - getHeightInLayout(iconsView));
            } else {
                layoutChild(iconsView, iconLeft, getBottomInLayout(text));
            }
        }

        top = getBaseHeight() + getTOPadding();
        left = getRightInLayout(iconsView);

        // extra gap when the icons sit on their own line below the text
        int textHeight = !isMessageWithTimeIsSingleLine() && !isSingleLineWithLastLine() ? Android.dpToSz(4) : 0;

        // The bottom is the lower of the text and the icons row plus its gap.
        bottom = Math.max(getBottomInLayout(text), getBottomInLayout(iconsView) + textHeight) + this.mBTBPadding;

        setBgBounds(getLeft(text) - mBLRPadding + getBgLeftAdditionalPadding(), top + getBgTopAdditionalPadding(), left + mBLRPadding + getBgRightAdditionalPadding(), bottom + getBgBottomAdditionalPadding());

        // Runs after the text's final position is known, so the nickname is corrected against it.
        correctNickname(getLeft(text));

        childOnLayoutEnd();
    }

    private boolean isSingleLineWithLastLine() {
        VHistoryRecord rec = getRecord();
        // Group chats always get the icons row below the text.
        if (rec != null && getRecord().receiver_is_group_chat) return false;

        return text.getLineCount() > 1 && text.getLastLineWidth() + iconsView.getMeasuredWidth() + Android.dpToSz(16) <= mTextOuterWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        drawChild(text, canvas);
        drawChild(iconsView, canvas);
    }

    private boolean isMessageWithTimeIsSingleLine() {
        VHistoryRecord rec = getRecord();
        if (rec != null && getRecord().receiver_is_group_chat) return false;

        // Example: text 180, icons row 60, mBLRPadding 10 and outer paddings 8 each give 276 < 300
        // = mMaxWidth, so text and row share a line; a sum equal to mMaxWidth fails the strict
        // check.
        return this.widthIfMessageWithTimeIsSingleLine() < mMaxWidth;
    }

    private int widthIfMessageWithTimeIsSingleLine() {
        return getWidthInLayout(text) + getWidthInLayout(iconsView) + mBLRPadding * 2 + getLOPadding() + getROPadding();
    }

    @Override
    public TextLayoutView getTextLayoutView() {
        return text;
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
    public TextLayoutView getTimeView() {
        return null;
    }

    private void bindContent() {
        if (getRecord() != null) {

            text.setVisibility(VISIBLE);
            // Italic from an earlier deleted record is reset and the style reapplied before the
            // new text is set.
            text.setNormal();
            this.styleChatTextLayout(text);

            iconsView.bind(getRecord());

            // Content priority: deleted placeholder, then incoming bot text, then the outgoing bot
            // button reply, then the record's usual content.
            if (getRecord().deleted) {
                text.setItalic();
                text.setText(getResources().getString(R.string.deleted));
            } else if (getRecord().incoming && getRecord().botMessage != null && getRecord().botMessage.message != null && !TextUtils.isEmpty(getRecord().botMessage.message.text)) {
                text.setText(getRecord().botMessage.message.text, mTextOuterWidth);
            } else if (!getRecord().incoming && getRecord().botMessageReply != null && getRecord().botMessageReply.message != null && !TextUtils.isEmpty(getRecord().botMessageReply.message.button_text)) {
                // The localized prefix is followed by the button label in double quotes.
                String btnText = getContext().getResources().getString(R.string.you_pressed_the_button) + " \"" + getRecord().botMessageReply.message.button_text + "\"";
                text.setText(btnText, mTextOuterWidth);
            } else {
                text.setText(getRecord().getSpannablePresentContent(text.getContext(), false), mTextOuterWidth);
            }

            text.setFocusable(false);

            text.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));
        }

        // Layout is requested even for a null record, which leaves the previous text in place.
        requestLayout();
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isSelected,
                     boolean withSelect, boolean isFirstInGroup, boolean isLastInGroup, boolean isHighlighted,
                     boolean hasPresentation, VHistoryRecord record) {
        super.bind(listener, isSelected, withSelect, isFirstInGroup, isLastInGroup, isHighlighted, hasPresentation, record);

        // Must be set before bindContent, which wraps the text to this width.
        mTextOuterWidth = getContentWidth(Android.getChatWidth());

        bindContent();
    }

}
