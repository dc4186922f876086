/*
 * A request bubble laid out by hand on top of BChatView's base. bind stores the text width, lets
 * BChatView bind the record, rebuilds the title and message, binds the icons view, and then hands
 * this view and the four listeners to ChatAuthUtils.bind. onMeasure adds the icon-and-text block
 * to BChatView's heights, plus the separator and two button rows while mIsButtonsVisible is set.
 * onLayout places every part inside the padded bounds and sets the bubble background. onDraw
 * paints the parts in the same order. A tap is routed through viewPressed: a tap on a button
 * performs that button's click, and any other tap goes to BChatView.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatAuthView;
import com.belmedex.client.views.custom.chat.utils.ChatAuthUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * Authorization request bubble: a 64dp "add user" icon with the title and message beside it, then,
 * below a separator, a two-by-two grid of Accept / Decline over Ignore / Black list buttons.
 * ChatAuthUtils decides what is shown; the buttons appear only for a request waiting for an answer.
 */
class BChatAuthView extends BChatView implements ChatAuthView {

    /**
     * Buttons fill the grid row by row: index i goes to column i % 2 and row i / 2, which is why
     * getButtons keeps the order Accept, Decline, Ignore, Black list.
     */
    private static final int COLUMNS = 2;

    /**
     * Title and message are replaced on every bind; the buttons and the icons view are built once
     * in the constructor.
     */
    private TextLayoutView mAuthTitle;
    private TextLayoutView mAuthMsg;
    private TextLayoutView mAuthAccept;
    private TextLayoutView mAuthDecline;
    private TextLayoutView mAuthIgnore;
    private TextLayoutView mAuthBlacklist;
    private BChatIconsView mIconsView;

    /**
     * All three rects are computed in onLayout and only read in onDraw.
     */
    private Rect mIconRect = new Rect();
    private Rect mLineRect = new Rect();
    private Rect mColumnLineRect = new Rect();
    /**
     * Gap between the text block and the separator, counted in onMeasure and used again in
     * onLayout.
     */
    private final int mLineTopMargin = Android.dpToSz(4);

    /**
     * A single flag drives the button part of measuring, layout and drawing; only
     * setButtonsVisibility changes it.
     */
    private boolean mIsButtonsVisible = true;

    /**
     * Set in bind before super.bind and passed to ChatAuthUtils.bind as the text width limit.
     */
    private int mTextOuterWidth = 0;

    /**
     * Each listener reads getRecord() when clicked, so a reused row acts on the record bound last.
     */
    private OnClickListener mAcceptListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // getRecord() is read at click time rather than captured, so a recycled bubble acts on
            // its current record.
            ChatAuthUtils.acceptClicked(mListener, getRecord());
        }
    };

    private OnClickListener mDeclineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.declineClicked(mListener, getRecord());
        }
    };

    private OnClickListener mIgnoreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.ignoreClicked(mListener, getRecord());
        }
    };

    private OnClickListener mBlacklistListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.blacklistClicked(mListener, getRecord());
        }
    };

    public BChatAuthView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);
        mAuthAccept = createButton(R.string.accept);
        mAuthDecline = createButton(R.string.decline);
        mAuthIgnore = createButton(R.string.ignore);
        mAuthBlacklist = createButton(R.string.black_list);

        // The icons view is created once; bind gives it the current record each time.
        mIconsView = new BChatIconsView(context);
        mIconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextLayoutView createButton(int textResId) {
        TextLayoutView button = new TextLayoutView(getContext());
        // ChatUtils sets up the text and look; the bold weight and wrap-content params are added
        // here.
        ChatUtils.initTextLayoutButton(button, textResId);
        UIUtils.setLightBold(button);
        button.setLayoutParams(new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Title and message are built fresh on every bind, before ChatAuthUtils.bind fills them.
     */
    private void addTitleAndMessage() {
        mAuthTitle = new TextLayoutView(getContext());
        mAuthTitle.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mAuthTitle);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(4), 0);
        mAuthTitle.setLayoutParams(params);

        mAuthMsg = new TextLayoutView(getContext());
        // The message is drawn 2 sizes smaller than the title and in the secondary colour.
        mAuthMsg.setTextSize(Android.sChatMessagesTextSize - 2);
        mAuthMsg.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(4), Android.dpToSz(4));
        mAuthMsg.setLayoutParams(params);
        // Links in the message are given the app's own handling.
        handleSelfProtocolLinks(mAuthMsg);
    }

    private TextLayoutView[] getButtons() {
        // A new array on every call, always in grid order.
        return new TextLayoutView[]{mAuthAccept, mAuthDecline, mAuthIgnore, mAuthBlacklist};
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        // Touches on the buttons leave the bubble's pressed background unchanged.
        for (TextLayoutView button : getButtons()) {
            // Any one button under the touch is enough to keep the background as it is.
            if (isViewInEvent(button, event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void viewPressed(MotionEvent event) {
        // result tells BChatView whether a button took the tap; at most one button is clicked,
        // because the loop stops at the first hit.
        boolean result = false;
        if (event != null) {
            for (TextLayoutView button : getButtons()) {
                if (isViewInEvent(button, event)) {
                    button.performClick();
                    result = true;
                    break;
                }
            }
        }
        super.viewPressed(event, result);
    }

    /**
     * The widest button sets both column widths, e.g. buttons of 80 and 120 pixels give 120-pixel
     * cells and at least 240 pixels of content.
     */
    private int getButtonCellWidth() {
        int max = 0;
        for (TextLayoutView button : getButtons()) {
            max = Math.max(max, getWidthInLayout(button));
        }
        return max;
    }

    /**
     * The tallest button sets the height of both rows.
     */
    private int getButtonRowHeight() {
        int max = 0;
        for (TextLayoutView button : getButtons()) {
            max = Math.max(max, getHeightInLayout(button));
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // w is the width already taken by the base, the spacing and the paddings, and h the height
        // already used; both are passed as used space when measuring the parts.
        int w = getBaseWidth() + mSpaceLR + getLOPadding() + getROPadding() + mBLRPadding * 2;
        int h = getBaseHeight() + getErrorHeight() + mBTBPadding * 2 + getTOPadding() + getBOPadding()
                + getHeightInLayout(mNickNameTextLayoutView);
        // The title and message also lose 64dp of width to the icon column.
        int textWidth = w + Android.dpToSz(64);

        measureChildWithMargins(mIconsView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mAuthTitle, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mAuthMsg, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        for (TextLayoutView button : getButtons()) {
            measureChildWithMargins(button, widthMeasureSpec, w, heightMeasureSpec, h);
        }

        // The text block is at least as tall as the 64dp icon.
        h += Math.max(Android.dpToSz(64),
                getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg) + getHeightInLayout(mIconsView));
        if (mIsButtonsVisible) {
            // For example, 4dp of margin, a 1-pixel line and 40-pixel rows add 4dp + 81 pixels.
            h += mLineTopMargin + mLineWidth + getButtonRowHeight() * 2;
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bounds are shrunk by the outer paddings and the avatar column before BChatView lays
        // out its base.
        left += getLOPadding() + getAvatarWidth();
        top += getTOPadding();
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        // Content width: the icon plus the wider text, the two button columns, or the nickname.
        int w = Math.max(Math.max(
                Android.dpToSz(64) + Math.max(Math.max(getWidthInLayout(mAuthTitle), getWidthInLayout(mAuthMsg)),
                        Android.dpToSz(8) + getWidthInLayout(mIconsView)),
                mIsButtonsVisible ? getButtonCellWidth() * COLUMNS : 0),
                getWidthInLayout(mNickNameTextLayoutView));

        // Incoming bubbles start at the left padding; outgoing ones end mBLRPadding before the
        // right edge.
        int x = mIsIncoming ? left + getPaddingLeft() + mBLRPadding : right - mBLRPadding - w;
        correctNickname(x);
        // The content starts below the base, the top padding and the nickname.
        int y = getBaseHeight() + getTOPadding() + mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);

        mIconRect.set(x, y, x + Android.dpToSz(64), y + Android.dpToSz(64));
        // Text shorter than the icon is centred against it.
        int textHeight = getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg) + getHeightInLayout(mIconsView);
        if (Android.dpToSz(64) > textHeight) {
            // With a 64dp icon and 40dp of text, the text moves down 12dp.
            y += (Android.dpToSz(64) - textHeight) / 2;
        }
        layoutChild(mAuthTitle, mIconRect.right, y);
        // When the title reports a bottom of 0, the message starts at the block's top instead of
        // below the title.
        layoutChild(mAuthMsg, mIconRect.right, getBottomInLayout(mAuthTitle) == 0 ? y : getBottomInLayout(mAuthTitle));

        // The icons view is right-aligned to the content and sits at the bottom of the text block.
        int iconsX = Math.max(x + w - getWidthInLayout(mIconsView), mIconRect.right + Android.dpToSz(8));
        // The block ends at whichever is lower: the icon's bottom or the texts' bottom plus the
        // icons view's height.
        int iconsBottom = Math.max(mIconRect.bottom,
                Math.max(getBottomInLayout(mAuthTitle), getBottomInLayout(mAuthMsg)) + getHeightInLayout(mIconsView));
        layoutChild(mIconsView, iconsX, iconsBottom - getHeightInLayout(mIconsView));

        int contentBottom = iconsBottom;
        if (mIsButtonsVisible) {
            y = contentBottom + mLineTopMargin;
            mLineRect.set(x - mBLRPadding, y, x + w + mBLRPadding, y + mLineWidth);
            y = mLineRect.bottom;
            // Odd widths lose a pixel, e.g. w = 241 gives 120-pixel cells.
            int cellWidth = w / COLUMNS;
            int rowHeight = getButtonRowHeight();
            TextLayoutView[] buttons = getButtons();
            for (int i = 0; i < buttons.length; i++) {
                int cellX = x + (i % COLUMNS) * cellWidth;
                int cellY = y + (i / COLUMNS) * rowHeight;
                // Each button is centred across its cell and placed at the top of its row.
                layoutChild(buttons[i], cellX + (cellWidth - getWidthInLayout(buttons[i])) / 2, cellY);
            }
            // The divider between the two columns runs down both button rows.
            mColumnLineRect.set(x + cellWidth, y, x + cellWidth + mLineWidth, y + rowHeight * 2);
            contentBottom = y + rowHeight * 2;
        }

        // The background runs from the icon's left edge to the content's right edge, each widened
        // by mBLRPadding, and down to the content's bottom plus mBTBPadding.
        setBgBounds(mIconRect.left - mBLRPadding + getBgLeftAdditionalPadding(),
                getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(),
                x + w + mBLRPadding + getBgRightAdditionalPadding(),
                contentBottom + mBTBPadding + getBgBottomAdditionalPadding());

        childOnLayoutEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) return;
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, getIconBackgroundColor(), R.drawable.vector_user_plus_outline);
        drawChild(mAuthTitle, canvas);
        drawChild(mAuthMsg, canvas);
        drawChild(mIconsView, canvas);
        if (mIsButtonsVisible) {
            // The separator is drawn along the top of mLineRect; the column divider runs down the
            // left edge of mColumnLineRect.
            canvas.drawLine(mLineRect.left, mLineRect.top, mLineRect.right, mLineRect.top, mLinePaint);
            canvas.drawLine(mColumnLineRect.left, mColumnLineRect.top, mColumnLineRect.left, mColumnLineRect.bottom, mLinePaint);
            for (TextLayoutView button : getButtons()) {
                drawChild(button, canvas);
            }
        }
    }

    @Override
    public TextLayoutView getAuthTitle() {
        return mAuthTitle;
    }

    @Override
    public TextLayoutView getAuthMsg() {
        return mAuthMsg;
    }

    @Override
    public TextLayoutView getAuthAccept() {
        return mAuthAccept;
    }

    @Override
    public TextLayoutView getAuthIgnore() {
        return mAuthIgnore;
    }

    @Override
    public TextLayoutView getAuthDecline() {
        return mAuthDecline;
    }

    @Override
    public TextLayoutView getAuthBlacklist() {
        return mAuthBlacklist;
    }

    @Override
    public void setButtonsVisibility(int visibility) {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE drop the separator and button rows
        // from measuring and drawing.
        mIsButtonsVisible = visibility == VISIBLE;
        for (TextLayoutView button : getButtons()) {
            button.setVisibility(visibility);
        }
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
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean fromSelfGroup, boolean withDate,
                     boolean withNames, boolean useAvatars, boolean isAllHistory, boolean showLogins, VHistoryRecord record) {
        // Computed before super.bind, from the chat width minus the icon column.
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, fromSelfGroup, withDate, withNames, useAvatars, isAllHistory, showLogins, record);
        // The fresh title and message must exist before ChatAuthUtils.bind, which fills them
        // through getAuthTitle and getAuthMsg.
        addTitleAndMessage();
        mIconsView.bind(getRecord());
        // The edited mark is never shown on a request bubble.
        mIconsView.hideEdited();
        ChatAuthUtils.bind(getContext(), this, getRecord(), mTextOuterWidth, mAcceptListener,
                mDeclineListener, mIgnoreListener, mBlacklistListener);
        // The new children and texts change the size, so a new measure and layout are requested.
        requestLayout();
    }
}
