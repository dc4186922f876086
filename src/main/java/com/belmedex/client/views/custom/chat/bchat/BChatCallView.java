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
import com.belmedex.client.views.custom.chat.ChatCallView;
import com.belmedex.client.views.custom.chat.utils.ChatCallUtils;

import java.util.ArrayList;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * Call bubble: a 64dp phone icon with the call title and, for a finished call, its duration
 * beside it, then, below a separator, one row with the buttons the call state allows (Accept,
 * Ignore and Decline for a ringing incoming call, Finish for a call held on this device).
 * ChatCallUtils decides which buttons are visible.
 */
class BChatCallView extends BChatView implements ChatCallView {

    private TextLayoutView mCallTitle;
    private TextLayoutView mCallMsg;
    private TextLayoutView mCallAccept;
    private TextLayoutView mCallDecline;
    private TextLayoutView mCallIgnore;
    private TextLayoutView mCallFinish;
    private BChatIconsView mIconsView;

    private Rect mIconRect = new Rect();
    private Rect mLineRect = new Rect();
    private final int mLineTopMargin = Android.dpToSz(4);

    /**
     * Set in bind before super.bind and passed to ChatCallUtils.bind as the text width limit.
     */
    private int mTextOuterWidth = 0;

    /**
     * Each listener reads getRecord() when clicked, so a reused row acts on the record bound last.
     */
    private OnClickListener mAcceptListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatCallUtils.acceptClicked(mListener, getRecord());
        }
    };

    private OnClickListener mDeclineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatCallUtils.declineClicked(mListener, getRecord());
        }
    };

    private OnClickListener mIgnoreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatCallUtils.ignoreClicked(mListener, getRecord());
        }
    };

    private OnClickListener mFinishListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatCallUtils.finishClicked(mListener, getRecord());
        }
    };

    public BChatCallView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);
        mCallAccept = createButton(R.string.accept);
        mCallIgnore = createButton(R.string.ignore);
        mCallDecline = createButton(R.string.decline);
        mCallFinish = createButton(R.string.finish_call);

        mIconsView = new BChatIconsView(context);
        mIconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextLayoutView createButton(int textResId) {
        TextLayoutView button = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutButton(button, textResId);
        UIUtils.setLightBold(button);
        button.setLayoutParams(new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Title and message are built fresh on every bind, before ChatCallUtils.bind fills them.
     */
    private void addTitleAndMessage() {
        mCallTitle = new TextLayoutView(getContext());
        mCallTitle.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mCallTitle);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(4), 0);
        mCallTitle.setLayoutParams(params);

        mCallMsg = new TextLayoutView(getContext());
        mCallMsg.setTextSize(Android.sChatMessagesTextSize - 2);
        mCallMsg.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(4), Android.dpToSz(4));
        mCallMsg.setLayoutParams(params);
        handleSelfProtocolLinks(mCallMsg);
    }

    private TextLayoutView[] getButtons() {
        return new TextLayoutView[]{mCallAccept, mCallIgnore, mCallDecline, mCallFinish};
    }

    /**
     * The buttons ChatCallUtils left visible, in row order.
     */
    private ArrayList<TextLayoutView> getVisibleButtons() {
        ArrayList<TextLayoutView> result = new ArrayList<>();
        for (TextLayoutView button : getButtons()) {
            if (button.getVisibility() == VISIBLE) {
                result.add(button);
            }
        }
        return result;
    }

    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        // Touches on the buttons leave the bubble's pressed background unchanged.
        for (TextLayoutView button : getButtons()) {
            if (isViewInEvent(button, event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void viewPressed(MotionEvent event) {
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

    private int getButtonCellWidth() {
        int max = 0;
        for (TextLayoutView button : getButtons()) {
            max = Math.max(max, getWidthInLayout(button));
        }
        return max;
    }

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

        int w = getBaseWidth() + mSpaceLR + getLOPadding() + getROPadding() + mBLRPadding * 2;
        int h = getBaseHeight() + getErrorHeight() + mBTBPadding * 2 + getTOPadding() + getBOPadding()
                + getHeightInLayout(mNickNameTextLayoutView);
        int textWidth = w + Android.dpToSz(64);

        measureChildWithMargins(mIconsView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mCallTitle, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mCallMsg, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        for (TextLayoutView button : getButtons()) {
            measureChildWithMargins(button, widthMeasureSpec, w, heightMeasureSpec, h);
        }

        // The text block is at least as tall as the 64dp icon.
        h += Math.max(Android.dpToSz(64),
                getHeightInLayout(mCallTitle) + getHeightInLayout(mCallMsg) + getHeightInLayout(mIconsView));
        if (!getVisibleButtons().isEmpty()) {
            h += mLineTopMargin + mLineWidth + getButtonRowHeight();
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        left += getLOPadding() + getAvatarWidth();
        top += getTOPadding();
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        ArrayList<TextLayoutView> buttons = getVisibleButtons();
        // Content width: the icon plus the wider text, the row of equal button cells, or the
        // nickname.
        int w = Math.max(Math.max(
                Android.dpToSz(64) + Math.max(Math.max(getWidthInLayout(mCallTitle), getWidthInLayout(mCallMsg)),
                        Android.dpToSz(8) + getWidthInLayout(mIconsView)),
                getButtonCellWidth() * buttons.size()),
                getWidthInLayout(mNickNameTextLayoutView));

        int x = mIsIncoming ? left + getPaddingLeft() + mBLRPadding : right - mBLRPadding - w;
        correctNickname(x);
        int y = getBaseHeight() + getTOPadding() + mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);

        mIconRect.set(x, y, x + Android.dpToSz(64), y + Android.dpToSz(64));
        // Text shorter than the icon is centred against it.
        int textHeight = getHeightInLayout(mCallTitle) + getHeightInLayout(mCallMsg) + getHeightInLayout(mIconsView);
        if (Android.dpToSz(64) > textHeight) {
            y += (Android.dpToSz(64) - textHeight) / 2;
        }
        layoutChild(mCallTitle, mIconRect.right, y);
        layoutChild(mCallMsg, mIconRect.right, getBottomInLayout(mCallTitle) == 0 ? y : getBottomInLayout(mCallTitle));

        // The icons view is right-aligned to the content and sits at the bottom of the text block.
        int iconsX = Math.max(x + w - getWidthInLayout(mIconsView), mIconRect.right + Android.dpToSz(8));
        int iconsBottom = Math.max(mIconRect.bottom,
                Math.max(getBottomInLayout(mCallTitle), getBottomInLayout(mCallMsg)) + getHeightInLayout(mIconsView));
        layoutChild(mIconsView, iconsX, iconsBottom - getHeightInLayout(mIconsView));

        int contentBottom = iconsBottom;
        if (!buttons.isEmpty()) {
            y = contentBottom + mLineTopMargin;
            mLineRect.set(x - mBLRPadding, y, x + w + mBLRPadding, y + mLineWidth);
            y = mLineRect.bottom;
            // The visible buttons share the content width equally.
            int cellWidth = w / buttons.size();
            for (int i = 0; i < buttons.size(); i++) {
                TextLayoutView button = buttons.get(i);
                layoutChild(button, x + i * cellWidth + (cellWidth - getWidthInLayout(button)) / 2, y);
            }
            contentBottom = y + getButtonRowHeight();
        }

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
        drawIcon(canvas, mIconRect, getIconBackgroundColor(), R.drawable.vector_call_outline);
        drawChild(mCallTitle, canvas);
        drawChild(mCallMsg, canvas);
        drawChild(mIconsView, canvas);
        ArrayList<TextLayoutView> buttons = getVisibleButtons();
        if (!buttons.isEmpty()) {
            canvas.drawLine(mLineRect.left, mLineRect.top, mLineRect.right, mLineRect.top, mLinePaint);
            for (TextLayoutView button : buttons) {
                drawChild(button, canvas);
            }
        }
    }

    @Override
    public TextLayoutView getCallTitle() {
        return mCallTitle;
    }

    @Override
    public TextLayoutView getCallMsg() {
        return mCallMsg;
    }

    @Override
    public TextLayoutView getCallAccept() {
        return mCallAccept;
    }

    @Override
    public TextLayoutView getCallIgnore() {
        return mCallIgnore;
    }

    @Override
    public TextLayoutView getCallDecline() {
        return mCallDecline;
    }

    @Override
    public TextLayoutView getCallFinish() {
        return mCallFinish;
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
        addTitleAndMessage();
        mIconsView.bind(getRecord());
        mIconsView.hideEdited();
        ChatCallUtils.bind(getContext(), this, getRecord(), mTextOuterWidth, mAcceptListener,
                mDeclineListener, mIgnoreListener, mFinishListener);
        requestLayout();
    }
}
